/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package vn.m1s.mkid;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "vn.m1s.mkid.permission.C2D_MESSAGE";
    }
}
