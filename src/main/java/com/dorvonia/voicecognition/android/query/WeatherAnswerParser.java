/*
 * Pulls the fields of an XML answer out of a response string and decides what text, if any, to
 * return. One pass of a pull parser records the topic, location, result, duplicate, province and
 * status tags, and reads through the text of dates, snapshot and property value elements without
 * keeping it. After the document ends, the status must equal SUCCESS ignoring case. Then a talk
 * topic returns the result text, an instruction topic returns null, and any other topic returns
 * the result only for a single location that is not a province.
 */
package com.dorvonia.voicecognition.android.query;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class WeatherAnswerParser {

    /**
     * Takes the already unescaped response text; parser exceptions propagate to QueryTask, which
     * maps them to an error code.
     */
    public static String ResponseParse(String xmlResult)
            throws XmlPullParserException, IOException, ParseException,
            JSONException {
        String result = null;
        boolean duplicate = false;
        boolean is_province = false;
        String mTopic = null;
        String mLocation = null;
        String mResult = null;

        String mKey = null;
        String mStatus = null;

        // create a parser instance
        XmlPullParser parser = Xml.newPullParser();
        // Re-encodes the string as UTF-8 bytes so they match the encoding declared to the parser.
        InputStream stream = new ByteArrayInputStream(
                xmlResult.getBytes("UTF-8"));
        parser.setInput(stream, "utf-8");

        int eventType = parser.getEventType();
        // Pull parse loop
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG: {
                    // Tag names match ignoring case; when a tag repeats, its later text overwrites
                    // the earlier one.
                    String tagname = parser.getName();

                    if (tagname.equalsIgnoreCase(QueryConstant.ANSWER_FIELD_TOPIC)) {
                        mTopic = parser.nextText();
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.ANSWER_FIELD_DATES)) {
                        // nextText consumes the element's text and leaves the parser on its end
                        // tag, so skipped elements are still read through before the loop's next
                        // call.
                        parser.nextText();
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.ANSWER_FIELD_LOCATION)) {
                        mLocation = parser.nextText();
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.ANSWER_FIELD_RESULT)) {
                        mResult = parser.nextText();
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.ANSWER_FIELD_DUPLICATE)) {
                        // Boolean.valueOf yields true only for "true" in any case; any other text,
                        // including empty, gives false.
                        duplicate = Boolean.valueOf(parser.nextText());
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.ANSWER_FIELD_PROVINCE)) {
                        is_province = Boolean.valueOf(parser.nextText());
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.PROPRETIES_FIELD_KEY)) {
                        mKey = parser.nextText();
                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.PROPRETIES_FIELD_VALUE)) {
                        // Expects a key element before each value element, since mKey is
                        // dereferenced here.
                        if (mKey.equals(QueryConstant.PROPRETIES_FIELD_KEY_VALUE_SID)) {
                            parser.nextText();

                        } else if (mKey
                                .equals(QueryConstant.PROPRETIES_FIELD_KEY_VALUE_SNAPSHOTS)) {
                            parser.nextText();
                        } else if (mKey.equals(QueryConstant.PROPRETIES_FIELD_KEY_VALUE_AQI)) {
                            parser.nextText();
                        }

                    } else if (tagname
                            .equalsIgnoreCase(QueryConstant.FIELD_STATUS)) {
                        mStatus = parser.nextText();
                    } else if (tagname.equalsIgnoreCase("snapshot")) {
                        parser.nextText();
                    }
                    break;
                }
                default:
                    break;

            }
            // next event
            eventType = parser.next();
        }

        // A missing status tag leaves mStatus null, which also fails this check.
        if (!QueryConstant.ERROR_CODE_SUCCESS.equalsIgnoreCase(mStatus)) {
            result = null ;
        } else {
            if (null != mTopic) {
                // Example: topic "talk" with result "Sunny" returns "Sunny" even when the location
                // is missing or marked duplicate, because this returns before those checks.
                if (mTopic.equals(QueryConstant.ANSWER_TOPIC_VALUE)) {
                    result = mResult;
                    return result;
                } else if (mTopic.equals(QueryConstant.INSTRUCTION_TOPIC_VALUE)) {
                    return result;
                }
            }

            // Province-level answers yield null, which QueryTask reports as 20004.
            if (is_province) {
                result = null;      
            } else {
                if (!duplicate) {
                    // A single city needs a location tag; the result text is then returned
                    // unchanged.
                    if (null != mLocation) {
                        mLocation = mLocation.replace(" ", "");
                        result = mResult;
                    } else {
                        result = null;
                    }
                } else {
                    // 输入的是冲突的城市
                    try {
                        // Example: "[A], [B]" splits on "]," into "[A" and " [B]", and the loop
                        // strips brackets and spaces to leave "A" and "B".
                        String[] location_array = mLocation.split("],");
                        for (int j = 0; j < location_array.length; j++) {
                            location_array[j] = location_array[j].replace("[",
                                    "");
                            location_array[j] = location_array[j].replace("]",
                                    "");
                            location_array[j] = location_array[j].replace(" ",
                                    "");
                        }
                    } catch (PatternSyntaxException e) {

                    }

                    // A conflicting location always ends as null.
                    result = null;

                }
            }
        }
        return result;
    }

}
