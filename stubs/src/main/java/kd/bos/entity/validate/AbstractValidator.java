// Stand-in for the host platform: the base of an operation's validators; an error refuses its row.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private final List<String> errors = new ArrayList<>();

    public abstract void validate();

    public OperateOption getOption() {
        return option;
    }

    /**
     * Records an error on a row, labelled by its bill no, or its pk where none was set.
     */
    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        String label = null == dataEntity.getBillNo() ? String.valueOf(dataEntity.getBillPkId()) : dataEntity.getBillNo();
        errors.add(label + ": " + message);
    }

    /**
     * The host's call: validates the rows under the option and returns the errors.
     */
    public List<String> validate(ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.dataEntities = dataEntities;
        this.option = option;
        validate();
        return errors;
    }
}
