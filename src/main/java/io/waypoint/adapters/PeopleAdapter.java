/*
 * Shows a list of users in a RecyclerView with two kinds of card: a user with a location id gets a
 * full card, and one without gets an unavailable card. getItemViewType picks the kind,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder hands the user to the
 * holder through IUserViewHolder.
 */
package io.waypoint.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import io.waypoint.R;
import io.waypoint.adapters.viewholders.IUserViewHolder;
import io.waypoint.adapters.viewholders.UserUnavailableViewHolder;
import io.waypoint.adapters.viewholders.UserViewHolder;
import io.waypoint.models.User;

import java.util.List;

public class PeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context _context;
    private List<User> _dataSet;

    public PeopleAdapter(Context context, List<User> dataSet) {
        super();

        _context = context;
        _dataSet = dataSet;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new UserViewHolder(_context, LayoutInflater.from(parent.getContext()).inflate(R.layout.person_card_view, parent, false));
                break;
            case 1:
                viewHolder = new UserUnavailableViewHolder(_context, LayoutInflater.from(parent.getContext()).inflate(R.layout.person_card_unvailable_view, parent, false));
                break;
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a user whose getUserLocationId() returns null yields 1, so that row is
        // built by UserUnavailableViewHolder.
        return _dataSet.get(position).getUserLocationId() != null ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for both holder types created above, since each implements
        // IUserViewHolder.
        IUserViewHolder viewHolder = (IUserViewHolder)holder;
        viewHolder.updateData(_dataSet.get(position));
    }

    @Override
    public int getItemCount() {
        return _dataSet.size();
    }

    public void setDataSet(List<User> dataSet) {
        // Only the reference changes; getItemCount and binding read the new list from then on.
        _dataSet = dataSet;
    }
}
