/*
 * Shows another user's profile, whose username arrives as the "username" intent extra, and offers
 * actions on it: full-size photo, messaging, favoriting and reporting. Profile data and favorite
 * state are fetched through APIHelper, which receives the views and buttons to fill in. The add
 * and remove favorite buttons work as a pair: a tap hides the tapped one, then hands both buttons
 * to APIHelper together with the login token from shared preferences.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowProfileActivity extends ActionBarActivity {

    /**
     * Set only from the intent extra and null when no extras came; the click handlers read this
     * field at tap time.
     */
    String username;
    Button addToFavoritesButton;
    Button deleteFromFavoritesButton;
    Button reportUserButton;
    private SharedPreferences mSharedPreferences;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        TextView usernameTextView = (TextView) findViewById(R.id.textViewUsername);
        TextView bioTextView = (TextView) findViewById(R.id.textViewBio);
        TextView descriptionTextView = (TextView) findViewById(R.id.textViewDescription);
        Button bigPictureButton = (Button) findViewById(R.id.buttonBigPicture);
        Button sendMessageButton = (Button) findViewById(R.id.buttonSendMessage);
        addToFavoritesButton = (Button) findViewById(R.id.buttonAddToFavorites);
        deleteFromFavoritesButton = (Button) findViewById(R.id.buttonDeleteFromFavorites);
        reportUserButton = (Button) findViewById(R.id.buttonReportUser);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Bundle extras = getIntent().getExtras();
        // The photo and message buttons get listeners only when a non-empty username arrived;
        // otherwise tapping them does nothing.
        if (extras != null) {
            username = extras.getString("username");

            if (!TextUtils.isEmpty(username)) {
                APIHelper.showProfile(this,username,imageView,usernameTextView,bioTextView,descriptionTextView);

                ((AnalyticsApplication) getApplication()).sendAnalytics("/profile_show/" + username);

                bigPictureButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ShowProfileActivity.this, PhotoViewActivity.class);
                        // The image URL is the profile prefix plus the username plus ".jpg", so
                        // username "kim" yields SIMPLE_IMAGE_PROFILE_URL + "kim.jpg".
                        intent.putExtra("image_url", SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + username +".jpg");
                        startActivity(intent);
                    }
                });

                sendMessageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ShowProfileActivity.this, ConversationActivity.class);
                        // ConversationActivity receives the partner's username under the
                        // "talking_to" key.
                        intent.putExtra("talking_to", username);
                        startActivity(intent);
                    }
                });
            }
        }

        // Empty string when no token is stored; final so the click listeners below can capture it.
        final String token = mSharedPreferences.getString("simple_token","");
        APIHelper.isFavorited(this,token,username,addToFavoritesButton,deleteFromFavoritesButton);

        addToFavoritesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hidden before the request so it cannot be tapped again while the call runs;
                // APIHelper gets both buttons to work with once it has a result.
                addToFavoritesButton.setVisibility(View.GONE);
                APIHelper.addToFavorites(ShowProfileActivity.this,token,username,addToFavoritesButton,deleteFromFavoritesButton);
            }
        });

        deleteFromFavoritesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteFromFavoritesButton.setVisibility(View.GONE);
                APIHelper.deleteFromFavorites(ShowProfileActivity.this,token,username,addToFavoritesButton,deleteFromFavoritesButton);
            }
        });

        reportUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ShowProfileActivity.this, SendFeedbackActivity.class);
                // The username travels as the "text" extra to the same form SettingsFragment opens
                // for general feedback, which passes no extra.
                intent.putExtra("text", username);
                startActivity(intent);
            }
        });

    }

}
