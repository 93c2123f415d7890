package com.melvezo.brantfordtransit.fragments;

import android.support.v4.app.Fragment;

/**
 * Base of every tab fragment: mInt holds the instance number from the arguments, and
 * mFragmentNavigation is the host that pushes new fragments onto the current tab.
 */
public class BaseFragment extends Fragment {

    FragmentNavigation mFragmentNavigation;
    int mInt = 0;

    public interface FragmentNavigation {
        void pushFragment(Fragment fragment);
    }
}
