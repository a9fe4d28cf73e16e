/*
 * Keeps a last-in, first-out stack of fragments in a LinkedList, with the newest at the head, and
 * derives a display title for the top entry.
 */
package app.manager;

import androidx.fragment.app.Fragment;

import app.chart.helpers.AppLog;
import app.fragments.BaseFragment;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class FragmentStack {

    private LinkedList fragments;

    public FragmentStack() {
        fragments = new LinkedList<Fragment>();
    }

    public Fragment peekTop() {

        // Returns null when the stack is empty.
        return ((Fragment)fragments.peekFirst());
    }

    public String currentTitle() {

        return titleFor(peekTop());
    }

    /**
     * Map fragments get a fixed name and BaseFragment subclasses supply their own. Anything else,
     * including null, gets an empty string.
     */
    public String titleFor(Fragment f) {

        if (f instanceof SupportMapFragment) {
            return "SupportMapFragment";
        }

        return (f instanceof BaseFragment) ? ((BaseFragment)f).getFragmentName() : "";
    }

    /**
     * An empty stack yields null instead of throwing.
     */
    public Fragment pop() {
        try {
            return (Fragment)fragments.pop();
        } catch (NoSuchElementException e) {
            return null;
        }
    }

    public void logStack() {
        AppLog.debug("StackManager", "StackManager --> "+fragments.toString());
    }

    public void push(Fragment f) {
        fragments.push(f);
    }

    public int size() {

        return fragments.size();
    }
}
