// Stand-in for the host platform's attachment-permission helper. A user holds a permission item on
// an entity when a perm_orgperm record grants it (any org). allPermissionQuery keeps the user's
// items for the panel in the page cache; hasAttachmentOpPermission reads them there, or looks up
// the current user's when the page has none.
package kd.bos.web.actions.utils;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import standin.Store;

public class FilePremissionUtil {
    private static final String CACHE_KEY = "standin.attachmentperm.";

    private FilePremissionUtil() {
    }

    public static void allPermissionQuery(IPageCache pageCache, String panelKey, long userId, String entityNumber,
                                          IClientViewProxy proxy, IFormView view) {
        pageCache.put(CACHE_KEY + panelKey, String.join(",", permItems(userId, entityNumber)));
    }

    public static boolean hasAttachmentOpPermission(String entityNumber, String permItemId, IFormView view, boolean flag,
                                                    String panelKey, IClientViewProxy proxy) {
        String cached = view.getPageCache().get(CACHE_KEY + panelKey);
        Set<String> items = cached != null ? new LinkedHashSet<>(Arrays.asList(cached.split(",")))
                : permItems(RequestContext.get().getCurrUserId(), entityNumber);
        return items.contains(permItemId);
    }

    private static Set<String> permItems(long userId, String entityNumber) {
        Set<String> items = new LinkedHashSet<>();
        for (DynamicObject grant : Store.select("perm_orgperm", new QFilter[]{new QFilter("user", "=", userId),
                new QFilter("entity", "=", entityNumber)})) {
            items.add(grant.getString("permitem"));
        }
        return items;
    }
}
