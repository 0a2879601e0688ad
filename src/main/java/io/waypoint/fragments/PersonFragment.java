/*
 * Declares an empty support-library Fragment with no views or state.
 */
package io.waypoint.fragments;

import android.support.v4.app.Fragment;

public class PersonFragment extends Fragment {
}
