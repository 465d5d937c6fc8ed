// Stand-in for the host platform's form view: its controls, page cache and services, and the UI
// actions a plugin asks of it.
package kd.bos.form;

import kd.bos.form.control.Control;

public interface IFormView {
    <T extends Control> T getControl(String key);

    Control getRootControl();

    String getEntityId();

    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void setEnable(Boolean enabled, String... keys);

    void updateView(String key);
}
