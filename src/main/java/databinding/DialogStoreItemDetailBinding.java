package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.StoreItem;

import viewmodel.StoreItemViewModel;

/**
 * Binding of layout dialog_store_item_detail: the item's title, price and description are shown in
 * their views, and both actions call the view model's onActionClick.
 */
public class DialogStoreItemDetailBinding extends ViewDataBinding {
    public final TextView title;
    public final TextView price;
    public final TextView description;
    public final Button actionBuy;
    public final Button actionCancel;

    protected StoreItem mItem;
    protected StoreItemViewModel mViewModel;

    public DialogStoreItemDetailBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        title = root.findViewById(R.id.title);
        price = root.findViewById(R.id.price);
        description = root.findViewById(R.id.description);
        actionBuy = root.findViewById(R.id.action_buy);
        actionCancel = root.findViewById(R.id.action_cancel);
    }

    public void setItem(StoreItem item) {
        mItem = item;
        title.setText(item == null ? null : item.title);
        price.setText(item == null ? null : item.price);
        description.setText(item == null ? null : item.description);
    }

    public void setViewModel(StoreItemViewModel viewModel) {
        mViewModel = viewModel;
        View.OnClickListener onActionClick = viewModel == null ? null : viewModel::onActionClick;
        actionBuy.setOnClickListener(onActionClick);
        actionCancel.setOnClickListener(onActionClick);
    }
}
