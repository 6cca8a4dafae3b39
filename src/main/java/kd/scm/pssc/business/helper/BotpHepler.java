/*
 * Pushes one source bill to a target entity through the conversion rules, then runs an operation
 * on the generated bills. The outcome is gathered in a ReturnResultInfo. showFormByOpResult takes
 * that result and either opens the first generated bill or shows its message. The two are meant to
 * be called in that order, the second reading what the first filled in.
 */
package kd.scm.pssc.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.pssc.business.pojo.ReturnResultInfo;

/**
 * 按转换规则生成下游单据
 */
public class BotpHepler {

    /**
     * 把单据按源单与目标单的转换规则下推（params为自定义参数），再对生成的单据执行操作
     */
    public static ReturnResultInfo botpGenerateTargetBillByBillId(Object billId, String sourceEntity, String targetEntity,
            String operation, Map<String, String> params) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(sourceEntity);
        pushArgs.setTargetEntityNumber(targetEntity);
        pushArgs.getSelectedRows().add(new ListSelectedRow(billId));
        pushArgs.getCustomParams().putAll(params);
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        ReturnResultInfo info = new ReturnResultInfo();
        // The push message is copied before the success check, so a failed push still carries its
        // reason back to the caller.
        info.setMessage(result.getMessage());
        // On a failed push, success keeps its default false and the id list stays empty.
        if (result.isSuccess()) {
            List<DynamicObject> targets = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence,
                    EntityMetadataCache.getDataEntityType(targetEntity));
            // Success and ids come from this operation, not from the push. The message stays the
            // push's message.
            OperationResult operationResult = OperationServiceHelper.executeOperate(operation, targetEntity,
                    targets.toArray(new DynamicObject[0]), null);
            info.setSuccess(operationResult.isSuccess());
            info.getTargetBillIds().addAll(operationResult.getSuccessPkIds());
        }
        return info;
    }

    /**
     * 成功时打开生成的单据（带自定义参数），失败时提示原因
     */
    public static void showFormByOpResult(ReturnResultInfo info, IFormView view, String formId, Map<String, Object> params) {
        // Either a false flag or an empty id list counts as failure, and the message shown is
        // whatever the result carries.
        if (!info.isSuccess() || info.getTargetBillIds().isEmpty()) {
            view.showErrorNotification(info.getMessage());
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Only the first generated bill is opened, even when the operation produced several.
        parameter.setPkId(info.getTargetBillIds().get(0));
        parameter.getCustomParams().putAll(params);
        view.showForm(parameter);
    }
}
