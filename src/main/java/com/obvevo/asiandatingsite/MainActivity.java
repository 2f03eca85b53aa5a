/*
 * The entry screen. With no saved simple_token it shows the login and signup form and no menu.
 * Once signed in, it starts WSService, reports last-seen, and swaps section fragments into
 * R.id.container from an options menu built from R.array.sections. showSection uses one number
 * both to pick the fragment and to index the title.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

public class MainActivity extends ActionBarActivity {

    // the menu item ids, in the order of R.array.sections
    public static final int SECTION_LATEST = 0;
    public static final int SECTION_SEARCH = 1;
    public static final int SECTION_FAVORITES = 2;
    public static final int SECTION_FAVORITED_ME = 3;
    public static final int SECTION_NOTIFICATIONS = 4;
    public static final int SECTION_MY_PROFILE = 5;
    public static final int SECTION_SETTINGS = 6;

    private SharedPreferences mSharedPreferences;
    /**
     * Set once in onCreate; onCreateOptionsMenu reads it to keep the menu off the login form.
     */
    private boolean signedIn;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String simpleToken = mSharedPreferences.getString("simple_token", "");
        // A missing key gives the default "", which counts as signed out.
        signedIn = !TextUtils.isEmpty(simpleToken);

        if (!signedIn) {
            showLoginForm();
            // Returns early, so the main layout, the service and the first section are not set up
            // for a signed-out user.
            return;
        }

        setContentView(R.layout.activity_main);
        startService(new Intent(this, WSService.class));
        // Passes the stored melon_token as well, which is empty when absent.
        APIHelper.updateLastSeen(this, simpleToken, mSharedPreferences.getString("melon_token", ""));
        // Only on a fresh start; after recreation the fragment manager restores the fragment
        // already in the container.
        if (savedInstanceState == null) {
            showSection(SECTION_LATEST);
        }
    }

    private void showLoginForm() {
        setContentView(R.layout.activity_login);
        final EditText usernameEditText = (EditText) findViewById(R.id.editTextUsername);
        final EditText passwordEditText = (EditText) findViewById(R.id.editTextPassword);
        final EditText emailEditText = (EditText) findViewById(R.id.editTextEmail);
        final ProgressBar progressBarCenter = (ProgressBar) findViewById(R.id.progressBarCenter);

        findViewById(R.id.buttonLogin).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                // The bar is shown before the call and handed to APIHelper with the typed
                // credentials.
                APIHelper.loginUser(MainActivity.this, progressBarCenter, usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        });

        findViewById(R.id.buttonSignup).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressBarCenter.setVisibility(View.VISIBLE);
                APIHelper.melonCreateUser(MainActivity.this, progressBarCenter, usernameEditText.getText().toString(),
                        passwordEditText.getText().toString(), emailEditText.getText().toString());
            }
        });

        ((AnalyticsApplication) getApplication()).sendAnalytics("/login");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!signedIn) {
            return false;
        }
        String[] sections = getResources().getStringArray(R.array.sections);
        for (int i = 0; i < sections.length; i++) {
            // Item id and order are both the array index, and onOptionsItemSelected passes that id
            // straight to showSection.
            menu.add(Menu.NONE, i, i, sections[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, since each menu item is a section.
        showSection(item.getItemId());
        return true;
    }

    /**
     * Search, my profile and settings have their own fragments. Every other number, e.g. 0, 2, 3
     * or 4, goes to ProfileListFragment, which picks its API call from that number.
     */
    private void showSection(int section) {
        Fragment fragment;
        if (section == SECTION_SEARCH) {
            fragment = new SearchFragment();
        } else if (section == SECTION_MY_PROFILE) {
            fragment = new ShowProfileFragment();
        } else if (section == SECTION_SETTINGS) {
            fragment = new SettingsFragment();
        } else {
            fragment = ProfileListFragment.newInstance(section);
        }
        // replace keeps one section fragment in the container, and it is not added to the back
        // stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        // The section must be a valid index into R.array.sections, or this lookup throws.
        setTitle(getResources().getStringArray(R.array.sections)[section]);
    }
}
