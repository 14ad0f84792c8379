/*
 * Mutable location record whose coordinates are set at construction, with optional naming and
 * address strings filled in later.
 */
package com.hf.rain.data;

public class Point {

    public String nickName;
    public String id;
    public String address;
    public String city;
    public String district;
    public String street;
    public double lat;
    public double lng;

    public Point(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }


    /**
     * Puts longitude first, then an underscore, then latitude. For example, lat 30.5 and lng 114.3
     * give "114.3_30.5".
     */
    public String getLatLng() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(lng).append("_").append(lat);
        return buffer.toString();
    }
}
