/*
 * Exposes one permission name string as a compile-time constant inside a nested permission class.
 */
package casino.classic.grandwin.vegas.slots.free.andriod;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "casino.classic.grandwin.vegas.slots.free.andriod.permission.C2D_MESSAGE";
    }
}
