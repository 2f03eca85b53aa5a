/*
 * Drives ProfileUpdateActivity. updateForm builds it and waits for the place spinner to load. One
 * test edits fields, then checks both the values the server stored and the my-profile section.
 * Another feeds a picked file back through the activity result and checks that the same bytes are
 * saved locally and served by the images host.
 */
package com.obvevo.asiandatingsite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import stubs.Servers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ProfileUpdateTest extends AppTest {

    private ProfileUpdateActivity updateForm() throws Exception {
        ProfileUpdateActivity activity = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        Spinner places = (Spinner) activity.findViewById(R.id.spinnerPlace);
        // More than one entry means the places have arrived, so selecting or reading a place acts
        // on loaded data.
        await(() -> places.getCount() > 1);
        return activity;
    }

    @Test
    public void anUpdateShowsOnMyProfile() throws Exception {
        Servers.User me = signedIn("updater");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(MainActivity.SECTION_MY_PROFILE);
        await(() -> main.findViewById(R.id.buttonUpdate) != null);
        main.findViewById(R.id.buttonUpdate).performClick();
        nextStartedActivity(ProfileUpdateActivity.class);

        ProfileUpdateActivity activity = updateForm();
        // Position 0 is the choose_place prompt, so real places start at position 1.
        assertEquals(activity.getString(R.string.choose_place), ((Spinner) activity.findViewById(R.id.spinnerPlace)).getItemAtPosition(0).toString());
        type(activity, R.id.editTextBio, "Cooking and films");
        // The birth date is typed in the same text form YearsAgo produces. A date slightly more
        // than 33 years back reads as age 33 below.
        type(activity, R.id.editTextBirthDate, Helper.YearsAgo(33, 10));
        type(activity, R.id.editTextAgeStart, "25");
        activity.findViewById(R.id.radioMale).performClick();
        // Checking only the female box must store looking_for_female "1" and looking_for_male "0".
        activity.findViewById(R.id.checkBoxLookingForFemale).performClick();
        ((Spinner) activity.findViewById(R.id.spinnerPlace)).setSelection(2);
        activity.findViewById(R.id.buttonUpdate).performClick();
        await(activity::isFinishing);
        assertEquals("1", me.profile.get("looking_for_female"));
        assertEquals("0", me.profile.get("looking_for_male"));
        assertEquals("25", me.profile.get("looking_for_age_start"));
        // Age end was left empty, and the test expects it to be omitted rather than stored empty.
        assertFalse(me.profile.containsKey("looking_for_age_end"));

        // Opening my profile again reloads it from the server, so the description reflects the
        // update.
        shadowOf(main).clickMenuItem(MainActivity.SECTION_MY_PROFILE);
        await(() -> ((TextView) main.findViewById(R.id.textViewDescription)).length() > 0);
        assertEquals("Male, 33, Osaka", ((TextView) main.findViewById(R.id.textViewDescription)).getText().toString());
        assertEquals("Cooking and films", ((TextView) main.findViewById(R.id.textViewBio)).getText().toString());

        // the place chosen is chosen again next time; an unknown token is refused
        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("simple_token", "unknown").commit();
        ProfileUpdateActivity again = updateForm();
        assertEquals(2, ((Spinner) again.findViewById(R.id.spinnerPlace)).getSelectedItemPosition());
        again.findViewById(R.id.buttonUpdate).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // On refusal an alert is shown and the form stays open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void aPhotoUploadIsServedByTheImagesHost() throws Exception {
        Servers.User me = signedIn("photographer");
        // Any fixed pattern of bytes works here; it only has to let upload and download be
        // compared byte for byte.
        byte[] jpeg = new byte[3000];
        for (int i = 0; i < jpeg.length; i++) {
            jpeg[i] = (byte) (i * 7);
        }
        File picked = File.createTempFile("picked", ".jpg");
        Files.write(picked.toPath(), jpeg);

        ProfileUpdateActivity activity = updateForm();
        activity.findViewById(R.id.buttonPhoto).performClick();
        // The photo button starts an ACTION_GET_CONTENT pick for a result. receiveResult answers
        // it with the temp file's Uri.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Finishing marks the end of the update, after which the local file and the host are
        // checked.
        await(activity::isFinishing);

        // The picked bytes must be copied unchanged into profile.jpg in the app's data dir, the
        // file log-out deletes.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(activity.getApplicationInfo().dataDir, "profile.jpg").toPath()));
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // Fetched with a plain URL connection outside the app, from the same address
        // ShowProfileActivity's big picture opens.
        try (InputStream in = new URL(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + me.name + ".jpg").openStream()) {
            in.transferTo(served);
        }
        assertArrayEquals(jpeg, served.toByteArray());
    }
}
