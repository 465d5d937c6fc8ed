// Stand-in for the host platform's form operation, with the options it runs under.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    private final OperateOption option = new OperateOption();

    public OperateOption getOption() {
        return option;
    }
}
