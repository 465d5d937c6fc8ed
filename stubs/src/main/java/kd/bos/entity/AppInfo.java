// Stand-in for the host platform's application description (a bos_app record of the store).
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
