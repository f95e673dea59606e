/*
 * Holds the app's C2D_MESSAGE permission name as a constant string, nested under a permission
 * class.
 */
package uk.me.dreamgenie;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "uk.me.dreamgenie.permission.C2D_MESSAGE";
    }
}
