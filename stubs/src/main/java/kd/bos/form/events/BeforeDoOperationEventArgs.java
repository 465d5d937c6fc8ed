// Stand-in for the host platform's event raised before a form operation runs; its source is the
// operation.
package kd.bos.form.events;

public class BeforeDoOperationEventArgs {
    private final Object source;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }
}
