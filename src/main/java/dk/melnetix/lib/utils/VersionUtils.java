/*
 * Keeps the app version and its nickname in static fields, set at startup and read by ErrorReport.
 * Until the setters run, the getters return "0.0.0" and "No nick".
 */
package dk.melnetix.lib.utils;

/**
 * Utility class allowing static access to the current app version
 */
public class VersionUtils {

    private static String version = "0.0.0";
    private static String versionNickName = "No nick";

    public static void setVersion(String version) {
        VersionUtils.version = version;
    }

    public static void setVersionNickName(String nick) {
        VersionUtils.versionNickName = nick;
    }

    public static String getVersion() {
        return version;
    }

    public static String getVersionNickName() {
        return versionNickName;
    }

}
