package com.renlenix.lhings;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
     /**
      * Holds the app's permission name constants; this one begins with a dot.
      */
     public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
    }
}
