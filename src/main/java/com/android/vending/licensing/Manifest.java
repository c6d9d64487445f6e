package com.android.vending.licensing;

/**
 * Permission name constant; the value is identical to the one in net.pellaro.android.Manifest.
 */
public final class Manifest {
   public static final class permission {
      public static final String C2D_MESSAGE = "net.pellaro.android_full.permission.C2D_MESSAGE";
   }
}
