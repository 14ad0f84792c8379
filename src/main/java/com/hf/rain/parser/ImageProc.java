/*
 * Loads the native smoothimg library when the class loads and declares one native smoothing method
 * over int arrays.
 */
package com.hf.rain.parser;

public class ImageProc {

  static {
    System.loadLibrary("smoothimg");
  }

  public native void smooth(int []src, int []dst, int width, int height,
                            int kernelSize, int opens, int closes, int grayscales);
}
