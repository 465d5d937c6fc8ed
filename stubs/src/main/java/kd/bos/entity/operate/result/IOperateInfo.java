// Stand-in for the host platform's message about one record of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
