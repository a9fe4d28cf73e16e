/*
 * Shows store items as RecyclerView rows, each with a title, price and description, and reports
 * the StoreItem behind a tapped row to StoreItemListener. The adapter owns its list. setItems
 * refills that list from the caller's and redraws every row, and taps on a whole row are mapped
 * back to an element of that list by position.
 */
package app.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.StoreItem;

public class StoreAdapter extends RecyclerView.Adapter {

    private List items;
    private StoreItemListener listener;

    public interface StoreItemListener {

        void onItemSelected(StoreItem item);
    }

    public StoreAdapter(StoreItemListener listener) {
        this.listener = listener;
        // The adapter creates its own list here, so the list starts empty and is only filled
        // through setItems.
        items = new ArrayList();
    }

    @Override
    public StoreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_store_list, parent, false);
        return new StoreViewHolder(v, new StoreViewHolder.OnItemClickListener() {

            @Override
            public void onItemClick(int position) {
                // The position comes from getAdapterPosition() and is used directly as an index into items.
                listener.onItemSelected((StoreItem)items.get(position));
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((StoreViewHolder)holder, position);
    }

    public void setItems(List storeItems) {
        // The list is cleared, then filled with the elements of storeItems. The caller's list
        // object is not kept, so later changes to it do not reach the adapter.
        items.clear();

        items.addAll(storeItems);
        // Redraws every row, because the whole content may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public void bindItem(StoreViewHolder holder, int position) {
        // The element at the bound position is read and its three fields are copied into the
        // holder's text views.
        StoreItem si = (StoreItem)items.get(position);
        holder.titleView.setText(si.title);
        holder.priceView.setText(si.price);
        holder.descriptionView.setText(si.description);
    }

    public static class StoreViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView priceView;
        public TextView descriptionView;

        public interface OnItemClickListener {

            void onItemClick(int position);
        }

        public StoreViewHolder(View view, final OnItemClickListener listener) {
            super(view);
            titleView = view.findViewById(R.id.title);
            priceView = view.findViewById(R.id.price);
            descriptionView = view.findViewById(R.id.description);

            // The whole row view is the click target, not a single button.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    listener.onItemClick(getAdapterPosition());
                }
            });
        }
    }
}
