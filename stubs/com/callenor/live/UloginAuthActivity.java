// Stand-in for the social sign-in service's activity, which can't be had here: it signs nobody in
// anywhere and answers at once with the identity a sign-in would hand on for the provider asked
// ("custom" when none is passed).
package com.callenor.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

public class UloginAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList<String> providers = getIntent().getStringArrayListExtra("com.ulogin.sdk.providers");
        String network = providers != null && !providers.isEmpty() ? providers.get(0) : "custom";

        HashMap<String, String> userdata = new HashMap<>();
        userdata.put("network", network);
        userdata.put("uid", network + "-1001");
        userdata.put("email", "user@" + network + ".social.example");
        userdata.put("first_name", "Гость " + network);

        setResult(RESULT_OK, new Intent().putExtra("com.ulogin.sdk.userdata", userdata));
        finish();
    }
}
