/*
 * Launches the bottom-tabs screen and then finishes, so this activity does not stay on the back
 * stack.
 */
package com.melvezo.brantfordtransit.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, BottomTabsActivity.class));
        finish();
    }
}
