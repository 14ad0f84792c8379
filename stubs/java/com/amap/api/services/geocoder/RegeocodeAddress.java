// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {

    private final String district;
    private final String township;

    public RegeocodeAddress(String district, String township) {
        this.district = district;
        this.township = township;
    }

    public String getDistrict() {
        return district;
    }

    public String getTownship() {
        return township;
    }
}
