package com.priterex.motahar;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
