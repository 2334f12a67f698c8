/*
 * Turns the roomAlias extra into the url and title extras that WWWActivity loads.
 */
package com.callenor.live;

import android.os.Bundle;

/**
 * The viewer's screen of a room (extra roomAlias): the site page /chat/<roomAlias>.
 */
public class PlayerActivity extends WWWActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String alias = getIntent().getStringExtra("roomAlias");
        // This must run before super.onCreate, because WWWActivity reads both extras there.
        getIntent().putExtra("url", "/chat/" + alias).putExtra("title", alias);
        super.onCreate(savedInstanceState);
    }
}
