/*
 * Shows the list of routes for one transit schedule and opens a map screen for the route the user
 * taps. onCreate reads an instance number from the arguments. onCreateView makes the toolbar the
 * activity's action bar, with an up arrow that acts as back, then picks a title and a fixed set of
 * Route entries from the "schedule_id" argument, and binds them to a RecyclerView through the
 * inner RouteAdapter. A tapped row's holder copies its Route into a Bundle and pushes a
 * RouteMapFragment through the FragmentNavigation captured in onAttach. The routes list belongs to
 * the fragment and is filled only while empty, so the adapter and the click handler share the same
 * entries when the view is recreated.
 */
package com.melvezo.brantfordtransit.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.models.Route;

import java.util.ArrayList;

public class RoutesFragment extends BaseFragment {

    RecyclerView recyclerView;
    RouteAdapter mAdapter;
    TextView scheduleTopTextView;

    /**
     * Lives on the fragment rather than the view, so it outlives onCreateView; the adapter holds
     * this same object as mData, and the row click handler indexes it by adapter position, so both
     * agree on what each position means.
     */
    ArrayList<Route> routes = new ArrayList<>();

    /**
     * Stores instanceNumber under the key onCreate reads back. It sets no "schedule_id", so a
     * fragment built here gets 0 from getInt in onCreateView and shows the Monday to Saturday
     * list.
     */
    public static RoutesFragment newInstance(int instanceNumber){
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instanceNumber);
        RoutesFragment fragment = new RoutesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is null when setArguments was never called; then mInt is left untouched.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mInt = bundle.getInt("com.ncapdevi.sample.argsInstance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_routes, container, false);

        // The casts require the host to be an AppCompatActivity, or they throw ClassCastException;
        // the toolbar replaces the activity's action bar each time the view is created, and the
        // home arrow is shown so the listener below has something to tap.
        Toolbar myToolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);


        // The up arrow behaves like the system back button, leaving back-stack handling to the
        // activity.
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        scheduleTopTextView = view.findViewById(R.id.scheduleTopTextView);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // getInt returns 0 when the key is absent, so a missing "schedule_id" selects the
            // first branch; any value other than 0, 1 or 2 leaves the list empty and keeps the
            // title from the layout.
            int scheduleID = bundle.getInt("schedule_id");
            if (scheduleID == 0) {
                scheduleTopTextView.setText("Monday to Saturday");
                // onCreateView can run again for the same fragment instance, for example when it
                // returns from the back stack, while routes keeps its entries; filling only when
                // empty stops each row being added twice.
                if (routes.isEmpty()) {

                    //monday to saturday first schedule
                    routes.add(new Route("1", "Eagle Place", new LatLng(43.13751773239202, -80.25672152638435), 13, "101", "route_1.txt", "route_1_path.txt"));
                    // Each entry passes number, name, map center, zoom level, selected stop
                    // number, stop file and polyline file in the order of Route's constructor;
                    // route 1 above alone uses zoom 13.
                    routes.add(new Route("2", "West Street - Brier Park", new LatLng(43.165911530086696, -80.25354947894812), 12, "101", "route_2.txt", "route_2_path.txt"));
                    routes.add(new Route("4A", "Mall Link", new LatLng(43.17040311762597, -80.25626722723246), 12, "101", "route_4a.txt", "route_4a_path.txt"));
                    routes.add(new Route("4C", "Mall Link", new LatLng(43.17146018704011, -80.25544513016939), 12, "101", "route_4c.txt", "route_4c_path.txt"));
                    routes.add(new Route("5", "West Brant - Oakhill", new LatLng(43.13773302922317, -80.28182365000248), 12, "101", "route_5.txt", "route_5_path.txt"));
                    routes.add(new Route("6", "West Brant - Shellard Lane", new LatLng(43.137783183489766, -80.27596637606621), 12, "101", "route_6.txt", "route_6_path.txt"));
                    routes.add(new Route("7", "East Ward - Braneida", new LatLng(43.15765913789663, -80.2412012591958), 12, "101", "route_7.txt", "route_7_path.txt"));
                    routes.add(new Route("8", "Holmedale - Mayfair", new LatLng(43.165128500673305, -80.28988402336836), 12, "101", "route_8.txt", "route_8_path.txt"));
                    routes.add(new Route("9", "Echo Place - Lynden Rd", new LatLng(43.160494922902345, -80.24151641875507), 12, "101", "route_9.txt", "route_9_path.txt"));
                }
            } else if (scheduleID == 1) {
                scheduleTopTextView.setText("Evening & Sunday");
                if (routes.isEmpty()) {
                    routes.add(new Route("11", "West Brant - Oakhill - NWIA Holmedale", new LatLng(43.15322238056526, -80.29159896075726), 12, "101", "route_11.txt", "route_11_path.txt"));
                    routes.add(new Route("12", "Eagle Place - West Brant - Shellard Lane", new LatLng(43.13941647751155, -80.26901375502348), 12, "101", "route_12.txt", "route_12_path.txt"));
                    routes.add(new Route("13", "King George Rd - Brantwood Park", new LatLng(43.17151569307098, -80.2528115361929), 12, "101", "route_13.txt", "route_13_path.txt"));
                    routes.add(new Route("14", "Echo Place - East Ward", new LatLng(43.162798182929684, -80.24081267416477), 12, "101", "route_14.txt", "route_14_path.txt"));
                    routes.add(new Route("15", "West Street - Mayfair", new LatLng(43.170728089560086, -80.26155553758144), 12, "101", "route_15.txt", "route_15_path.txt"));
                }
            } else if (scheduleID == 2) {
                scheduleTopTextView.setText("NorthWest Industrial Area");
                if (routes.isEmpty()) {
                    routes.add(new Route("", "NWIA", new LatLng(43.15756546547807, -80.29295045882463), 12, "101", "route_nwia.txt", "route_nwia_path.txt"));
                }
            }
        }


        recyclerView = view.findViewById(R.id.recycler_view);
        // LinearLayoutManager stacks rows vertically by default; setHasFixedSize tells
        // RecyclerView that adapter changes do not alter its own size, so it can skip re-measuring
        // itself.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(view.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);

        // The adapter gets the fragment's own routes list, so the rows match whatever the branch
        // above added.
        mAdapter = new RouteAdapter(routes, getActivity());
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // mFragmentNavigation is set only when the host implements FragmentNavigation; row taps
        // push through it, so the host activity is expected to implement that interface.
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    /**
     * Binds Route entries to row_route views, holding the same list object as the fragment's
     * routes field.
     */
    private class RouteAdapter extends RecyclerView.Adapter<RouteAdapter.RouteHolder> {

        private ArrayList<Route> mData;
        private Activity mActivity;

        public RouteAdapter(ArrayList<Route> mData, Activity mActivity) {
            this.mData = mData;
            this.mActivity = mActivity;
        }

        @Override
        public RouteHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_route, parent, false);
            return new RouteHolder(v);
        }

        @Override
        public void onBindViewHolder(RouteHolder holder, int position) {
            // A non-recyclable holder is not reused by RecyclerView for another position.
            holder.setIsRecyclable(false);
            final Route route = mData.get(position);
            holder.routeNumberTextView.setText(route.getRouteNumber());
            holder.routeNameTextView.setText(route.getRouteName());

            // Uniform auto-sizing is switched on and then given explicit bounds, so a long name
            // such as "West Brant - Oakhill - NWIA Holmedale" shrinks from 18 sp toward 12 sp in 1
            // sp steps to fit its view.
            TextViewCompat.setAutoSizeTextTypeWithDefaults(holder.routeNameTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.routeNameTextView, 12, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty instead of failing; the fragment passes its non-null
            // routes field.
            if (mData == null) {
                return 0;
            } else {
                return mData.size();
            }
        }

        /**
         * Holder for one row; the whole row is the click target, and a tap opens that route's map.
         */
        public class RouteHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView routeNumberTextView;
            TextView routeNameTextView;
            TextView seperatorLine;

            public RouteHolder(View view) {
                super(view);
                this.routeNumberTextView = itemView.findViewById(R.id.routeNumberTextView);
                this.routeNameTextView = itemView.findViewById(R.id.routeNameTextView);
                this.seperatorLine = itemView.findViewById(R.id.seperatorLine);

                view.setClickable(true);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                System.out.println("onClick");

                // getAdapterPosition returns NO_POSITION while the row is being removed or the
                // adapter is mid-update; such taps are ignored instead of reading a wrong index.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {

                    // Each Route field goes under its own key, with the center LatLng split into
                    // latitude and longitude doubles; position indexes routes, the same list the
                    // adapter binds.
                    Bundle bundle = new Bundle();
                    bundle.putString("route_number", routes.get(position).getRouteNumber());
                    bundle.putString("route_name", routes.get(position).getRouteName());
                    bundle.putDouble("route_latitude", routes.get(position).getRouteCenterPosition().latitude);
                    bundle.putDouble("route_longitude", routes.get(position).getRouteCenterPosition().longitude);
                    bundle.putString("route_selected_stop_number", routes.get(position).getSelectedBusStopNumber());
                    bundle.putInt("route_map_zoom_level", routes.get(position).getRouteMapZoomLevel());
                    bundle.putString("route_stops_file", routes.get(position).getRouteBusStopsFile());
                    bundle.putString("route_polyline_coordinates_file", routes.get(position).getRoutePolylineCoordinatesFile());


                    // The new map fragment takes these values as its arguments and is pushed
                    // through the host's navigation.
                    RouteMapFragment routeMapFragment = new RouteMapFragment();
                    routeMapFragment.setArguments(bundle);
                    mFragmentNavigation.pushFragment(routeMapFragment);
                }
            }
        }
    }
}
