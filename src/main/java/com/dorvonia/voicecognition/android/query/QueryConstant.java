/*
 * String constants shared by the query code: the status word a response must carry to count as
 * success, the XML tag names WeatherAnswerParser matches ignoring case, the topic values that
 * choose how an answer is returned, the keys of key/value property pairs, and field names for
 * weather JSON.
 */
package com.dorvonia.voicecognition.android.query;

public class QueryConstant {

    public final static String ERROR_CODE_FAILURE = "FAILURE";
    public final static String ERROR_CODE_FATAL_ERROR = "FATAL_ERROR";
    /**
     * WeatherAnswerParser compares the response's status text to this ignoring case; any other
     * status, or none, makes it return null.
     */
    public final static String ERROR_CODE_SUCCESS = "SUCCESS";
    public final static String ERROR_CODE_UNKNOWN = "UNKNOWN";
    
    public final static String ANSWER_FIELD_TOPIC = "topic";
    public final static String ANSWER_FIELD_DATES = "dates";
    public final static String ANSWER_FIELD_LOCATION = "location";
    public final static String ANSWER_FIELD_RESULT = "result";
    public final static String ANSWER_FIELD_DUPLICATE = "duplicate";
    public final static String ANSWER_FIELD_PROVINCE = "is_province";
    
    public final static String PROPRETIES_FIELD_KEY = "key";
    public final static String PROPRETIES_FIELD_VALUE = "value";
    
    public final static String PROPRETIES_FIELD_KEY_VALUE_SID = "sid";
    public final static String PROPRETIES_FIELD_KEY_VALUE_SNAPSHOTS = "WEATHER_SNAPSHOTS";
    public final static String PROPRETIES_FIELD_KEY_VALUE_AQI = "AirQuality";
    
    /**
     * Topic values are compared with equals, so case matters here, unlike the tag names above.
     */
    public final static String ANSWER_TOPIC_VALUE = "talk";
    public final static String INSTRUCTION_TOPIC_VALUE = "instruction";
    
    public final static String FIELD_STATUS = "status";
    
    public final static String JSON_FIELD_WEATHER_ADDRESS = "address";
    public final static String JSON_FIELD_WEATHER_FORECAST_FUTURE = "future";
    public final static String JSON_FIELD_WEATHER_TODAY = "today";
    public final static String JSON_FIELD_WEATHER_INDEX = "zs";
    public final static String JSON_FIELD_WEATHER_FORECAST = "forecast";
    public final static String JSON_FIELD_WEATHER_REALTIME = "realtime";
}
