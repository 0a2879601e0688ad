package io.waypoint.adapters.viewholders;

import io.waypoint.models.User;

/**
 * Lets PeopleAdapter bind either user card through a single call.
 */
public interface IUserViewHolder {
    /**
     * Update data
     * @param user
     */
    public void updateData(User user);
}
