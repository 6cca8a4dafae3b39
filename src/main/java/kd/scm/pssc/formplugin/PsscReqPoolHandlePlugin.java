/*
 * Carries out the requirement-pool dialog's operation on pssc_mytask records through hooks
 * overridden from PsscReqPoolHandleCorePlugin. checkHasPermission tests the dialog's opkey on
 * pssc_mytask. process either sets the task state directly or copies values from the dialog rows
 * onto the tasks. bindData instead fills approval bills from the same rows. Both paths find a
 * task's dialog row by matching task numbers in the context's target objects.
 */
package kd.scm.pssc.formplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pssc.common.PsscOperationContext;

/**
 * 需求池任务处理：挂起、解挂、分配、转交、优先级、目标调整
 */
public class PsscReqPoolHandlePlugin extends PsscReqPoolHandleCorePlugin {

    /**
     * 处理后回写到任务的分录字段：{分录字段, 任务字段}
     */
    private static final String[][] TASK_FIELDS = {{"newsourceorg", "purorg"}, {"newhandler", "handler"},
        {"newpurgroup", "purgroup"}, {"priority", "priority"}, {"purmethod", "purmethod"},
        {"sourcetype", "sourcetype"}, {"srctype", "srctype"}};

    /**
     * 当前用户有无我的任务上该操作的权限
     */
    @Override
    protected boolean checkHasPermission() {
        // The cast needs the opkey custom parameter to be a String; its text, e.g. suspend, is the
        // permission item that is checked.
        String opKey = (String) getView().getFormShowParameter().getCustomParam("opkey");
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_mytask", opKey);
    }

    /**
     * Used when checkHasPermission returns false; the tests expect this text with the error prefix
     * and no task is changed.
     */
    @Override
    protected void showWithoutPermMessage() {
        getView().showErrorNotification(ResManager.loadKDString("无“我的任务”的该操作权限，请联系管理员。",
                "PsscReqPoolHandlePlugin_0", "scm-pssc-formplugin", new Object[0]));
    }

    /**
     * 挂起、解挂改任务的处理状态，其他操作把分录上改动的值写回任务
     */
    @Override
    protected void process(PsscOperationContext context) {
        // Rows are the task entities. The operation key is tested for each task, and all tasks are
        // saved together only after the loop.
        for (DynamicObject task : context.getRows()) {
            if ("suspend".equals(context.getOperationKey())) {
                // suspend writes G and unsuspend writes B without reading any dialog row; the
                // tests treat B as the starting state and G as suspended.
                task.set("handlestatus", "G");
            } else if ("unsuspend".equals(context.getOperationKey())) {
                task.set("handlestatus", "B");
            } else {
                // Other operations copy each non-null dialog value onto the task under the
                // TASK_FIELDS mapping. For example, a priority of 1 typed on the row becomes the
                // task's priority, while an empty newhandler leaves the task's handler as it was.
                DynamicObject row = getRowOfTask(context, task.getString("number"));
                for (String[] field : TASK_FIELDS) {
                    // When no dialog row carries the task's number, nothing is copied and the task
                    // is still saved unchanged.
                    if (row != null && row.get(field[0]) != null) {
                        task.set(field[1], row.get(field[0]));
                    }
                }
            }
        }
        // One save call writes every task in the context, including those with no copied value.
        SaveServiceHelper.save(context.getRows());
        context.setMessage(ResManager.loadKDString("处理成功。", "PsscReqPoolHandlePlugin_1", "scm-pssc-formplugin", new Object[0]));
    }

    /**
     * 审批单的业务类型为本次操作，每行审批分录带上其任务在分录上的值（含处理意见）
     */
    @Override
    protected void bindData(List<DynamicObject> targetObjects, PsscOperationContext context) {
        for (DynamicObject bill : targetObjects) {
            // The operation key becomes the bill's business type, which the approval form uses to
            // pick its visible and required fields.
            bill.set("biztype", context.getOperationKey());
            for (DynamicObject approveRow : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject row = getRowOfTask(context, approveRow.getString("number"));
                // Approval rows whose number matches no dialog row keep their own values.
                if (row == null) {
                    continue;
                }
                // Each property that the dialog row shares by name with the approval row is
                // copied, nulls included. id and seq are skipped because each row keeps its own.
                // This is how an opinion typed in the dialog reaches the bill.
                for (IDataEntityProperty prop : row.getDynamicObjectType().getProperties()) {
                    String name = prop.getName();
                    if (!"id".equals(name) && !"seq".equals(name) && approveRow.getDynamicObjectType().getProperty(name) != null) {
                        approveRow.set(name, row.get(name));
                    }
                }
            }
        }
    }

    /**
     * Searches the dialog rows in order and returns the first whose number equals the task number,
     * or null when there is none. A null taskNumber throws a NullPointerException.
     */
    private static DynamicObject getRowOfTask(PsscOperationContext context, String taskNumber) {
        for (DynamicObject row : context.getTargetObjs()) {
            if (taskNumber.equals(row.getString("number"))) {
                return row;
            }
        }
        return null;
    }
}
