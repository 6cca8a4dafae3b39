/*
 * Builds the parameters that open the mall purchase page in a new main tab after a task operation
 * succeeds.
 */
package kd.scm.pssc.business.helper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 商城采购
 */
public class PsscMalHelper {

    /**
     * 打开商城采购页面的参数：操作的任务及其来源申请行（selectedRows）；没有操作的任务时为null
     */
    public static FormShowParameter getMalPurchaseShowParameter(AfterDoOperationEventArgs e) {
        List<Object> taskIds = e.getOperationResult().getSuccessPkIds();
        // The operation's successful primary keys are the tasks; with none, the caller gets null
        // and opens nothing.
        if (taskIds.isEmpty()) {
            return null;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pssc_malpurchase");
        // Only the first successful task is passed, even when several succeeded.
        showParameter.setCustomParam("taskid", taskIds.get(0));
        // selectedRows comes from the operation's option variables, so the event source must be a
        // FormOperate.
        showParameter.setCustomParam("selectedRows", ((FormOperate) e.getSource()).getOption().getVariableValue("selectedRows"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return showParameter;
    }
}
