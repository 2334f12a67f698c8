package com.callenor.live;

import android.os.Bundle;

/**
 * The viewer's screen of a room: extra roomAlias.
 */
public class PlayerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_www);
        toolbar();

        String alias = getIntent().getStringExtra("roomAlias");
        setTitle(alias);
        ((Www) findViewById(R.id.www)).load("/chat/" + alias);
    }
}
