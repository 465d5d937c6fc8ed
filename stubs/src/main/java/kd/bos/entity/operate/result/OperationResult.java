// Stand-in for the host platform's operation result: successful when no record failed; one
// IOperateInfo per failed record.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(Object pkValue, String message) {
        errors.add(new OperateInfo(pkValue, message));
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + isSuccess() + ", errors=" + errors + "}";
    }

    private static final class OperateInfo implements IOperateInfo {
        private final Object pkValue;
        private final String message;

        private OperateInfo(Object pkValue, String message) {
            this.pkValue = pkValue;
            this.message = message;
        }

        @Override
        public Object getPkValue() {
            return pkValue;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return pkValue + ": " + message;
        }
    }
}
