/*
 * Supplies a RecyclerView with one card per Event in a list it holds by reference. The item count
 * follows that list's size, and each card is wrapped in an EventViewHolder that keeps the
 * adapter's context.
 */
package io.waypoint.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.waypoint.R;
import io.waypoint.adapters.viewholders.EventViewHolder;
import io.waypoint.models.Event;

import java.util.List;

public class EventAdapter extends RecyclerView.Adapter<EventViewHolder> {
    private Context _context;
    private List<Event> _dataSet;

    public EventAdapter(Context context, List<Event> dataSet) {
        super();

        _context = context;
        _dataSet = dataSet;
    }

    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the card itself. The parent is still
        // passed so the card's layout parameters come from it.
        return new EventViewHolder(_context, LayoutInflater.from(parent.getContext()).inflate(R.layout.person_card_view, parent, false));
    }

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    /**
     * Only the reference changes. getItemCount reads the new list from then on.
     */
    public void setDataSet(List<Event> dataSet) {
        _dataSet = dataSet;
    }
}
