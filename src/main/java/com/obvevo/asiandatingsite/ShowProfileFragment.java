/*
 * Shows the signed-in user's own profile, taking the username from the "username" default
 * preference rather than from an intent. The profile is loaded through APIHelper in onCreateView
 * and again in every onResume, so the views are refilled each time the fragment returns to the
 * foreground, for example after ProfileUpdateActivity closes. The photo button opens the full-size
 * image built from the same username.
 */
package com.obvevo.asiandatingsite;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ShowProfileFragment extends Fragment {

    View view;
    ImageView imageView;
    TextView usernameTextView;
    TextView bioTextView;
    TextView descriptionTextView;
    Button addToFavoritesButton;
    Button bigPictureButton;
    /**
     * Read once in onCreateView; empty when nobody is logged in, which skips both profile loads.
     */
    String username;
    Button updateButton;

    private SharedPreferences mSharedPreferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_show_profile, container, false);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        imageView = (ImageView) view.findViewById(R.id.imageView);
        usernameTextView = (TextView) view.findViewById(R.id.textViewUsername);
        bioTextView = (TextView) view.findViewById(R.id.textViewBio);
        descriptionTextView = (TextView) view.findViewById(R.id.textViewDescription);
        bigPictureButton = (Button) view.findViewById(R.id.buttonBigPicture);
        updateButton = (Button) view.findViewById(R.id.buttonUpdate);

        username = mSharedPreferences.getString("username","");

        if (!TextUtils.isEmpty(username)) {
            APIHelper.showProfile(getActivity(),username,imageView,usernameTextView,bioTextView,descriptionTextView);
        }

        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/profile_show/me/" + username);

        bigPictureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                // Same URL form as the other profile screen: prefix + username + ".jpg".
                intent.putExtra("image_url", SimpleConstants.SIMPLE_IMAGE_PROFILE_URL + username +".jpg");
                startActivity(intent);
            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), ProfileUpdateActivity.class);
                startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        if (!TextUtils.isEmpty(username)) {
            APIHelper.showProfile(getActivity(),username,imageView,usernameTextView,bioTextView,descriptionTextView);
        }
    }

}
