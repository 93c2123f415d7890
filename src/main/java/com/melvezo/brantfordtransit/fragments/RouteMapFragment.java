/*
 * Reads two comma-separated asset files, named in the arguments, into lists once, then draws them
 * when the MapView's map is ready. onCreate copies the arguments into fields. onCreateView sets up
 * the toolbar, fills the lists and starts the asynchronous map load. The lifecycle overrides
 * forward each event to the embedded MapView. onDestroyView clears the map and drops both
 * references, so the next onCreateView builds a fresh MapView from the kept lists.
 */
package com.melvezo.brantfordtransit.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.models.BusStop;
import com.melvezo.brantfordtransit.models.RoutePolylineCoordinate;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows one route on the map: its stops from route_stops_file, with the selected stop's info window
 * open, and its path from route_polyline_coordinates_file, one line per pattern ID. The arguments
 * are the ones RoutesFragment puts in its bundle.
 */
public class RouteMapFragment extends BaseFragment {

    /**
     * mapView exists only from onCreateView to onDestroyView, and googleMap only once onMapReady
     * has run. The overrides below check for null for this reason.
     */
    MapView mapView;
    GoogleMap googleMap;

    /**
     * Filled from the arguments in onCreate. Without arguments they stay null or 0.
     */
    String routeNumber;
    String routeName;
    LatLng routeCenterPosition;
    String selectedBusStopNumber;
    int routeMapZoomLevel;
    String routeBusStopsFile;
    String routePolylineCoordinatesFile;

    /**
     * Parsed route data is kept across view recreation, so a new view of this fragment does not
     * read the assets again.
     */
    ArrayList<BusStop> busStops = new ArrayList<>();
    ArrayList<RoutePolylineCoordinate> routePolylineCoordinates = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            routeNumber = bundle.getString("route_number");
            routeName = bundle.getString("route_name");
            // Bundle.getDouble returns 0.0 for a missing key, so a missing coordinate puts that
            // axis of the center at 0.
            routeCenterPosition = new LatLng(bundle.getDouble("route_latitude"), bundle.getDouble("route_longitude"));
            selectedBusStopNumber = bundle.getString("route_selected_stop_number");
            routeMapZoomLevel = bundle.getInt("route_map_zoom_level");
            routeBusStopsFile = bundle.getString("route_stops_file");
            routePolylineCoordinatesFile = bundle.getString("route_polyline_coordinates_file");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_route_map, container, false);

        // The fragment's own toolbar becomes the activity's action bar each time the view is made.
        // trim drops the trailing space when the name is empty, so "7 " becomes "7".
        Toolbar myToolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle((routeNumber + " " + routeName).trim());
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

        // The up arrow behaves like the system back button, as in RoutesFragment.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // The route files are read once per fragment instance; the lists outlive the view.
        if (busStops.isEmpty()) {
            // Splitting stops after the fifth comma, so a comma inside the stop name stays part of
            // the last field. Only the code, the name and the position are kept.
            for (String[] fields : readAssetLines(routeBusStopsFile, 6)) {
                // stop code, stop id, ATP id, latitude, longitude, stop name
                busStops.add(new BusStop(fields[0], fields[5], new LatLng(Double.parseDouble(fields[3]), Double.parseDouble(fields[4]))));
            }
            // Coordinates are added in file order, which the grouping in onMapReady keeps within
            // each pattern.
            for (String[] fields : readAssetLines(routePolylineCoordinatesFile, 3)) {
                // pattern ID, latitude, longitude
                routePolylineCoordinates.add(new RoutePolylineCoordinate(fields[0], Double.parseDouble(fields[1]), Double.parseDouble(fields[2])));
            }
        }

        mapView = view.findViewById(R.id.map_view);
        // The MapView must get onCreate with the saved state before getMapAsync. Its later
        // lifecycle calls come from the overrides below.
        mapView.onCreate(savedInstanceState);
        // The callback runs later, on the main thread. By then both lists were filled above.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                googleMap = map;
                // The int zoom argument is used as is, so 13 in the bundle gives camera zoom 13.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(routeCenterPosition, routeMapZoomLevel));

                for (BusStop busStop : busStops) {
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(busStop.getStopPosition())
                            .title("(" + busStop.getStopCode() + ") " + busStop.getStopName())
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vector_bus_stop_marker)));
                    // Stop codes are compared as whole strings. With no selected stop number,
                    // equals(null) is false and no info window opens.
                    if (busStop.getStopCode().equals(selectedBusStopNumber)) {
                        marker.showInfoWindow();
                    }
                }

                // Points keep their file order within each pattern, and each pattern is its own line.
                Map<String, PolylineOptions> patterns = new LinkedHashMap<>();
                // Example: lines A,1,2 then B,3,4 then A,5,6 give line A with two points, (1,2)
                // then (5,6), and line B with one point.
                for (RoutePolylineCoordinate coordinate : routePolylineCoordinates) {
                    if (!patterns.containsKey(coordinate.getPatternID())) {
                        // A pattern gets its PolylineOptions the first time it appears. Every line
                        // uses the primary color.
                        patterns.put(coordinate.getPatternID(), new PolylineOptions().color(ContextCompat.getColor(getContext(), R.color.colorPrimary)));
                    }
                    patterns.get(coordinate.getPatternID()).add(new LatLng(coordinate.getLatitude(), coordinate.getLongitude()));
                }
                // LinkedHashMap adds the lines in the order their patterns first occur in the
                // file.
                for (PolylineOptions polylineOptions : patterns.values()) {
                    googleMap.addPolyline(polylineOptions);
                }
            }
        });

        return view;
    }

    /**
     * Splits each non-empty line of an asset file at its first fieldCount - 1 commas.
     */
    private ArrayList<String[]> readAssetLines(String fileName, int fieldCount) {
        ArrayList<String[]> lines = new ArrayList<>();
        try {
            // Decodes the asset as UTF-8, whatever the platform default charset is.
            BufferedReader reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open(fileName), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Empty lines are skipped, so no one-field row reaches the callers, which index
                // fields up to fieldCount - 1.
                if (!line.isEmpty()) {
                    // Split with a limit: with fieldCount 3, "A,1,2,3" gives "A", "1" and "2,3". A
                    // line with fewer commas gives a shorter array.
                    lines.add(line.split(",", fieldCount));
                }
            }
            reader.close();
        } catch (IOException e) {
            // An IOException ends reading, and the lines read so far are still returned. An
            // unreadable file yields an empty list and nothing to draw.
            e.printStackTrace();
        }
        return lines;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The view may not exist yet or may already be destroyed, so each forwarding override
        // checks mapView first.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Mirrors onResume: the map pauses before the fragment does.
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared here rather than in onDestroy, because a fragment left in a tab's stack outlives
        // its view. It gets a new MapView in the next onCreateView.
        if (googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        super.onDestroyView();
    }
}
