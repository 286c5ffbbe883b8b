/*
 * Holds a single permission name as a string constant.
 */
package net.valvafen.autolaunch;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="net.valvafen.autolaunch.permission.C2D_MESSAGE";
    }

}
