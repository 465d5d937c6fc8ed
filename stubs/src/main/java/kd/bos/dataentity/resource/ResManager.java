// Stand-in for the host platform's localised text lookup: there are no resource bundles, so the
// default text is the text.
package kd.bos.dataentity.resource;

public class ResManager {
    private ResManager() {
    }

    public static String loadKDString(String defaultText, String resourceId, String systemType, Object... args) {
        return defaultText;
    }
}
