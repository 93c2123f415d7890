// Stand-in for the marker-clustering library's ClusterItem (the served library is bound to the
// real Google Maps classes).
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
