/*
 * Checks the profile lists behind MainActivity's sections. open builds a fresh MainActivity, picks
 * a section from the menu and returns the shared listView, and usernames reads the ResultProfile
 * items back. Each test arranges users, profiles, favorites or notifications directly on the
 * servers, then waits for the lists and checks content, order, paging, filtering and where a tap
 * leads.
 */
package com.obvevo.asiandatingsite;

import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import stubs.Servers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTest {

    /**
     * Lets tests reach buttons of the section open last showed. Each open replaces it.
     */
    private MainActivity main;

    private ListView open(int section) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(section);
        // Idling lets the fragment change from the menu click complete, so listView exists when it
        // is looked up.
        shadowOf(main.getMainLooper()).idle();
        return (ListView) main.findViewById(R.id.listView);
    }

    private static List<String> usernames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(((ResultProfile) list.getItemAtPosition(i)).Username);
        }
        return names;
    }

    @Test
    public void latestProfilesNewestFirstWithShowMore() throws Exception {
        Servers.User me = signedIn("reader");
        List<String> newest = new ArrayList<>();
        for (int i = 0; i < Servers.PAGE; i++) {
            // Inserting at index 0 reverses creation order, so newest ends newest-first, the order
            // the latest section must show.
            newest.add(0, newUser("latest").name);
        }
        ListView list = open(MainActivity.SECTION_LATEST);
        await(() -> list.getCount() == Servers.PAGE);
        assertEquals(newest, usernames(list));

        // The second page may be short. If PAGE were 10 and the servers held 15 users, expected
        // would be 15, not 20.
        int expected = Math.min(2 * Servers.PAGE, servers.users.size());
        main.findViewById(R.id.buttonShowMore).performClick();
        await(() -> list.getCount() >= expected);
        assertEquals(expected, list.getCount());
        assertEquals(newest, usernames(list).subList(0, Servers.PAGE));
        // The user right after the fresh page is the reader, created just before them. This holds
        // because the first page filled exactly with this test's users.
        assertEquals(me.name, usernames(list).get(Servers.PAGE));
    }

    @Test
    public void searchByFormAndByUsername() throws Exception {
        signedIn("seeker");
        Servers.User match = newUser("searchmatch");
        // match meets every criterion set below. tooOld and elsewhere copy its profile and then
        // each miss on one field, age 36 or place "6", so only match should come back.
        match.profile.put("gender", "f");
        match.profile.put("place", "5");
        match.profile.put("birth_date", Helper.YearsAgo(30, 0));
        Servers.User tooOld = newUser("searchold");
        tooOld.profile.putAll(match.profile);
        tooOld.profile.put("birth_date", Helper.YearsAgo(36, 0));
        Servers.User elsewhere = newUser("searchelsewhere");
        elsewhere.profile.putAll(match.profile);
        elsewhere.profile.put("place", "6");

        ListView list = open(MainActivity.SECTION_SEARCH);
        Spinner places = (Spinner) main.findViewById(R.id.spinnerPlace);
        // More than one spinner entry means the places have loaded; selecting position 5 before
        // that would fail.
        await(() -> places.getCount() > 1);
        // The test relies on spinner position 5 matching the profiles' place "5".
        places.setSelection(5);
        main.findViewById(R.id.radioFemale).performClick();
        type(main, R.id.editTextAgeStart, "30");
        type(main, R.id.editTextAgeEnd, "35");
        main.findViewById(R.id.buttonSearch).performClick();
        await(() -> list.getCount() > 0);
        assertEquals(List.of(match.name), usernames(list));

        // Upper-case input must still find searchold, and the list must be replaced by the
        // username result, not extended.
        type(main, R.id.editTextSearchUsername, "SEARCHOLD");
        main.findViewById(R.id.buttonSearchUsername).performClick();
        await(() -> usernames(list).equals(List.of(tooOld.name)));
        shadowOf(list).performItemClick(0);
        assertEquals(tooOld.name, nextStartedActivity(ShowProfileActivity.class).getStringExtra("username"));
    }

    @Test
    public void favoritesFavoritedMeAndNotifications() throws Exception {
        Servers.User me = signedIn("popular");
        Servers.User liked = newUser("liked");
        Servers.User admirer = newUser("admirer");
        me.favorites.add(liked.name);
        admirer.favorites.add(me.name);
        // A notification whose click_type is profile and whose click_value names a user should
        // open that user's profile when tapped, as checked below.
        me.notifications.add(new JSONObject().put("text", "admirer added you to favorites")
                .put("click_type", "profile").put("click_value", admirer.name).put("created_at", "2026-12-01 10:00:00"));

        ListView favorites = open(MainActivity.SECTION_FAVORITES);
        await(() -> usernames(favorites).equals(List.of(liked.name)));
        // Each open builds another MainActivity and overwrites main; the favorites list is not
        // used after this.
        ListView favoritedMe = open(MainActivity.SECTION_FAVORITED_ME);
        await(() -> usernames(favoritedMe).equals(List.of(admirer.name)));
        shadowOf(favoritedMe).performItemClick(0);
        assertEquals(admirer.name, nextStartedActivity(ShowProfileActivity.class).getStringExtra("username"));

        ListView notifications = open(MainActivity.SECTION_NOTIFICATIONS);
        await(() -> notifications.getCount() == 1);
        assertEquals("admirer added you to favorites", ((Notification) notifications.getItemAtPosition(0)).Text);
        shadowOf(notifications).performItemClick(0);
        assertEquals(admirer.name, nextStartedActivity(ShowProfileActivity.class).getStringExtra("username"));
    }
}
