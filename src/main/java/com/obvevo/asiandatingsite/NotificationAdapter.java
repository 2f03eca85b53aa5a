/*
 * Shows each Notification in the platform's two-line row, with the text above and the creation
 * time below.
 */
package com.obvevo.asiandatingsite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class NotificationAdapter extends ArrayAdapter<Notification> {

    /**
     * The list is the one ProfileListFragment owns and APIHelper fills; the adapter reads that
     * same list.
     */
    public NotificationAdapter(Context context, List<Notification> notificationList) {
        super(context, android.R.layout.simple_list_item_2, notificationList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, since every row has the same layout and both
        // texts are set each time.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        Notification n = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(n.Text);
        ((TextView) row.findViewById(android.R.id.text2)).setText(n.CreatedAt);
        return row;
    }
}
