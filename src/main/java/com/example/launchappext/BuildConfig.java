package com.example.launchappext;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
