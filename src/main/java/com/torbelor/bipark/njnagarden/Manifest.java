/*
 * Declares the app's custom JPUSH_MESSAGE permission name as a string constant.
 */
package com.torbelor.bipark.njnagarden;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.torbelor.bipark.njnagarden.permission.JPUSH_MESSAGE";
  }
}
