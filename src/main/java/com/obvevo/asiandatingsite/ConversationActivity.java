/*
 * Shows one conversation's stored messages and lets the user send new ones. The other user's name
 * comes from the "talking_to" extra and filters the database query. Sending is only a broadcast:
 * MelonClientWrapper sends the text, stores it and broadcasts it back, and that broadcast makes
 * this screen reload from the database. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.obvevo.asiandatingsite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

public class ConversationActivity extends ActionBarActivity {

    private String talkingTo;
    private SimpleSqliteHelper dbHelper;
    private ArrayAdapter<String> messagesAdapter;

    /**
     * Any MELON_MESSAGE_TO_CLIENT broadcast reloads the whole list, whichever conversation it is
     * for; the extras are not read.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        talkingTo = getIntent().getStringExtra("talking_to");
        setTitle(talkingTo);
        dbHelper = new SimpleSqliteHelper(this);
        messagesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.listView)).setAdapter(messagesAdapter);
        final EditText messageEditText = (EditText) findViewById(R.id.editTextMessage);

        findViewById(R.id.buttonSend).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = messageEditText.getText().toString();
                // Empty text is neither sent nor stored, but text of only spaces still goes.
                if (!TextUtils.isEmpty(text)) {
                    // The activity never writes the message itself; the wrapper's receiver stores
                    // it under the user's own name and rebroadcasts it, so it appears through
                    // messageReceiver.
                    Intent intent = new Intent(SimpleConstants.MELON_MESSAGE_TO_SERVER);
                    intent.putExtra("to", talkingTo);
                    intent.putExtra("text", text);
                    sendBroadcast(intent);
                    messageEditText.setText("");
                }
            }
        });

        // Registered before the first load, so a message stored in between still triggers a
        // reload.
        registerReceiver(messageReceiver, new IntentFilter(SimpleConstants.MELON_MESSAGE_TO_CLIENT));
        showMessages();
        ((AnalyticsApplication) getApplication()).sendAnalytics("/conversation");
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    /**
     * Rebuilds the list from nothing, ordered by message id, which is insertion order; each row
     * reads "sender: text", e.g. "u1: hello".
     */
    private void showMessages() {
        Cursor cursor = dbHelper.getReadableDatabase().query(SimpleSqliteHelper.TABLE_MESSAGES,
                new String[]{SimpleSqliteHelper.MESSAGE_FROM_USER, SimpleSqliteHelper.MESSAGE_TEXT},
                SimpleSqliteHelper.MESSAGE_CONVERSATION_WITH + "=?", new String[]{talkingTo}, null, null,
                SimpleSqliteHelper.MESSAGE_ID);
        messagesAdapter.clear();
        while (cursor.moveToNext()) {
            messagesAdapter.add(cursor.getString(0) + ": " + cursor.getString(1));
        }
        cursor.close();
    }
}
