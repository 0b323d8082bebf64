/*
 * Holds one app-supplied configuration in a static field. setAppConfiguration must run before
 * anything calls getInstance, such as the ErrorReport constructor; until then getInstance returns
 * null.
 */
package dk.melnetix.lib.utils;

/**
 * Configuration data that the app library needs.
 */
public abstract class AppConfiguration {

    private static AppConfiguration instance;

    /**
     * Replaces any earlier configuration; passing null clears it.
     */
    public static void setAppConfiguration(AppConfiguration configuration) {
        instance = configuration;
    }

    public static AppConfiguration getInstance() {
        return instance;
    }

    public abstract String getInfoGalleriXmlRpcUrl();

    public abstract String getApiKey();

    public abstract String getCustomerId();

    public abstract void setUiLanguage(String language);

    public abstract String getUiLanguage();

    public abstract void setContentLanguage(String language);

    public abstract String getContentLanguage();

    public abstract String getGalleryId();

    public abstract int getInfoGalleriModelRefreshInterval();
}
