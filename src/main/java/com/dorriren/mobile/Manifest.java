/*
 * Holds string constants naming two app permissions, one for push messages and one for maps.
 */
package com.dorriren.mobile;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.dorriren.mobile.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.dorriren.mobile.MAPS_RECEIVE";
  }
}
