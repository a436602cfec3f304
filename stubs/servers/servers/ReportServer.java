/*
 * Stand-in for the ad platform's report endpoint: a JDK HttpServer on a loopback port (port 0)
 * that keeps each JSON event it receives and answers {"code":0}. See README.
 */
package servers;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReportServer extends JsonServer {

    public final List<JSONObject> events = new CopyOnWriteArrayList<>();

    public ReportServer() throws IOException {
    }

    @Override
    protected JSONObject answer(String path, JSONObject body) throws Exception {
        events.add(body);
        return new JSONObject().put("code", 0);
    }
}
