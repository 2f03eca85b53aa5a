/*
 * Wraps each HTTP call the app makes to its auth and profile services as a static method. Each
 * method sends a form or multipart POST through Ion, then updates the views, lists and adapters it
 * was given from the callback. Sign-in is a two-step chain. loginUser or melonCreateUser gets a
 * first token and stores it, with the username, in the default SharedPreferences. It then calls
 * simpleGetToken, which trades that token for a second one, stores it too and opens MainActivity.
 * The other methods each send a token or a filter map to one endpoint and then fill caller-owned
 * lists, toggle buttons or close an activity, treating a null result as a connection failure and a
 * JSONException as a malformed reply.
 */
package com.obvevo.asiandatingsite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields, so all state lives in the arguments, the views passed in and the default
 * SharedPreferences shared by the sign-in methods.
 */
public class APIHelper {
    /**
     * First step of sign-in: posts the credentials to the token endpoint. On success it stores the
     * returned token as "melon_token", along with the username, then hands the token to
     * simpleGetToken. That second call, not this one, hides the progress bar on the success path;
     * every failure branch here hides it itself.
     */
    public static void loginUser(final Context c, final ProgressBar progressBarCenter, final String username, String password) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Builders.Any.U b = Ion.with(c)
                .load("https://auth.example/api/1/get_user_token")
                .setBodyParameter("username", username)
                .setBodyParameter("password", password);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // Ion delivers a null result when the request fails, so this null check is the
                // only network-failure test; the exception argument is never inspected.
                if(result==null){
                    showAlert(c,"Login Error","Network or other error.");
                    progressBarCenter.setVisibility(View.GONE);
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // The mere presence of an "error" key counts as rejected credentials,
                        // whatever its value.
                        if (jo.has("error")) {
                            progressBarCenter.setVisibility(View.GONE);
                            Toast.makeText(c, "Error, check your username or password.", Toast.LENGTH_SHORT).show();

                        } else {
                            // getString throws if "token" is missing, so a reply with neither
                            // "error" nor "token" ends in the JSONException branch below.
                            String token = jo.getString("token");
                            // commit writes synchronously, so both keys are already persisted
                            // before simpleGetToken starts. Each putString uses its own editor and
                            // its own commit.
                            sharedPreferences.edit().putString("melon_token",token).commit();
                            sharedPreferences.edit().putString("username",username).commit();
                            // The progress bar stays visible on purpose; simpleGetToken hides it
                            // on every one of its outcomes.
                            APIHelper.simpleGetToken(c,progressBarCenter,token);
                        }
                    } catch (JSONException e1) {
                        // Covers both unparsable text and a JSON reply lacking the expected token.
                        e1.printStackTrace();
                        progressBarCenter.setVisibility(View.GONE);
                        Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();

                    }
                }
            }
        });
    }

    /**
     * Second step of sign-in: exchanges the token from loginUser or melonCreateUser for the
     * profile-service token and stores it under "simple_token". Callers then pass that value as
     * the simple_token argument of profileUpdate, updateLastSeen and profilePhotoUpdate. On
     * success it hides the progress bar and starts MainActivity from the given context.
     */
    public static void simpleGetToken(final Context c, final ProgressBar progressBarCenter, final String melon_token) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Builders.Any.U b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/melon_signin")
                .setBodyParameter("melon_token", melon_token);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // A null result means the request itself failed; the same dialog text as loginUser
                // is reused here.
                if (result == null) {
                    showAlert(c, "Login Error", "Network or other error.");
                    progressBarCenter.setVisibility(View.GONE);
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Any "error" key means the first token was not accepted; the stored
                        // "melon_token" is left as it is.
                        if (jo.has("error")) {
                            progressBarCenter.setVisibility(View.GONE);
                            Toast.makeText(c, "Error, check your username or password?", Toast.LENGTH_SHORT).show();
                        } else {
                            String token = jo.getString("token");
                            // Saved before MainActivity starts, so that screen can read it
                            // immediately.
                            sharedPreferences.edit().putString("simple_token",token).commit();
                            progressBarCenter.setVisibility(View.GONE);
                            Intent intent = new Intent(c, MainActivity.class);
                            // NEW_TASK allows starting from a context that is not an Activity.
                            // CLEAR_TOP removes any activities above an existing MainActivity in
                            // the task, so the sign-in screens do not stay on the back stack
                            // beneath it.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            c.startActivity(intent);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        progressBarCenter.setVisibility(View.GONE);
                        Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Registers a new account with username, password and email, plus a fixed "shuffle_available"
     * value. Success is detected by a "token" key rather than by the absence of "error". It then
     * follows the same store-and-chain path as loginUser, so a new user is signed straight in.
     */
    public static void melonCreateUser(final Context c, final ProgressBar progressBarCenter, final String username, String password, String email) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(c);
        Builders.Any.U b = Ion.with(c)
                .load("https://auth.example/api/1/create_user")
                .setBodyParameter("username", username)
                .setBodyParameter("password", password)
                .setBodyParameter("email", email)
                .setBodyParameter("shuffle_available","2");

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if(result==null){
                    showAlert(c,"Account Creation","Connection or other problems(#3)");
                    progressBarCenter.setVisibility(View.GONE);
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // Checked before "error", so a reply carrying both keys is treated as
                        // success.
                        if (jo.has("token")) {
                            String token = jo.getString("token");
                            Toast.makeText(c,"Signup Complete!",Toast.LENGTH_SHORT).show();
                            sharedPreferences.edit().putString("melon_token",token).commit();
                            sharedPreferences.edit().putString("username",username).commit();
                            // As in loginUser, the progress bar is left for simpleGetToken to
                            // hide.
                            simpleGetToken(c, progressBarCenter, token);
                        } else {
                            // Every non-token reply hides the progress bar first; only the
                            // "username_not_available" value gets a dialog. Any other error value,
                            // or a reply with neither key, ends silently.
                            progressBarCenter.setVisibility(View.GONE);

                            if (jo.has("error")) {

                                if(jo.getString("error").equals("username_not_available")) {
                                    showAlert(c, "Username Not Available", "Please choose another username.");
                                }
                            }
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        progressBarCenter.setVisibility(View.GONE);
                        Toast.makeText(c, "Error.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Sends the profile token plus only those fields whose keys are present in map. A caller
     * changing just the bio passes a one-entry map, and the other fields are left out of the body.
     * activity may be null; when given, it is finished only after a successful reply.
     */
    public static void profileUpdate(final Context c, final ProgressBar progressBarCenter, String simple_token, final HashMap<String, String> map, final Activity activity) {
        Builders.Any.U b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/profile_update")
                .setBodyParameter("token", simple_token);

        // Each optional field goes out under the same name it has in map. Keys not in this list,
        // such as the birth-date range keys used by profileSearch, are ignored.
        if(map.containsKey("bio")) {
            b.setBodyParameter("bio", map.get("bio"));
        }
        if(map.containsKey("gender")) {
            b.setBodyParameter("gender", map.get("gender"));
        }
        if(map.containsKey("looking_for_male")) {
            b.setBodyParameter("looking_for_male", map.get("looking_for_male"));
        }
        if(map.containsKey("looking_for_female")) {
            b.setBodyParameter("looking_for_female", map.get("looking_for_female"));
        }
        if(map.containsKey("place")) {
            b.setBodyParameter("place", map.get("place"));
        }
        if(map.containsKey("looking_for_age_start")) {
            b.setBodyParameter("looking_for_age_start", map.get("looking_for_age_start"));
        }
        if(map.containsKey("looking_for_age_end")) {
            b.setBodyParameter("looking_for_age_end", map.get("looking_for_age_end"));
        }
        if(map.containsKey("birth_date")) {
            b.setBodyParameter("birth_date", map.get("birth_date"));
        }
        // Lets a caller push a push-registration id through the profile endpoint, separately from
        // the path in updateLastSeen.
        if(map.containsKey("gcm_reg_id")) {
            b.setBodyParameter("gcm_reg_id", map.get("gcm_reg_id"));
        }

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                // Logs the submitted map and the raw reply at debug level on every response,
                // including failures.
                Log.d("API UPDATE PROFILE MAP","->" + map.toString());
                Log.d("API UPDATE PROFILE RESULT","->" + result);

                if(result==null){
                    showAlert(c,"Profile Update","Connection or other problems(#3)");
                    progressBarCenter.setVisibility(View.GONE);
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);

                        // As elsewhere, the presence of "error" alone marks failure; the progress
                        // bar is hidden on this and every other branch.
                        if(jo.has("error")) {
                            showAlert(c, "Error.", "Error occurred(#2)");
                            progressBarCenter.setVisibility(View.GONE);
                        } else {
                            progressBarCenter.setVisibility(View.GONE);
                            Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();
                            // With a null activity the current screen stays open after a
                            // successful update; only the toast shows.
                            if (activity != null) {
                                activity.finish();
                            }
                        }

                    } catch (JSONException e1) {
                        // A malformed reply gets a dialog here rather than the short toast most
                        // other methods use.
                        showAlert(c,"Error.","Unpredicted error.");
                        progressBarCenter.setVisibility(View.GONE);

                        e1.printStackTrace();
                    }
                }
            }
        });
    }


    /**
     * Runs in an AsyncTask because GCM registration blocks on the network. It first registers,
     * then posts last-seen with the profile token. If an id was obtained, it also posts that id to
     * the auth service with the melon token under the "simple_asian" namespace. Both replies are
     * ignored and no UI is touched.
     */
    public static void updateLastSeen(final Context c, final String simple_token, final String melon_token) {

        AsyncTask task =  new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {

                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                // Starts empty so that a failed registration below leaves nothing to send.
                String gcm_reg_id = "";
                // On IOException the id stays empty. The last-seen request then goes out without
                // it and the second request is skipped.
                try {
                    gcm_reg_id = gcm.register("YOUR_GCM_SENDER_ID_1","YOUR_GCM_SENDER_ID_2","YOUR_GCM_SENDER_ID_3");

                } catch (IOException e) {
                    Log.d("GCM_ERROR", "error", e);
                    e.printStackTrace();
                }

                Builders.Any.U b = Ion.with(c)
                        .load("https://profiles.example:8081/api/1/simple_asian/update_last_seen")
                        .setBodyParameter("token", simple_token);

                // The id is attached only when registration produced one.
                if(!TextUtils.isEmpty(gcm_reg_id)) {
                    b.setBodyParameter("gcm_reg_id",gcm_reg_id);
                }

                // The last-seen reply is deliberately unused; the callback does nothing.
                b.asString().setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {

                    }
                });

                // Same emptiness test as above, so the auth service is only contacted when there
                // is a real id to record.
                if(!TextUtils.isEmpty(gcm_reg_id)) {
                    Builders.Any.U b2 = Ion.with(c)
                            .load("https://auth.example/api/1/update_gcm_id_with_namespace")
                            .setBodyParameter("token", melon_token)
                            .setBodyParameter("namespace","simple_asian")
                            .setBodyParameter("gcm_reg_id",gcm_reg_id);
                    // asString with no callback just starts the request; its reply is discarded.
                    b2.asString();
                }

                // doInBackground returns nothing, and there is no onPostExecute, so completion is
                // not reported to anyone.
                return null;
            }
        };


        // Started with no parameters, since doInBackground reads only the captured arguments.
        task.execute();

       }

    /**
     * Uploads a profile photo as multipart form data alongside the profile token. If pic_file_path
     * does not name an existing file, only the token is sent. c must be an Activity, because a
     * successful reply casts it and finishes it.
     */
    public static void profilePhotoUpdate(final Context c, final TextView textView, final ProgressBar progressBarCenter, String simple_token, String pic_file_path) {

        Builders.Any.M b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/profile_photo_update")
                .setMultipartParameter("token", simple_token);

        // The existence check guards the attach step only; the request is sent either way.
        File file = new File(pic_file_path);
        if(file.exists()) {
            b.setMultipartFile("photo", new File(pic_file_path));
        }

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                // Both the progress bar and the status text are hidden before the result is
                // examined, so every outcome clears them.
                progressBarCenter.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);

                if(result==null){
                    showAlert(c,"Profile Photo Update","Connection or other problems(#3)");
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);
                        // An "error" key gets a dialog and leaves the screen open so the user can
                        // try again.
                        if(jo.has("error")) {
                            showAlert(c, "Error.", "Error occurred(#2)");
                        } else {
                            Toast.makeText(c, "Update Complete!", Toast.LENGTH_SHORT).show();
                            ((Activity)c).finish();
                        }
                    } catch (JSONException e1) {
                        // Unparsable replies also keep the screen open.
                        showAlert(c,"Error.","Unpredicted error.");
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Replaces the contents of profilePlaceList with a "choose place" entry followed by the
     * server's places, then refreshes the adapter. It then selects the entry whose code equals
     * selected_place_code. No token is sent, and failures only show a toast, leaving the previous
     * list in place.
     */
    public static void getPlaces(final Context c, String simple_token, final Spinner spinner, final ProfilePlaceAdapter profilePlaceAdapter, final List<ProfilePlace> profilePlaceList, final String selected_place_code) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/get_places");

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Parsed before the list is cleared, so a reply that is not a JSON array
                        // leaves the old entries untouched.
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();
                        profilePlaceList.clear();
                        // The placeholder always sits at index 0 with Code "0", shifting every
                        // server place up by one. For example, server codes "7" and "9" give list
                        // codes ["0","7","9"], and selected code "9" resolves to index 2.
                        ProfilePlace pp = new ProfilePlace();
                        pp.Code = "0";
                        pp.Name = c.getString(R.string.choose_place);
                        profilePlaceList.add(pp);
                        for (int i = 0; i < length; i++) {
                            ProfilePlace _profilePlace = new ProfilePlace();
                            // Unlike the profile lists, getString throws when Code or Name is
                            // missing. Control then jumps to the catch after earlier places were
                            // already added and before the adapter is notified.
                            _profilePlace.Code = jsonArray.getJSONObject(i).getString("Code");
                            _profilePlace.Name = jsonArray.getJSONObject(i).getString("Name");
                            profilePlaceList.add(_profilePlace);
                        }
                        // Notified before the selection step, so the spinner's positions match the
                        // rebuilt list when setSelection runs.
                        profilePlaceAdapter.notifyDataSetChanged();

                        // With no selected code, the spinner keeps whatever position it already
                        // had.
                        if(!TextUtils.isEmpty(selected_place_code)) {
                            int chosen_index = -1;

                            // The loop does not stop at the first match, so if two places share a
                            // code, the later index wins.
                            for (int i = 0; i < profilePlaceList.size(); i++) {
                                if (profilePlaceList.get(i).Code.equals(selected_place_code)) {
                                    chosen_index = i;
                                }
                            }
                            // An unknown code leaves the selection unchanged instead of passing -1
                            // to the spinner.
                            if (chosen_index != -1) {
                                // The false argument selects without animation.
                                spinner.setSelection(chosen_index, false);
                            }
                        }

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }

    /**
     * Searches profiles using whichever filters map holds, with a paging contract set by
     * showMoreButton. Null means a fresh search that replaces resultProfileList. Non-null means
     * "load more": it sends offset equal to the current list size and appends the results. For
     * example, with 20 rows shown, offset "20" is sent and new rows land from index 20 on.
     */
    public static void profileSearch(final Context c, final ProgressBar progressBar, final HashMap<String, String> map, final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/search_profiles");


        // The button is hidden until the callback re-shows it, so a second tap cannot send the
        // same offset twice.
        if (showMoreButton != null) {
            showMoreButton.setVisibility(View.GONE);
            // The offset is the current list size, which is only correct when the list holds
            // exactly the rows already fetched for this search.
            b.setBodyParameter("offset", String.valueOf(resultProfileList.size()));

        }

        // Each filter is forwarded only if its key is present, under the same name; an empty map
        // searches with no filters.
        if(map.containsKey("gender")) {
            b.setBodyParameter("gender", map.get("gender"));
        }
        if(map.containsKey("looking_for_male")) {
            b.setBodyParameter("looking_for_male", map.get("looking_for_male"));
        }
        if(map.containsKey("looking_for_female")) {
            b.setBodyParameter("looking_for_female", map.get("looking_for_female"));
        }
        if(map.containsKey("place")) {
            b.setBodyParameter("place", map.get("place"));
        }
        if(map.containsKey("birth_date_start")) {
            b.setBodyParameter("birth_date_start", map.get("birth_date_start"));
        }
        if(map.containsKey("birth_date_end")) {
            b.setBodyParameter("birth_date_end", map.get("birth_date_end"));
        }
        if(map.containsKey("looking_for_age")) {
            b.setBodyParameter("looking_for_age", map.get("looking_for_age"));
        }

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The progress bar is hidden on every outcome, before the result is checked.
                progressBar.setVisibility(View.GONE);

                // The button is restored even on failure, so the user can retry the same page.
                if (showMoreButton != null) {
                    showMoreButton.setVisibility(View.VISIBLE);
                }

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();
                        // The list is cleared only after the reply parses as an array, so a failed
                        // fresh search keeps the previous rows on screen.
                        if (showMoreButton == null) {
                            resultProfileList.clear();
                        }
                        for (int i = 0; i < length; i++) {
                            ResultProfile r = new ResultProfile();
                            // optString turns any missing field into an empty string, so a sparse
                            // entry still produces a row instead of aborting the parse.
                            r.Username = jsonArray.getJSONObject(i).optString("username", "");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                            r.Place = jsonArray.getJSONObject(i).optString("place", "");
                            resultProfileList.add(r);
                        }
                        resultProfileAdapter.notifyDataSetChanged();

                        // The listener is reinstalled after each successful load. position is used
                        // directly as an index into resultProfileList, so that list must be the
                        // data behind listView's adapter.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                String username = resultProfileList.get(position).Username;
                                Intent intent = new Intent(c, ShowProfileActivity.class);

                                // ShowProfileActivity receives only the username; it fetches the
                                // rest itself.
                                intent.putExtra("username",username);
                                c.startActivity(intent);
                            }
                        });

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }

    /**
     * Loads the newest profiles with the same paging contract as profileSearch but without
     * filters. A null showMoreButton replaces the list; otherwise the current list size is sent as
     * the offset and the new rows are appended.
     */
    public static void latestProfiles(final Context c, final ProgressBar progressBar,  final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList, final Button showMoreButton) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/latest_profiles");

        // The offset is read before the button is hidden, and both happen before the request
        // starts. A list of 40 rows therefore asks for rows from offset 40.
        if(showMoreButton != null) {
            b.setBodyParameter("offset", String.valueOf(resultProfileList.size()));
            showMoreButton.setVisibility(View.GONE);
        }

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // As in profileSearch, the progress bar and button are reset before the result is
                // examined.
                progressBar.setVisibility(View.GONE);
                if(showMoreButton != null) {
                    showMoreButton.setVisibility(View.VISIBLE);
                }

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();
                        // Cleared only on a parsed reply, so a failed refresh keeps the old rows.
                        if (showMoreButton == null) {
                            resultProfileList.clear();
                        }
                        for (int i = 0; i < length; i++) {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username", "");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                            r.Place = jsonArray.getJSONObject(i).optString("place", "");
                            resultProfileList.add(r);
                        }
                        // Adapter notification follows the appends, so the list view sees all new
                        // rows at once.
                        resultProfileAdapter.notifyDataSetChanged();

                        // Same position-to-list mapping as in profileSearch.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                String username = resultProfileList.get(position).Username;
                                Intent intent = new Intent(c, ShowProfileActivity.class);

                                intent.putExtra("username",username);
                                c.startActivity(intent);
                            }
                        });

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }

    /**
     * Fetches the signed-in user's favorite profiles with the given token and appends them to
     * resultProfileList. Nothing here clears the list, so calling again without clearing it first
     * shows every row twice.
     */
    public static void favoriteList(final Context c, String token, final ProgressBar progressBar,  final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/favorite_list");

        b.setBodyParameter("token",token);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The progress bar is hidden on every outcome.
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        // Rows are built the same way as in profileSearch; missing fields become
                        // empty strings.
                        for (int i = 0; i < length; i++) {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username", "");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                            r.Place = jsonArray.getJSONObject(i).optString("place", "");
                            resultProfileList.add(r);
                        }
                        resultProfileAdapter.notifyDataSetChanged();

                        // Clicking a row opens that user's profile by username.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                String username = resultProfileList.get(position).Username;
                                Intent intent = new Intent(c, ShowProfileActivity.class);

                                intent.putExtra("username",username);
                                c.startActivity(intent);
                            }
                        });

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }


    /**
     * Same flow as favoriteList but for users who favorited the token's owner. Rows are appended
     * to the list, which is never cleared here.
     */
    public static void peopleFavoritedMeList(final Context c, String token, final ProgressBar progressBar,  final ListView listView, final ResultProfileAdapter resultProfileAdapter, final List<ResultProfile> resultProfileList) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/favorited_me_list");

        b.setBodyParameter("token",token);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The progress bar is hidden before the result is checked, including on failure.
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        for (int i = 0; i < length; i++) {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username", "");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                            r.Place = jsonArray.getJSONObject(i).optString("place", "");
                            resultProfileList.add(r);
                        }
                        resultProfileAdapter.notifyDataSetChanged();

                        // position indexes resultProfileList directly, so that list must back
                        // listView's adapter.
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                String username = resultProfileList.get(position).Username;
                                Intent intent = new Intent(c, ShowProfileActivity.class);

                                intent.putExtra("username",username);
                                c.startActivity(intent);
                            }
                        });

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }


    /**
     * Asks the server to favorite favorited_username. A reply with success true swaps the buttons
     * so that only "delete" shows. Any other reply, or a failed request, makes the add button
     * visible again so the user can retry. The delete button is not touched on those paths.
     */
    public static void addToFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/favorite_add");

        b.setBodyParameter("token",token);
        b.setBodyParameter("favorited_username",favorited_username);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if (result == null) {
                    addToFavoritesButton.setVisibility(View.VISIBLE);
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();

                } else {
                    try {
                        // optBoolean with default false means a missing or unreadable "success"
                        // key counts as failure.
                        Boolean success = new JSONObject(result).optBoolean("success",false);
                        if(success) {
                            addToFavoritesButton.setVisibility(View.GONE);
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        } else {
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e1) {
                        // A malformed reply only shows a toast; neither button's visibility
                        // changes.
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }

    /**
     * Mirror of addToFavorites against the delete endpoint. Success swaps the buttons so only
     * "add" shows; any other outcome makes the delete button visible again.
     */
    public static void deleteFromFavorites(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/favorite_delete");

        b.setBodyParameter("token",token);
        b.setBodyParameter("favorited_username",favorited_username);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if (result == null) {
                    deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();

                } else {
                    try {
                        // A missing "success" key counts as failure, as in addToFavorites.
                        Boolean success = new JSONObject(result).optBoolean("success",false);
                        if(success) {
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                            deleteFromFavoritesButton.setVisibility(View.GONE);
                        } else {
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException e1) {
                        // A malformed reply leaves both buttons as they were.
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});
    }


    /**
     * Asks whether favorited_username is in the token owner's favorites. After any parsed reply,
     * exactly one of the two buttons is visible. A failed request shows a toast and leaves both
     * buttons as they were. A malformed reply is only logged, with no message to the user.
     */
    public static void isFavorited(final Context c, String token, String favorited_username, final Button addToFavoritesButton, final Button deleteFromFavoritesButton) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/is_favorited");

        b.setBodyParameter("token",token);
        b.setBodyParameter("favorited_username",favorited_username);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // A missing "is_favorited" key reads as false, so the add button is shown.
                        boolean is_favorited = new JSONObject(result).optBoolean("is_favorited",false);
                        if(is_favorited) {
                            addToFavoritesButton.setVisibility(View.GONE);
                            deleteFromFavoritesButton.setVisibility(View.VISIBLE);
                        } else {
                            addToFavoritesButton.setVisibility(View.VISIBLE);
                            deleteFromFavoritesButton.setVisibility(View.GONE);
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }

            }});
    }

    /**
     * Posts feedback text with the token. It takes the feedback screen itself because a success
     * reply finishes it. A false or missing "success" shows the same "#5" toast that other methods
     * use for malformed replies, while a malformed reply here shows a plain "Error." toast.
     */
    public static void sendFeedback(final SendFeedbackActivity activity, String token, String text, final ProgressBar progressBar) {

        Builders.Any.B b = Ion.with(activity)
                .load("https://profiles.example:8081/api/1/simple_asian/feedback_add");

        b.setBodyParameter("token",token);
        b.setBodyParameter("text",text);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The progress bar is hidden before the result is examined, on every outcome.
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(activity, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        boolean success = new JSONObject(result).optBoolean("success",false);
                        if(success) {
                            Toast.makeText(activity,"Feedback sent.",Toast.LENGTH_SHORT).show();
                            activity.finish();
                        } else {
                            Toast.makeText(activity, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Toast.makeText(activity, "Error.", Toast.LENGTH_SHORT).show();
                    }
                }

            }});

    }

    /**
     * Searches profiles by the given username text and appends the matches to resultProfileList.
     * It neither clears the list nor sets a click listener, so both are left to the caller.
     */
    public static void searchProfileWithUsername(final Context c, String username_part, final List<ResultProfile> resultProfileList, final ResultProfileAdapter resultProfileAdapter, final ProgressBar progressBar) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/search_profile_with_username");

        b.setBodyParameter("username",username_part);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The progress bar is hidden on every outcome.
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();
                         for (int i = 0; i < length; i++) {
                            ResultProfile r = new ResultProfile();
                            r.Username = jsonArray.getJSONObject(i).optString("username", "");
                            r.Bio = jsonArray.getJSONObject(i).optString("bio", "");
                            r.BirthDate = jsonArray.getJSONObject(i).optString("birth_date", "");
                            r.Photo = jsonArray.getJSONObject(i).optString("photo", "");
                            r.Place = jsonArray.getJSONObject(i).optString("place", "");
                            resultProfileList.add(r);
                        }
                        // Notified once after all rows are appended.
                        resultProfileAdapter.notifyDataSetChanged();

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }

    /**
     * Fetches the token owner's notifications and appends them to notificationList. Each entry
     * holds text, click type, click value and creation time as raw strings, with missing fields
     * turned into empty strings. The list is never cleared here.
     */
    public static void notificationList(final Context c, String token, final List<Notification> notificationList, final NotificationAdapter notificationAdapter, final ProgressBar progressBar) {


        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/notification_list");

        b.setBodyParameter("token",token);

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // The progress bar is hidden before the result is checked.
                progressBar.setVisibility(View.GONE);

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(result);
                        int length = jsonArray.length();

                        for (int i = 0; i < length; i++) {
                            Notification n = new Notification();
                            n.Text = jsonArray.getJSONObject(i).optString("text", "");
                            n.ClickType = jsonArray.getJSONObject(i).optString("click_type", "");
                            n.ClickValue = jsonArray.getJSONObject(i).optString("click_value", "");
                            n.CreatedAt = jsonArray.getJSONObject(i).optString("created_at", "");
                            notificationList.add(n);
                        }
                        // The adapter is refreshed only after a successful parse; a JSONException
                        // skips it.
                        notificationAdapter.notifyDataSetChanged();

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});

    }

    /**
     * Fills a profile screen. The username is shown at once, before the request. When the reply
     * arrives, the bio, a comma-joined description line and the photo are filled in. A failed
     * request or malformed reply leaves those views unchanged and only shows a toast.
     */
    public static void showProfile(final Context c, final String username, final ImageView imageView, TextView usernameTextView, final TextView bioTextView, final TextView descriptionTextView) {


        usernameTextView.setText(username);


        // The username is encoded so it stays a single path segment
        Builders.Any.B b = Ion.with(c)
                .load("https://profiles.example:8081/api/1/simple_asian/get_profile_info/" + Uri.encode(username));

        b.asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {

                if (result == null) {
                    Toast.makeText(c, "Connection or other problems(#4)", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject jo = new JSONObject(result);

                        // Bio, birth date, gender, place and photo all default to empty strings
                        // when absent, so a sparse profile still renders.
                        bioTextView.setText(jo.optString("bio",""));

                        String birth_date =jo.optString("birth_date","");
                        String gender = jo.optString("gender","");
                        String place = jo.optString("place","");
                        String photo = jo.optString("photo","");

                        // The description is built from whichever parts are present, in a fixed
                        // order: gender, age, place. For example, gender "f" with a birth date and
                        // a place gives "<female string>, <age>, <place>"; with only a place it is
                        // just the place.
                        List<String> descList =new ArrayList<>();
                        // Only the exact codes "m" and "f" add a gender word; any other value adds
                        // nothing.
                        if(gender.equals("m")) {
                            descList.add(c.getString(R.string.male));
                        }
                        if(gender.equals("f")) {
                            descList.add(c.getString(R.string.female));
                        }
                        if(!TextUtils.isEmpty(birth_date)) {
                            // Helper.BirthDateToAge's result is inserted as given.
                            descList.add(Helper.BirthDateToAge(birth_date));
                        }
                        if(!TextUtils.isEmpty(place)) {
                            descList.add(place);
                        }

                        // join puts ", " only between present parts, so an empty list leaves the
                        // description blank.
                        descriptionTextView.setText(TextUtils.join(", ",descList));

                        // The photo field is loaded as a bitmap URL into imageView, with the
                        // launcher icon shown until it loads or if loading fails.
                        Ion.with(c)
                                .load(photo)
                                .withBitmap()
                                .placeholder(R.drawable.ic_launcher)
                                .intoImageView(imageView);

                    } catch (JSONException e1) {
                        Toast.makeText(c, "Connection or other problems(#5)", Toast.LENGTH_SHORT).show();
                        e1.printStackTrace();
                    }
                }

            }});
    }

    /**
     * Shows a modal dialog that cannot be dismissed with the back button or an outside tap; only
     * OK closes it. The empty click listener is enough because AlertDialog buttons dismiss the
     * dialog themselves. c must be able to host a dialog, since it is shown immediately.
     */
    private static void showAlert(Context c, String title, String message)
    {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(c);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message).setCancelable(false)
                .setPositiveButton("OK",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,int id) {
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
