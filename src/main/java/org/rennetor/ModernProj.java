/*
 * Exposes a native library, loaded once when the class initializes, through static methods that
 * each pass their arguments unchanged to a native counterpart. describe is the one method that
 * shapes the result: it turns the native string array into an immutable CrsInfo. The private
 * constructor means the class is only ever used statically.
 */
package org.rennetor;

/**
 * JNI-backed access to the native PROJ library.
 */
@SuppressWarnings("all")
public final class ModernProj {

    static {
        // A missing library makes the first use of this class fail during class initialization,
        // before any method runs.
        System.loadLibrary("proj");
    }

    private ModernProj() {
    }

    public static String getVersion() {
        return getVersionNative();
    }

    public static CrsInfo describe(String crsSpec) {
        String[] parts = describeNative(crsSpec);
        // The native side must return exactly five strings, in the order name, type, WKT1, WKT2,
        // PROJ string; a null or wrongly sized array yields null, so callers must null-check.
        if (parts == null || parts.length != 5) {
            return null;
        }
        // The caller's spec itself becomes authId; nothing from the native result is used for it.
        return new CrsInfo(crsSpec, parts[0], parts[1], parts[2], parts[3], parts[4]);
    }

    public static boolean transform(String sourceSpec, String targetSpec, double[] xyz, int offset, int count, int stride) {
        return transformNative(sourceSpec, targetSpec, xyz, offset, count, stride);
    }

    public static double verticalGridShift(String targetSpec, double longitudeDegrees, double latitudeDegrees, double ellipsoidalHeight, boolean forward) {
        return verticalGridShiftNative(targetSpec, longitudeDegrees, latitudeDegrees, ellipsoidalHeight, forward);
    }

    private static native String getVersionNative();

    private static native String[] describeNative(String crsSpec);

    private static native boolean transformNative(String sourceSpec, String targetSpec, double[] xyz, int offset, int count, int stride);

    private static native double verticalGridShiftNative(String targetSpec, double longitudeDegrees, double latitudeDegrees, double ellipsoidalHeight, boolean forward);

    public static final class CrsInfo {
        private final String authId;
        private final String name;
        private final String type;
        private final String wkt1;
        private final String wkt2;
        private final String projString;

        private CrsInfo(String authId, String name, String type, String wkt1, String wkt2, String projString) {
            this.authId = authId;
            this.name = name;
            this.type = type;
            this.wkt1 = wkt1;
            this.wkt2 = wkt2;
            this.projString = projString;
        }

        public String getAuthId() {
            return authId;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }

        public String getWkt1() {
            return wkt1;
        }

        public String getWkt2() {
            return wkt2;
        }

        public String getProjString() {
            return projString;
        }

        public boolean isGeographic2d() {
            return "GEOGRAPHIC_2D_CRS".equals(type);
        }

        public boolean isProjected2d() {
            // Derived projected types count as projected too, so both type strings return true.
            return "PROJECTED_CRS".equals(type) || "DERIVED_PROJECTED_CRS".equals(type);
        }

        /**
         * Any other type string, including a null type, gives false.
         */
        public boolean isSupportedForSurvey() {
            return isGeographic2d() || isProjected2d();
        }
    }
}
