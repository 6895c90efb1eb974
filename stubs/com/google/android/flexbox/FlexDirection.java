// Stand-in for flexbox-layout's FlexDirection (com.google.android.flexbox): the main axis of a flex layout.
package com.google.android.flexbox;

public interface FlexDirection {
    int ROW = 0;
    int COLUMN = 2;
}
