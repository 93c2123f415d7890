/*
 * Robolectric tests of the stop-times window on the Times tab, each run against a local HTTP
 * server. useServer points the app's transit base URL, a system property, at a server and keeps it
 * so the @After step can stop it. The tests start the tab with TimesBusStopsFragmentTest's
 * helpers, tap a stop's info window, wait for the load and then read the fragment's fields. The
 * shared arrived and gate futures let slowServer hold a request in flight until a test releases
 * it. predictionServer builds its answers from minute offsets measured from a shared start time.
 */
package com.melvezo.brantfordtransit.fragments;

import static com.melvezo.brantfordtransit.fragments.TimesBusStopsFragmentTest.controller;
import static com.melvezo.brantfordtransit.fragments.TimesBusStopsFragmentTest.startTimesTab;
import static com.melvezo.brantfordtransit.fragments.TimesBusStopsFragmentTest.waitForTimes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.melvezo.brantfordtransit.models.BusTimeInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import transit.TransitServer;

@RunWith(RobolectricTestRunner.class)
public class StopTimesTest {

    HttpServer server;

    @After
    public void stopServer() {
        // A delay of 0 stops at once without waiting for open exchanges. When a test restarts the
        // server, it also replaces this field, so the newest server is the one stopped here.
        server.stop(0);
    }

    void useServer(HttpServer server) {
        this.server = server;
        // The URL uses whichever port the server actually bound, so servers started on port 0 are
        // reached.
        System.setProperty("transit.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    static void openStop(TimesBusStopsFragment fragment, String code) {
        tapStop(fragment, code);
        waitForTimes(fragment);
    }

    /** Taps the stop's info window, without waiting for its times. */
    static void tapStop(TimesBusStopsFragment fragment, String code) {
        // getMarkers returns a copy, so a click that redraws the markers does not disturb this
        // loop. The "(" + code + ")" prefix keeps code "10" from matching "(101) …".
        for (Marker marker : fragment.googleMap.getMarkers()) {
            if (marker.getTitle().startsWith("(" + code + ")")) {
                fragment.googleMap.clickInfoWindow(marker);
            }
        }
    }

    /**
     * Each row reads "route first firstVerbose / second secondVerbose", for example "1 1 minute
     * <clock> / 2 minutes <clock>".
     */
    static List<String> rows(TimesBusStopsFragment fragment) {
        List<String> rows = new ArrayList<>();
        for (BusTimeInfo time : fragment.busTimes) {
            rows.add(time.getBusNumber() + " " + time.getBusFirstTimeAway() + " " + time.getBusFirstTimeAwayVerbose()
                    + " / " + time.getBusSecondTimeAway() + " " + time.getBusSecondTimeAwayVerbose());
        }
        return rows;
    }

    @Test
    public void openingAStopLoadsItsArrivalsFromTheTransitServer() throws IOException {
        useServer(TransitServer.start(0));
        TimesBusStopsFragment fragment = startTimesTab(true);

        openStop(fragment, "101");
        assertEquals(View.VISIBLE, fragment.busStopTimesWindow.getVisibility());
        assertEquals("(101) Transit Terminal", fragment.timesWindowStopTextView.getText().toString());
        List<String> routes = new ArrayList<>();
        for (BusTimeInfo time : fragment.busTimes) {
            routes.add(time.getBusNumber());
            assertFalse(time.getBusSecondTimeAway().isEmpty());
        }
        // The asserted order of routes from TransitServer's data for stop 101 is the order the
        // fragment keeps them in.
        assertEquals(List.of("1", "2", "4A", "9", "NWIA"), routes);
        assertEquals(5, fragment.mBusStopTimesRecyclerView.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, fragment.mBusStopTimesRecyclerView.getVisibility());

        openStop(fragment, "401");
        assertEquals("No buses found.", fragment.busTimesMessageTextView.getText().toString());

        // The port is kept so the restarted server answers at the URL the app already holds.
        int port = server.getAddress().getPort();
        server.stop(0);
        fragment.busTimesRefreshButton.performClick();
        waitForTimes(fragment);
        // With the server stopped, the refresh request fails, so the error text and the refresh
        // button must show.
        assertEquals("Experiencing problem loading bus times. Please try again.", fragment.busTimesMessageTextView.getText().toString());
        assertEquals(View.VISIBLE, fragment.busTimesRefreshButton.getVisibility());

        // Assigning the field makes stopServer stop this restarted server.
        server = TransitServer.start(port);
        openStop(fragment, "203");
        fragment.busTimesRefreshButton.performClick();
        waitForTimes(fragment);
        assertEquals(2, fragment.busTimes.size());
        assertEquals("", fragment.busTimesMessageTextView.getText().toString());
        // After a successful refresh, the message is cleared and the refresh button is hidden
        // again.
        assertEquals(View.INVISIBLE, fragment.busTimesRefreshButton.getVisibility());

        fragment.closeTimesWindowButton.performClick();
        assertEquals(View.INVISIBLE, fragment.busStopTimesWindow.getVisibility());
        assertTrue(fragment.busTimes.isEmpty());
    }

    /**
     * The server thread completes arrived when a request reaches it. The test completes gate to
     * let that request be answered. Both are replaced on each tap.
     */
    CompletableFuture<Object> arrived, gate;

    /** The transit stand-in as over a slow network: while the gate is shut, each request waits at the server. */
    HttpServer slowServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, HttpServer runs handlers on its single dispatcher thread. While one
        // request is blocked at gate.join, later requests queue behind it.
        server.createContext("/", exchange -> {
            arrived.complete(null);
            gate.join();
            TransitServer.handle(exchange);
        });
        server.start();
        return server;
    }

    /** Taps the stop and returns once its first request waits at the shut gate. */
    void tapStopOnASlowNetwork(TimesBusStopsFragment fragment, String code) {
        arrived = new CompletableFuture<>();
        gate = new CompletableFuture<>();
        tapStop(fragment, code);
        // Blocks the test until the request is in flight, so the fragment is still loading when
        // the next step runs.
        arrived.join();
    }

    @Test
    public void aLoadShowsOnlyUnderItsStopWhileThatStopIsOpen() throws IOException {
        useServer(slowServer());
        TimesBusStopsFragment fragment = startTimesTab(true);

        tapStopOnASlowNetwork(fragment, "101");
        // The second stop is opened while 101's request is held. When the gate opens, 101's answer
        // must not show under stop 401.
        tapStop(fragment, "401");
        gate.complete(null);
        waitForTimes(fragment);
        assertEquals("(401) Park Rd at Elgin St", fragment.timesWindowStopTextView.getText().toString());
        assertEquals("No buses found.", fragment.busTimesMessageTextView.getText().toString());
        assertTrue(fragment.busTimes.isEmpty());
        assertEquals("401", fragment.unfilteredRecentStops.get(0).getStopCode());

        tapStopOnASlowNetwork(fragment, "101");
        // Closing the window while 101 loads means the late answer must leave busTimes empty.
        fragment.closeTimesWindowButton.performClick();
        gate.complete(null);
        waitForTimes(fragment);
        assertTrue(fragment.busTimes.isEmpty());
    }

    @Test
    public void aLoadRunningWhenTheActivityIsRecreatedEnds() throws IOException {
        useServer(slowServer());
        TimesBusStopsFragment fragment = startTimesTab(true);

        tapStopOnASlowNetwork(fragment, "101");
        // The fragment kept here belongs to the old activity. Its loading flag must still clear
        // once the held request finishes.
        controller.recreate();
        gate.complete(null);
        waitForTimes(fragment);
        assertFalse(fragment.currentlyLoadingBusStopTimes);
    }

    /**
     * Set by predictionServer and read by minutesAfterStart, so the server and clock() compute the
     * same instants.
     */
    static long start;

    /** A time some whole minutes and a half after the start, so that the whole minutes hold while the test runs. */
    static Date minutesAfterStart(int minutes) {
        // For example, minutes 2 gives start + 150,000 ms, two and a half minutes after the start.
        return new Date(start + (minutes * 60 + 30) * 1000L);
    }

    /** A server that answers every stop with the given prediction groups, times in minutes from the start. */
    static HttpServer predictionServer(final Object[][] groups) throws IOException {
        // The start is taken when the server is built, before any request is made.
        start = System.currentTimeMillis();
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CANADA);
            // Every request whose path does not end in PredictionData gets this one-stop array.
            StringBuilder json = new StringBuilder("[{\"stopID\":\"7\"}]");
            if (exchange.getRequestURI().getPath().endsWith("PredictionData")) {
                json = new StringBuilder("{\"grpByPtrn\":[");
                for (Object[] group : groups) {
                    // group[0] is the route code, and the remaining entries are minute offsets
                    // emitted in the given, unsorted order. Each group then ends with a prediction
                    // whose time is null.
                    json.append("{\"routeCode\":\"").append(group[0]).append("\",\"predictions\":[");
                    for (int i = 1; i < group.length; i++) {
                        json.append("{\"predictTime\":\"").append(format.format(minutesAfterStart((Integer) group[i]))).append("\"},");
                    }
                    json.append("{\"predictTime\":null}]},");
                }
                // A closing route "1" group without predictions follows the last comma, which
                // keeps the JSON valid.
                json.append("{\"routeCode\":\"1\"}]}");
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            // The length is counted in UTF-8 bytes, as sendResponseHeaders expects.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    static String clock(int minutes) {
        return new SimpleDateFormat("h:mm a", Locale.US).format(minutesAfterStart(minutes));
    }

    @Test
    public void eachWhitelistedRouteShowsItsTwoSoonestArrivalsInWords() throws IOException {
        // The test expects route "16" to be dropped. The two "2" groups merge, giving 20 and 30.
        // NWIA's 3000 and 1500 sort to 1500 (25 hours, "1 day") and 3000 ("2 days"). 4C's 150
        // minutes reads "2 hours".
        useServer(predictionServer(new Object[][]{
                {"NWIA", 3000, 1500},
                {"16", 5},
                {"2", 150, 30, 90, 30},
                {"1", 1, 2},
                {"2", 20},
                {"4C", 60, 150},
        }));
        TimesBusStopsFragment fragment = startTimesTab(true);
        openStop(fragment, "101");
        assertEquals(List.of(
                "1 1 minute " + clock(1) + " / 2 minutes " + clock(2),
                "2 20 minutes " + clock(20) + " / 30 minutes " + clock(30),
                "4C 1 hour " + clock(60) + " / 2 hours " + clock(150),
                "NWIA 1 day " + clock(1500) + " / 2 days " + clock(3000)), rows(fragment));
    }
}
