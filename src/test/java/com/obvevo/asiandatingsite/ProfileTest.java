/*
 * Checks ShowProfileActivity for another user, opened as profileOf opens it, with a username
 * extra. The profile loads asynchronously into its text views, its buttons start the photo,
 * conversation and report screens with that user's name, and the favorite buttons swap visibility
 * as the server records the change. A last test checks Helper.BirthDateToAge.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubs.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTest {

    private ShowProfileActivity profileOf(Servers.User user) {
        Intent intent = new Intent().putExtra("username", user.name);
        return Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
    }

    @Test
    public void anotherUsersProfileAndItsButtons() throws Exception {
        signedIn("viewer");
        Servers.User other = newUser("shown");
        other.profile.put("bio", "Likes hiking");
        other.profile.put("gender", "f");
        other.profile.put("birth_date", Helper.YearsAgo(27, 3));
        other.profile.put("place", "3");
        ShowProfileActivity activity = profileOf(other);

        TextView description = (TextView) activity.findViewById(R.id.textViewDescription);
        // The description stays empty until the profile arrives, so a non-empty length signals it
        // has loaded.
        await(() -> description.length() > 0);
        // Gender, age in whole years and the place name are joined with commas. YearsAgo(27, 3)
        // lies slightly further back than 27 years, so the age is still 27.
        assertEquals("Female, 27, Seoul", description.getText().toString());
        assertEquals("Likes hiking", ((TextView) activity.findViewById(R.id.textViewBio)).getText().toString());
        assertEquals(other.name, ((TextView) activity.findViewById(R.id.textViewUsername)).getText().toString());

        activity.findViewById(R.id.buttonBigPicture).performClick();
        // The big picture URL is SIMPLE_IMAGE_PROFILE_URL plus the username and .jpg, the same
        // address ProfileUpdateTest downloads from.
        assertEquals(SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + other.name + ".jpg",
                nextStartedActivity(PhotoViewActivity.class).getStringExtra("image_url"));
        activity.findViewById(R.id.buttonSendMessage).performClick();
        assertEquals(other.name, nextStartedActivity(ConversationActivity.class).getStringExtra("talking_to"));
        activity.findViewById(R.id.buttonReportUser).performClick();
        // Reporting reuses SendFeedbackActivity, prefilled through the "text" extra with the
        // reported name.
        assertEquals(other.name, nextStartedActivity(SendFeedbackActivity.class).getStringExtra("text"));
    }

    @Test
    public void favoriteAddAndDelete() throws Exception {
        Servers.User me = signedIn("fan");
        Servers.User other = newUser("star");
        ShowProfileActivity activity = profileOf(other);
        View add = activity.findViewById(R.id.buttonAddToFavorites);
        View delete = activity.findViewById(R.id.buttonDeleteFromFavorites);
        // Both buttons exist from the start, so add becoming visible is the sign that the favorite
        // check has answered.
        await(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, delete.getVisibility());

        add.performClick();
        await(() -> delete.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, add.getVisibility());
        assertTrue(me.favorites.contains(other.name));
        // Adding a favorite also gives the other user a notification naming the user who added it.
        assertEquals(me.name + " added you to favorites", other.notifications.get(0).getString("text"));

        // is_favorited shows the favorite on a new visit
        ShowProfileActivity again = profileOf(other);
        await(() -> again.findViewById(R.id.buttonDeleteFromFavorites).getVisibility() == View.VISIBLE);

        // delete belongs to the first activity, which still shows the favorite. Removing it must
        // empty me.favorites.
        delete.performClick();
        await(() -> add.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, delete.getVisibility());
        assertTrue(me.favorites.isEmpty());
    }

    @Test
    public void birthDateToAgeCountsWholeYears() {
        assertEquals("30", Helper.BirthDateToAge(Helper.YearsAgo(30, 0)));
        // A negative second argument puts the date just short of 30 years ago, so the age in whole
        // years is 29.
        assertEquals("29", Helper.BirthDateToAge(Helper.YearsAgo(30, -1)));
        // An unparseable date yields an empty string rather than an exception.
        assertEquals("", Helper.BirthDateToAge("not a date"));
    }
}
