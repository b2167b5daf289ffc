/*
 * Declares custom permission name strings in a nested permission class, shaped like Android's
 * generated Manifest class.
 */
package com.fenravio.library;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenravio.library.permission.C2D_MESSAGE";
        public static final String UA_DATA = "com.fenravio.library.permission.UA_DATA";
    }
}
