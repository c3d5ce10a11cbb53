/*
 * Keeps the parsed JSON as a process-wide instance. parse replaces it, and the setters store this
 * side's settings in fields. toString merges them into a fresh copy each time, so the parsed JSON
 * is never changed, and setters must run before toString for their values to show up. getSocksPort
 * and isIpv6Enabled read only the parsed JSON.
 */
package config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.ProxyMode;

/** The Leaf core's JSON config: the node's config from the Dart side, with this side's settings. */
public class LeafConfig {
    /**
     * Null until the first parse succeeds; a parse that throws keeps the earlier instance.
     */
    private static LeafConfig instance;

    private final JSONObject json;
    private ProxyMode mode = ProxyMode.SMART;
    private String logLevel;
    private String[] dnsServers;
    /**
     * -1 means no descriptor, so toString adds no tun inbound; 0 and up count as set.
     */
    private int tunFd = -1;
    private boolean fakeDns;

    private LeafConfig(JSONObject json) {
        this.json = json;
    }

    public static LeafConfig getInstance() {
        return instance;
    }

    /**
     * Parses a JSON object with an "outbounds" array; it is what getInstance returns from then on.
     */
    public static LeafConfig parse(String conf) throws JSONException {
        JSONObject json = new JSONObject(conf);
        // Called only for its JSONException when outbounds is missing or not an array, so such a
        // config never becomes the instance.
        json.getJSONArray("outbounds");
        instance = new LeafConfig(json);
        return instance;
    }

    public void setMode(ProxyMode mode) {
        this.mode = mode;
    }

    public void setLogLevel(String level) {
        this.logLevel = level;
    }

    public void setDnsServers(String[] servers) {
        this.dnsServers = servers;
    }

    public void setTunFd(int fd) {
        this.tunFd = fd;
    }

    public void setFakeDns(boolean fakeDns) {
        this.fakeDns = fakeDns;
    }

    public boolean isIpv6Enabled() {
        return json.optBoolean("ipv6");
    }

    /** Returns the socks inbound's port, or 0 when there is none. */
    public int getSocksPort() {
        JSONArray inbounds = json.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound != null && "socks".equals(inbound.optString("protocol"))) {
                // The first socks inbound wins; a missing or non-numeric port gives 0, the same as
                // having no socks inbound.
                return inbound.optInt("port");
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        try {
            // A string round trip copies the JSON, so the edits below leave the parsed json
            // unchanged.
            JSONObject out = new JSONObject(json.toString());
            if (mode == ProxyMode.GLOBAL) {
                out.remove("router");
            }
            if (logLevel != null) {
                out.put("log", new JSONObject().put("level", logLevel));
            }
            if (dnsServers != null) {
                out.put("dns", new JSONObject().put("servers", new JSONArray(dnsServers)));
            }
            if (tunFd >= 0) {
                JSONObject settings = new JSONObject().put("fd", tunFd);
                if (fakeDns) {
                    // Every domain gets a fake IP
                    settings.put("fakeDnsExclude", new JSONArray());
                }
                JSONArray inbounds = out.optJSONArray("inbounds");
                if (inbounds == null) {
                    inbounds = new JSONArray();
                    out.put("inbounds", inbounds);
                }
                // The tun inbound goes after the config's own inbounds, e.g. a socks inbound on
                // 1086 with fd 5 gives [socks 1086, tun fd 5].
                inbounds.put(new JSONObject().put("protocol", "tun").put("settings", settings));
            }
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
