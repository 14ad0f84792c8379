// Stand-in for the AMap SDK (location): not the real SDK, written from the app's callers only.
package com.amap.api.location;

import android.location.Location;

import com.amap.api.services.core.PlaceTable;

/**
 * A device fix with the city, district, street and address (city + district + street) of the
 * nearest place in the places table.
 */
public class AMapLocation extends Location {

    private String city;
    private String district;
    private String street;
    private String address;

    public AMapLocation(Location fix) {
        super(fix);
        PlaceTable.Place place = PlaceTable.nearest(fix.getLatitude(), fix.getLongitude());
        if (place != null) {
            city = place.city;
            district = place.district;
            street = place.street;
            address = place.city + place.district + place.street;
        }
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getAddress() {
        return address;
    }
}
