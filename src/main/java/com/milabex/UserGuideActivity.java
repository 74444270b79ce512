package com.milabex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the user guide text of the activity_user_guide layout.
 */
public class UserGuideActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);
    }
}
