// Stand-in for the host platform: what an operation did, the pks it wrote or the errors that stopped it.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    /**
     * One string a refused row: its bill no, or its pk where none was set, then the message.
     */
    public List<String> getErrors() {
        return errors;
    }
}
