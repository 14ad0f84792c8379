/*
 * Shared string constants: two slash-prefixed file paths, three credential placeholders and the
 * name of a weather data key.
 */
package com.hf.rain.constants;

public class CONST {
    public final static String NICKNAME_LIST = "/nickname_list.txt";
    public final static String HISTORYROUTE = "/history.txt";

    public final static String APPID = "YOUR_APP_ID";
    public final static String API_KEY = "YOUR_API_KEY";
    public final static String SECRET_KEY = "YOUR_SECRET_KEY";

    public final static String CHINAWEATHER_DATA = "chinaweather_data";
}
