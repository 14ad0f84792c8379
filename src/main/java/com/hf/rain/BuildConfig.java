package com.hf.rain;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
