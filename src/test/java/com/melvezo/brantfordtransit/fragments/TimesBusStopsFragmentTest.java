/*
 * Robolectric tests of the Times tab's map, location handling and stop search, plus helpers that
 * StopTimesTest also uses. One TransitServer serves the whole class through the transit.baseUrl
 * property. startTimesTab builds BottomTabsActivity and stores its controller in a static field
 * for later pause, resume or recreate calls. It idles the main looper so posted callbacks run, and
 * it can grant location permission and simulate a fix. waitForTimes polls the fragment's loading
 * flag, so any test that opens a stop should call it before reading times.
 */
package com.melvezo.brantfordtransit.fragments;

import static com.melvezo.brantfordtransit.activities.BottomTabsActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.Marker;
import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.activities.BottomTabsActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import transit.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class TimesBusStopsFragmentTest {

    static HttpServer transitServer;

    @BeforeClass
    public static void startTransitServer() throws IOException {
        transitServer = TransitServer.start(0);
        System.setProperty("transit.baseUrl", "http://127.0.0.1:" + transitServer.getAddress().getPort() + "/");
    }

    @AfterClass
    public static void stopTransitServer() {
        transitServer.stop(0);
    }

    /**
     * Runs the tasks posted to the main looper, such as the MapView stub's onMapReady and the
     * AdView stub's failure callback.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Overwritten by each startTimesTab call, so it always controls the most recently started
     * activity.
     */
    static ActivityController<BottomTabsActivity> controller;

    /** Starts the app and returns its Times tab, with a location fix at the city centre if located. */
    static TimesBusStopsFragment startTimesTab(boolean located) {
        if (located) {
            // Granted before setup, so the fragment finds the permission when it is created.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        controller = Robolectric.buildActivity(BottomTabsActivity.class).setup();
        BottomTabsActivity activity = controller.get();
        idle();
        TimesBusStopsFragment fragment = (TimesBusStopsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        if (located) {
            // Uses the fragment's own provider, so the simulated fix reaches the provider the
            // fragment listens to.
            Location location = new Location(fragment.provider);
            location.setLatitude(43.14);
            location.setLongitude(-80.26);
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
            idle();
        }
        return fragment;
    }

    static List<String> listedCodes(TimesBusStopsFragment fragment) {
        List<String> codes = new ArrayList<>();
        // Counts items from the adapter but reads codes from filteredBusStopsFinal. This relies on
        // the adapter showing that list in order.
        for (int i = 0; i < fragment.searchStopsRecyclerView.getAdapter().getItemCount(); i++) {
            codes.add(fragment.filteredBusStopsFinal.get(i).getStopCode());
        }
        return codes;
    }

    static void focusSearch(TimesBusStopsFragment fragment) {
        fragment.searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text).requestFocus();
        idle();
    }

    /** Taps the search result at the given position, which opens that stop's times. */
    static void openListedStop(TimesBusStopsFragment fragment, int position) {
        tapRow(fragment.searchStopsRecyclerView, position);
        waitForTimes(fragment);
    }

    /** Lets the stop-times requests finish, as a user does before opening another stop. */
    static void waitForTimes(TimesBusStopsFragment fragment) {
        // Each round idles so main-thread callbacks can clear the flag, then sleeps so request
        // threads can progress. The loop gives up after 1000 rounds of 10 ms, about 10 s.
        for (int i = 0; i < 1000 && fragment.currentlyLoadingBusStopTimes; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle delivers anything posted after the flag cleared.
        idle();
    }

    @Test
    public void aLocationFixCentresTheMapAndPutsEveryStopOnIt() {
        TimesBusStopsFragment fragment = startTimesTab(true);
        assertEquals(43.14, fragment.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(16f, fragment.googleMap.getCameraPosition().zoom, 0f);
        List<Marker> markers = fragment.googleMap.getMarkers();
        assertEquals(12, markers.size());
        for (Marker marker : markers) {
            assertNotNull(marker.getIcon());
        }
        assertEquals("(101) Transit Terminal", markers.get(0).getTitle());
        assertEquals(View.VISIBLE, fragment.searchView.getVisibility());
        assertEquals(View.GONE, fragment.locationMessageContainer.getVisibility());

        // Moves the camera away to zoom 12 so the my-location click has to bring it back to the
        // fix.
        fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(5).getPosition(), 12));
        fragment.myLocationButton.performClick();
        assertEquals(-80.26, fragment.googleMap.getCameraPosition().target.longitude, 1e-9);

        ShadowLocationManager locationManager = shadowOf((LocationManager) fragment.getActivity().getSystemService(Context.LOCATION_SERVICE));
        controller.pause();
        // Pausing must unregister the fragment as a location listener, and resuming must register
        // it again.
        assertFalse(locationManager.getLocationUpdateListeners().contains(fragment));
        controller.resume();
        assertTrue(locationManager.getLocationUpdateListeners().contains(fragment));
    }

    @Test
    public void withoutPermissionItAsksAndShowsTheLocationMessage() {
        TimesBusStopsFragment fragment = startTimesTab(false);
        String[] asked = shadowOf(fragment.getActivity()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        assertEquals(View.VISIBLE, fragment.locationMessageTextView.getVisibility());
        assertEquals(View.VISIBLE, fragment.locationRefreshButton.getVisibility());
        assertEquals(View.INVISIBLE, fragment.searchView.getVisibility());

        // Without a fix, the my-location button shows a dialog instead of moving the camera.
        fragment.myLocationButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location Not Detected", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void searchFiltersByCodePrefixOrByNameAndFindsExactCodes() {
        TimesBusStopsFragment fragment = startTimesTab(true);
        focusSearch(fragment);
        assertEquals(View.VISIBLE, fragment.searchStopsRecyclerView.getVisibility());
        assertEquals(12, listedCodes(fragment).size());

        fragment.searchView.setQuery("10", false);
        assertEquals(List.of("101", "102", "103", "104", "105"), listedCodes(fragment));
        // The mixed-case query checks that name matching ignores case.
        fragment.searchView.setQuery("mARKet", false);
        assertEquals(List.of("102", "103"), listedCodes(fragment));
        fragment.searchView.setQuery("", false);
        assertEquals(12, listedCodes(fragment).size());

        // Submitting an exact code centres the map on that stop and opens its info window. "20"
        // matches no exact code and only shows a toast.
        fragment.searchView.setQuery("203", true);
        assertEquals("(203) Lynden Park Mall", fragment.tempMarker.getTitle());
        assertTrue(fragment.tempMarker.isInfoWindowShown());
        assertEquals(43.1701, fragment.googleMap.getCameraPosition().target.latitude, 1e-9);
        fragment.searchView.setQuery("20", true);
        assertEquals("Could not find bus stop 20.", ShadowToast.getTextOfLatestToast());

        focusSearch(fragment);
        fragment.closeSearchButton.performClick();
        assertEquals(View.GONE, fragment.searchStopsRecyclerView.getVisibility());
        assertEquals(View.VISIBLE, fragment.myLocationButton.getVisibility());
    }

    @Test
    public void isIntegerTellsStopCodesFromNames() {
        assertTrue(TimesBusStopsFragment.isInteger("10"));
        // A leading minus is accepted, but an empty string, a lone "-" or trailing letters are
        // not.
        assertTrue(TimesBusStopsFragment.isInteger("-12"));
        assertFalse(TimesBusStopsFragment.isInteger(""));
        assertFalse(TimesBusStopsFragment.isInteger("-"));
        assertFalse(TimesBusStopsFragment.isInteger("12a"));
    }

    @Test
    public void openedStopsBecomeTheFirstOfThreeRecentStopsAfterARestart() {
        TimesBusStopsFragment fragment = startTimesTab(true);
        for (int position : new int[]{0, 1, 2, 3}) {
            focusSearch(fragment);
            // Recent stops are listed above all stops, so adding their count skips past them. The
            // positions run 0, 1+1=2, 2+2=4 and 3+3=6, which open 101, 102, 103 and 104.
            openListedStop(fragment, position + fragment.unfilteredRecentStops.size());
        }
        focusSearch(fragment);
        // Only three recent stops are kept, newest first, so 101 has dropped out.
        assertEquals(List.of("104", "103", "102"), listedCodes(fragment).subList(0, 3));
        openListedStop(fragment, 2);
        assertEquals("(102) Colborne St at Market St", fragment.timesWindowStopTextView.getText().toString());

        TimesBusStopsFragment restarted = startTimesTab(true);
        List<String> codes = listedCodes(restarted);
        assertEquals(List.of("102", "104", "103"), codes.subList(0, 3));
        // 15 = 3 recent stops + 12 stops.
        assertEquals(15, codes.size());
        restarted.searchView.setQuery("10", false);
        // The query filters the recent stops too, and they stay ahead of the matching stops.
        assertEquals(List.of("102", "104", "103", "101", "102", "103", "104", "105"), listedCodes(restarted));
    }
}
