/*
 * Covers the signed-out MainActivity form and signing out. loginForm fills username, password and
 * a derived email on a fresh activity. Sign-up and log-in are judged by the activity they start
 * and the preferences they store; log-out is judged by emptied preferences, a deleted photo and
 * the form coming back. A second MainActivity is built from the started intent to inspect the
 * signed-in screen.
 */
package com.obvevo.asiandatingsite;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    /**
     * The same default preferences the app reads, so the test sees the tokens the activity stores
     * and can clear them.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private MainActivity loginForm(String username, String password) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(activity, R.id.editTextUsername, username);
        type(activity, R.id.editTextPassword, password);
        // The email is filled for log-in too, so one helper serves both buttons.
        type(activity, R.id.editTextEmail, username + "@mail.example");
        return activity;
    }

    @Test
    public void signUpStartsSignedInAndATakenNameIsRefused() throws Exception {
        // This name does not come from newUser, so it has no counter, and servers.users is looked
        // up by it directly below.
        loginForm("newcomer", "pw1").findViewById(R.id.buttonSignup).performClick();
        MainActivity signedIn = Robolectric.buildActivity(MainActivity.class, nextStartedActivity(MainActivity.class)).setup().get();

        Servers.User user = servers.users.get("newcomer");
        assertEquals(user.simpleToken, prefs.getString("simple_token", ""));
        // The signed-in activity must start WSService.
        assertEquals(WSService.class.getName(), shadowOf(signedIn).getNextStartedService().getComponent().getClassName());
        // updateLastSeen sends the GCM stand-in's registration id to both servers
        await(() -> user.lastSeen > 0 && user.gcmIds.containsKey("simple_asian"));
        assertEquals(user.gcmIds.get("simple_asian"), user.profile.get("gcm_reg_id"));
        // A signed-in MainActivity hosts a ProfileListFragment in container.
        assertTrue(signedIn.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProfileListFragment);

        // Clearing preferences signs this device out, so the next MainActivity shows the form,
        // where the same name with another password must be refused.
        prefs.edit().clear().commit();
        MainActivity again = loginForm("newcomer", "pw2");
        again.findViewById(R.id.buttonSignup).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Please choose another username.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // After the refusal the center progress bar is hidden again, leaving the form usable.
        assertEquals(View.GONE, again.findViewById(R.id.progressBarCenter).getVisibility());
    }

    @Test
    public void logInNeedsTheRightPassword() throws Exception {
        Servers.User user = newUser("member");
        MainActivity activity = loginForm(user.name, "wrong");
        activity.findViewById(R.id.buttonLogin).performClick();
        // A wrong password shows a toast and starts nothing. peekNextStartedActivity leaves the
        // queue untouched.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error, check your username or password.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // newUser gave every user the password "secret".
        type(activity, R.id.editTextPassword, "secret");
        activity.findViewById(R.id.buttonLogin).performClick();
        nextStartedActivity(MainActivity.class);
        assertEquals(user.melonToken, prefs.getString("melon_token", ""));
        assertEquals(user.simpleToken, prefs.getString("simple_token", ""));
        assertEquals(user.name, prefs.getString("username", ""));
    }

    @Test
    public void logOutFromSettingsLeadsBackToTheForm() throws Exception {
        signedIn("leaving");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // profile.jpg in the data dir is where ProfileUpdateTest finds the uploaded photo.
        // Creating it here lets the test check that log-out deletes it.
        File photo = new File(activity.getApplicationInfo().dataDir, "profile.jpg");
        assertTrue(photo.createNewFile());
        shadowOf(activity).clickMenuItem(MainActivity.SECTION_SETTINGS);
        // The settings fragment's button appears only after the fragment change, which await idles
        // through.
        await(() -> activity.findViewById(R.id.button) != null);
        activity.findViewById(R.id.button).performClick();

        // Log-out must clear every preference, not only the tokens.
        assertTrue(prefs.getAll().isEmpty());
        assertFalse(photo.exists());
        MainActivity form = Robolectric.buildActivity(MainActivity.class, nextStartedActivity(MainActivity.class)).setup().get();
        assertNotNull(form.findViewById(R.id.buttonLogin));
        // The form layout has no container, which tells it apart from the signed-in screen.
        assertNull(form.findViewById(R.id.container));
    }
}
