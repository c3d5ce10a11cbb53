// Stand-in for Android's VPN device: a descriptor whose detachFd hands over its number.
package stubs;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @RealObject
    private ParcelFileDescriptor real;

    @Implementation
    protected int detachFd() {
        // The caller owns the descriptor now, so nothing guards its closing here
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(real, "mGuard"), "close");
        return getFd();
    }
}
