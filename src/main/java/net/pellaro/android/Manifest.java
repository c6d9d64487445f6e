/*
 * Holds the C2D_MESSAGE custom permission name as a string constant for lookups in code.
 */
package net.pellaro.android;

public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "net.pellaro.android_full.permission.C2D_MESSAGE";
   }
}
