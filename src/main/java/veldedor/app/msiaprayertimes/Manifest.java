/*
 * Holds the permission string C2D_MESSAGE, scoped to this app's package, as a constant.
 */
package veldedor.app.msiaprayertimes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="veldedor.app.msiaprayertimes.permission.C2D_MESSAGE";
    }
}
