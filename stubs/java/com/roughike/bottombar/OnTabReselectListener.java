// Stand-in for BottomBar's OnTabReselectListener (the BottomBar library is not served).
package com.roughike.bottombar;

public interface OnTabReselectListener {
    void onTabReSelected(int tabId);
}
