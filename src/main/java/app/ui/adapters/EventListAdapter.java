/*
 * Binds a child's timeline events to rows, using one inflated row layout for every kind of event.
 * onBindViewHolder takes the title from the event_types array by event type and replaces it with a
 * month count for timeline headers. It formats the stored date with the localized date_format
 * pattern and joins the event text with any note of a height or weight. setEvents swaps the list
 * and redraws every row.
 */
package app.ui.adapters;

import app.chart.helpers.ChartUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.soltarel.elraton.R;
import net.soltarel.littlefairy.core.data.Child;
import net.soltarel.littlefairy.core.data.Event;

/**
 * The rows of a child's timeline, in the order given. A month header (type 1) shows the child's
 * age in months at its date; every other row shows the kind of event, its date and its text.
 * Clicks are picked up by the list's RecyclerItemClickListener.
 */
public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {

    private final Context context;
    private final Child child;
    /**
     * Not final, so setEvents can swap it; the caller's list is kept rather than copied.
     */
    private List<Event> events;
    private final ItemActionListener listener;

    public EventListAdapter(Context context, Child child, List<Event> events, ItemActionListener listener) {
        this.context = context;
        this.child = child;
        this.events = events;
        this.listener = listener;
    }

    /**
     * Replaces the rows shown; null shows none.
     */
    public void setEvents(List<Event> events) {
        this.events = events;
        // Redraws every row, since the old and new lists are not compared.
        notifyDataSetChanged();
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_event_list, parent, false);
        return new EventViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        Event event = events.get(position);
        // Read on each bind; a type outside the array gets an empty title.
        String[] types = context.getResources().getStringArray(R.array.event_types);
        String title = (event.type >= 0 && event.type < types.length) ? types[event.type] : "";
        // For a month header, a birth date of 2020-01-15 and a header date of 2020-07-20 give 6
        // months; without a child the plain type title stays.
        if (event.type == Event.TYPE_TIMELINE && child != null) {
            title = context.getString(R.string.event_month_header, ChartUtils.monthsBetween(child.birthDate, event.date));
        }
        holder.titleView.setText(title);
        // An unreadable date shows as an empty string.
        holder.dateView.setText(ChartUtils.formatDate(event.date, context.getString(R.string.date_format)));
        String text = event.text == null ? "" : event.text;
        // heights and weights keep their note in extra1
        if ((event.type == Event.TYPE_LENGTH || event.type == Event.TYPE_WEIGHT) && event.extra1 != null && !event.extra1.isEmpty()) {
            // The note goes on its own line below the event text.
            text += "\n" + event.extra1;
        }
        holder.textView.setText(text);
        // GONE rather than INVISIBLE, so an empty text takes no space in the row.
        holder.textView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        // A null list, which setEvents allows, shows no rows.
        return events == null ? 0 : events.size();
    }

    public static class EventViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView dateView;
        public TextView textView;

        /**
         * Looks up the three views once per inflated row, so binding does not search for them
         * again.
         */
        public EventViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.title);
            dateView = itemView.findViewById(R.id.date);
            textView = itemView.findViewById(R.id.text);
        }
    }

    /**
     * Implemented by the timeline screen; row clicks reach it through RecyclerItemClickListener.
     */
    public interface ItemActionListener {
    }
}
