package app.fragments;

import androidx.fragment.app.Fragment;

/**
 * Implemented by code that wants to be handed a fragment instance.
 */
public interface FragmentListener {
    void onFragmentReady(Fragment f);
}
