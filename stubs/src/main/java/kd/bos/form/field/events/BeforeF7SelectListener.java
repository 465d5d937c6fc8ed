// Stand-in for the host platform's listener called before an F7 (base-data) selection list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
