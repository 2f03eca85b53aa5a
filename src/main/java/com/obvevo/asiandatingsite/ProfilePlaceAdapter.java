/*
 * Wraps a shared ProfilePlace list for spinners, using the platform's spinner layouts for the
 * closed view and the drop-down.
 */
package com.obvevo.asiandatingsite;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

// shows each ProfilePlace by its Name in the place spinners
public class ProfilePlaceAdapter extends ArrayAdapter<ProfilePlace> {

    public ProfilePlaceAdapter(Context context, List<ProfilePlace> profilePlaceList) {
        super(context, android.R.layout.simple_spinner_item, profilePlaceList);
        // Without this the drop-down would reuse the closed spinner's compact row.
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
