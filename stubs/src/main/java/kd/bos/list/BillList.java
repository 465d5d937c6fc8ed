// Stand-in for the host platform's bill list control (the grid of a list form).
package kd.bos.list;

import kd.bos.form.container.Container;

public class BillList extends Container {
}
