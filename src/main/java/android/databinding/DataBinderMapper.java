/*
 * Maps the app's three binding layouts to their generated binding classes. getLayoutId turns a
 * layout tag string into a layout id, and getDataBinder turns that id plus the inflated root view
 * into the matching binding. An unknown tag gives 0, an unknown id gives null, and the overload
 * taking several views returns null for every layout. convertBrIdToString turns a binding variable
 * id into its name by array index.
 */
package android.databinding;

import com.pa.solvavia.R;
import com.pa.solvavia.binding.ActivityChannelSearchBinding;
import com.pa.solvavia.binding.FragmentChannelSearchBinding;
import com.pa.solvavia.binding.SearchItemLayoutBinding;

/**
 * The mapper the data binding compiler generates for the app's binding layouts; DataBindingUtil
 * looks bindings up through it.
 */
class DataBinderMapper {
    final static int TARGET_MIN_SDK = 19;

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View view, int layoutId) {
        // Each case binds a root view that is already inflated; a layout id not listed falls
        // through to null, so callers must read null as "not one of these layouts".
        switch (layoutId) {
            case R.layout.activity_channel_search:
                return ActivityChannelSearchBinding.bind(view, bindingComponent);
            case R.layout.fragment_channel_search:
                return FragmentChannelSearchBinding.bind(view, bindingComponent);
            case R.layout.search_item_layout_with_binding:
                return SearchItemLayoutBinding.bind(view, bindingComponent);
        }
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, android.view.View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/activity_channel_search_0".equals(tag)) return R.layout.activity_channel_search;
        if ("layout/fragment_channel_search_0".equals(tag)) return R.layout.fragment_channel_search;
        if ("layout/search_item_layout_with_binding_0".equals(tag)) return R.layout.search_item_layout_with_binding;
        return 0;
    }

    String convertBrIdToString(int id) {
        // The position in this array is the id: for example 1 gives "presenter", while -1 or 3
        // falls outside the bounds check and gives null.
        String[] keys = {"_all", "presenter", "item"};
        return id < 0 || id >= keys.length ? null : keys[id];
    }
}
