package com.milabex.free;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Shows the given view while the button is checked and hides it otherwise.
 */
public class MyCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private View v;

    public MyCheckedChangeListener(View v) {
        this.v = v;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        v.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }
}
