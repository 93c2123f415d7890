// Stand-in for BottomBar's OnTabSelectListener (the BottomBar library is not served).
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
