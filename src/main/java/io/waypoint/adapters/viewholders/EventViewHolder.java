/*
 * Wraps an inflated event card view and keeps the context it was given; it binds no data.
 */
package io.waypoint.adapters.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class EventViewHolder extends RecyclerView.ViewHolder {
    private Context _context;

    public EventViewHolder(Context context, View view) {
        super(view);

        _context = context;
    }
}
