/*
 * Sets the title from the title extra and loads the url extra into the layout's Www view.
 * PlayerActivity fills both extras from a room alias before this runs.
 */
package com.callenor.live;

import android.os.Bundle;

/**
 * Shows a site page: extras url and title.
 */
public class WWWActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_www);
        toolbar();

        setTitle(getIntent().getStringExtra("title"));
        ((Www) findViewById(R.id.www)).load(getIntent().getStringExtra("url"));
    }
}
