// Stand-in for the marker-clustering library's DefaultClusterRenderer: it puts one marker on the
// map for an item, letting a subclass change the marker's options first.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    public Marker renderItem(T item) {
        MarkerOptions markerOptions = new MarkerOptions()
                .position(item.getPosition())
                .title(item.getTitle())
                .snippet(item.getSnippet());
        onBeforeClusterItemRendered(item, markerOptions);
        return map.addMarker(markerOptions);
    }

    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    protected void onClusterRendered(Cluster<T> cluster, Marker marker) {
    }
}
