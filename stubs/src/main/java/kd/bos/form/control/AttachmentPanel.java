// Stand-in for the host platform's attachment panel: holds the attachment rows bound to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachmentData = new ArrayList<>();

    /** A fresh, mutable copy of the bound rows, as the client would send them. */
    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> rows = new ArrayList<>(attachmentData.size());
        for (Map<String, Object> row : attachmentData) {
            rows.add(new HashMap<>(row));
        }
        return rows;
    }

    /** Replaces the panel's rows with the given list of row maps. */
    @SuppressWarnings("unchecked")
    public void bindData(Object data) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (data != null) {
            for (Map<String, Object> row : (List<Map<String, Object>>) data) {
                rows.add(new HashMap<>(row));
            }
        }
        this.attachmentData = rows;
    }
}
