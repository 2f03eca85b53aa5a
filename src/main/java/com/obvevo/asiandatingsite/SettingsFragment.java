/*
 * Builds the settings screen and wires its three buttons: logging out, opening the feedback form,
 * and firing a view intent for an external link. Logout wipes every default preference and the
 * stored profile.jpg before returning to MainActivity, so nothing from the old session is left
 * behind.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import java.io.File;

public class SettingsFragment extends Fragment {

    View view;
    Button sendFeedbackButton;
    /**
     * Default shared preferences for the app; the logout handler clears every key in it, not only
     * login values.
     */
    private SharedPreferences mSharedPreferences;
    ImageButton openMelonChatButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_settings, container, false);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sendFeedbackButton = (Button) view.findViewById(R.id.buttonSendFeedback);
        openMelonChatButton = (ImageButton) view.findViewById(R.id.buttonOpenMelonChat);

        Button logoutbutton = (Button) view.findViewById(R.id.button);
        logoutbutton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // commit() writes synchronously, so the cleared preferences are on disk before
                // MainActivity is started.
                mSharedPreferences.edit().clear().commit();
                // The cached profile picture sits directly in the app's data directory; delete()
                // returns false when the file is absent, and that result is ignored.
                String pic_file = getActivity().getApplicationInfo().dataDir+"/"+"profile.jpg";
                File file = new File(pic_file);
                file.delete();
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // When MainActivity is already in the task, CLEAR_TOP finishes the activities
                // above it, so Back cannot return to the logged-in screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(intent);
                ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/profile/logout");
            }
        });

        sendFeedbackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SendFeedbackActivity.class);
                startActivity(intent);
            }
        });

        openMelonChatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // startActivity throws when no installed app handles the intent; the exception is
                // logged instead of crashing the fragment.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("."));
                    startActivity(i);
                } catch (Exception e) {
                    Log.d("notfound", "not found activity for",e);
                }

            }
        });

        return view;
    }



}
