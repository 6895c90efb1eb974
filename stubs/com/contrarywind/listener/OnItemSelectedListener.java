// Stand-in for contrarywind WheelView's OnItemSelectedListener (com.contrarywind.listener, Android-PickerView 4.x).
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
