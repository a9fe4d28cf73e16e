package androidx.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's ViewDataBinding (the runtime is not served): the base of
 * a layout's binding, holding the layout's root view.
 */
public abstract class ViewDataBinding {
    private final View mRoot;

    /**
     * Unlike the library, ignores bindingComponent and localFieldCount.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }
}
