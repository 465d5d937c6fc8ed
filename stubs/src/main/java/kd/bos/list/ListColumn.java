// Stand-in for the host platform's list column control.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListColumn extends Control {
}
