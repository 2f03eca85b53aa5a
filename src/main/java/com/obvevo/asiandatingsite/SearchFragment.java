/*
 * A search screen with two paths. The form search builds a parameter map from the shared profile
 * form, age bounds and the "my age" option, then APIHelper.profileSearch fills the results;
 * show-more repeats the call with the same map. The username search replaces the results and hides
 * show-more. Both paths fill the same list and adapter, and tapping any row opens
 * ShowProfileActivity for that username.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends Fragment {

    private final List<ResultProfile> resultProfileList = new ArrayList<>();
    private final List<ProfilePlace> profilePlaceList = new ArrayList<>();
    /**
     * Kept in a field so show-more reuses the last search's parameters; it is empty until the
     * first search.
     */
    private final HashMap<String, String> map = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search, container, false);
        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final Button showMoreButton = (Button) view.findViewById(R.id.buttonShowMore);
        final EditText ageStartEditText = (EditText) view.findViewById(R.id.editTextAgeStart);
        final EditText ageEndEditText = (EditText) view.findViewById(R.id.editTextAgeEnd);
        final CheckBox myAgeCheckBox = (CheckBox) view.findViewById(R.id.checkBoxMyAge);
        final EditText usernameEditText = (EditText) view.findViewById(R.id.editTextSearchUsername);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinnerPlace);
        // Hidden until a search starts.
        progressBar.setVisibility(View.GONE);

        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(getActivity(), profilePlaceList);
        spinner.setAdapter(profilePlaceAdapter);
        // The last argument is empty, so no place is preselected here.
        APIHelper.getPlaces(getActivity(), mSharedPreferences.getString("simple_token", ""), spinner, profilePlaceAdapter, profilePlaceList, "");

        // Cleared because the field outlives the view.
        resultProfileList.clear();
        final ResultProfileAdapter resultProfileAdapter = new ResultProfileAdapter(getActivity(), resultProfileList);
        listView.setAdapter(resultProfileAdapter);
        // the username search's results open a profile too
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getActivity(), ShowProfileActivity.class);
                intent.putExtra("username", resultProfileList.get(position).Username);
                startActivity(intent);
            }
        });

        view.findViewById(R.id.buttonSearch).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cleared first, so a key from an earlier search, e.g. place, is dropped when that
                // field is now blank.
                map.clear();
                map.putAll(Helper.ProfileForm(view, profilePlaceList));
                String ageStart = ageStartEditText.getText().toString();
                String ageEnd = ageEndEditText.getText().toString();
                if (!TextUtils.isEmpty(ageStart)) {
                    // A minimum age A means born on or before today minus A years, so A=25 sends
                    // today's date 25 years back as birth_date_end.
                    map.put("birth_date_end", Helper.YearsAgo(Integer.parseInt(ageStart), 0));
                }
                if (!TextUtils.isEmpty(ageEnd)) {
                    // A maximum age B means born after today minus B+1 years. B=30 sends today 31
                    // years back, plus one day, the earliest birth date of someone still 30.
                    map.put("birth_date_start", Helper.YearsAgo(Integer.parseInt(ageEnd) + 1, -1));
                }
                // Uses the birth date the profile screen saved; with none saved the option is
                // ignored.
                String myBirthDate = mSharedPreferences.getString("birth_date", "");
                if (myAgeCheckBox.isChecked() && !TextUtils.isEmpty(myBirthDate)) {
                    // Sends the user's own age, e.g. "29", taken from the saved birth date.
                    map.put("looking_for_age", Helper.BirthDateToAge(myBirthDate));
                }
                // Old results are cleared and the view refreshed before the request, so the list
                // starts empty.
                resultProfileList.clear();
                resultProfileAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileSearch(getActivity(), progressBar, map, listView, resultProfileAdapter, resultProfileList, showMoreButton);
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                // Reuses the map from the last search button press, without reading the form
                // again.
                APIHelper.profileSearch(getActivity(), progressBar, map, listView, resultProfileAdapter, resultProfileList, showMoreButton);
            }
        });

        view.findViewById(R.id.buttonSearchUsername).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resultProfileList.clear();
                resultProfileAdapter.notifyDataSetChanged();
                // The username search has no show-more path, so the button is hidden.
                showMoreButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.searchProfileWithUsername(getActivity(), usernameEditText.getText().toString(), resultProfileList, resultProfileAdapter, progressBar);
            }
        });

        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/search");
        return view;
    }
}
