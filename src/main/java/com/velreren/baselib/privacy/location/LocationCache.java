package com.velreren.baselib.privacy.location;

/**
 * Last location the app learned in this process, kept in memory. Empty until a location is set;
 * readers then fall back to the stored preferences.
 */
public final class LocationCache {
    private static volatile String longitude = "";
    private static volatile String latitude = "";
    private static volatile String biLongitude = "";
    private static volatile String biLatitude = "";

    private LocationCache() {
    }

    public static void setLocation(String lon, String lat) {
        longitude = lon == null ? "" : lon;
        latitude = lat == null ? "" : lat;
    }

    public static void setBiLocation(String lon, String lat) {
        biLongitude = lon == null ? "" : lon;
        biLatitude = lat == null ? "" : lat;
    }

    public static String getLongitude() {
        return longitude;
    }

    public static String getLatitude() {
        return latitude;
    }

    public static String getBiLongitude() {
        return biLongitude;
    }

    public static String getBiLatitude() {
        return biLatitude;
    }
}
