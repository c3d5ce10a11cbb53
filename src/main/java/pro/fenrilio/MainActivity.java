/*
 * Bridges the Flutter UI to the native proxy. configureFlutterEngine registers three method
 * channels (vpn, utils and route) and one event channel for proxy state. A "connect" call parses
 * the node configuration, parks its result and asks for VPN permission; onActivityResult then
 * starts LeafProxyService and completes the parked result. State changes travel the other way:
 * ProxyService broadcasts them locally, the receiver set up in onCreate forwards each one to the
 * event sink, and "observe" pushes the current state on demand. The foreground flag and
 * pendingResult are shared between the connect call and the permission callback.
 */
package pro.fenrilio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import common.AppEnv;
import common.ProxyMode;
import config.LeafConfig;
import config.RouteFiles;
import core.LeafCore;
import pro.fenrilio.proxy.leaf.LeafProxyService;
import service.ProxyService;
import timber.log.Timber;

public class MainActivity extends FlutterFragmentActivity {

    /**
     * Holds the single event sink for the state channel. The sink is null whenever no Dart
     * listener is attached, so every sender checks it before use.
     */
    public static class EventSinkHandler implements EventChannel.StreamHandler {
        public EventChannel.EventSink sink;

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            this.sink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            this.sink = null;
        }
    }

    /**
     * onActivityResult reads this to choose between a foreground start and a plain service start.
     * It keeps its last value when a connect call omits the argument.
     */
    public boolean foreground = true;
    /**
     * Set by connect and completed in onActivityResult. A second connect made before the
     * permission step finishes replaces it.
     */
    public MethodChannel.Result pendingResult;
    public final EventSinkHandler sinkHandler = new EventSinkHandler();
    public BroadcastReceiver stateReceiver;

    /**
     * Handles the "pro.fenrilio.channel/vpn" channel. "connect" does not answer at once: its result
     * is parked in pendingResult and completed from onActivityResult after the VPN permission
     * step.
     */
    public final void handleVpnCall(MethodCall call, MethodChannel.Result result) {
        if ("connect".equals(call.method)) {
            // A missing or non-boolean argument throws on unboxing or cast. The exception is
            // swallowed, so foreground keeps its previous value.
            try { foreground = call.argument("foreground"); } catch (Exception ignored) {}
            // Check node arguments and connect proxy
            ProxyMode mode;
            // An absent "global" unboxes null and throws, which falls back to SMART; only true
            // selects GLOBAL.
            try {
                boolean isGlobal = call.argument("global");
                mode = isGlobal ? ProxyMode.GLOBAL : ProxyMode.SMART;
            } catch (Exception e) {
                mode = ProxyMode.SMART;
            }
            try {
                // Parsing and every setter run inside one try, so any failure among them is
                // reported as CONFIGURATION_ERROR and no permission request is made.
                LeafConfig config = LeafConfig.parse(call.argument("conf"));
                config.setMode(mode);
                config.setLogLevel(AppEnv.isDebug() ? "info" : "error");
                config.setFakeDns(call.argument("fakeDns"));
                Timber.i("Connecting proxy with %s mode.", mode);
            } catch (Exception e) {
                result.error(
                        "CONFIGURATION_ERROR",
                        String.format("Node configuration parse failed, args: %s", call.arguments),
                        null
                );
                return;
            }
            // Start Leaf Service
            pendingResult = result;
            // The result is answered later: true once the service is started, or USER_DENIED if
            // the permission dialog is refused.
            requestVpnPermission();

        } else if ("disconnect".equals(call.method)) {
            disconnectProxy();
            result.success(true);

        } else if ("observe".equals(call.method)) {
            ProxyService proxy = ProxyService.getInstance();
            // Sends the current state only when both a running service and a listener exist; the
            // call itself always succeeds with null.
            if (proxy != null && sinkHandler.sink != null) {
                sinkHandler.sink.success(proxy.getState().toString());
            }
            result.success(null);

        } else if ("getProxyAddr".equals(call.method)) {
            ProxyService proxy = ProxyService.getInstance();
            // With no service the port counts as 0, which fails the 1 to 65535 check below.
            int port = proxy == null ? 0 : proxy.getPort();
            if (port <= 0 || port >= 65536) {
                result.error("NOT_READY", "The address is not listening.", null);
            } else {
                result.success(
                        String.format("socks5://0.0.0.0:%s", port)
                );
            }

        } else {
            result.notImplemented();
        }
    }

    public final void handleUtilsCall(MethodCall call, MethodChannel.Result result) {
        if ("init".equals(call.method)) {
            // Set debug mode and instance ID
            boolean isDebug = call.argument("debug");
            String instanceId = call.argument("instance");
            // The debug flag set here also picks the core log level in connect: "info" in debug,
            // "error" otherwise.
            AppEnv.setDebug(isDebug);
            AppEnv.setInstanceId(instanceId);
            // Init logger
            if (AppEnv.isDebug()) {
                Timber.plant(new Timber.DebugTree());
            }
            // Finish
            Timber.i("Setup native debug mode: %s, instance ID: %s",
                    AppEnv.isDebug(), instanceId
            );
            result.success(true);

        } else if ("getOsBrand".equals(call.method)) {
            try {
                // getIdentifier returns 0 when the system has no such string. getString(0) then
                // throws, and that is reported as UNKNOWN_OS_BRAND.
                final int id = Resources.getSystem().getIdentifier(
                        "config_os_brand", "string", "android");
                result.success(getApplicationContext().getString(id));
            } catch (Exception e) {
                result.error("UNKNOWN_OS_BRAND", "Can't not find OS brand", null);
            }

        } else if ("runOnBackground".equals(call.method)) {
            // Passing true lets the task move to the back even when this activity is not its root.
            moveTaskToBack(true);
            result.success(true);

        } else if ("approxUdid".equals(call.method)) {
            // Joins build properties with "-" and hashes them, so devices with identical builds
            // share the value. The result is 32 lowercase hex digits, or null if MD5 is
            // unavailable.
            String fingerprint = Build.BOARD
                    + "-" + Build.BRAND
                    + "-" + Build.DEVICE
                    + "-" + Build.DISPLAY
                    + "-" + Build.HOST
                    + "-" + Build.ID
                    + "-" + Build.MANUFACTURER
                    + "-" + Build.MODEL
                    + "-" + Build.PRODUCT
                    + "-" + Build.TAGS
                    + "-" + Build.TYPE
                    + "-" + Build.USER;
            result.success(md5Hex(fingerprint));

        } else if ("getCoreVersion".equals(call.method)) {
            result.success(LeafCore.getVersion());

        } else {
            result.notImplemented();
        }
    }

    /**
     * Returns null when the MD5 algorithm is unavailable. Otherwise each of the 16 digest bytes
     * becomes two lowercase hex digits.
     */
    public final String md5Hex(String content) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        byte[] bytes = digest.digest(content.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            // Setting bit 8 keeps a leading zero, so each byte gives two hex digits
            String hex = Integer.toHexString(b & 0xFF | 0x100);
            // For example, byte 0x0A gives 0x10A and hex "10a", and characters 1 to 3 give "0a".
            // Byte -1 masks to 0xFF, giving "1ff" and then "ff".
            builder.append(hex, 1, 3);
        }
        return builder.toString();
    }

    public final void requestVpnPermission() {
        // prepare returns an Intent only when the user has not yet approved this app as a VPN;
        // null means permission is already held.
        Intent intent = VpnService.prepare(getApplicationContext());
        if (intent != null) {
            // Request code 0 is the one onActivityResult checks.
            startActivityForResult(intent, 0);
        } else {
            // Calls the permission callback directly, so both paths start the service and answer
            // the pending result the same way.
            onActivityResult(0, RESULT_OK, null);
        }
    }

    public final void disconnectProxy() {
        ProxyService proxy = ProxyService.getInstance();
        if (proxy != null) {
            proxy.stopProxy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 belongs to the VPN flow; other codes reach just the superclass.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(this, LeafProxyService.class);
                intent.putExtra("foreground", foreground);
                // Below Android O startService is used even in foreground mode, since
                // startForegroundService exists only from API 26.
                if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
                pendingResult.success(true);
            } else {
                pendingResult.error("USER_DENIED", "User denied VPN request.", null);
            }
        }
    }

    @Override
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Proxy
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "pro.fenrilio.channel/vpn")
                .setMethodCallHandler(this::handleVpnCall);
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "pro.fenrilio.channel/vpn/state")
                .setStreamHandler(sinkHandler);

        // Utils
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "pro.fenrilio.channel/utils")
                .setMethodCallHandler(this::handleUtilsCall);

        // Routing
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "pro.fenrilio.channel/route")
                .setMethodCallHandler((call, result) -> {
                    // A fresh RouteFiles is built for each call, so nothing is kept between calls.
                    RouteFiles routeFiles = new RouteFiles();
                    if ("getCurrentFile".equals(call.method)) {
                        String type = call.argument("type");
                        if ("site".equals(type) || "geo".equals(type)) {
                            result.success(routeFiles.getCurrentFile(type));
                        } else {
                            result.error(
                                    "ROUTE_ERROR",
                                    String.format("The type should be either 'site' or 'geo', but: %s", call.arguments),
                                    null
                            );
                        }

                    } else if ("getSaveDir".equals(call.method)) {
                        String type = call.argument("type");
                        // Uses the same type check as getCurrentFile, although the returned
                        // directory does not take the type.
                        if ("site".equals(type) || "geo".equals(type)) {
                            result.success(routeFiles.getSaveDir());
                        } else {
                            result.error(
                                    "ROUTE_ERROR",
                                    String.format("The type should be either 'site' or 'geo', but: %s", call.arguments),
                                    null
                            );
                        }

                    } else {
                        result.notImplemented();
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stores the application context rather than the activity.
        AppEnv.setContext(getApplicationContext());
        stateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state arrives as a Serializable extra and is sent to Dart in its toString
                // form.
                ProxyService.State state = (ProxyService.State) intent.getSerializableExtra("proxy_service_state");
                if (sinkHandler.sink != null) {
                    sinkHandler.sink.success(state.toString());
                }
            }
        };
        IntentFilter filter = new IntentFilter(ProxyService.getStateAction());
        // Registered through LocalBroadcastManager, so only broadcasts from this process reach it;
        // onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);
    }
}
