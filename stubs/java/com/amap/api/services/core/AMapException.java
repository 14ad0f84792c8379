// Stand-in for the AMap SDK (services): not the real SDK, written from the app's callers only.
package com.amap.api.services.core;

public class AMapException extends Exception {

    public AMapException(String message, Throwable cause) {
        super(message, cause);
    }
}
