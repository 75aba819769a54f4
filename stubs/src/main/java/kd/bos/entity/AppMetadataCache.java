// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.entity;

/** Apps are not modelled here: an app's inner id is its number. */
public class AppMetadataCache {
    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
