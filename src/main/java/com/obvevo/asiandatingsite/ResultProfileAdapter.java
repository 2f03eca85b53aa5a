/*
 * Fills R.layout.row_profile for each ResultProfile with username, bio, a description line and the
 * photo, which Ion loads into the row's ImageView.
 */
package com.obvevo.asiandatingsite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class ResultProfileAdapter extends ArrayAdapter<ResultProfile> {

    public ResultProfileAdapter(Context context, List<ResultProfile> resultProfileList) {
        super(context, R.layout.row_profile, resultProfileList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses recycled rows; every field is set on every call, so a reused row keeps nothing
        // from the last profile.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.row_profile, parent, false);
        ResultProfile r = getItem(position);

        // Joins age and place with ", " and skips blank parts: age 29 and place P give "29, P",
        // place only gives "P", and neither gives empty text.
        List<String> descList = new ArrayList<>();
        if (!TextUtils.isEmpty(r.BirthDate)) {
            descList.add(Helper.BirthDateToAge(r.BirthDate));
        }
        if (!TextUtils.isEmpty(r.Place)) {
            descList.add(r.Place);
        }
        ((TextView) row.findViewById(R.id.textViewUsername)).setText(r.Username);
        ((TextView) row.findViewById(R.id.textViewDescription)).setText(TextUtils.join(", ", descList));
        ((TextView) row.findViewById(R.id.textViewBio)).setText(r.Bio);
        // The placeholder shows until the photo loads.
        Ion.with((ImageView) row.findViewById(R.id.imageView))
                .placeholder(R.drawable.ic_launcher)
                .load(r.Photo);
        return row;
    }
}
