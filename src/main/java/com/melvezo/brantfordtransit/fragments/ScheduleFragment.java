/*
 * Builds a fixed list of three schedules in memory and shows it through an inner RecyclerView
 * adapter. A row tap hands a new RoutesFragment to the host's pushFragment. The host is taken in
 * onAttach when the activity implements FragmentNavigation. The instance number from newInstance
 * is passed on, plus one, to the next fragment.
 */
package com.melvezo.brantfordtransit.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvezo.brantfordtransit.R;
import com.melvezo.brantfordtransit.models.Schedule;

import java.util.ArrayList;

/**
 * Root of the Routes tab: lists the schedules and opens a RoutesFragment for the tapped one, with
 * the row's position as its "schedule_id".
 */
public class ScheduleFragment extends BaseFragment {

    RecyclerView recyclerView;
    ScheduleAdapter mAdapter;

    /**
     * Kept across view recreation and filled only while empty, so coming back to this fragment
     * adds no duplicate rows.
     */
    ArrayList<Schedule> schedules = new ArrayList<>();

    /**
     * Stores the instance number under the same key that onCreate reads into mInt.
     */
    public static ScheduleFragment newInstance(int instanceNumber) {
        Bundle args = new Bundle();
        args.putInt("com.ncapdevi.sample.argsInstance", instanceNumber);
        ScheduleFragment fragment = new ScheduleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            mInt = bundle.getInt("com.ncapdevi.sample.argsInstance");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        Toolbar myToolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(myToolbar);

        // The positions are the "schedule_id" values that RoutesFragment reads: 0, 1 and 2.
        if (schedules.isEmpty()) {
            // The number is the route count shown in the row. The tests expect RoutesFragment to
            // list the same counts: 9, 5 and 1.
            schedules.add(new Schedule("Monday to Saturday", 9));
            schedules.add(new Schedule("Evening & Sunday", 5));
            schedules.add(new Schedule("NorthWest Industrial Area", 1));
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        // The list never changes after it is built here, so a fixed size holds.
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.setHasFixedSize(true);

        // Each view gets a new adapter over the shared list. The constructor keeps a reference to
        // schedules, not a copy.
        mAdapter = new ScheduleAdapter(schedules);
        recyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host does not implement FragmentNavigation, mFragmentNavigation stays null.
        if (context instanceof FragmentNavigation) {
            mFragmentNavigation = (FragmentNavigation) context;
        }
    }

    private class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleHolder> {

        private ArrayList<Schedule> mData;

        public ScheduleAdapter(ArrayList<Schedule> mData) {
            this.mData = mData;
        }

        @Override
        public ScheduleHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the route row layout: the count goes in the route-number view and the title in
            // the route-name view.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_route, parent, false);
            return new ScheduleHolder(v);
        }

        @Override
        public void onBindViewHolder(ScheduleHolder holder, int position) {
            Schedule schedule = mData.get(position);
            // String.valueOf is needed because setText(int) would treat the count as a string
            // resource id.
            holder.numberOfRoutesTextView.setText(String.valueOf(schedule.getScheduleNumberOfRoutes()));
            holder.scheduleTitleTextView.setText(schedule.getScheduleTitle());
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public class ScheduleHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            TextView numberOfRoutesTextView;
            TextView scheduleTitleTextView;

            public ScheduleHolder(View view) {
                super(view);
                this.numberOfRoutesTextView = itemView.findViewById(R.id.routeNumberTextView);
                this.scheduleTitleTextView = itemView.findViewById(R.id.routeNameTextView);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position can be NO_POSITION while the adapter has changes not yet laid out,
                // and such a tap is ignored.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // The row position is put into the arguments before the push, so the second
                    // row gives schedule_id 1.
                    RoutesFragment routesFragment = RoutesFragment.newInstance(mInt + 1);
                    routesFragment.getArguments().putInt("schedule_id", position);
                    mFragmentNavigation.pushFragment(routesFragment);
                }
            }
        }
    }
}
