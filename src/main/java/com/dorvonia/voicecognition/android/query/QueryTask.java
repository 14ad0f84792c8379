/*
 * Runs one question against a remote answer service on whatever thread executes it, and reports
 * back through a SpeechListener. run builds a GET URL from the query, reads the whole UTF-8 body,
 * turns a few HTML entities back into characters and hands the text to WeatherAnswerParser. A
 * non-null answer goes to onResult; otherwise onQueryError gets a numeric code: 20003 when the URL
 * can't be built, 20002 for network and I/O failures, and 20004 for parse failures or a null
 * answer.
 */
package com.dorvonia.voicecognition.android.query;

import android.content.Context;

import com.dorvonia.voicecognition.android.speech.SpeechListener;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;

import org.apache.http.util.ByteArrayBuffer;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

public class QueryTask implements Runnable {

    private static final int CONNECT_TIMEOUT = 10000;

    private static final int READ_TIMEOUT = 10000;

    private static final String SERVER_URL = "http://203.0.113.10:8080/ClientServer/rest/answer?q=";

    private static final String DOMAINS = "&s=chinese_domains&app=voiceweather";

    private static final String CHARSET_UTF8 = "UTF-8";

    private SpeechListener mListener;

    private String mQuery;

    public QueryTask(Context context, String query, SpeechListener listener) {
        mQuery = query;
        mListener = listener;
    }

    /**
     * Puts the URL-encoded query between the base URL and the fixed domain and app parameters; the
     * base can be replaced with the system property qa.url. The one-argument URLEncoder.encode
     * uses the platform default charset.
     */
    private URL createUrl() throws MalformedURLException {

        StringBuffer str_resource = new StringBuffer();
        String token_encode = URLEncoder.encode(mQuery);
        str_resource.append(System.getProperty("qa.url", SERVER_URL) + token_encode + DOMAINS);
        return new URL(str_resource.toString());
    }

    public void run() {
        URL url = null;

        try {
            url = createUrl();
        } catch (MalformedURLException e) {

            if (null != mListener) {
                mListener.onQueryError(20003);
            }
        }

        // Stops before any network access when no URL could be built.
        if (null == url) {

            if (null != mListener) {
                mListener.onQueryError(20003);
            }
            return;
        }

        InputStream instream = null;
        BufferedInputStream bis = null;

        try {
            URLConnection con = url.openConnection();
            // Both timeouts are 10 seconds; expiry surfaces as SocketTimeoutException and is
            // reported as 20002.
            con.setConnectTimeout(CONNECT_TIMEOUT);
            con.setReadTimeout(READ_TIMEOUT);
            instream = con.getInputStream();
            bis = new BufferedInputStream(instream);
            ByteArrayBuffer baf = new ByteArrayBuffer(1024);
            int current = 0;
            // Reads one byte at a time into a growable buffer that starts at 1024 bytes; the
            // BufferedInputStream keeps this from costing one underlying read per byte.
            while ((current = bis.read()) != -1) {
                baf.append((byte) current);
            }

            String responseResult = EncodingUtils.getString(baf.toByteArray(),
                    CHARSET_UTF8);
            // Turns escaped entities back into characters and drops <br/> so the parser sees real
            // XML tags, e.g. &lt;status&gt;SUCCESS&lt;/status&gt; becomes
            // <status>SUCCESS</status>.
            responseResult = responseResult.replaceAll("&quot;", "\"")
                    .replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                    .replaceAll("<br/>", "");

            String result = WeatherAnswerParser
                    .ResponseParse(responseResult);

            // A null answer covers a non-SUCCESS status, an instruction topic, a province or
            // duplicate location, and a missing location.
            if (null == result) {

                if (null != mListener) {
                    mListener.onQueryError(20004);
                }
            } else {
                result = result.replaceAll("&quot;", "\"")
                        .replaceAll("&lt;", "<").replaceAll("&gt;", ">")
                        .replaceAll("<br/>", "");
                mListener.onResult(result);
            }

        } catch (SocketTimeoutException e) {

            if (null != mListener) {
                mListener.onQueryError(20002);
            }
        } catch (SocketException e) {

            if (null != mListener) {
                mListener.onQueryError(20002);
            }
        } catch (FileNotFoundException e) {

            if (null != mListener) {
                mListener.onQueryError(20002);
            }
        } catch (IOException e) {

            // The more specific IOException subclasses above have to be caught before this one;
            // every network and I/O failure maps to 20002.
            if (null != mListener) {
                mListener.onQueryError(20002);
            }
        } catch (XmlPullParserException e) {

            // XML, parse and JSON errors from WeatherAnswerParser all map to 20004, the same code
            // as a null answer.
            if (null != mListener) {
                mListener.onQueryError(20004);
            }
        } catch (ParseException e) {

            if (null != mListener) {
                mListener.onQueryError(20004);
            }

        } catch (JSONException e) {

            if (null != mListener) {
                mListener.onQueryError(20004);
            }
        } finally {
            // Closing bis also closes the stream beneath it; close failures are swallowed so they
            // cannot mask the outcome already reported.
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                }
            }
            if (instream != null) {
                try {
                    instream.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
