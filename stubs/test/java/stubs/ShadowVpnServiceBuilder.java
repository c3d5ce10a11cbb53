// Stand-in for Android's VPN device: keeps what the builder is given and, once the user
// consented, establishes a temporary file in place of the TUN.
package stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static ShadowVpnServiceBuilder last;
    public final List<String> given = new ArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    private VpnService.Builder keep(String item) {
        given.add(item);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        // Android throws NameNotFoundException for a package that is not installed; any name is
        // kept here.
        return keep("disallow " + packageName);
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Android rejects a bad address or prefix with IllegalArgumentException; nothing is
        // checked here.
        return keep("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return keep("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return keep("dns " + address);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        last = this;
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
            return null;
        }
        System.out.println("tun: " + given);
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
