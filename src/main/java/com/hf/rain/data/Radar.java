package com.hf.rain.data;

/**
 * One radar frame of a product list: its time label and image URL. path is the downloaded
 * image file, set once the frame has been fetched.
 */
public class Radar {

    private String time;
    private String url;
    public String path;

    public Radar(String time, String url) {
        this.time = time;
        this.url = url;
    }

    public String getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }
}
