/*
 * Robolectric tests that walk the Routes tab through every schedule and route. They check each
 * list against fixed counts and each route map against its asset files.
 */
package com.melvezo.brantfordtransit.fragments;

import static com.melvezo.brantfordtransit.activities.BottomTabsActivityTest.current;
import static com.melvezo.brantfordtransit.activities.BottomTabsActivityTest.tap;
import static com.melvezo.brantfordtransit.activities.BottomTabsActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.activities.BottomTabsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RoutesTest {

    /**
     * Leaves ScheduleFragment on top of the Routes tab.
     */
    static BottomTabsActivity startRoutesTab() {
        BottomTabsActivity activity = Robolectric.setupActivity(BottomTabsActivity.class);
        tap(activity, R.id.bb_menu_routes);
        return activity;
    }

    /**
     * Taps every ImageButton child of the toolbar, which is how the up arrow is reached here.
     */
    static void tapUpArrow(BottomTabsActivity activity) {
        Toolbar toolbar = current(activity).getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void eachScheduleListsItsRoutesAndARouteOpensItsMap() {
        BottomTabsActivity activity = startRoutesTab();
        String[] headers = {"Monday to Saturday", "Evening & Sunday", "NorthWest Industrial Area"};
        int[] routeCounts = {9, 5, 1};
        // For each schedule, the header and row count are checked, and the up arrow must return to
        // the schedule list.
        for (int schedule = 0; schedule < 3; schedule++) {
            tapRow(activity, schedule);
            RoutesFragment routes = (RoutesFragment) current(activity);
            assertEquals(headers[schedule], ((TextView) routes.getView().findViewById(R.id.scheduleTopTextView)).getText().toString());
            assertEquals(routeCounts[schedule], ((RecyclerView) routes.getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
            tapUpArrow(activity);
            assertTrue(current(activity) instanceof ScheduleFragment);
        }

        // Opens the first route of the first schedule. The expected title, camera, markers and
        // lines depend on that route's arguments and asset files.
        tapRow(activity, 0);
        tapRow(activity, 0);
        RouteMapFragment map = (RouteMapFragment) current(activity);
        assertEquals("1 Eagle Place", activity.getSupportActionBar().getTitle().toString());
        assertEquals(43.13751773239202, map.googleMap.getCameraPosition().target.latitude, 1e-12);
        assertEquals(13f, map.googleMap.getCameraPosition().zoom, 0f);
        int shown = 0;
        for (Marker marker : map.googleMap.getMarkers()) {
            // Exactly one marker may have its info window open: the selected stop's.
            if (marker.isInfoWindowShown()) {
                shown++;
                assertEquals("(101) Transit Terminal", marker.getTitle());
            }
        }
        assertEquals(1, shown);
        assertEquals(3, map.googleMap.getMarkers().size());
        // Two polylines mean two pattern IDs in the path file, and the second line must have three
        // points.
        assertEquals(2, map.googleMap.getPolylines().size());
        assertEquals(3, map.googleMap.getPolylines().get(1).getPoints().size());

        tapUpArrow(activity);
        assertTrue(current(activity) instanceof RoutesFragment);
    }

    @Test
    public void everyRouteMapsItsStopsFileAndOneLinePerPatternOfItsPathFile() throws IOException {
        BottomTabsActivity activity = startRoutesTab();
        int[] routeCounts = {9, 5, 1};
        for (int schedule = 0; schedule < 3; schedule++) {
            tapRow(activity, schedule);
            // Each route is opened, checked and popped with back. The back after the loop returns
            // to the schedule list for the next schedule.
            for (int route = 0; route < routeCounts[schedule]; route++) {
                tapRow(activity, route);
                RouteMapFragment map = (RouteMapFragment) current(activity);
                // lines returns a set, so the marker count is compared with the number of distinct
                // lines in the stops file.
                assertEquals(lines(activity, map.routeBusStopsFile).size(), map.googleMap.getMarkers().size());
                Set<String> patterns = new HashSet<>();
                for (String line : lines(activity, map.routePolylineCoordinatesFile)) {
                    // The pattern ID is the text before the first comma, the same field
                    // RouteMapFragment groups the points by.
                    patterns.add(line.split(",")[0]);
                }
                // The file name is the assertion message, so a failure names the path file.
                assertEquals(map.routePolylineCoordinatesFile, patterns.size(), map.googleMap.getPolylines().size());
                activity.onBackPressed();
            }
            activity.onBackPressed();
        }
    }

    /**
     * Collects distinct lines, read with the platform default charset.
     */
    static Set<String> lines(BottomTabsActivity activity, String file) throws IOException {
        Set<String> lines = new HashSet<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(activity.getAssets().open(file)));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        return lines;
    }
}
