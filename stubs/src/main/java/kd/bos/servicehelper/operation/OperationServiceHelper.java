// Stand-in for the platform's operation service helper.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] records, OperateOption option) {
        // The option is ignored here, unlike the platform, which passes it to the operation.
        return Operations.execute(operationKey, entity, records);
    }
}
