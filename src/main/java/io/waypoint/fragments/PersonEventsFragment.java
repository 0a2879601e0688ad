/*
 * Shows events for one user in a swipe-to-refresh list. The fragment is created through
 * newInstance, which puts only the user's id into the arguments Bundle. onActivityCreated reads
 * that id back, loads the User through UserRepository and attaches an adapter that starts with an
 * empty list. onCreateView must run first because it assigns the views that onActivityCreated
 * configures.
 */
package io.waypoint.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.waypoint.R;
import io.waypoint.adapters.EventAdapter;
import io.waypoint.database.repositories.UserRepository;
import io.waypoint.models.User;

import java.util.ArrayList;

public class PersonEventsFragment extends Fragment {
    private SwipeRefreshLayout _swipeRefreshLayout;
    private RecyclerView _recyclerView;

    private EventAdapter _adapter;

    private User _user;

    private UserRepository _userRepository;

    /**
     * Only the userId string goes into the Bundle, and the fragment reloads the User from the
     * local repository. The arguments are kept when the system recreates the fragment.
     */
    public static PersonEventsFragment newInstance(User user) {
        PersonEventsFragment fragment = new PersonEventsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("userId", user.getUserId());
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getArguments() returns null if the fragment was constructed without newInstance, and
        // then this line throws a NullPointerException.
        String userId = getArguments().getString("userId");
        _userRepository = new UserRepository(getActivity());
        // _user comes from local storage, so it reflects whatever was last saved for that id.
        _user = _userRepository.get(userId);

        // The adapter begins with an empty list, so no rows appear until its data is replaced.
        _adapter = new EventAdapter(getActivity(), new ArrayList<>());
        _recyclerView.setAdapter(_adapter);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _recyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_person_events, container, false);
        _swipeRefreshLayout = contentView.findViewById(R.id.person_events_swipe_refresh_layout);
        _recyclerView = contentView.findViewById(R.id.person_events_recycler_view);

        // A swipe calls refresh() on the main thread.
        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return contentView;
    }

    private void refresh() {
    }
}
