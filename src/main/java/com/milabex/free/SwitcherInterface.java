/*
 * Reads and sets the on/off state of a toggle control.
 */
package com.milabex.free;

public interface SwitcherInterface {
    public boolean getResult();

    public void setResult(boolean isChecked);

}
