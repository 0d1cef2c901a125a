/*
 * Holds the fully qualified name of the C2D_MESSAGE permission.
 */
package com.wellaza.townkins;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.wellaza.townkins.permission.C2D_MESSAGE";
  }
}
