/*
 * One place along a route, holding weather display data (day and night temperatures and icons,
 * visibility, date) and its Point. Getters and setters wrap the public fields. The coordinate
 * getters fall back to zero when there is no point.
 */
package com.hf.rain.data;

public class RouteItem {


    public String name;
    public String id;
    public String tDay;
    public String tNight;
    public short iconDay;
    public short iconNight;
    /**
     * Kept apart from iconDay and iconNight, and no accessor is defined for it.
     */
    public short icon;
    public String visibility;
    public Point point;
    public String date;

    /**
     * isCity is declared with the initializer true, but the constructor body runs after field
     * initializers. Every new item therefore starts with isCity false.
     */
    public RouteItem(){
        isCity = false;
    }

    /**
     * Returns 0 when no point is set, so a missing point cannot be told apart from a real latitude
     * of zero.
     */
    public double getLat(){
        return point == null ? 0 : point.lat;
    }

    public double getLng(){
        return point == null ? 0: point.lng;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String gettDay() {
        return tDay;
    }

    public void settDay(String tDay) {
        this.tDay = tDay;
    }

    public String gettNight() {
        return tNight;
    }

    public void settNight(String tNight) {
        this.tNight = tNight;
    }

    public short getIconDay() {
        return iconDay;
    }

    public void setIconDay(short iconDay) {
        this.iconDay = iconDay;
    }

    public short getIconNight() {
        return iconNight;
    }

    public void setIconNight(short iconNight) {
        this.iconNight = iconNight;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * temperature and isCity have no accessors and are read and written directly as fields.
     */
    public String temperature;
    public boolean isCity = true;

}
