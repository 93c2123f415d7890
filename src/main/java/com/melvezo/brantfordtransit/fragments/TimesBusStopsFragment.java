/*
 * Shows bus stops on a map and, for a chosen stop, the next arrival times fetched from the transit
 * server. Stops are parsed from an asset file into busStops and handed to a ClusterManager once a
 * location fix arrives. They can be searched by code prefix or by name, in a list that puts the
 * recent stops, kept as JSON in shared preferences and capped at three on save, ahead of all
 * matches. Tapping a stop's info window or a search row calls processWindowInfoTap and then
 * loadStopID. That runs FetchDataStopIDTask to turn the stop code into a server stop ID, then
 * FetchDataBusTimesTask to fetch predictions, merge them into one row per whitelisted route and
 * show them in a sliding times window. The counter busTimesLoad is captured by each task, so
 * results from an overtaken load are dropped.
 */
package com.melvezo.brantfordtransit.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.models.BusTimeInfo;
import com.melvezo.brantfordtransit.models.ClusterBusStop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener itself, so the same instance is registered with and removed from the
 * LocationManager in initiateLocationCheck, onPause, onResume and onRequestPermissionsResult. Only
 * onLocationChanged does any work.
 */
public class TimesBusStopsFragment extends BaseFragment implements LocationListener {

    /**
     * Every stop from the asset file, in file order. It feeds the map clusters, both search
     * filters and every lookup by stop code. It is filled only while empty, so it outlives view
     * recreation as long as the fragment instance is kept.
     */
    ArrayList<ClusterBusStop> busStops = new ArrayList<ClusterBusStop>();

    LinearLayout searchViewContainer;
    SearchView searchView;
    TextView locationMessageTextView;
    Button locationRefreshButton;
    ProgressBar locationLoadingSpinner;
    RelativeLayout locationMessageContainer;
    CameraPosition cameraPosition;
    MapView mapView;
    Button blockToolbarOverlayButton;
    /**
     * Lets only the first location fix move the camera and load the clusters through
     * setMapLocation; later fixes just refresh currentLocation.
     */
    boolean mapAlreadyLoaded = false;
    ImageButton closeSearchButton;
    ImageButton myLocationButton;
    /**
     * Keeps the permission rationale dialog to one showing per fragment instance, however often
     * checkLocationPermission runs.
     */
    boolean alreadyShowedLocationNeededAlert;
    /**
     * True while the search list is open; onCreateView reads it to reopen the list after the view
     * is rebuilt.
     */
    boolean searchingBusStops = false;
    /**
     * One extra marker, outside the cluster manager, that marks a stop picked through search. Each
     * new pick removes the previous one first, so at most one exists.
     */
    Marker tempMarker;
    /**
     * The list the search adapter shows: recent matches first, then all matches, so a recent stop
     * can appear twice. The row click handler indexes this field by adapter position.
     */
    ArrayList<ClusterBusStop> filteredBusStopsFinal = new ArrayList<ClusterBusStop>();
    /**
     * Points at busStops itself while the query is empty, otherwise at a new list of the stops
     * matching the query.
     */
    ArrayList<ClusterBusStop> filteredBusStops = new ArrayList<ClusterBusStop>();
    ArrayList<ClusterBusStop> filteredRecentStops = new ArrayList<ClusterBusStop>();
    /**
     * Recent stops in most-recent-first order, as loaded from preferences and updated by
     * saveRecentBusStop.
     */
    ArrayList<ClusterBusStop> unfilteredRecentStops = new ArrayList<ClusterBusStop>();
    RecyclerView searchStopsRecyclerView;
    BusStopsSearchAdapter busStopsSearchAdapter;

    BusTimesAdapter busTimesAdapter;
    /**
     * An empty value means no times window is open; the posted result code checks this before
     * adding rows.
     */
    String currentStopCode = "";
    /**
     * Filled from a background thread by FetchDataStopIDTask and read by FetchDataBusTimesTask
     * when it builds its request.
     */
    String currentStopID = "";
    /**
     * Saved in onPause from the window title so onCreateView can restore the open times window.
     */
    String currentStopTitle = "";
    RelativeLayout busStopTimesWindow;
    TextView timesWindowStopTextView;
    ImageButton closeTimesWindowButton;
    RecyclerView mBusStopTimesRecyclerView;

    // Base address of the transit server that both stop-time requests go to; the "transit.baseUrl"
    // system property points it at another server.
    String transitServerAddress = System.getProperty("transit.baseUrl", "https://bt.mytransitride.com/");

    /**
     * Either message left in busTimesMessageTextView keeps the refresh button visible;
     * onPostExecute hides the button only when the text is empty.
     */
    String busTimesMessageTroubleConnecting = "Experiencing problem loading bus times. Please try again.";
    String busTimesMessageNoBusesFound = "No buses found.";

    TextView busTimesMessageTextView;
    Button busTimesRefreshButton;

    /**
     * Set true by loadStopID and set false when the last task of the current load finishes. While
     * true, swipe and button refreshes are ignored.
     */
    boolean currentlyLoadingBusStopTimes;
    // Counts the stop-times loads started; a load that a newer one has overtaken drops its results.
    int busTimesLoad;
    ProgressBar busTimesLoadingSpinner;
    SwipeRefreshLayout busTimesSwipeRefresh;

    ArrayList<BusTimeInfo> busTimes = new ArrayList<BusTimeInfo>();

    /**
     * Loaded once in onCreate and reused for every open (slide_up) and close (slide_down) of the
     * times window.
     */
    Animation slide_down;
    Animation slide_up;

    /**
     * Stores the instance number under the argument key that onCreate reads back, so it survives
     * the fragment being recreated from its arguments.
     */
    public static TimesBusStopsFragment newInstance(int instance) {
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instance);

        TimesBusStopsFragment fragment = new TimesBusStopsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mInt = args.getInt("com.ncapdevi.sample.argsInstance");
        }
        slide_down = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down);
        slide_up = AnimationUtils.loadAnimation(getContext(), R.anim.slide_up);


    }
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_times_bus_stops, container, false);
        // Reloads the saved recent stops every time the view is built, replacing whatever list was
        // held in memory.
        unfilteredRecentStops = getRecentBusStops();

        blockToolbarOverlayButton = v.findViewById(R.id.blockToolbarOverlayButton);

        myLocationButton = v.findViewById(R.id.myLocationButton);
        // Closes an open times window the same way the close button does, then centres on the last
        // fix at zoom 16. A fix at latitude or longitude exactly 0 counts as no fix, and without
        // one a dialog is shown whose OK asks for the location permission again.
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchingBusStops = false;
                dismissKeyboard();
                if( busStopTimesWindow.getVisibility() == View.VISIBLE)
                {
                    currentStopCode = "";
                    currentStopID = "";
                    busTimes.clear();
                    if(busTimesAdapter != null) {
                        busTimesAdapter.notifyDataSetChanged();
                    }
                    // The slide animation starts before the window is hidden, so the visible slide
                    // plays out even though the view is already INVISIBLE.
                    busStopTimesWindow.startAnimation(slide_down);
                    busStopTimesWindow.setVisibility(View.INVISIBLE);
                }
                if (googleMap != null && currentLocation != null && currentLocation.getLatitude() != 0 && currentLocation.getLongitude() != 0) {
                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                } else {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Location Not Detected")
                            .setMessage("We are having trouble detecting your location which is needed to locate bus stops around you.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create()
                            .show();

                }
            }
        });
        closeSearchButton = v.findViewById(R.id.closeSearchButton);

        // Setting the query to empty runs onQueryTextChange with empty text, which restores the
        // unfiltered lists. The false flag keeps onQueryTextSubmit from firing.
        closeSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchingBusStops = false;
                searchView.setQuery("", false);
                searchStopsRecyclerView.scrollToPosition(0);
                closeSearchButton.setVisibility(View.INVISIBLE);
                myLocationButton.setVisibility(View.VISIBLE);
                searchStopsRecyclerView.setVisibility(View.GONE);
                dismissKeyboard();
            }
        });
        searchViewContainer = v.findViewById(R.id.searchViewContainer);
        searchView = v.findViewById(R.id.searchView);
        searchView.setFocusable(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (query.length() > 0) {
                    if (googleMap != null) {
                        //loop through the markers
                        for (ClusterBusStop busStop : busStops) {
                            if (busStop.getTitle().contains("(" + query + ")")) {
                                // The query is cleared before the marker is placed, so the search
                                // list returns to its unfiltered state.
                                searchView.setQuery("", false);
                                if (tempMarker != null) {
                                    tempMarker.remove();
                                }
                                // The stop is shown through a separate marker with the same title
                                // format, so tapping its info window still reaches
                                // processWindowInfoTap.
                                tempMarker = googleMap.addMarker(new MarkerOptions()
                                        .position(busStop.getPosition())
                                        .title(busStop.getTitle())
                                        .snippet(busStop.getSnippet())
                                        .icon(getBusStopBitmapDescriptor()));
                                tempMarker.showInfoWindow();
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busStop.getPosition(), 16));
                                dismissKeyboard();

                                return false;
                            }
                        }


                        // Reached only when the map exists and no title holds the code in
                        // parentheses.
                        Toast toast = Toast.makeText(getContext(), "Could not find bus stop " + query + ".", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
                dismissKeyboard();
                return false;
            }


            @Override
            public boolean onQueryTextChange(String newText) {
                String searchText = newText.toLowerCase();
                if (searchText.isEmpty()) {
                    // An empty query shares the full lists themselves rather than copies, so later
                    // changes to busStops or to the recent list show up here too.
                    filteredRecentStops = unfilteredRecentStops;
                    filteredBusStops = busStops;
                } else {
                    ArrayList<ClusterBusStop> filteredBusStopsModified = new ArrayList<ClusterBusStop>();
                    ArrayList<ClusterBusStop> filteredRecentBusStopsModified = new ArrayList<ClusterBusStop>();
                    if (isInteger(searchText)) {
                        for (ClusterBusStop busStop : unfilteredRecentStops) {
                            if (busStop.getStopCode().toLowerCase().startsWith(searchText.toLowerCase())) {
                                filteredRecentBusStopsModified.add(busStop);
                            }
                        }
                        for (ClusterBusStop busStop : busStops) {
                            if (busStop.getStopCode().toLowerCase().startsWith(searchText.toLowerCase())) {
                                filteredBusStopsModified.add(busStop);
                            }
                        }
                    } else {
                        for (ClusterBusStop busStop : unfilteredRecentStops) {
                            if (busStop.getStopName().toLowerCase().contains(searchText.toLowerCase())) {
                                filteredRecentBusStopsModified.add(busStop);
                            }
                        }
                        for (ClusterBusStop busStop : busStops) {
                            if (busStop.getStopName().toLowerCase().contains(searchText.toLowerCase())) {
                                filteredBusStopsModified.add(busStop);
                            }
                        }
                    }
                    filteredRecentStops = filteredRecentBusStopsModified;

                    filteredBusStops = filteredBusStopsModified;
                }

                // The clone keeps the recent list untouched when all matches are appended to form
                // the combined list.
                filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
                filteredBusStopsFinal.addAll(filteredBusStops);

                // A new adapter is built on every keystroke around the new combined list, so the
                // adapter's rows and filteredBusStopsFinal are the same list object.
                busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());
                searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);
                busStopsSearchAdapter.notifyDataSetChanged();
                return false;

            }
        });
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus switches to search mode and closes any open times window. Losing
                // focus changes nothing, so the list stays open until the close button, a pick or
                // the my-location button hides it.
                if (b) {
                    myLocationButton.setVisibility(View.INVISIBLE);
                    closeSearchButton.setVisibility(View.VISIBLE);
                    searchStopsRecyclerView.setVisibility(View.VISIBLE);
                    searchingBusStops = true;
                    if (busStopTimesWindow.getVisibility() == View.VISIBLE) {
                        currentStopCode = "";
                        busTimes.clear();
                        if (busTimesAdapter != null) {
                            busTimesAdapter.notifyDataSetChanged();
                        }
                        busStopTimesWindow.startAnimation(slide_down);
                        busStopTimesWindow.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        searchStopsRecyclerView = v.findViewById(R.id.searchStopsRecyclerView);
        searchStopsRecyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));
        searchStopsRecyclerView.setHasFixedSize(true);
        // Any scroll-state change, including the start of a drag, hides the keyboard so it does
        // not cover the results.
        searchStopsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                dismissKeyboard();
            }
        });

        locationMessageTextView = v.findViewById(R.id.locationMessageTextView);
        locationRefreshButton = v.findViewById(R.id.locationRefreshButton);

        // Starts a new location check only when no fix exists yet. The following setMapLocation
        // does nothing until currentLocation is set.
        locationRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentLocation == null) {
                    initiateLocationCheck();

                }
                setMapLocation();
            }
        });


        locationLoadingSpinner = v.findViewById(R.id.locationLoadingSpinner);
        locationMessageContainer = v.findViewById(R.id.locationMessageContainer);


        mapView = v.findViewById(R.id.map_view);

        if (mapView != null) {
            // Errors from restoring the map's saved state are swallowed, so a failed restore still
            // leaves the map to load.
            try {
                mapView.onCreate(savedInstanceState);
            } catch (Exception ex) {

            }

            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    setGoogleMap(googleMap);
                    mClusterManager = new ClusterManager<>(getActivity(), googleMap);
                    mClusterManager.setRenderer(new RenderCluster(getActivity(), googleMap, mClusterManager));
                    googleMap.setOnCameraIdleListener(mClusterManager);
                    googleMap.setOnMarkerClickListener(mClusterManager);
                    googleMap.setOnInfoWindowClickListener(mClusterManager);
                    mClusterManager.setOnClusterItemInfoWindowClickListener(new ClusterManager.OnClusterItemInfoWindowClickListener<ClusterBusStop>() {
                        @Override
                        public void onClusterItemInfoWindowClick(ClusterBusStop clusterBusStop) {
                            processWindowInfoTap(clusterBusStop.getTitle());
                        }
                    });
                    googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                        @Override
                        public void onInfoWindowClick(Marker marker) {
                            processWindowInfoTap(marker.getTitle());
                        }
                    });

                    // The asset file is parsed only once per fragment instance, because busStops
                    // outlives the view.
                    if (busStops.isEmpty()) {
                        loadBusStopsFromAssets();
                    }

                    // Without a fix, the full check runs, which may ask for permission and
                    // registers for updates. With a fix, only the permission check runs, which
                    // turns on the map's location layer for the new map.
                    if (currentLocation == null) {
                        initiateLocationCheck();
                    } else {
                        checkLocationPermission();
                    }
                    setMapLocation();
                }
            });
        }

        // Closing clears both the stop code and the stop ID, so a load still running adds no rows
        // when its result arrives.
        busStopTimesWindow = v.findViewById(R.id.busStopTimesWindow);
        timesWindowStopTextView = v.findViewById(R.id.timesWindowStopTextView);
        closeTimesWindowButton = v.findViewById(R.id.closeTimesWindowButton);
        closeTimesWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                currentStopCode = "";
                currentStopID = "";
                busTimes.clear();
                if(busTimesAdapter != null) {
                    busTimesAdapter.notifyDataSetChanged();
                }
                busStopTimesWindow.startAnimation(slide_down);
                busStopTimesWindow.setVisibility(View.INVISIBLE);
            }
        });

        mBusStopTimesRecyclerView = v.findViewById(R.id.busStopTimesRecyclerView);

        mBusStopTimesRecyclerView.setLayoutManager(new LinearLayoutManager(v.getContext()));


        mBusStopTimesRecyclerView.setHasFixedSize(true);

        busTimesLoadingSpinner = v.findViewById(R.id.busTimesLoadingSpinner);
        busTimesSwipeRefresh = v.findViewById(R.id.busTimesSwipeRefresh);
        // The swipe indicator uses the primary colour behind a white spinner. A pull re-runs the
        // whole two-request load for the current stop.
        int defaultColor = ContextCompat.getColor(getContext(), R.color.colorPrimary);
        busTimesSwipeRefresh.setProgressBackgroundColorSchemeColor(defaultColor);
        busTimesSwipeRefresh.setColorSchemeColors(Color.WHITE, Color.WHITE, Color.WHITE);
        busTimesSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadStopID();
            }
        });
        busTimesMessageTextView = v.findViewById(R.id.busTimesMessageTextView);

        busTimesRefreshButton = v.findViewById(R.id.busTimesRefreshButton);

        busTimesRefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadStopID();
            }
        });



        // Builds the first search list from whatever the filter fields hold. Before the stops are
        // parsed, this may be just the recent stops or nothing.
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);

        busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());

        searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);

        busStopsSearchAdapter.notifyDataSetChanged();

        // Restores an open times window after the view is rebuilt. This works because busTimes,
        // busTimesAdapter and currentStopTitle live on the fragment, not the view.
        if(!busTimes.isEmpty()) {
            mBusStopTimesRecyclerView.setAdapter(busTimesAdapter);
            busTimesAdapter.notifyDataSetChanged();
            busTimesLoadingSpinner.setVisibility(View.GONE);
            timesWindowStopTextView.setText(currentStopTitle);
            mBusStopTimesRecyclerView.setVisibility(View.VISIBLE);
            busStopTimesWindow.setVisibility(View.VISIBLE);
        }

        // Reopens search mode if it was active when the previous view was destroyed.
        if (searchingBusStops) {
            myLocationButton.setVisibility(View.INVISIBLE);
            closeSearchButton.setVisibility(View.VISIBLE);
            searchStopsRecyclerView.setVisibility(View.VISIBLE);
        }

        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Forwards state saving to the MapView so its camera and state can be restored in
        // onCreateView. A NullPointerException from the map is swallowed.
        super.onSaveInstanceState(outState);

        if (mapView != null) {
            try {
                mapView.onSaveInstanceState(outState);
            } catch (NullPointerException e) {
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {

        if (mapView != null) {
            try {
                mapView.onPause();
            } catch (NullPointerException e) {
            }
        }
        super.onPause();
        if(googleMap != null){
            cameraPosition = googleMap.getCameraPosition();
        }
        if( busStopTimesWindow.getVisibility() == View.VISIBLE ) {
            currentStopTitle = timesWindowStopTextView.getText().toString();
        }
        // Location updates run only while the fragment is resumed; onResume asks for them again.
        locationManager.removeUpdates(this);
        dismissKeyboard();

    }

    @Override
    public void onStop() {

        super.onStop();

    }

    @Override
    public void onResume() {
        // Resumes the MapView and re-registers for location updates, which onPause removed.
        super.onResume();
        if (mapView != null) {
            try {
                mapView.onResume();
            } catch (NullPointerException e) {
            }
        }
        // provider is set once updates were first requested with permission granted.
        if (provider != null) {
            locationManager.requestLocationUpdates(provider, 1000, 100, this);
        }

    }

    @Override
    public void onDestroy() {

        if (mapView != null) {
            try {
                mapView.onDestroy();
            } catch (NullPointerException e) {
            }
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            try {
                mapView.onLowMemory();
            } catch (NullPointerException e) {
            }
        }
    }

    @Override
    public void onDestroyView() {
        if(googleMap != null) {
            googleMap.clear();
            googleMap = null;
        }
        if(mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        if(mClusterManager != null) {
            mClusterManager.clearItems();
            mClusterManager = null;
        }

        super.onDestroyView();
    }
    public void setGoogleMap(GoogleMap gMap) {
        googleMap = gMap;
    }

    public void saveRecentBusStop(ClusterBusStop recentBusStop) {
        // Removes an existing entry with the same code and name (ignoring case), puts the stop at
        // the front and trims to three. For example, recents [A, B, C] become [B, A, C] after
        // saving B, and [D, B, A] after saving D.
        for (int x = 0; x < unfilteredRecentStops.size(); ++x) {
            if (recentBusStop.getStopCode().equalsIgnoreCase(unfilteredRecentStops.get(x).getStopCode()) && recentBusStop.getStopName().toLowerCase().equalsIgnoreCase(unfilteredRecentStops.get(x).getStopName().toLowerCase())) {
                unfilteredRecentStops.remove(x);
                break;
            }
        }

        unfilteredRecentStops.add(0, recentBusStop);
        while (unfilteredRecentStops.size() > 3) {
            unfilteredRecentStops.remove(unfilteredRecentStops.size() - 1);
        }

        // Re-applies the current query to the updated recent list with the same code-prefix or
        // name-substring rule that onQueryTextChange uses.
        String searchText = searchView.getQuery().toString().toLowerCase();
        if (searchText.isEmpty()) {
            filteredRecentStops = unfilteredRecentStops;
        } else {
            ArrayList<ClusterBusStop> filteredRecentBusStopsModified = new ArrayList<ClusterBusStop>();
            if (isInteger(searchText)) {
                for (ClusterBusStop busStop : unfilteredRecentStops) {
                    if (busStop.getStopCode().toLowerCase().startsWith(searchText.toLowerCase())) {
                        filteredRecentBusStopsModified.add(busStop);
                    }
                }
            } else {
                for (ClusterBusStop busStop : unfilteredRecentStops) {
                    if (busStop.getStopName().toLowerCase().contains(searchText.toLowerCase())) {
                        filteredRecentBusStopsModified.add(busStop);
                    }
                }
            }
            filteredRecentStops = filteredRecentBusStopsModified;
        }

        // Then leaves search mode the same way the close-search button does.
        searchingBusStops = false;
        searchView.setQuery("", false);
        searchStopsRecyclerView.scrollToPosition(0);
        closeSearchButton.setVisibility(View.INVISIBLE);
        myLocationButton.setVisibility(View.VISIBLE);
        searchStopsRecyclerView.setVisibility(View.GONE);
        dismissKeyboard();

        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);

        busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());

        searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);

        busStopsSearchAdapter.notifyDataSetChanged();

        // Stores the trimmed list as Gson JSON under "recentBusStops". commit() writes
        // synchronously, so the list is on disk when this returns.
        SharedPreferences prefs = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(unfilteredRecentStops);
        editor.putString("recentBusStops", json);
        editor.commit();

    }
    public ArrayList<ClusterBusStop> getRecentBusStops() {
        // Returns an empty list when nothing is stored. Otherwise Gson rebuilds ClusterBusStop
        // objects from the JSON written by saveRecentBusStop, and they are copied one by one into
        // a typed ArrayList.
        ArrayList<ClusterBusStop> busStops = new ArrayList<ClusterBusStop>();
        List foundStops = new ArrayList<ClusterBusStop>();
        SharedPreferences prefs = getContext().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("recentBusStops", "");
        if (!json.isEmpty()) {
            foundStops = gson.fromJson(json, new TypeToken<List<ClusterBusStop>>() {
            }.getType());
        }
        for (Object busStop : foundStops) {
            busStops.add((ClusterBusStop) busStop);
        }
        return busStops;
    }
    public void processWindowInfoTap(String title){
        // Takes the text between the first "(" and the first ") " as the stop code. For example,
        // "(123) Main St" gives "123". A title without ") " makes indexOf return -1 and substring
        // throw, so every title passed here needs that shape.
        String busStopCode = title.substring(title.indexOf("(") + 1,title.indexOf(") ") );
        //get selected stop ID
        for (ClusterBusStop busStop : busStops) {
            if(busStop.getStopCode().equalsIgnoreCase(busStopCode)){
                currentStopCode = busStop.getStopCode();
                currentStopID = "";
                // A load still running for the stop opened before is overtaken, not waited for.
                currentlyLoadingBusStopTimes = false;
                loadStopID();
                timesWindowStopTextView.setText(title);
                TextViewCompat.setAutoSizeTextTypeWithDefaults(timesWindowStopTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                // The title text shrinks between 12 and 18 sp in 1 sp steps to fit the window
                // header.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(timesWindowStopTextView, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);

                busStopTimesWindow.startAnimation(slide_up);
                busStopTimesWindow.setVisibility(View.VISIBLE);
                return;
            }
        }
    }

    public void dismissKeyboard() {
        // Uses the search view's window token to hide the keyboard and clears its focus. Needs the
        // fragment to be attached, because it goes through getActivity().
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
        searchView.clearFocus();
    }

    private BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        // Draws the vector at its intrinsic size onto an ARGB_8888 bitmap, because map marker
        // icons take bitmaps rather than vector drawables.
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    private BitmapDescriptor bitmapDescriptor;

    /**
     * Built on the first call and then shared by every cluster item marker and by tempMarker. Both
     * callers run only once a map exists.
     */
    private BitmapDescriptor getBusStopBitmapDescriptor() {
        if (bitmapDescriptor == null) {
            bitmapDescriptor = bitmapDescriptorFromVector(getActivity(), R.drawable.ic_vector_bus_stop_marker);

        }
        return bitmapDescriptor;
    }
    private ClusterManager<ClusterBusStop> mClusterManager;
    /**
     * Gives each single-stop marker the bus stop icon. Groups of stops keep the library's default
     * cluster look.
     */
    private class RenderCluster extends DefaultClusterRenderer<ClusterBusStop> {
        public RenderCluster(Context context, GoogleMap map, ClusterManager<ClusterBusStop> clusterManager) {
            super(context, map, clusterManager);
        }


        @Override
        protected void onClusterRendered(Cluster<ClusterBusStop> cluster, Marker marker) {
            super.onClusterRendered(cluster, marker);
        }

        @Override
        protected void onBeforeClusterItemRendered(ClusterBusStop item, MarkerOptions markerOptions) {
            markerOptions.icon(getBusStopBitmapDescriptor());


            super.onBeforeClusterItemRendered(item, markerOptions);
        }
    }
    public void loadBusStopsFromAssets()
    {
        InputStream is = null;
        try {
            is = getActivity().getAssets().open("stop_information.txt");

            byte[] buffer = new byte[is.available()];

            is.read(buffer);
            is.close();

            String busStopsString = new String(buffer, "UTF-8");
            Scanner sc = new Scanner(busStopsString);
            // each line: stop code, stop id, ATP id, latitude, longitude, stop name
            while (sc.hasNextLine()) {
                String nextLine = sc.nextLine();
                String stopCode = nextLine.substring(0,nextLine.indexOf(","));
                nextLine = nextLine.substring(nextLine.indexOf(",") + 1);
                String stopID = nextLine.substring(0,nextLine.indexOf(","));

                nextLine = nextLine.substring(nextLine.indexOf(",") + 1);
                String stopATPID = nextLine.substring(0,nextLine.indexOf(","));

                nextLine = nextLine.substring(nextLine.indexOf(",") + 1);
                double latitude = Double.parseDouble(nextLine.substring(0,nextLine.indexOf(",")));

                nextLine = nextLine.substring(nextLine.indexOf(",") + 1);
                double longitude = Double.parseDouble(nextLine.substring(0,nextLine.indexOf(",")));

                nextLine = nextLine.substring(nextLine.indexOf(",") + 1);
                String stopName = nextLine;
                busStops.add(new ClusterBusStop(stopCode,stopName, latitude, longitude));
            }
            sc.close();
            // The match list shares busStops itself, as after an empty query.
            filteredBusStops = busStops;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Rebuilds the search list with all recent stops ahead of every parsed stop, so a list
        // shown before parsing is replaced.
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) unfilteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);

        busStopsSearchAdapter = new BusStopsSearchAdapter(filteredBusStopsFinal, getActivity());

        searchStopsRecyclerView.setAdapter(busStopsSearchAdapter);

        busStopsSearchAdapter.notifyDataSetChanged();
    }

    /**
     * The latest fix. It stays null until onLocationChanged runs, and the camera and cluster code
     * wait for it.
     */
    Location currentLocation;
    LocationManager locationManager;
    /**
     * Set only after permission is granted; onResume re-registers with it.
     */
    String provider;
    /**
     * Request code sent with every permission request and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    GoogleMap googleMap;

    public void initiateLocationCheck() {
        // With permission, picks the best provider for an empty Criteria. Passing false for
        // enabledOnly lets a disabled provider be chosen. It then swaps the visible message for
        // the spinner and asks for updates at most every 1000 ms and 100 m. Without permission,
        // the retry message and button are shown.
        if (checkLocationPermission()) {
            //have permission, need to get current location
            Criteria criteria = new Criteria();
            provider = locationManager.getBestProvider(criteria, false);

            if (provider != null) {

                if (locationMessageTextView.getVisibility() == View.VISIBLE) {
                    locationMessageTextView.setVisibility(View.GONE);
                    locationRefreshButton.setVisibility(View.GONE);
                    locationLoadingSpinner.setVisibility(View.VISIBLE);
                }

                // Register the listener with the Location Manager to receive location updates

                locationManager.requestLocationUpdates(provider, 1000, 100, this);


            }
        } else {
            //don't have permission to check location, notify user location is needed
            //so location services can be used
            locationLoadingSpinner.setVisibility(View.GONE);
            locationMessageTextView.setVisibility(View.VISIBLE);
            locationRefreshButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean checkLocationPermission() {
        // Returns false whenever permission is missing, after showing the rationale dialog once or
        // asking directly. With permission it turns on the map's location dot but hides the map's
        // own button, since the fragment has its own. The granted path needs googleMap to be set.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            //permission not granted yet
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user once, then request the permission again.

                if(!alreadyShowedLocationNeededAlert){
                    alreadyShowedLocationNeededAlert = true;
                    new AlertDialog.Builder(getContext())
                            .setTitle("Location Needed")
                            .setMessage("Your location is needed so we can locate bus stops around you.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                                }
                            })
                            .create()
                            .show();
                }

            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);

                // The callback method gets the result of the request.
            }
            return false;
        }
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the location request code is handled; any other code falls out of the switch with
        // no effect.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Switches from the retry message to the spinner as soon as permission is
                    // granted, before any fix has arrived.
                    locationMessageTextView.setVisibility(View.GONE);
                    locationRefreshButton.setVisibility(View.GONE);
                    locationLoadingSpinner.setVisibility(View.VISIBLE);

                    // Checks the permission again right before calling requestLocationUpdates,
                    // which needs it.
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        Criteria criteria = new Criteria();
                        provider = locationManager.getBestProvider(criteria, false);
                        if (provider != null) {
                            // Register the listener with the Location Manager to receive location updates

                            locationManager.requestLocationUpdates(provider, 1000, 100, this);
                        }
                    }


                } else {

                    // permission denied, ask the user to retry
                    locationLoadingSpinner.setVisibility(View.GONE);
                    locationMessageTextView.setVisibility(View.VISIBLE);
                    locationRefreshButton.setVisibility(View.VISIBLE);
                }
                return;
            }
        }
    }




    @Override
    public void onLocationChanged(Location location) {

        // Every fix updates currentLocation, which the my-location button and the location refresh
        // button use later.
        currentLocation = location;
        if(!mapAlreadyLoaded) {
            mapAlreadyLoaded = true;
            setMapLocation();
        }
    }
    public void setMapLocation()
    {
        if (currentLocation != null) {

            if (googleMap != null) {
                if (cameraPosition != null && cameraPosition.target.latitude != 0 && cameraPosition.target.longitude != 0) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                } else {
                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
                }
            }

            // Adds every parsed stop to the cluster manager and re-clusters. This runs on each
            // call that has both a fix and a cluster manager.
            if (mClusterManager != null) {


                for (ClusterBusStop busStop : busStops) {
                    mClusterManager.addItem(busStop);
                }
                mClusterManager.cluster();
            }

            // The search bar and map become usable only once a fix exists; until then the location
            // message and the overlay button stay on top.
            searchView.setVisibility(View.VISIBLE);
            locationMessageContainer.setVisibility(View.GONE);
            blockToolbarOverlayButton.setVisibility(View.GONE);
        }
    }

    public static boolean isInteger(String s) {
        // Base-10 shortcut used by both search filters.
        return isInteger(s,10);
    }

    public static boolean isInteger(String s, int radix) {
        // Accepts an optional leading '-' followed by digits in the radix. For example, "42" and
        // "-5" give true, while "", "-" and "4a" give false in base 10.
        if(s.isEmpty()) return false;
        for(int i = 0; i < s.length(); i++) {
            if(i == 0 && s.charAt(i) == '-') {
                if(s.length() == 1) return false;
                else continue;
            }
            if(Character.digit(s.charAt(i),radix) < 0) return false;
        }
        return true;
    }


    /**
     * Starts a stop-times load for currentStopCode. A call made while a load is running returns at
     * once, so swipe and button refreshes cannot overlap. Opening a stop clears the flag first, so
     * its load starts even so, and the older load's results are dropped.
     */
    public void loadStopID() {
        // Hides the keyboard even when a load is already running and the call returns right after.
        dismissKeyboard();
        if(currentlyLoadingBusStopTimes)
            return;

        currentlyLoadingBusStopTimes = true;
        // Both tasks copy this counter when they are created. Any later call changes it, which
        // makes their results stale.
        busTimesLoad++;

        //reset message text view and refresh button visibility

        busTimesMessageTextView.setText("");
        busTimesRefreshButton.setVisibility(View.INVISIBLE);

        mBusStopTimesRecyclerView.setVisibility(View.INVISIBLE);
        // A pull-to-refresh already shows its own indicator, so the centre spinner appears only
        // for other starts.
        if (!busTimesSwipeRefresh.isRefreshing()) {
            busTimesLoadingSpinner.setVisibility(View.VISIBLE);
        }
        busTimes.clear();

        // Opening a stop also records it as recent, which resets the search UI and rewrites the
        // saved list.
        for (ClusterBusStop busStop : busStops) {
            if (busStop.getStopCode().equalsIgnoreCase(currentStopCode)) {
                saveRecentBusStop(busStop);
                break;
            }
        }
        // Rebuilds the combined list to include the updated recent stops before the search adapter
        // is notified.
        filteredBusStopsFinal = (ArrayList<ClusterBusStop>) filteredRecentStops.clone();
        filteredBusStopsFinal.addAll(filteredBusStops);

        busStopsSearchAdapter.notifyDataSetChanged();

        // The background task fills a list of its own, and the UI thread moves it into busTimes,
        // the adapter's list.
        busTimesAdapter = new BusTimesAdapter(busTimes, getActivity());
        // A new adapter wraps the now-empty busTimes, so the list shows no rows while loading.
        mBusStopTimesRecyclerView.setAdapter(busTimesAdapter);
        busTimesAdapter.notifyDataSetChanged();

        // Only the stop ID lookup starts here. Its onPostExecute starts the times request, so the
        // two requests always run in that order.
        FetchDataStopIDTask task = new FetchDataStopIDTask();
        task.execute();
    }
    /**
     * Shows one row per route with its first and second arrivals. mData is the busTimes list
     * passed in, not a copy, so changes to busTimes show up after notifyDataSetChanged.
     */
    private class BusTimesAdapter extends RecyclerView.Adapter<BusTimesAdapter.BusTimeHolder> {
        private ArrayList<BusTimeInfo> mData;
        private Activity mActivity;

        public BusTimesAdapter(ArrayList<BusTimeInfo> data, Activity activity) {
            mData = data;
            mActivity = activity;
        }

        @Override
        public BusTimeHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_bus_time, parent, false);
            return new BusTimeHolder(view);
        }

        /**
         * The view lookups are field initializers, which run after super(itemView) has set
         * itemView.
         */
        public class BusTimeHolder extends RecyclerView.ViewHolder {
            TextView busNameTextView = itemView.findViewById(R.id.busNameTextView);
            TextView busNumberTextView = itemView.findViewById(R.id.busNumberTextView);
            TextView firstBusMinutesTextView = itemView.findViewById(R.id.firstBusMinutesTextView);
            TextView secondBusMinutesTextView = itemView.findViewById(R.id.secondBusMinutesTextView);
            TextView firstBusVerboseTextView = itemView.findViewById(R.id.firstBusVerboseTextView);
            TextView secondBusVerboseTextView = itemView.findViewById(R.id.secondBusVerboseTextView);

            TextView seperatorLine = itemView.findViewById(R.id.seperatorLine);

            public BusTimeHolder(View itemView) {
                super(itemView);
            }
        }

        @Override
        public void onBindViewHolder(BusTimeHolder holder, int position) {
            // Marks the holder as not recyclable, so it is not reused for another position.
            holder.setIsRecyclable(false);
            BusTimeInfo busTime = mData.get(position);

            holder.busNameTextView.setText(busTime.getBusName());
            // The route name shrinks between 10 and 16 sp and the route number between 20 and 40
            // sp to fit the row.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.busNameTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.busNameTextView, 10, 16, 1, TypedValue.COMPLEX_UNIT_SP);
            holder.busNumberTextView.setText(busTime.getBusNumber());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.busNumberTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.busNumberTextView, 20, 40, 1, TypedValue.COMPLEX_UNIT_SP);
            holder.firstBusMinutesTextView.setText(busTime.getBusFirstTimeAway());
            holder.secondBusMinutesTextView.setText(busTime.getBusSecondTimeAway());
            holder.firstBusVerboseTextView.setText(busTime.getBusFirstTimeAwayVerbose());
            holder.secondBusVerboseTextView.setText(busTime.getBusSecondTimeAwayVerbose());

        }

        @Override
        public int getItemCount() {
            if (mData == null) {
                return 0;
            } else {
                return mData.size();
            }
        }
    }

    /**
     * Lists search results, the recent matches and then all matches, showing each stop's code and
     * name.
     */
    private class BusStopsSearchAdapter extends RecyclerView.Adapter<BusStopsSearchAdapter.BusStopSearchHolder> {
        private ArrayList<ClusterBusStop> mData;

        private Activity mActivity;

        public BusStopsSearchAdapter(ArrayList<ClusterBusStop> data, Activity activity) {
            mData = data;

            mActivity = activity;
        }

        public class BusStopSearchHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView stopCodeTextView = itemView.findViewById(R.id.stopCodeTextView);
            TextView stopNameTextView = itemView.findViewById(R.id.stopNameTextView);
            TextView seperatorLine = itemView.findViewById(R.id.seperatorLine);
            public BusStopSearchHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
            }
            @Override
            public void onClick(View view) {
                int position = getAdapterPosition();


                if (googleMap != null) {
                    //loop through the markers
                    for (ClusterBusStop busStop : busStops) {
                        if (busStop.getTitle().contains("(" + filteredBusStopsFinal.get(position).getStopCode() + ")")) {
                            if (tempMarker != null) {
                                tempMarker.remove();
                            }
                            tempMarker = googleMap.addMarker(new MarkerOptions()
                                    .position(busStop.getPosition())
                                    .title(busStop.getTitle())
                                    .snippet(busStop.getSnippet())
                                    .icon(getBusStopBitmapDescriptor()));
                            tempMarker.showInfoWindow();
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(busStop.getPosition(), 16));
                            dismissKeyboard();
                            processWindowInfoTap(busStop.getTitle());
                            break;
                        }
                    }
                }

            }
        }

        @Override
        public BusStopSearchHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_bus_stop_search, parent, false);
            return new BusStopSearchHolder(view);
        }

        @Override
        public void onBindViewHolder(BusStopSearchHolder holder, int position) {
            ClusterBusStop busStop = mData.get(position);

            holder.stopCodeTextView.setText(busStop.getStopCode());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.stopCodeTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            // The code shrinks between 16 and 22 sp and the name between 8 and 16 sp.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.stopCodeTextView, 16, 22, 1, TypedValue.COMPLEX_UNIT_SP);

            holder.stopNameTextView.setText(busStop.getStopName());
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.stopNameTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.stopNameTextView, 8, 16, 1, TypedValue.COMPLEX_UNIT_SP);

        }

        @Override
        public int getItemCount() {
            if (mData == null) {
                return 0;
            } else {
                return mData.size();
            }
        }
    }
    /**
     * These provider and status callbacks are part of LocationListener; the fragment reacts only
     * to new fixes.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**
     * Fetches predictions for currentStopID on a background thread and merges them into one row
     * per route. The rows are handed to the UI thread only if the load is still current.
     */
    public class FetchDataBusTimesTask extends AsyncTask<Void, Void, Void> {

        private String responseString;
        private boolean validConnection;
        /**
         * Copied at construction, which happens on the UI thread in the stop ID task's
         * onPostExecute, so it matches the load that started the chain.
         */
        private int load = busTimesLoad;
        /**
         * Filled only on the background thread; busTimes is touched only on the UI thread.
         */
        private ArrayList<BusTimeInfo> loadedBusTimes = new ArrayList<BusTimeInfo>();

        @Override
        protected Void doInBackground(Void... params) {

            HttpURLConnection con = null;
            BufferedReader reader = null;

            // The stop ID is concatenated straight into the query string; shouldLog is always sent
            // as false.
            Uri dataUri = Uri.parse(transitServerAddress + "api/PredictionData" +
                    "?stopid=" + currentStopID +
                    "&shouldLog=false");

            URL requestURL = null;

            try {
                requestURL = new URL(dataUri.toString());
                con = (HttpURLConnection) requestURL.openConnection();
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));


                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String jsonFinal = buffer.toString();
                responseString = jsonFinal;
                JSONObject dataPayload = new JSONObject(jsonFinal);

                // A response without "grpByPtrn" adds no rows but still counts as a valid
                // connection, so "No buses found." is shown.
                if (dataPayload.has("grpByPtrn")) {
                    JSONArray busTimeRoutes = new JSONArray();
                    try {
                        busTimeRoutes = dataPayload.getJSONArray("grpByPtrn");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    if( busTimeRoutes != null && busTimeRoutes.length() > 0) {


                        // The pattern has no time zone, so prediction times are read in the
                        // device's default zone. The locale affects only how the pattern is read.
                        SimpleDateFormat sdfTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CANADA);

                        for (int x = 0; x < busTimeRoutes.length(); ++x) {
                            // A route without "routeCode" keeps an empty bus number, which is not
                            // on the whitelist, so it is skipped.
                            JSONObject currentRoute = (JSONObject) busTimeRoutes.get(x);

                            String busNumber = "";
                            String busName = "";
                            // Only whitelisted routes reach busTimes, and each of them gets an
                            // explicit sort value below, so 1000 never appears in the list.
                            int busSortValue = 1000;

                            //check if route has route code
                            if (currentRoute.has("routeCode")) {
                                busNumber = currentRoute.getString("routeCode");
                            }
                            // Maps each route code to its display name and sort position. 4A and
                            // 4C share a name but sort 3 and 4, and NWIA sorts at 100 after all
                            // numbered routes. An unlisted code keeps an empty name and the
                            // default value.
                            switch (busNumber) {
                                case "1":
                                    busName = "Eagle Place";
                                    busSortValue = 1;
                                    break;
                                case "2":
                                    busName = "West Street - Brier Park";
                                    busSortValue = 2;
                                    break;
                                case "4A":
                                    busName = "Mall Link";
                                    busSortValue = 3;
                                    break;
                                case "4C":
                                    busName = "Mall Link";
                                    busSortValue = 4;
                                    break;
                                case "5":
                                    busName = "West Brant - Oakhill";
                                    busSortValue = 5;
                                    break;
                                case "6":
                                    busName = "West Brant - Shellard Lane";
                                    busSortValue = 6;
                                    break;
                                case "7":
                                    busName = "East Ward - Braneida";
                                    busSortValue = 7;
                                    break;
                                case "8":
                                    busName = "Holmedale - Mayfair";
                                    busSortValue = 8;
                                    break;
                                case "9":
                                    busName = "Echo Place - Lynden Rd";
                                    busSortValue = 9;
                                    break;
                                case "11":
                                    busName = "West Brant - Oakhill - NWIA Holmedale";
                                    busSortValue = 10;
                                    break;
                                case "12":
                                    busName = "Eagle Place - West Brant - Shellard Lane";
                                    busSortValue = 11;
                                    break;
                                case "13":
                                    busName = "King George Rd - Brantwood Park";
                                    busSortValue = 12;
                                    break;
                                case "14":
                                    busName = "Echo Place - East Ward";
                                    busSortValue = 13;
                                    break;
                                case "15":
                                    busName = "West Street - Mayfair";
                                    busSortValue = 14;
                                    break;
                                case "NWIA":
                                    busName = "NorthWest Industrial Area";
                                    busSortValue = 100;
                                    break;
                                default:
                                    break;


                            }
                            //Check if route should be displayed (make sure it's in our whitelist)
                            if (Arrays.asList(new String[]{"1", "2", "4A", "4C", "5", "6", "7", "8", "9",
                                    "11", "12", "13", "14", "15", "NWIA"}).contains(busNumber)) {
                                //check if we have predictions
                                JSONArray predictions = new JSONArray();
                                // A route without a "predictions" array makes getJSONArray throw,
                                // which is caught; the empty array set before then yields no rows
                                // for that route.
                                try {
                                    predictions = currentRoute.getJSONArray("predictions");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                if( predictions != null && predictions.length() > 0) {
                                    for( int y = 0; y < predictions.length(); ++y) {
                                        JSONObject prediction = (JSONObject) predictions.get(y);
                                        //check if prediction has predictTime
                                        if( prediction.has("predictTime")) {
                                            String predictTime = prediction.getString("predictTime");
                                            // Skips predictions whose time is missing, empty or
                                            // the literal text "null".
                                            if( predictTime != null && !predictTime.equalsIgnoreCase("null") && !predictTime.isEmpty()) {
                                                // If parsing fails, the value stays at -1, and the
                                                // positive-minutes check below drops the prediction.
                                                long minutesAway = -1;
                                                String verboseTimeAway = "";
                                                try {
                                                    Date prediction_date = sdfTime.parse(predictTime);
                                                    Date date = new Date();
                                                    // Integer division truncates. For example, a bus 150
                                                    // seconds away gives 150000 / 1000 / 60 = 2 minutes,
                                                    // while one under a minute away or already past
                                                    // gives 0 or less and is dropped.
                                                    minutesAway = (prediction_date.getTime() - date.getTime()) / 1000 / 60;

                                                    Calendar calendar = Calendar.getInstance();
                                                    calendar.setTime(prediction_date);
                                                    int hour = calendar.get(Calendar.HOUR_OF_DAY);
                                                    int minute = calendar.get(Calendar.MINUTE);
                                                    String minuteString =  minute + "";
                                                    if( minute < 10) {
                                                        minuteString = "0" + minuteString;
                                                    }


                                                    // Converts to a 12-hour clock with two-digit
                                                    // minutes. For example, 13:05 gives "1:05 PM", 12:30
                                                    // gives "12:30 PM", 0:07 gives "12:07 AM" and 9:45
                                                    // gives "9:45 AM".
                                                    if (hour > 12) {
                                                        hour -= 12;
                                                        verboseTimeAway = hour + ":" + minuteString + " PM";
                                                    } else if (hour == 12) {
                                                        verboseTimeAway = hour + ":" + minuteString + " PM";
                                                    } else if (hour == 0) {
                                                        verboseTimeAway = "12" + ":" + minuteString + " AM";
                                                    } else {
                                                        verboseTimeAway = hour + ":" + minuteString + " AM";
                                                    }
                                                } catch(ParseException ex) {
                                                    ex.printStackTrace();
                                                }

                                                // Buckets the wait using integer arithmetic. For
                                                // example, 3000 minutes gives 3000 / 24 / 60 = 2 and
                                                // "2 days", 2000 gives "1 day", 150 gives 2 and "2
                                                // hours", 90 gives "1 hour", 45 gives "45 minutes",
                                                // and 1 gives "1 minute".
                                                if( minutesAway > 0) {
                                                    String timeAway = "";
                                                    if (minutesAway > 2879) {
                                                        //over 2 days away
                                                        double daysAway = Math.floor(minutesAway / 24 / 60);
                                                        if( daysAway <= 1) {
                                                            timeAway = "1 day";
                                                        } else {
                                                            timeAway = (long) daysAway + " days";
                                                        }

                                                    } else if (minutesAway > 1439) {
                                                        timeAway = "1 day";
                                                    } else if (minutesAway > 119) {
                                                        //over 2 hours away
                                                        double hoursAway = Math.floor(minutesAway / 60);
                                                        if( hoursAway <= 1) {
                                                            timeAway = "1 hour";
                                                        } else {
                                                            timeAway = (long) hoursAway + " hours";
                                                        }
                                                    } else if (minutesAway > 59) {
                                                        timeAway = "1 hour";
                                                    }
                                                    else if (minutesAway > 1) {
                                                        double minutesLeft = Math.floor(minutesAway);

                                                        if( minutesLeft <= 1) {
                                                            timeAway = "1 minute";
                                                        } else {
                                                            timeAway = (long) minutesLeft + " minutes";
                                                        }
                                                    } else {
                                                        timeAway = "1 minute";
                                                    }

                                                    // Keeps the two earliest distinct arrivals per
                                                    // route. For route predictions of 12, 7 and 20
                                                    // minutes, 12 creates the row, 7 moves 12 to second
                                                    // and takes first, and 20 is ignored because it is
                                                    // not earlier than 12. A time equal to the first or
                                                    // second is also ignored.
                                                    boolean foundFirstBus = false;
                                                    boolean foundExistingRoute = false;
                                                    for (BusTimeInfo busInfo : loadedBusTimes) {
                                                        if (busInfo.getBusNumber().equalsIgnoreCase(busNumber)) {
                                                            foundExistingRoute = true;
                                                            if (busInfo.getBusFirstMinutesAway() == minutesAway) {
                                                                foundFirstBus = true;
                                                            } else if (minutesAway < busInfo.getBusFirstMinutesAway()) {
                                                                busInfo.setBusSecondTimeAway(busInfo.getBusFirstTimeAway());
                                                                busInfo.setBusSecondTimeAwayVerbose(busInfo.getBusFirstTimeAwayVerbose());
                                                                busInfo.setBusSecondMinutesAway(busInfo.getBusFirstMinutesAway());

                                                                busInfo.setBusFirstTimeAway(timeAway);
                                                                busInfo.setBusFirstTimeAwayVerbose(verboseTimeAway);
                                                                busInfo.setBusFirstMinutesAway(minutesAway);
                                                            } else if (minutesAway < busInfo.getBusSecondMinutesAway() ||
                                                                    busInfo.getBusSecondMinutesAway() == -1) {
                                                                busInfo.setBusSecondTimeAway(timeAway);
                                                                busInfo.setBusSecondTimeAwayVerbose(verboseTimeAway);
                                                                busInfo.setBusSecondMinutesAway(minutesAway);
                                                            }
                                                        }
                                                    }
                                                    if (!foundFirstBus && !foundExistingRoute) {
                                                        // A new route's row starts with an empty second slot
                                                        // and -1 as its second minutes, the value the
                                                        // second-slot check treats as unset.
                                                        loadedBusTimes.add(new BusTimeInfo(busSortValue, busNumber, busName, timeAway, "", verboseTimeAway, "", minutesAway, -1.0, ""));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }

                            }

                        }

                    }
                }

                // Orders the rows by BusTimeInfo's own ordering, which is given the sort value
                // from the switch.
                Collections.sort(loadedBusTimes);


                // Set only after the whole response has been read and parsed; an IOException or
                // JSONException skips it, and onPostExecute then shows the connection message.
                validConnection = true;

                // doInBackground runs off the UI thread, so the view changes are posted to the
                // main thread, which works also once the fragment has left its activity.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    public void run() {
                        // A newer loadStopID call has changed the counter, so these rows belong to
                        // a stop no longer shown.
                        if (load != busTimesLoad) {
                            return;
                        }
                        // A times window closed meanwhile clears currentStopCode and gets no rows.
                        if (!currentStopCode.isEmpty()) {
                            busTimes.addAll(loadedBusTimes);
                        }

                        //show a message when no buses were found, otherwise show the list
                        if (busTimes.isEmpty()) {

                            busTimesLoadingSpinner.setVisibility(View.GONE);
                            busTimesMessageTextView.setText(busTimesMessageNoBusesFound);
                            busTimesMessageTextView.setVisibility(View.VISIBLE);
                            busTimesRefreshButton.setVisibility(View.VISIBLE);
                        } else {
                            mBusStopTimesRecyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                });



            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, so the connection and reader are released whether the
                // request worked or failed.
                if (con != null) {
                    con.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        System.out.println("Error closing stream");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (load != busTimesLoad) {
                return;
            }
            busTimesAdapter.notifyDataSetChanged();

            // Clearing the flag here lets swipe and button refreshes start again once the times
            // request has finished.
            currentlyLoadingBusStopTimes = false;
            if (!validConnection) {

                busTimesMessageTextView.setText(busTimesMessageTroubleConnecting);
                busTimesMessageTextView.setVisibility(View.VISIBLE);
                busTimesRefreshButton.setVisibility(View.VISIBLE);

            }
            // An empty message means rows were found, so the refresh button is hidden; the swipe
            // gesture is still available.
            if (busTimesMessageTextView.getText().toString().equalsIgnoreCase("")) {
                busTimesRefreshButton.setVisibility(View.INVISIBLE);
            }
            busTimesLoadingSpinner.setVisibility(View.GONE);
            busTimesSwipeRefresh.setRefreshing(false);
        }
    }
    /**
     * Resolves currentStopCode to the server's stop ID with a search request. It then either ends
     * the load with a message or starts FetchDataBusTimesTask.
     */
    public class FetchDataStopIDTask extends AsyncTask<Void, Void, Void> {

        private String responseString;
        private boolean validConnection;
        private int load = busTimesLoad;
        String stopID = "";

        @Override
        protected Void doInBackground(Void... params) {

            HttpURLConnection con = null;
            BufferedReader reader = null;

            // The stop code is concatenated straight into the search term of the query string.
            Uri dataUri = Uri.parse(transitServerAddress + "api/Stop/GetBySearchTerm" +
                    "?term=" + currentStopCode);

            URL requestURL = null;
            try {
                requestURL = new URL(dataUri.toString());
                con = (HttpURLConnection) requestURL.openConnection();
                reader = new BufferedReader(new InputStreamReader(con.getInputStream()));

                StringBuffer buffer = new StringBuffer();
                String line = "";
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }
                String jsonFinal = buffer.toString();
                responseString = jsonFinal;

                JSONArray busStops = new JSONArray(jsonFinal);

                // Takes the first result that has a "stopID" field. An empty array, or results
                // without that field, leave stopID empty.
                for( int m = 0; m < busStops.length(); ++m) {

                    JSONObject busStop = (JSONObject) busStops.get(m);
                    if( busStop.has("stopID")) {
                        stopID = busStop.getString("stopID");
                        // Writes the shared field from the background thread; the times task built
                        // next reads it for its request.
                        currentStopID = stopID;
                        break;
                    }
                }
                validConnection = true;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (con != null) {
                    con.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        System.out.println("Error closing stream");
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (load != busTimesLoad) {
                return;
            }
            if (!validConnection) {
                busTimesAdapter.notifyDataSetChanged();
                currentlyLoadingBusStopTimes = false;
                busTimesMessageTextView.setText(busTimesMessageTroubleConnecting);
                busTimesMessageTextView.setVisibility(View.VISIBLE);
                busTimesRefreshButton.setVisibility(View.VISIBLE);
                busTimesLoadingSpinner.setVisibility(View.GONE);
                busTimesSwipeRefresh.setRefreshing(false);
            } else {
                if (stopID.equalsIgnoreCase("")) {
                    busTimesAdapter.notifyDataSetChanged();
                    currentlyLoadingBusStopTimes = false;
                    busTimesMessageTextView.setText(busTimesMessageNoBusesFound);
                    busTimesMessageTextView.setVisibility(View.VISIBLE);
                    busTimesRefreshButton.setVisibility(View.VISIBLE);
                    busTimesLoadingSpinner.setVisibility(View.GONE);
                    busTimesSwipeRefresh.setRefreshing(false);
                } else {
                    // The loading flag stays true and the spinner stays shown until the times
                    // task's onPostExecute ends the load.
                    FetchDataBusTimesTask task = new FetchDataBusTimesTask();
                    task.execute();
                }
            }

        }
    }
}
