/*
 * Robolectric tests of the tab activity's layout and of each tab's fragment stack, plus static
 * helpers that RoutesTest reuses. The helpers act as a user would, by tapping a bottom-bar item or
 * a list row. They read the fragment in the container only after idling the main looper, so
 * assertions see the results of the taps.
 */
package com.melvezo.brantfordtransit.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.RelativeLayout;

import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.fragments.RoutesFragment;
import com.melvezo.brantfordtransit.fragments.ScheduleFragment;
import com.melvezo.brantfordtransit.fragments.TimesBusStopsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BottomTabsActivityTest {

    /**
     * Idles first, so work posted by earlier taps has run before the container is read.
     */
    public static Fragment current(BottomTabsActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    public static void tap(BottomTabsActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps a row of the list that the current fragment shows. */
    public static void tapRow(BottomTabsActivity activity, int position) {
        tapRow((RecyclerView) current(activity).getView().findViewById(R.id.recycler_view), position);
    }

    /** Taps a row of a list, laid out tall enough to hold all its rows. */
    public static void tapRow(RecyclerView list, int position) {
        // Robolectric does no real layout here, so the list is measured and laid out by hand at
        // 1000 by 10000 pixels. Without a layout, findViewHolderForAdapterPosition would return
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 10000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean upArrowShown(BottomTabsActivity activity) {
        // Checks the up-arrow bit of the display options. The tests expect it on in RoutesFragment
        // and off in ScheduleFragment.
        return (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    @Test
    public void aFailedBannerLeavesTheContentOnTheBottomBar() {
        BottomTabsActivity activity = Robolectric.setupActivity(BottomTabsActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.container).getLayoutParams();
        // The container must sit above the bottom bar, and the banner view must stay fully
        // transparent.
        assertEquals(R.id.bottomBar, params.getRules()[RelativeLayout.ABOVE]);
        assertEquals(0f, activity.findViewById(R.id.adView).getAlpha(), 0f);
    }

    @Test
    public void eachTabKeepsItsOwnStack() {
        BottomTabsActivity activity = Robolectric.setupActivity(BottomTabsActivity.class);
        Fragment times = current(activity);
        assertTrue(times instanceof TimesBusStopsFragment);

        // The first-tab fragment is saved above so that switching back can be checked for the same
        // instance, not a rebuilt one.
        tap(activity, R.id.bb_menu_routes);
        assertTrue(current(activity) instanceof ScheduleFragment);
        assertFalse(upArrowShown(activity));
        tapRow(activity, 1);
        Fragment routes = current(activity);
        assertEquals(1, routes.getArguments().getInt("schedule_id"));
        assertTrue(upArrowShown(activity));

        tap(activity, R.id.bb_menu_times);
        assertEquals(times, current(activity));
        tap(activity, R.id.bb_menu_routes);
        assertEquals(routes, current(activity));

        // The first back pops RoutesFragment. The second, at the tab's root, keeps the schedule
        // list and does not finish the activity.
        activity.onBackPressed();
        assertTrue(current(activity) instanceof ScheduleFragment);
        activity.onBackPressed();
        assertTrue(current(activity) instanceof ScheduleFragment);
        assertFalse(activity.isFinishing());

        // Two taps push a RoutesFragment and then a route map. Tapping the already selected Routes
        // tab is expected to bring back the schedule list without the up arrow.
        tapRow(activity, 0);
        tapRow(activity, 0);
        tap(activity, R.id.bb_menu_routes);
        assertTrue(current(activity) instanceof ScheduleFragment);
        assertFalse(upArrowShown(activity));
    }

    @Test
    public void theStacksSurviveTheActivityBeingRecreated() {
        // setup takes the activity through create, start and resume. recreate then saves its state
        // into a Bundle and builds a new instance from it.
        ActivityController<BottomTabsActivity> controller = Robolectric.buildActivity(BottomTabsActivity.class).setup();
        tap(controller.get(), R.id.bb_menu_routes);
        tapRow(controller.get(), 2);

        BottomTabsActivity activity = controller.recreate().get();
        Fragment routes = current(activity);
        assertTrue(routes instanceof RoutesFragment);
        assertEquals(2, routes.getArguments().getInt("schedule_id"));
        // Back after recreation still reaches the schedule list, so the restored stack kept the
        // fragments below its top as well.
        activity.onBackPressed();
        assertTrue(current(activity) instanceof ScheduleFragment);
        tap(activity, R.id.bb_menu_times);
        assertTrue(current(activity) instanceof TimesBusStopsFragment);
    }
}
