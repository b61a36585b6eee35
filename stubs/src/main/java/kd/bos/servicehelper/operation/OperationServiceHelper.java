// Stand-in for the host platform: runs an operation as the host does. It loads each plug-in class
// by name, lets operation plug-ins add validators, runs every validator on the rows and stops with
// their errors if any row is refused; else, in one transaction, it deletes or saves the rows
// between beginOperationTransaction and endOperationTransaction. An exception rolls back and comes
// back as an error. The thread cache lives for one operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.id.ID;
import kd.bos.servicehelper.QueryServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
        OperateOption option, String... plugInClassNames) {
        OperationResult result = new OperationResult();
        OperateOption operateOption = null == option ? OperateOption.create() : option;
        // Any key other than "delete" saves the rows in this stub, whereas the platform runs
        // whatever operation the entity defines under that key.
        boolean delete = "delete".equals(operationKey);
        try {
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            List<AbstractValidator> validators = new ArrayList<>();
            // This stub builds plug-ins and validators from the class names passed in, whereas the
            // platform reads an operation's plug-ins and validators from the entity's metadata.
            for (String className : plugInClassNames) {
                Object plugIn = Class.forName(className).getDeclaredConstructor().newInstance();
                if (plugIn instanceof AbstractValidator) {
                    validators.add((AbstractValidator) plugIn);
                    continue;
                }
                AbstractOperationServicePlugIn opPlugIn = (AbstractOperationServicePlugIn) plugIn;
                opPlugIn.setOption(operateOption);
                opPlugIn.onAddValidators(new AddValidatorsEventArgs(validators));
                plugIns.add(opPlugIn);
            }
            for (DynamicObject dataEntity : dataEntities) {
                if (!delete && null == dataEntity.getPkValue()) {
                    dataEntity.set("id", ID.genStringIds(1)[0]);
                }
            }
            ExtendedDataEntity[] rows = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            for (AbstractValidator validator : validators) {
                result.getErrors().addAll(validator.validate(rows, operateOption));
            }
            if (!result.isSuccess()) {
                return result;
            }
            DB.transaction(() -> {
                plugIns.forEach(p -> p.beginOperationTransaction(new BeginOperationTransactionArgs(dataEntities)));
                for (DynamicObject dataEntity : dataEntities) {
                    write(entityNumber, dataEntity, delete);
                }
                plugIns.forEach(p -> p.endOperationTransaction(new EndOperationTransactionArgs(dataEntities)));
            });
            Arrays.stream(dataEntities).forEach(d -> result.getSuccessPkIds().add(d.getPkValue()));
        } catch (Exception e) {
            result.getErrors().add(String.valueOf(e.getMessage()));
        } finally {
            ThreadCache.clear();
        }
        return result;
    }

    private static void write(String entityNumber, DynamicObject dataEntity, boolean delete) {
        String table = QueryServiceHelper.table(entityNumber);
        String pk = QueryServiceHelper.column(entityNumber, "id");
        if (delete) {
            DB.execute(DBRoute.basedata, "delete from " + table + " where " + pk + " = ?", dataEntity.getPkValue());
            return;
        }
        Map<String, Object> properties = dataEntity.getProperties();
        List<String> columns = new ArrayList<>(properties.size());
        properties.keySet().forEach(field -> columns.add(QueryServiceHelper.column(entityNumber, field)));
        DB.execute(DBRoute.basedata, "merge into " + table + " (" + String.join(", ", columns) + ") key (" + pk + ") values ("
            + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", properties.values().toArray());
    }
}
