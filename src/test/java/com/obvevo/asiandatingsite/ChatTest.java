/*
 * Tests the chat path end to end. The app's WSService connects as the signed-in user, and a second
 * user joins through a raw WebSocket whose frames collect in a queue. Messages are checked in both
 * directions: for direct messages through ConversationActivity's list and its local database, and
 * for room messages through broadcast intents. startService must run before peer or any sending,
 * because it waits until the server reports the user online.
 */
package com.obvevo.asiandatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.Servers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends AppTest {

    /**
     * Filled on the socket's callback thread and drained on the test thread, hence a blocking
     * queue. Frames of every type land here, not only messages.
     */
    private final BlockingQueue<String> peerFrames = new LinkedBlockingQueue<>();

    // the app's chat service, started for the signed-in user as MainActivity starts it
    private void startService(Servers.User me, String room) throws Exception {
        // startCommand(0, 1) passes no flags and start id 1.
        Robolectric.buildService(WSService.class).create().startCommand(0, 1);
        // Waiting on the server side, in the given room or none, ensures the app's connection is
        // registered before the peer sends to it.
        await(() -> servers.chat.online(me.name, room));
    }

    // another user's client on the chat socket
    private WebSocket peer(Servers.User user, String query) throws Exception {
        // get blocks for up to five seconds until the handshake completes. The token is
        // URI-encoded because it goes into the query, while query is appended as is, so it must be
        // empty or start with &.
        WebSocket ws = AsyncHttpClient.getDefaultInstance().websocket(SimpleConstants.MELON_WS_URL + "?token="
                + Uri.encode(user.melonToken) + query, null, null).get(5, TimeUnit.SECONDS);
        ws.setStringCallback(peerFrames::add);
        return ws;
    }

    private JSONObject nextPeerMessage() throws Exception {
        // Each poll waits up to five seconds. Frames of other types are skipped, and a poll that
        // times out ends the loop and fails the test.
        for (String frame; (frame = peerFrames.poll(5, TimeUnit.SECONDS)) != null; ) {
            JSONObject jo = new JSONObject(frame);
            if (jo.getString("type").equals("message")) {
                return jo;
            }
        }
        throw new AssertionError("no message");
    }

    @Test
    public void aMessageFromTheConversationReachesTheOtherUserAndTheReplyShows() throws Exception {
        Servers.User me = signedIn("talker");
        Servers.User other = newUser("listener");
        startService(me, null);
        WebSocket otherSide = peer(other, "");
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class,
                new Intent().putExtra("talking_to", other.name)).setup().get();

        type(activity, R.id.editTextMessage, "Hello there");
        activity.findViewById(R.id.buttonSend).performClick();
        // Runs the work the click queued on the main looper, so the message is sent before the
        // test starts waiting on the peer's queue.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject received = nextPeerMessage();
        assertEquals(me.name, received.getString("from"));
        assertEquals("Hello there", received.getString("text"));

        // The reply names its recipient in "to" and carries its own uuid.
        otherSide.send(new JSONObject().put("type", "message").put("to", me.name).put("text", "Hi!").put("uuid", "u1").toString());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Both lines show as "name: text" in arrival order. The reply comes through the service
        // asynchronously, hence await.
        await(() -> list.getCount() == 2);
        assertEquals(me.name + ": Hello there", list.getItemAtPosition(0));
        assertEquals(other.name + ": Hi!", list.getItemAtPosition(1));

        // the server's ack marks the sent message; both are in one conversation
        SimpleSqliteHelper db = new SimpleSqliteHelper(activity);
        // Counts this conversation's messages whose is_seen_by_server is '1'. The test expects
        // exactly one: the sent message, once the server has acknowledged it. try-with-resources
        // closes the cursor on every poll.
        await(() -> {
            try (Cursor c = db.getReadableDatabase().rawQuery("select count(*) from messages where is_seen_by_server = '1'"
                    + " and conversation_id = (select _id from conversations where with_user = ?)", new String[]{other.name})) {
                return c.moveToFirst() && c.getInt(0) == 1;
            }
        });
        db.close();
    }

    @Test
    public void roomMessagesGoBothWays() throws Exception {
        Servers.User me = signedIn("roomie");
        Servers.User other = newUser("roommate");
        // The user is started in CAYIR_ROOM, and the peer joins the same room by passing room and
        // CAYIR_CODE in its query.
        startService(me, SimpleConstants.CAYIR_ROOM);
        WebSocket otherSide = peer(other, "&room=" + SimpleConstants.CAYIR_ROOM + "&code=" + SimpleConstants.CAYIR_CODE);
        BlockingQueue<Intent> broadcasts = new LinkedBlockingQueue<>();
        // Room messages reach the app's side as CAYIR_MESSAGE_TO_CLIENT broadcasts, so a receiver
        // queues them for the test.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(SimpleConstants.CAYIR_MESSAGE_TO_CLIENT));

        otherSide.send(new JSONObject().put("type", "message").put("room", SimpleConstants.CAYIR_ROOM).put("text", "Hi all").put("uuid", "r1").toString());
        await(() -> !broadcasts.isEmpty());
        // peek and then poll read the same first intent, which is removed only by the poll.
        assertEquals(other.name, broadcasts.peek().getStringExtra("from"));
        assertEquals("Hi all", broadcasts.poll().getStringExtra("text"));

        // Outgoing room text goes out as a CAYIR_MESSAGE_TO_SERVER broadcast carrying only the
        // text. The test expects the room to be added to the frame the peer receives.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SimpleConstants.CAYIR_MESSAGE_TO_SERVER).putExtra("text", "Hello room"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject received = nextPeerMessage();
        assertEquals(SimpleConstants.CAYIR_ROOM, received.getString("room"));
        assertEquals("Hello room", received.getString("text"));
    }
}
