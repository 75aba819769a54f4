// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.dataentity.resource;

/** Gives the text as written. */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
