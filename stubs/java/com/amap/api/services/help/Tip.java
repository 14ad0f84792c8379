// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.help;

public class Tip {

    private final String name;
    private final String district;

    public Tip(String name, String district) {
        this.name = name;
        this.district = district;
    }

    public String getName() {
        return name;
    }

    public String getDistrict() {
        return district;
    }
}
