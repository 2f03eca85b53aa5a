/*
 * Uses the "section" argument to choose between a notification list and a profile list. Each list
 * gets a fresh adapter over a list the fragment owns, and APIHelper is given the list, adapter and
 * progress bar to fill. Only the latest-profiles section wires the show-more button. The list
 * fields outlive the view, so they are cleared on every onCreateView to keep old rows from
 * showing.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

// the lists that differ only in their APIHelper call: latest profiles, favorites, who favorited me, notifications
public class ProfileListFragment extends Fragment {

    /**
     * Lives as long as the fragment, not the view, which is why onCreateView clears it.
     */
    private final List<ResultProfile> resultProfileList = new ArrayList<>();
    private final List<Notification> notificationList = new ArrayList<>();

    /**
     * The section is passed in arguments rather than a constructor parameter, so it survives when
     * the system recreates the fragment.
     */
    public static ProfileListFragment newInstance(int section) {
        ProfileListFragment fragment = new ProfileListFragment();
        Bundle args = new Bundle();
        args.putInt("section", section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final Button showMoreButton = (Button) view.findViewById(R.id.buttonShowMore);
        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("simple_token", "");
        // Any number other than notifications, favorites or favorited-me falls through to latest
        // profiles, e.g. 0.
        int section = getArguments().getInt("section");

        if (section == MainActivity.SECTION_NOTIFICATIONS) {
            notificationList.clear();
            NotificationAdapter notificationAdapter = new NotificationAdapter(getActivity(), notificationList);
            listView.setAdapter(notificationAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Notification n = notificationList.get(position);
                    // Only "profile" taps do anything: ClickValue is used as the username to open.
                    // Other types are ignored.
                    if (n.ClickType.equals("profile")) {
                        Intent intent = new Intent(getActivity(), ShowProfileActivity.class);
                        intent.putExtra("username", n.ClickValue);
                        startActivity(intent);
                    }
                }
            });
            APIHelper.notificationList(getActivity(), token, notificationList, notificationAdapter, progressBar);
        } else {
            resultProfileList.clear();
            final ResultProfileAdapter resultProfileAdapter = new ResultProfileAdapter(getActivity(), resultProfileList);
            listView.setAdapter(resultProfileAdapter);
            // Favorites and favorited-me get no show-more handler here.
            if (section == MainActivity.SECTION_FAVORITES) {
                APIHelper.favoriteList(getActivity(), token, progressBar, listView, resultProfileAdapter, resultProfileList);
            } else if (section == MainActivity.SECTION_FAVORITED_ME) {
                APIHelper.peopleFavoritedMeList(getActivity(), token, progressBar, listView, resultProfileAdapter, resultProfileList);
            } else {
                // Each press repeats the first load's call with the same list, adapter and button.
                showMoreButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        APIHelper.latestProfiles(getActivity(), progressBar, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                    }
                });
                APIHelper.latestProfiles(getActivity(), progressBar, listView, resultProfileAdapter, resultProfileList, showMoreButton);
            }
        }

        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/list/" + section);
        return view;
    }
}
