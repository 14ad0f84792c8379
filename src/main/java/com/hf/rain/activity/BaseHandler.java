/*
 * Empty Handler subclass used as the map screen's UI message handler.
 */
package com.hf.rain.activity;

import android.os.Handler;

public class BaseHandler extends Handler {
}
