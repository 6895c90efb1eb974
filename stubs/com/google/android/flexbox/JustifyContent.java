// Stand-in for flexbox-layout's JustifyContent (com.google.android.flexbox): how a line's spare room is shared.
package com.google.android.flexbox;

public interface JustifyContent {
    int FLEX_START = 0;
    int SPACE_BETWEEN = 3;
}
