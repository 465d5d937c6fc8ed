// Part of the host stand-in: a plain form view that the host would hand to the module's form
// helpers. It serves controls by key (those added under its root container) and a page cache, and
// records what the helpers ask of it: forms shown, notifications and enable flags.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

public class FormView implements IFormView {
    private final String entityId;
    private final Container root = new Container();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> errorNotifications = new ArrayList<>();
    private final List<String> tipNotifications = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();

    public FormView(String entityId) {
        this.entityId = entityId;
        root.setKey("root");
    }

    /** Puts a control under the root container and registers it, and any controls inside it, by key. */
    public void addControl(Control control) {
        root.getItems().add(control);
        register(control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public Control getRootControl() {
        return root;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public <T> T getService(Class<T> type) {
        return null;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }
        };
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    @Override
    public void showTipNotification(String message) {
        tipNotifications.add(message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void updateView(String key) {
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }

    /** The last enable flag set for a key, or null if none was set. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    private void register(Control control) {
        controls.put(control.getKey(), control);
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                register(item);
            }
        }
    }
}
