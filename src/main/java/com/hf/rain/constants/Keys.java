/*
 * String key names for place fields (name, content, city id and address parts) and for
 * coordinates. Keeping them in one class means code that writes and reads the same data uses
 * identical spellings.
 */
package com.hf.rain.constants;

public class Keys {

    public final static String NAME = "name";
    public final static String CONTENT = "content";
    public final static String CITY_ID = "city_id";
    public final static String ADDRESS = "address";
    public final static String STREET = "street";
    public final static String DISTRICT = "district";
    public final static String CITY = "city";


    /**
     * Latitude and longitude each have a matching span key.
     */
    public final static String LAT = "lat";
    public final static String LAT_SPAN = "lat_span";
    public final static String LNG = "lng";
    public final static String LNG_SPAN = "lng_span";
}
