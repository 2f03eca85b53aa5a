/*
 * Base class for the Robolectric tests. Before each test it starts Servers. Its helpers make
 * uniquely named users, sign one in by writing the preferences the app reads, idle the main looper
 * until an asynchronous answer shows, and check which activity was started next.
 */
package com.obvevo.asiandatingsite;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.Servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

// Tests run the app against the servers' replacement in stubs/, which keeps its users for the whole run:
// each test makes users of its own.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static so successive calls never reuse a number: newUser("a") gives a1, and the next
     * newUser("a") gives a2, even in a later test.
     */
    private static int users = 0;
    protected Servers servers;

    @Before
    public void startServers() throws Exception {
        servers = Servers.start();
    }

    protected Servers.User newUser(String name) {
        // Every user gets the password "secret", which MainActivityTest types to log in. The email
        // is built from the unnumbered name.
        return servers.createUser(name + (++users), "secret", name + "@mail.example");
    }

    // a new user, signed in on this device as the app signs in
    protected Servers.User signedIn(String name) {
        Servers.User user = newUser(name);
        // commit writes synchronously, so the tokens are in place before any activity the test
        // builds next reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("username", user.name).putString("melon_token", user.melonToken)
                .putString("simple_token", user.simpleToken).commit();
        return user;
    }

    // runs the main looper, where Ion answers, until the condition holds
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 20 ms sleep, so roughly ten seconds before the test fails. The
        // condition is checked after each idle, so answers already posted to the looper are
        // handled first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    protected static Intent nextStartedActivity(Class<? extends Activity> activity) throws InterruptedException {
        // Waits only until some activity start is queued, then takes it and compares its class. A
        // start of the wrong activity fails here instead of timing out.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
