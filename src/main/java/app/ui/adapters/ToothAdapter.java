/*
 * Lists a child's teeth as RecyclerView rows in one of two modes fixed at construction. In
 * eruption mode, a row shows the tooth's eruption image and the child's age at eruption in months
 * and days. Otherwise it shows the tooth drawable and the age at loss in years, months and days.
 * Ages are measured from the child's birthDate. Every row also shows the tooth's name and
 * description and, when present, its money amount with a currency suffix.
 */
package app.ui.adapters;

import app.chart.helpers.ChartUtils;
import app.manager.UIManager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Tooth;

public class ToothAdapter extends RecyclerView.Adapter {

    private final Context context;
    private final List teeth;
    private final Child child;
    private ToothAdapterCallback listener;
    /**
     * Fixed for the adapter's lifetime. It chooses the image, the label and the age format for
     * every row.
     */
    private final boolean eruptionMode;

    /**
     * The teeth list is the caller's own list and is read by index when binding.
     */
    public ToothAdapter(Context context, List teeth, ToothAdapterCallback listener, Child child, boolean eruptionMode) {
        this.context = context;
        this.teeth = teeth;
        this.listener = listener;
        this.child = child;
        this.eruptionMode = eruptionMode;
    }

    @Override
    public ToothViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View tv = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_teeth_list, parent, false);
        return new ToothViewHolder(tv);
    }

    public void bindTooth(ToothViewHolder holder, int position) {
        Tooth tooth = (Tooth)teeth.get(position);

        if (eruptionMode) {
            // The row is cleared to a transparent image first, so a recycled row does not keep the
            // previous tooth's image when toothImageResId gives no positive id.
            holder.imageView.setImageResource(R.drawable.transparent);
            int eruptedImageRes = UIManager.toothImageResId(tooth.id);
            if (eruptedImageRes > 0) {
                holder.imageView.setImageResource(eruptedImageRes);
            }
        } else {
            int imageRes = UIManager.toothDrawableId(tooth, false, false);
            holder.imageView.setImageResource(imageRes);
        }

        holder.nameView.setText(tooth.name);
        holder.positionView.setText(tooth.description);

        String eventLabel = eruptionMode ? context.getResources().getString(R.string.tooth_label_erupt_at) : context.getResources().getString(R.string.tooth_label_loss_at);
        holder.eventLabelView.setText(eventLabel);

        // The eruption branch reads eruptedDate and the loss branch reads lostDate, both measured
        // from the child's birthDate.
        String eventTime = eruptionMode ? ChartUtils.formatAgeMonthsDays(context, child.birthDate, tooth.eruptedDate) : ChartUtils.formatAgeYearsMonthsDaysDetailed(context, child.birthDate, tooth.lostDate);
        holder.eventTimeView.setText(eventTime);

        // The money text is cleared first so a recycled row does not keep an amount. For example,
        // money "2" shows "2" followed by the currency text, and null or "" shows nothing.
        holder.moneyView.setText("");
        if (tooth.money != null && !tooth.money.equals("")) {
            holder.moneyView.setText(tooth.money + context.getResources().getString(R.string.currency));
        }
    }

    public void addTeeth(List lst) {
        // Appends to the shared list without a change notification. The caller must notify the
        // adapter for the new rows to show.
        teeth.addAll(lst);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows.
        return teeth == null ? 0 : teeth.size();
    }

    public static class ToothViewHolder extends RecyclerView.ViewHolder {

        public ImageView imageView;
        public TextView nameView;
        public TextView positionView;
        public TextView moneyView;
        public TextView eventLabelView;
        public TextView eventTimeView;

        public ToothViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image);
            nameView = itemView.findViewById(R.id.name);
            positionView = itemView.findViewById(R.id.toothPosition);
            eventLabelView = itemView.findViewById(R.id.toothEventLabel);
            eventTimeView = itemView.findViewById(R.id.toothEventTime);
            moneyView = itemView.findViewById(R.id.toothMoney);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder is a ToothViewHolder because onCreateViewHolder builds only that type, so
        // this cast holds.
        bindTooth((ToothViewHolder)holder, position);
    }

    public interface ToothAdapterCallback {
    }
}
