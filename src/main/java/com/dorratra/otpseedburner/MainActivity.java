/*
 * Shows the activity_main layout and, when a new intent reaches the already running activity,
 * makes that intent the one getIntent() returns from then on.
 */
package com.dorratra.otpseedburner;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // BurnSeedFragment reads a foreground dispatch intent from getIntent() in onResume.
        setIntent(intent);
    }
}
