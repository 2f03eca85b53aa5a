/*
 * Shows a feedback form, prefilled from the "text" extra when one is given. Each Send click reads
 * the stored simple_token, makes the progress bar visible, and passes the token, the typed text
 * and the bar to APIHelper.sendFeedback.
 */
package com.obvevo.asiandatingsite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class SendFeedbackActivity extends ActionBarActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_feedback);

        final EditText feedbackEditText = (EditText) findViewById(R.id.editTextFeedback);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        Button sendButton = (Button) findViewById(R.id.buttonSend);

        // ProfileTest's report button opens this screen with the reported username in "text", so a
        // report starts prefilled. Without the extra, the field keeps its layout default.
        String text = getIntent().getStringExtra("text");
        if (text != null) {
            feedbackEditText.setText(text);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The token is read on every click rather than once in onCreate, so it always
                // matches the current preferences. It is the empty string when no simple_token is
                // stored.
                String token = PreferenceManager.getDefaultSharedPreferences(SendFeedbackActivity.this).getString("simple_token", "");
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.sendFeedback(SendFeedbackActivity.this, token, feedbackEditText.getText().toString(), progressBar);
            }
        });

        ((AnalyticsApplication) getApplication()).sendAnalytics("/feedback");
    }
}
