/*
 * Subclass of the AMap driving route overlay that draws an app drawable for the markers along the
 * route. The start and end markers stay the library defaults.
 */
package com.hf.rain.data;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.overlay.DrivingRouteOverlay;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.DrivePath;
import com.hf.rain.R;

public class DrivingOverlay extends DrivingRouteOverlay {

    private Context mContext;

    public DrivingOverlay(Context context,AMap amap, DrivePath path,
                          LatLonPoint start, LatLonPoint end) {
        super(context, amap, path,start,end);
        mContext = context;


    }

    /**
     * Overrides the route-point marker image, creating a new descriptor from the drawable resource
     * on each call.
     */
    protected BitmapDescriptor getDriveBitmapDescriptor(){
        return BitmapDescriptorFactory.fromResource(R.drawable.road_point);
    }

    /**
     * Returns the superclass result unchanged, so the end marker looks as it does in the library
     * overlay.
     */
    protected BitmapDescriptor getEndBitmapDescriptor(){
        return super.getEndBitmapDescriptor();
    }

    /**
     * Also delegates to the superclass, so the start marker is the library default as well.
     */
    protected BitmapDescriptor getStartBitmapDescriptor(){
        return super.getStartBitmapDescriptor();
    }
}
