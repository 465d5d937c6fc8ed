// Stand-in for the host platform's business event as a subscriber receives it: its source is the
// JSON text the bus delivers (an array whose element 0 holds the published {"data": [...]}).
package kd.bos.bec.model;

public class KDBizEvent {
    private final String source;

    public KDBizEvent(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
