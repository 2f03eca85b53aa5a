/*
 * Follows feedback from the settings section's button through SendFeedbackActivity to the server.
 * The started intent is reused to build the activity, and the test waits until that activity
 * finishes before reading the last entry of servers.feedback, which pairs the sender's name with
 * the text.
 */
package com.obvevo.asiandatingsite;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Servers;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    @Test
    public void feedbackFromSettingsReachesTheServer() throws Exception {
        Servers.User me = signedIn("critic");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling after the menu click lets the settings fragment appear, so buttonSendFeedback can
        // be found.
        shadowOf(main).clickMenuItem(MainActivity.SECTION_SETTINGS);
        shadowOf(main.getMainLooper()).idle();
        main.findViewById(R.id.buttonSendFeedback).performClick();

        SendFeedbackActivity activity = Robolectric.buildActivity(SendFeedbackActivity.class,
                nextStartedActivity(SendFeedbackActivity.class)).setup().get();
        type(activity, R.id.editTextFeedback, "More places, please");
        activity.findViewById(R.id.buttonSend).performClick();
        // Finishing marks the point at which the last feedback entry is checked; reading it
        // earlier could miss this one.
        await(activity::isFinishing);
        assertArrayEquals(new String[]{me.name, "More places, please"}, servers.feedback.get(servers.feedback.size() - 1));
    }
}
