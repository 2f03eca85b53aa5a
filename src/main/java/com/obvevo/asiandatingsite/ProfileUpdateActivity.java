/*
 * Edits the user's profile. The shared profile form, plus bio, birth date and age range, goes to
 * APIHelper.profileUpdate, and place and birth date are saved to preferences before the request. A
 * picked photo is copied into the app data directory and uploaded with
 * APIHelper.profilePhotoUpdate. APIHelper.getPlaces fills the place spinner and is given the last
 * saved place.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProfileUpdateActivity extends ActionBarActivity {

    /**
     * Request code matched in onActivityResult to know the result is a photo pick.
     */
    private static final int PICK_PHOTO = 1;

    /**
     * The same list backs the spinner adapter and Helper.ProfileForm, so a spinner position
     * indexes it directly.
     */
    private final List<ProfilePlace> profilePlaceList = new ArrayList<>();
    private SharedPreferences mSharedPreferences;
    private ProgressBar progressBarCenter;
    private TextView uploadingTextView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_update);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);
        uploadingTextView = (TextView) findViewById(R.id.textViewUploading);
        final EditText bioEditText = (EditText) findViewById(R.id.editTextBio);
        final EditText birthDateEditText = (EditText) findViewById(R.id.editTextBirthDate);
        final EditText ageStartEditText = (EditText) findViewById(R.id.editTextAgeStart);
        final EditText ageEndEditText = (EditText) findViewById(R.id.editTextAgeEnd);
        final String token = mSharedPreferences.getString("simple_token", "");

        Spinner spinner = (Spinner) findViewById(R.id.spinnerPlace);
        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(this, profilePlaceList);
        spinner.setAdapter(profilePlaceAdapter);
        // The saved place code is passed, empty if none was saved.
        APIHelper.getPlaces(this, token, spinner, profilePlaceAdapter, profilePlaceList, mSharedPreferences.getString("place", ""));

        findViewById(R.id.buttonUpdate).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // android.R.id.content is the activity's root view, so ProfileForm finds the form
                // views anywhere in the layout.
                HashMap<String, String> map = Helper.ProfileForm(findViewById(android.R.id.content), profilePlaceList);
                // Blank fields are left out of the request.
                putIfGiven(map, "bio", bioEditText);
                putIfGiven(map, "birth_date", birthDateEditText);
                putIfGiven(map, "looking_for_age_start", ageStartEditText);
                putIfGiven(map, "looking_for_age_end", ageEndEditText);
                // kept for the place spinner's choice next time and the search's "looking for my age"
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                // Only values given now overwrite preferences, so a blank birth date or "no place"
                // keeps the old saved value; they are saved before the request, whatever its
                // result.
                if (map.containsKey("place")) {
                    editor.putString("place", map.get("place"));
                }
                if (map.containsKey("birth_date")) {
                    editor.putString("birth_date", map.get("birth_date"));
                }
                // commit writes synchronously and returns whether it worked; the result is not
                // checked.
                editor.commit();
                progressBarCenter.setVisibility(View.VISIBLE);
                APIHelper.profileUpdate(ProfileUpdateActivity.this, progressBarCenter, token, map, ProfileUpdateActivity.this);
            }
        });

        findViewById(R.id.buttonPhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any app that offers images can answer, and the pick comes back as a content Uri
                // in data.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_PHOTO);
            }
        });

        ((AnalyticsApplication) getApplication()).sendAnalytics("/profile_update");
    }

    /**
     * Trims before checking, so text of only spaces counts as blank, and the trimmed value is what
     * gets sent.
     */
    private static void putIfGiven(HashMap<String, String> map, String key, EditText editText) {
        String value = editText.getText().toString().trim();
        if (!TextUtils.isEmpty(value)) {
            map.put(key, value);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and results without a Uri.
        if (requestCode != PICK_PHOTO || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // the same file that logout deletes
        String pic_file = getApplicationInfo().dataDir + "/" + "profile.jpg";
        // try-with-resources closes both streams even when the copy fails; a Uri that cannot be
        // opened also lands in the catch below.
        try (InputStream in = getContentResolver().openInputStream(data.getData());
             OutputStream out = new FileOutputStream(pic_file)) {
            byte[] buffer = new byte[8192];
            // Copies 8192-byte chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.d("PHOTO", "copy failed", e);
            Toast.makeText(this, "Could not read the photo.", Toast.LENGTH_SHORT).show();
            // Nothing is uploaded after a failed copy.
            return;
        }
        progressBarCenter.setVisibility(View.VISIBLE);
        uploadingTextView.setVisibility(View.VISIBLE);
        // The token is read again from preferences, because onCreate's local copy is out of reach
        // here.
        APIHelper.profilePhotoUpdate(this, uploadingTextView, progressBarCenter, mSharedPreferences.getString("simple_token", ""), pic_file);
    }
}
