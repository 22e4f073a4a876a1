/*
 * Acts as a pass-through screen: onCreate opens the private "MyPrefs" preferences, then starts
 * MainActivity and finishes, so nothing of its own is shown; later intents only reach the
 * superclass.
 */
package com.dratalin.hulizhushou.um;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dratalin.hulizhushou.MainActivity;

public class MfrMessageActivity extends Activity {

    private static final String TAG = "MfrMessageActivity";
    private SharedPreferences sharedPreferences;

    private void navigateToScene() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing here drops this activity from the back stack, so Back from MainActivity does
        // not return to it.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        navigateToScene();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

}
