package ru.eltelix.apps.android595c9b96929cf;

public final class Manifest {
    /**
     * Permission name strings for this app.
     */
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public static final String C2D_MESSAGE = "casinox_642.permission.C2D_MESSAGE";
    }
}
