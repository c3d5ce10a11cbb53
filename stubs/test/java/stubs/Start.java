// The start: plays the Dart side and the Android system under Robolectric, sending the calls of
// the file that -Dcalls names, one a line: `CHANNEL METHOD {JSON arguments}`.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import pro.fenrilio.MainActivity;
import pro.fenrilio.proxy.leaf.LeafProxyService;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the user answers to the VPN consent dialog. */
    public boolean consent = true;
    public final List<String> events = new ArrayList<>();
    public MainActivity activity;
    public ServiceController<LeafProxyService> service;
    private Map<String, Object> handlers;
    private String reply;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        open();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 3);
            if (!words[0].isEmpty() && !words[0].startsWith("#")) {
                send(words[0], words[1], words.length > 2 ? words[2] : null);
            }
        }
    }

    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        handlers = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
        ((EventChannel.StreamHandler) handlers.get("pro.fenrilio.channel/vpn/state")).onListen(null, event -> {
            events.add("" + event);
            System.out.println("event: " + event);
        });
    }

    /** Sends a call as the Dart side does, then plays the system. Returns the reply. */
    public String send(String channel, String method, String json) throws Exception {
        Map<String, Object> arguments = json == null ? null : new HashMap<>();
        JSONObject object = new JSONObject(json == null ? "{}" : json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            arguments.put(key, value == JSONObject.NULL ? null : value instanceof JSONObject ? value.toString() : value);
        }
        reply = "no reply";
        MethodChannel.Result result = new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                reply = "" + value;
            }

            @Override
            public void error(String code, String message, Object details) {
                reply = "error " + code + ": " + message;
            }

            @Override
            public void notImplemented() {
                reply = "not implemented";
            }
        };
        Object handler = handlers.get("pro.fenrilio.channel/" + channel);
        try {
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(new MethodCall(method, arguments), result);
        } catch (RuntimeException e) {
            // Flutter's channel also answers a thrown RuntimeException with code "error", but with
            // the exception's message, not its toString.
            result.error("error", e.toString(), null);
        }
        playSystem();
        System.out.println(channel + " " + method + " -> " + reply);
        return reply;
    }

    /** Answers VPN consent, starts a service asked for, and destroys one that stopped itself. */
    private void playSystem() {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        if (asked != null) {
            if (consent) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadow.receiveResult(asked.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        Intent started = shadow.getNextStartedService();
        if (started != null) {
            if (service == null) {
                service = Robolectric.buildService(LeafProxyService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }
}
