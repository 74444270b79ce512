/*
 * Backs the toggle contract with an Android Switch by reading and writing its checked state. On
 * construction it registers a MyCheckedChangeListener built with the given view to react to
 * changes.
 */
package com.milabex.free;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.Switch;

public class SwitcherStrategy implements SwitcherInterface {

    private Switch s;

    @SuppressLint("NewApi")
    public SwitcherStrategy(Switch s, View v) {
        this.s = s;
        s.setOnCheckedChangeListener(new MyCheckedChangeListener(v));
    }

    @Override
    @SuppressLint("NewApi")
    public boolean getResult() {
        return s.isChecked();
    }

    @Override
    @SuppressLint("NewApi")
    public void setResult(boolean isChecked) {
        s.setChecked(isChecked);
    }
}
