/*
 * Holds the custom permission names as string constants so other code can refer to them without
 * retyping the literals; each value is the package name, then ".permission.", then the constant's
 * name.
 */
package com.zalvovex;

public final class Manifest {

    public static final class permission {
        public final static String ACCESS_DOWNLOAD_MANAGER =
                "com.zalvovex.permission.ACCESS_DOWNLOAD_MANAGER";

        public final static String ACCESS_DOWNLOAD_MANAGER_ADVANCED =
                "com.zalvovex.permission.ACCESS_DOWNLOAD_MANAGER_ADVANCED";

        public final static String SEND_DOWNLOAD_COMPLETED_INTENTS =
                "com.zalvovex.permission.SEND_DOWNLOAD_COMPLETED_INTENTS";

        public static final String C2D_MESSAGE = "com.zalvovex.permission.C2D_MESSAGE";
    }
}
