// Replacement for the chat socket (wss://chat.host.example/chatsocket): a connection opens with the user's
// melon token, and with a room and the app's code for a room. A "message" frame goes to the addressee's
// connections (kept until one opens) or to the room's other members, and is acknowledged to the sender.
package stubs;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatServer extends WebSocketServer {

    private final Servers servers;
    private final Map<String, List<String>> pending = new HashMap<>();

    ChatServer(Servers servers, InetSocketAddress address) {
        super(address);
        this.servers = servers;
        setReuseAddr(true);
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> query = new HashMap<>();
        String resource = handshake.getResourceDescriptor();
        if (resource.contains("?")) {
            Servers.form(resource.substring(resource.indexOf('?') + 1), query);
        }
        Servers.User user = servers.byToken(query.get("token"), true);
        String room = query.get("room");
        if (!resource.startsWith("/chatsocket") || user == null || room != null && !room.startsWith(query.get("code") + ".")) {
            conn.close(CloseFrame.POLICY_VALIDATION, "refused");
            return;
        }
        conn.setAttachment(new String[]{user.name, room});
        List<String> waiting = room == null ? pending.remove(user.name) : null;
        if (waiting != null) {
            waiting.forEach(conn::send);
        }
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        String[] me = conn.getAttachment();
        try {
            JSONObject in = new JSONObject(message);
            if (me == null || !in.getString("type").equals("message")) {
                return;
            }
            JSONObject out = new JSONObject().put("type", "message").put("from", me[0])
                    .put("text", in.getString("text")).put("uuid", in.getString("uuid"));
            String to = me[1] == null ? in.getString("to") : null;
            out.put(me[1] == null ? "to" : "room", me[1] == null ? to : me[1]);
            boolean delivered = false;
            for (WebSocket other : getConnections()) {
                String[] them = other.getAttachment();
                if (other != conn && them != null && (me[1] == null ? them[1] == null && to.equals(them[0]) : me[1].equals(them[1]))) {
                    other.send(out.toString());
                    delivered = true;
                }
            }
            if (to != null && !delivered) {
                pending.computeIfAbsent(to, k -> new ArrayList<>()).add(out.toString());
            }
            conn.send(new JSONObject().put("type", "ack").put("uuid", in.getString("uuid")).toString());
        } catch (JSONException e) {
            conn.send("{\"type\":\"error\",\"error\":\"bad_frame\"}");
        }
    }

    // whether the user has a connection open, to the room given or (null) for messages
    public synchronized boolean online(String username, String room) {
        for (WebSocket conn : getConnections()) {
            String[] them = conn.getAttachment();
            if (them != null && them[0].equals(username) && (room == null ? them[1] == null : room.equals(them[1]))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }
}
