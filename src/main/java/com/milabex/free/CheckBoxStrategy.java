package com.milabex.free;

import android.view.View;
import android.widget.CheckBox;

/**
 * Backs the interface with a CheckBox, for SDKs before 14, which have no Switch.
 */
public class CheckBoxStrategy implements SwitcherInterface {

    private CheckBox c;

    public CheckBoxStrategy(CheckBox c, View v) {
        this.c = c;
        c.setOnCheckedChangeListener(new MyCheckedChangeListener(v));
    }

    @Override
    public boolean getResult() {
        return c.isChecked();
    }

    @Override
    public void setResult(boolean isChecked) {
        c.setChecked(isChecked);
    }
}
