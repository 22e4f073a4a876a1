/*
 * Declares the name string of the app's custom JPUSH_MESSAGE permission as a constant.
 */
package com.dratalin.hulizhushou;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.dratalin.hulizhushou.permission.JPUSH_MESSAGE";
  }
}
