/*
 * Contract for tile views that change their look when they gain or lose focus.
 */
package com.torbevo.bl.ui.nearby;

public interface ItemView {
    void setFocus(boolean hasFocus);
}
