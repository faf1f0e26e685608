/*
 * Stand-in for the towing service's server, which can't be reached here: the XML API that
 * ru.ralrorel.api.AllEvacApi names (AllEvacApi.Url()) and AllEvacRequest posts to. It reads the
 * <request> that AllEvacApi.TowingRequest writes through XmlUtils, checks it, stores the order and
 * answers the <response> that AllEvacApi.TowingResponse reads. StandIns mounts it on 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public class TowingServer implements HttpHandler {
    public static final String PATH = "/market/api/1.5";

    private final String mUid;
    /** The orders taken, each by its element names under data: phone_number, name, lat, lng, ... */
    private final List<Map<String, String>> mOrders = new ArrayList<>();

    TowingServer(String uid) {
        mUid = uid;
    }

    /** The orders taken so far, oldest first. */
    public synchronized List<Map<String, String>> orders() {
        return new ArrayList<>(mOrders);
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code;
        String message = null;
        long id = 0;
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(ex.getRequestBody()).getDocumentElement();
            Map<String, String> order = new HashMap<>();
            // the order's own fields (its date too) sit under <data>, the request's under <meta>
            Element data = root.getElementsByTagName("data").getLength() > 0
                    ? (Element) root.getElementsByTagName("data").item(0) : root;
            for (String name : new String[] {"type", "uid", "device_name", "device_version",
                    "phone_number", "name", "lat", "lng", "address", "date", "description"}) {
                Element scope = data.getElementsByTagName(name).getLength() > 0 ? data : root;
                if (scope.getElementsByTagName(name).getLength() > 0) {
                    order.put(name, scope.getElementsByTagName(name).item(0).getTextContent());
                }
            }
            if (!"request".equals(root.getTagName()) || !"CreateOrder".equals(order.get("type"))) {
                code = 1;
                message = "unknown request";
            } else if (!mUid.equals(order.get("uid"))) {
                code = 2;
                message = "unknown uid";
            } else if (order.getOrDefault("phone_number", "").replaceAll("[^0-9]", "").length() < 10) {
                code = 3;
                message = "no phone number";
            } else if (Double.parseDouble(order.get("lat")) == 0 && Double.parseDouble(order.get("lng")) == 0
                    && order.getOrDefault("address", "").isEmpty()) {
                code = 4;
                message = "no location";
            } else {
                mOrders.add(order);
                code = 0;
                id = 1000 + mOrders.size();
            }
        } catch (Exception e) {
            code = 1;
            message = "bad request";
        }
        String xml = "<response><meta><error_code>" + code + "</error_code>"
                + (message == null ? "" : "<error_message>" + message + "</error_message>")
                + "</meta><data><id>" + id + "</id></data></response>";
        AppServer.reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }
}
