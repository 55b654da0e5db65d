package com.elvaren.base.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Base of the maker's fragments.
 */
public class BaseFragment extends Fragment {

    /** Takes this fragment out of its fragment manager. */
    public void detachFragment() {
        FragmentManager manager = getFragmentManager();
        // isAdded skips a fragment that is not in the manager. commitAllowingStateLoss does not
        // throw after the state is saved, though the removal may then be lost on restore.
        if (manager != null && isAdded()) {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
