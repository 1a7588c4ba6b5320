/*
 * Gives the fragments one-letter shortcuts to Fragment methods for the host activity, the child
 * fragment manager, resources, whether the fragment is added, and a string resource; each forwards
 * the call unchanged.
 */
package app.ui.entrylist;

import android.content.res.Resources;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The short accessors the fragments call.
 */
public class BaseFragment extends Fragment {
    public FragmentActivity i() {
        return getActivity();
    }

    public FragmentManager k() {
        return getChildFragmentManager();
    }

    public Resources q() {
        return getResources();
    }

    public boolean u() {
        return isAdded();
    }

    public String c(int resId) {
        return getString(resId);
    }
}
