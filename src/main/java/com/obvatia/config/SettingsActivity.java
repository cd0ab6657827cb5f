/*
 * Shows the settings screen by inflating its layout, and does nothing else of its own.
 */
package com.obvatia.config;

import android.app.Activity;
import android.os.Bundle;

import com.obvatia.vr.R;

public class SettingsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
