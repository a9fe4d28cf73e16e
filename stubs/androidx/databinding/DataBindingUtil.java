package androidx.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data-binding runtime's DataBindingUtil (the runtime is not served): inflates a
 * layout and hands its root view to the binding the app's mapper (and the mappers it depends on)
 * makes for that layout, as the generated merged mapper does.
 */
public class DataBindingUtil {

    private static final List<DataBinderMapper> mappers = new ArrayList<>();

    static {
        addMapper(new net.soltarel.littlefairy.DataBinderMapperImpl());
    }

    private static void addMapper(DataBinderMapper mapper) {
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(layoutId, parent, false);
        // With a null parent and attachToParent true this throws NullPointerException here, where
        // the library's inflate binds the unattached root.
        if (attachToParent) {
            parent.addView(root);
        }
        for (DataBinderMapper mapper : mappers) {
            ViewDataBinding binding = mapper.getDataBinder(null, root, layoutId);
            if (binding != null) {
                return (T) binding;
            }
        }
        return null;
    }
}
