/*
 * Shows a swipe-to-refresh list of users. onCreateView inflates the layout and binds the views,
 * then onActivityCreated creates the API client, the repository and an adapter filled with the
 * locally stored users, and starts a refresh. Each refresh runs a background task that asks the
 * API for users and falls back to the repository on any exception. Back on the main thread the
 * task swaps the adapter's data and stops the refresh spinner. onActivityCreated depends on
 * _recyclerView, which onCreateView assigns, so the callbacks must run in that order.
 */
package io.waypoint.fragments;

import android.os.AsyncTask;
import android.os.Build;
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
import io.waypoint.adapters.PeopleAdapter;
import io.waypoint.api.WaypointApi;
import io.waypoint.database.repositories.UserRepository;
import io.waypoint.models.User;

import java.util.List;

public class PeopleFragment extends Fragment {
    private SwipeRefreshLayout _swipeRefreshLayout;
    private RecyclerView _recyclerView;

    private WaypointApi _api;
    private UserRepository _userRepository;

    private PeopleAdapter _adapter;

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        _api = new WaypointApi(getActivity());
        _userRepository = new UserRepository(getActivity());

        // Filling the adapter from the repository first lets the list show stored users before the
        // network result arrives.
        _adapter = new PeopleAdapter(getActivity(), _userRepository.all());
        _recyclerView.setAdapter(_adapter);
        _recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A refresh also starts on first display, not only when the user swipes.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_people, container, false);
        _swipeRefreshLayout = contentView.findViewById(R.id.people_swipe_refresh_layout);
        _recyclerView = contentView.findViewById(R.id.people_recycler_view);

        _swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        return contentView;
    }

    public void refresh() {
        RefreshTask refreshTask = new RefreshTask();
        // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool
        // executor is chosen to let this task run without waiting behind others.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            refreshTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            refreshTask.execute();
        }
    }

    private class RefreshTask extends AsyncTask<Void, Void, List<User>> {
        @Override
        protected List<User> doInBackground(Void... voids) {
            // Fall back to the locally stored users when the API call fails.
            List<User> people;
            try {
                people = _api.getUsers();
            } catch (Exception e) {
                people = _userRepository.all();
            }

            return people;
        }

        @Override
        protected void onPostExecute(List<User> result) {
            super.onPostExecute(result);
            // The whole data set is replaced and the adapter is told that everything changed.
            // Clearing the refreshing state ends the spinner for both swipe and initial refreshes.
            _adapter.setDataSet(result);
            _adapter.notifyDataSetChanged();
            _swipeRefreshLayout.setRefreshing(false);
        }
    }
}
