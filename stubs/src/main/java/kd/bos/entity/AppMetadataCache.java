// Stand-in for the host platform's application cache: applications are bos_app records of the
// in-memory store (number, appid).
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class AppMetadataCache {
    private AppMetadataCache() {
    }

    /** The application with this number, or null. */
    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> apps = Store.select("bos_app", new QFilter[]{new QFilter("number", "=", appNumber)});
        return apps.isEmpty() ? null : new AppInfo(apps.get(0).getString("appid"));
    }
}
