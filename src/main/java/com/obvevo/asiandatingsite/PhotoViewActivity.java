/*
 * Shows one image, full screen, from the "image_url" extra; Ion loads it and shows the launcher
 * icon until it arrives.
 */
package com.obvevo.asiandatingsite;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

public class PhotoViewActivity extends ActionBarActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A bare ImageView is the whole content view, with no layout file.
        ImageView imageView = new ImageView(this);
        setContentView(imageView);
        Ion.with(imageView)
                .placeholder(R.drawable.ic_launcher)
                .load(getIntent().getStringExtra("image_url"));
    }
}
