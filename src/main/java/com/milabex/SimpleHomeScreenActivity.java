/*
 * Activity that, on creation, only inflates the simple home screen layout as its whole user
 * interface.
 */
package com.milabex;

import android.app.Activity;
import android.os.Bundle;

public class SimpleHomeScreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android throws SuperNotCalledException if onCreate skips this call.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_home_screen);
    }
}
