/*
 * Holds shared -1 codes for a missing index level and for missing weather data.
 */
package com.hf.rain.utils;

public class ErrorCode {

    public static final int INDICES_NO_LEVEL = -1;

    public static final int WEATHER_NO_DATA = -1;

}
