/*
 * Runs the Leaf core behind an Android VPN interface. startCore builds the TUN device from fixed
 * addresses, routes from a resource array and the DNS lists. It writes the DNS servers and the
 * detached descriptor into the shared LeafConfig, sets the core's environment values and starts
 * Leaf on its own thread. stopCore stops the core and then the service.
 */
package pro.fenrilio.proxy.leaf;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import org.proxism.proxi.leaf.Leaf;

import config.LeafConfig;
import config.RouteFiles;
import core.LeafCore;
import pro.fenrilio.R;
import service.ProxyService;
import timber.log.Timber;
import util.ArrayOps;
import util.SessionInfo;

public class LeafProxyService extends ProxyService {
    public static final String[] DNS_V4 = new String[] { "223.5.5.5", "119.29.29.29" };
    public static final String[] DNS_V6 = new String[] { "2001:4860:4860::8888", "2001:4860:4860::8844" };
    public ParcelFileDescriptor tunInterface;

    @Override
    public boolean startCore() {
        LeafConfig config = LeafConfig.getInstance();
        boolean supportIPv6 = config.isIpv6Enabled();
        // Set TUN config
        VpnService.Builder builder = new VpnService.Builder();
        try {
            // Excludes this app, so its own traffic, including the core's outbound connections,
            // bypasses the tunnel.
            builder.addDisallowedApplication(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "Start command failed.");
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        builder.setSession(SessionInfo.getName());
        builder.setMtu(1500);
        // Add addresses
        builder.addAddress("172.19.0.1", 30);
        for (String v4Route: getResources().getStringArray(R.array.ipv4_bytes)) {
            String[] items = v4Route.split("/", 2);
            builder.addRoute(items[0], Integer.parseInt(items[1]));
        }
        if (supportIPv6) {
            builder.addAddress("fdfe:dcba:9876::1", 126);
            // The route ::/0 sends all IPv6 traffic into the tunnel.
            builder.addRoute("::", 0);
        }
        // Add DNS servers
        config.setDnsServers(DNS_V4);
        for (String dns: DNS_V4) {
            builder.addDnsServer(dns);
        }
        if (supportIPv6) {
            // Replaces the IPv4-only list set above, so the core sees all four servers.
            config.setDnsServers(ArrayOps.concat(DNS_V4, DNS_V6));
            for (String dns: DNS_V6) {
                builder.addDnsServer(dns);
            }
        }

        // Open TUN
        tunInterface = builder.establish();
        // establish returns null when the app has not been prepared as a VPN.
        if (tunInterface == null) {
            return false;
        }
        // detachFd hands the raw descriptor to the config, and the ParcelFileDescriptor no longer
        // owns it.
        config.setTunFd(tunInterface.detachFd());

        // Global env
        LeafCore.setEnv("ASSET_LOCATION", new RouteFiles().getSaveDir());
        LeafCore.setEnv("LINK_BUFFER_SIZE", "16");
        LeafCore.setEnv("DNS_DOMAIN_SNIFFING", "true");
        LeafCore.setEnv("TLS_DOMAIN_SNIFFING", "true");
        LeafCore.setEnv("HTTP_DOMAIN_SNIFFING", "true");
        LeafCore.setEnv("DOMAIN_OVERRIDE", "true");

        // Boot Leaf!
        new Thread(() -> {
            // Leaf.run blocks on this thread until the core stops; startCore returns without
            // waiting for it.
            Leaf.run(config.toString(), 1, 0);
            Timber.i("Proxi thread exit.");
        }).start();
        return true;
    }

    @Override
    public void stopCore() {
        Leaf.stop();
        stopSelf();
        // Only drops the reference, since the descriptor was already detached into the config.
        tunInterface = null;
    }
}
