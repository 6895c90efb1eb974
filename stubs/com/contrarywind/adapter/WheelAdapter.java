// Stand-in for contrarywind WheelView's WheelAdapter (com.contrarywind.adapter, Android-PickerView 4.x).
package com.contrarywind.adapter;

public interface WheelAdapter<T> {
    int getItemsCount();

    T getItem(int index);

    int indexOf(T o);
}
