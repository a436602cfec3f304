/*
 * Stand-in for the lock key server at apiRoot: a small JDK HttpServer on a loopback port (port 0).
 * It knows one app, answers each user's keys at /ekeys and keeps the records sent to /history.
 * See README.
 */
package servers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class LockServer extends JsonServer {

    private final String appId;
    private final String appSecret;
    private final Map<String, JSONArray> keys = new ConcurrentHashMap<>();
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public LockServer(String appId, String appSecret) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /** Gives the user a key. */
    public void putKey(String userId, JSONObject key) {
        keys.computeIfAbsent(userId, id -> new JSONArray()).put(key);
    }

    @Override
    protected JSONObject answer(String path, JSONObject body) throws Exception {
        if (!appId.equals(body.optString("appId")) || !appSecret.equals(body.optString("appSecret"))) {
            return new JSONObject().put("code", 401).put("msg", "wrong appId or appSecret");
        }
        if (path.equals("/ekeys")) {
            JSONArray userKeys = keys.get(body.optString("userId"));
            return new JSONObject().put("code", 0).put("data", userKeys == null ? new JSONArray() : userKeys);
        }
        if (path.equals("/history")) {
            JSONArray sent = body.getJSONArray("records");
            for (int i = 0; i < sent.length(); i++) {
                records.add(sent.getJSONObject(i));
            }
            return new JSONObject().put("code", 0);
        }
        return new JSONObject().put("code", 404).put("msg", "unknown path " + path);
    }
}
