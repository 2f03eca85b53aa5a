/*
 * Owns one websocket for direct or room messages. The constructor registers a receiver for
 * outgoing text, and onStart opens the socket once, routing incoming frames into receive. Both
 * send and receive end in store, which updates or inserts the conversation row, inserts the
 * message and broadcasts it. webSocket and started are guarded by the instance lock because socket
 * callbacks may run on the library's own thread. send stores first and sends only while a socket
 * is set, so text sent while disconnected is kept locally but not sent.
 */
package com.obvevo.asiandatingsite;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

// The chat socket: sends what comes as toServerAction broadcasts, keeps every message in SimpleSqliteHelper's
// tables and announces each one it stores as a toClientAction broadcast. Frames are JSON objects: "message"
// (from, to or room, text, uuid) both ways, and "ack" (uuid) from the server for each message it took.
public class MelonClientWrapper {

    private final Context context;
    private final SharedPreferences mSharedPreferences;
    private final SimpleSqliteHelper dbHelper;
    private final String room;
    private final String toClientAction;
    /**
     * Null until the connect callback succeeds, and null again after a failure or a close; send
     * reads it under the lock.
     */
    private WebSocket webSocket = null;
    /**
     * Set when connecting starts, not when it succeeds, so a second onStart during a pending
     * connect returns at once; stopped resets it.
     */
    private boolean started = false;

    public MelonClientWrapper(Context context) {
        // The public form handles direct messages between users on the MELON actions.
        this(context, null, SimpleConstants.MELON_MESSAGE_TO_SERVER, SimpleConstants.MELON_MESSAGE_TO_CLIENT);
    }

    // room: the room this wrapper talks in, or null for the messages between two users
    protected MelonClientWrapper(Context context, final String room, String toServerAction, String toClientAction) {
        this.context = context;
        this.room = room;
        this.toClientAction = toClientAction;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        dbHelper = new SimpleSqliteHelper(context);
        // Outgoing text arrives as a broadcast, so any screen can send without holding this
        // object.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A room wrapper ignores the "to" extra and always sends to its room.
                send(room != null ? room : intent.getStringExtra("to"), intent.getStringExtra("text"));
            }
        }, new IntentFilter(toServerAction));
    }

    protected String url() {
        // The token is URL-encoded; with no token saved the parameter is empty.
        return SimpleConstants.MELON_WS_URL + "?token=" + Uri.encode(mSharedPreferences.getString("melon_token", ""));
    }

    public synchronized void onStart() {
        if (started) {
            return;
        }
        started = true;
        // The null argument is the websocket protocol.
        AsyncHttpClient.getDefaultInstance().websocket(url(), null, new AsyncHttpClient.WebSocketConnectCallback() {
            @Override
            public void onCompleted(Exception ex, final WebSocket ws) {
                if (ex != null) {
                    Log.d("WS", "connect failed", ex);
                    // On failure stopped resets started, so a later onStart tries again.
                    stopped();
                    return;
                }
                ws.setStringCallback(new WebSocket.StringCallback() {
                    @Override
                    public void onStringAvailable(String s) {
                        receive(s);
                    }
                });
                ws.setClosedCallback(new CompletedCallback() {
                    @Override
                    public void onCompleted(Exception ex) {
                        stopped();
                    }
                });
                // Set only after both callbacks are attached, and under the lock so send sees a
                // complete socket or none.
                synchronized (MelonClientWrapper.this) {
                    webSocket = ws;
                }
            }
        });
    }

    /**
     * Runs on connect failure and on close; it clears both fields so onStart can connect again.
     */
    private synchronized void stopped() {
        webSocket = null;
        started = false;
    }

    /**
     * Each message gets a fresh random UUID; the server's ack repeats it, and receive uses it to
     * mark the row.
     */
    private void send(String to, String text) {
        String uuid = UUID.randomUUID().toString();
        // Stored before sending, with seen set since the user wrote it, so the message shows even
        // when the socket is down.
        store(mSharedPreferences.getString("username", ""), text, to, uuid, true);
        try {
            // A room wrapper uses the key "room" and a direct wrapper uses "to", e.g.
            // {"type":"message","to":"u2","text":"hi","uuid":"…"}.
            JSONObject jo = new JSONObject().put("type", "message").put(room != null ? "room" : "to", to)
                    .put("text", text).put("uuid", uuid);
            // The null check and the send sit under one lock, so stopped cannot clear the socket
            // between them.
            synchronized (this) {
                if (webSocket != null) {
                    webSocket.send(jo.toString());
                }
            }
        } catch (JSONException e) {
            Log.d("WS", "send failed", e);
        }
    }

    private void receive(String s) {
        try {
            JSONObject jo = new JSONObject(s);
            // An ack sets MESSAGE_IS_SEEN_BY_SERVER to "1" on the row with that uuid; an unknown
            // uuid updates no row.
            if (jo.getString("type").equals("ack")) {
                ContentValues values = new ContentValues();
                values.put(SimpleSqliteHelper.MESSAGE_IS_SEEN_BY_SERVER, "1");
                dbHelper.getWritableDatabase().update(SimpleSqliteHelper.TABLE_MESSAGES, values,
                        SimpleSqliteHelper.MESSAGE_UUID + "=?", new String[]{jo.getString("uuid")});
            } else if (jo.getString("type").equals("message") && (room == null ? !jo.has("room") : room.equals(jo.optString("room")))) {
                // Direct messages are filed under the sender and room messages under the room, the
                // same key send uses, so both directions land in one conversation. Incoming
                // messages are stored as not seen.
                store(jo.getString("from"), jo.getString("text"), room == null ? jo.getString("from") : room, jo.getString("uuid"), false);
            }
        } catch (JSONException e) {
            // getString throws on a missing key, so a frame without a needed field is logged and
            // dropped.
            Log.d("WS", "bad frame " + s, e);
        }
    }

    /**
     * Finds the conversation by CONVERSATION_WITH_USER, then updates its time and seen flag or
     * inserts a new row. It then inserts the message under that conversation id and broadcasts it.
     */
    private void store(String from, String text, String conversationWith, String uuid, boolean seen) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues conversation = new ContentValues();
        // Stored in whole seconds, not milliseconds.
        conversation.put(SimpleSqliteHelper.CONVERSATION_UPDATED_AT, System.currentTimeMillis() / 1000);
        conversation.put(SimpleSqliteHelper.CONVERSATION_IS_SEEN, seen ? 1 : 0);
        Cursor cursor = db.query(SimpleSqliteHelper.TABLE_CONVERSATIONS, new String[]{SimpleSqliteHelper.CONVERSATION_ID},
                SimpleSqliteHelper.CONVERSATION_WITH_USER + "=?", new String[]{conversationWith}, null, null, null);
        // -1 means no conversation with this user or room exists yet.
        long conversationId = cursor.moveToFirst() ? cursor.getLong(0) : -1;
        cursor.close();
        if (conversationId == -1) {
            conversation.put(SimpleSqliteHelper.CONVERSATION_WITH_USER, conversationWith);
            conversationId = db.insert(SimpleSqliteHelper.TABLE_CONVERSATIONS, null, conversation);
        } else {
            db.update(SimpleSqliteHelper.TABLE_CONVERSATIONS, conversation, SimpleSqliteHelper.CONVERSATION_ID + "=?",
                    new String[]{String.valueOf(conversationId)});
        }

        ContentValues message = new ContentValues();
        message.put(SimpleSqliteHelper.MESSAGE_FROM_USER, from);
        message.put(SimpleSqliteHelper.MESSAGE_TEXT, text);
        message.put(SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH, conversationWith);
        message.put(SimpleSqliteHelper.MESSAGE_CONVERSATION_ID, conversationId);
        message.put(SimpleSqliteHelper.MESSAGE_UUID, uuid);
        // No server-seen value is set here; only an ack sets MESSAGE_IS_SEEN_BY_SERVER.
        db.insert(SimpleSqliteHelper.TABLE_MESSAGES, null, message);

        // Sent for the user's own messages as well as incoming ones, so open screens reload either
        // way.
        Intent intent = new Intent(toClientAction);
        intent.putExtra("from", from);
        intent.putExtra("text", text);
        intent.putExtra("conversation_with", conversationWith);
        context.sendBroadcast(intent);
    }
}
