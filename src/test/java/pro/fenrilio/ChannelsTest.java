/*
 * Robolectric tests that drive the app's Flutter channels through Start, which plays the Dart
 * side, the consent dialog and the service lifecycle. They check replies, state events, what the
 * VPN builder got and the config passed to Leaf.run. close disconnects a running service and
 * resets Timber and the debug flag, since both are static and would carry into the next test.
 */
package pro.fenrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.VpnService;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.proxism.proxi.leaf.Leaf;
import org.robolectric.RobolectricTestRunner;

import common.AppEnv;
import core.LeafCore;
import service.ProxyService;
import stubs.ShadowVpnServiceBuilder;
import stubs.Start;
import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {
    /**
     * org.json accepts the unquoted and single-quoted keys; the socks port 1086 is what
     * getProxyAddr reports.
     */
    private static final String CONF = "{inbounds: [{protocol: 'socks', port: 1086}], outbounds: [], router: {}}";
    private final Start start = new Start();

    @Before
    public void open() {
        // Leaf.config is static and set by Leaf.run, so clearing it lets coreConfig wait for this
        // test's core.
        Leaf.config = null;
        start.open();
    }

    @After
    public void close() throws Exception {
        if (start.service != null) {
            start.send("vpn", "disconnect", null);
        }
        Timber.uprootAll();
        AppEnv.setDebug(false);
    }

    @Test
    public void initSetsDebugAndLogs() throws Exception {
        assertEquals("true", start.send("utils", "init", "{debug: true, instance: 'id-1'}"));
        assertTrue(AppEnv.isDebug());
        // init with debug true plants one Timber tree; uprootAll in close resets the count.
        assertEquals(1, Timber.treeCount());
    }

    @Test
    public void deviceCalls() throws Exception {
        assertEquals("error UNKNOWN_OS_BRAND: Can't not find OS brand", start.send("utils", "getOsBrand", null));
        assertEquals("true", start.send("utils", "runOnBackground", null));
        assertEquals(LeafCore.getVersion(), start.send("utils", "getCoreVersion", null));
        String udid = start.send("utils", "approxUdid", null);
        assertTrue(udid.matches("[0-9a-f]{32}"));
        assertEquals(udid, start.send("utils", "approxUdid", null));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", start.activity.md5Hex(""));
    }

    @Test
    public void routeFilesLiveInRouteFolder() throws Exception {
        File dir = new File(start.activity.getFilesDir(), "route");
        // getSaveDir creates the folder as a side effect, which the next assert checks.
        assertEquals(dir.getPath(), start.send("route", "getSaveDir", "{type: 'site'}"));
        assertTrue(dir.isDirectory());
        // With no file the reply is the text null, since Start turns a null success into a string.
        assertEquals("null", start.send("route", "getCurrentFile", "{type: 'geo'}"));
        assertTrue(new File(dir, "geo.mmdb").createNewFile());
        assertTrue(new File(dir, "site.dat").createNewFile());
        assertEquals(dir + "/geo.mmdb", start.send("route", "getCurrentFile", "{type: 'geo'}"));
        assertEquals(dir + "/site.dat", start.send("route", "getCurrentFile", "{type: 'site'}"));
    }

    @Test
    public void unknownTypesAndMethods() throws Exception {
        // RouteFiles maps any non-site type to geo.mmdb, yet the channel answers an unknown type,
        // or no type at all, with ROUTE_ERROR.
        assertTrue(start.send("route", "getCurrentFile", "{type: 'dns'}").startsWith("error ROUTE_ERROR"));
        assertTrue(start.send("route", "getSaveDir", null).startsWith("error ROUTE_ERROR"));
        assertEquals("not implemented", start.send("vpn", "pause", null));
    }

    private String connect(String flags, String conf) throws Exception {
        return start.send("vpn", "connect", "{" + flags + ", conf: " + conf + "}");
    }

    /** The config that the core runs with, in single quotes and with the descriptor as N. */
    private String coreConfig() throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, since Leaf.run sets the config from
        // another thread; if it never does, replace throws a NullPointerException and the test
        // fails.
        for (int i = 0; Leaf.config == null && i < 500; i++) {
            Thread.sleep(10);
        }
        // Quotes are swapped so expectations need no escapes, and the descriptor number, which
        // varies per run, becomes N.
        return Leaf.config.replace('"', '\'').replaceAll("'fd':\\d+", "'fd':N");
    }

    @Test
    public void connectBuildsTunAndRunsCore() throws Exception {
        assertEquals("true", connect("global: false, fakeDns: true, foreground: true", CONF));
        assertEquals(List.of("STARTING", "STARTED"), start.events);
        assertNotNull(shadowOf(start.service.get()).getLastForegroundNotification());
        // The app excludes itself and gets a /30 IPv4 address, plus two /1 routes that together
        // cover all IPv4 space.
        assertEquals(List.of("disallow pro.fenrilio", "address 172.19.0.1/30", "route 0.0.0.0/1", "route 128.0.0.0/1",
                "dns 223.5.5.5", "dns 119.29.29.29"), ShadowVpnServiceBuilder.last.given);
        assertTrue(LeafCore.env.get("ASSET_LOCATION").endsWith("/files/route"));
        // global false keeps the router, fakeDns adds an empty fakeDnsExclude, and the log and dns
        // sections from this side follow the config's own keys.
        assertEquals("{'inbounds':[{'protocol':'socks','port':1086},{'protocol':'tun','settings':{'fd':N,"
                + "'fakeDnsExclude':[]}}],'outbounds':[],'router':{},'log':{'level':'error'},"
                + "'dns':{'servers':['223.5.5.5','119.29.29.29']}}", coreConfig());
    }

    @Test
    public void globalModeNoFakeDnsAndIpv6() throws Exception {
        // global true drops the router, and fakeDns false adds no fakeDnsExclude. ipv6 true adds
        // IPv6 address, route and DNS entries. The config has no inbounds, so the tun inbound goes
        // into a new inbounds key placed last.
        connect("global: true, fakeDns: false", "{ipv6: true, outbounds: [], router: {}}");
        assertTrue(ShadowVpnServiceBuilder.last.given.containsAll(
                List.of("address fdfe:dcba:9876::1/126", "route ::/0", "dns 2001:4860:4860::8844")));
        assertEquals("{'ipv6':true,'outbounds':[],'log':{'level':'error'},'dns':{'servers':['223.5.5.5',"
                + "'119.29.29.29','2001:4860:4860::8888','2001:4860:4860::8844']},"
                + "'inbounds':[{'protocol':'tun','settings':{'fd':N}}]}", coreConfig());
    }

    @Test
    public void proxyAddrNeedsSocksPort() throws Exception {
        String notReady = "error NOT_READY: The address is not listening.";
        assertEquals(notReady, start.send("vpn", "getProxyAddr", null));
        connect("fakeDns: true", CONF);
        assertEquals("socks5://0.0.0.0:1086", start.send("vpn", "getProxyAddr", null));
        // A config without a socks inbound makes getSocksPort return 0, so the address is not
        // ready again.
        connect("fakeDns: true", "{outbounds: []}");
        assertEquals(notReady, start.send("vpn", "getProxyAddr", null));
    }

    @Test
    public void observeSendsState() throws Exception {
        connect("fakeDns: true", CONF);
        start.events.clear();
        assertEquals("null", start.send("vpn", "observe", null));
        // observe sent the current STARTED; after cancelling, the disconnect's STOPPING and
        // STOPPED no longer arrive.
        start.activity.sinkHandler.onCancel(null);
        assertEquals("true", start.send("vpn", "disconnect", null));
        assertEquals(List.of("STARTED"), start.events);
    }

    @Test
    public void disconnectStopsService() throws Exception {
        connect("fakeDns: true", CONF);
        start.events.clear();
        assertEquals("true", start.send("vpn", "disconnect", null));
        assertEquals(List.of("STOPPING", "STOPPED"), start.events);
        // Start nulls service only after destroying one that stopped itself.
        assertNull(start.service);
        assertNull(ProxyService.getInstance());
    }

    @Test
    public void badConfigAsksNoConsent() throws Exception {
        assertTrue(connect("fakeDns: true", "'not json'").startsWith("error CONFIGURATION_ERROR"));
        assertTrue(connect("fakeDns: true", "{inbounds: []}").startsWith("error CONFIGURATION_ERROR"));
        // prepare still returns an intent, so the consent dialog was never answered.
        assertNotNull(VpnService.prepare(start.activity));
    }

    @Test
    public void refusedConsent() throws Exception {
        start.consent = false;
        assertEquals("error USER_DENIED: User denied VPN request.", connect("fakeDns: true", CONF));
        assertNull(start.service);
    }
}
