package il.co.evvelia.aipmlib.google;

/**
 * Google Map utilities
 */
public class AL_GoogleUtils {
    /**
     * Only static helpers, so the constructor is private and the class is never instantiated.
     */
    private AL_GoogleUtils(){}
    /**
     * latitude between points in meters
     *
     * @param lat1 first latitude
     * @param lat2 second latitude
     * @return latitude distance in meters
     */
    public static double latDiffToMeters(double lat1, double lat2) {
        // The scale uses the mean latitude of both points. The sign of the result follows lat2 -
        // lat1, so a southward move is negative.
        double avg = (lat1 + lat2) * 0.5;
        // Meters per degree of latitude. At 0° this is 111132.954 - 559.822 + 1.175 = 110574.307.
        // At 45° it is 111132.954 - 1.175 = 111131.779.
        return (lat2 - lat1) * (111132.954 - 559.822 * Math.cos(2 * Math.toRadians(avg)) +
                1.175 * Math.cos(Math.toRadians(avg) * 4));
    }

    /**
     * returns latitude-difference in degrees for given meters at given latitude-point
     * @param meters meters to convert to degrees
     * @param lat1 latitude for conversion
     * @return latitude dif. in degrees
     */
    public static double metersToLatDiff(double meters, double lat1){
        // This is the inverse of latDiffToMeters and uses the same per-degree scale, taken at lat1
        // only.
        return  meters / (111132.954 - 559.822 * Math.cos(2 * Math.toRadians(lat1)) +
                1.175 * Math.cos(Math.toRadians(lat1) * 4));
    }

    /**
     * longitude between points in meters. use average latitude as input
     *
     * @param lng1 first longitude
     * @param lng2 second longitude
     * @param avgLat average latitude
     * @return longitude distance in meters
     */
    public static double lngDiffToMeters(double lng1, double lng2, double avgLat) {
        final double EQUATOR_METERS = 6378137;
        final double POLAR_METERS = 6356752.3142;
        // Cosine of the reduced latitude, atan(tan(lat) * polar/equatorial). At 0° it is 1. At 60°
        // it is about 0.50126.
        double cosLatitude = Math.cos(Math.atan( Math.tan(Math.toRadians(avgLat))*POLAR_METERS/EQUATOR_METERS));
        // Meters per degree of longitude. At 0° this is 6378137 * π / 180 ≈ 111319.49. At 60° it
        // is about 55,800.
        return (lng2 - lng1) * (cosLatitude * EQUATOR_METERS * Math.PI / 180);
    }

    /**
     * returns longitude-difference in degrees for given meters at given latitude-point
     * @param meters meters to convert to degrees
     * @param lng1 latitude for conversion
     * @return longitude dif. in degrees
     */
    public static double metersToLngDiff(double meters, double lng1){
        final double EQUATOR_METERS = 6378137;
        final double POLAR_METERS = 6356752.3142;
        // lng1 is used as a latitude here, as in lngDiffToMeters. Near ±90° the cosine approaches
        // 0, so the returned degrees grow very large.
        double cosLatitude = Math.cos(Math.atan( Math.tan(Math.toRadians(lng1))*POLAR_METERS/EQUATOR_METERS));
        return  meters / ((cosLatitude * EQUATOR_METERS * Math.PI)/180);
    }

    /**
     * air-distance between 2 points
     * @param lat1 latitude of point1
     * @param lng1 longitude of point1
     * @param lat2 latitude of point2
     * @param lng2 longitude of point2
     * @return air-distance in meters
     */
    public static double airDistanceMeters(double lat1, double lng1, double lat2, double lng2){
        // This is a flat-plane approximation. The north and east offsets are the legs of a right
        // triangle, so 3000 m and 4000 m give 5000 m. The signs drop out when squared.
        double vmeter = latDiffToMeters(lat1, lat2);
        double hmeter = lngDiffToMeters(lng1, lng2, (lat1 + lat2) * 0.5);
        return Math.sqrt(vmeter * vmeter + hmeter * hmeter);
    }
}
