/*
 * Plain holder for one date's low and high temperatures, all stored as strings.
 */
package com.hf.rain.data;

public class WeatherItem {
    public String date;
    public String lowTemp;
    public String highTemp;
}
