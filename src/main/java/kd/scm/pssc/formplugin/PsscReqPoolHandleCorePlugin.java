/*
 * Drives the confirm step of a page that handles selected requirement-pool tasks, which are rows
 * of pssc_mytask found from the page's "handle_ids" and "opkey" parameters. Before confirm, it
 * checks permission through the subclass and runs business checks. Unless the operation key
 * contains "suspend", it also asks the purchase-application service whether any linked application
 * is being changed, and any problem cancels the operation. After a successful confirm, it rebuilds
 * the context and either lets the subclass process the tasks or pushes them into pssc_task_approve
 * bills, which it saves, submits and may audit. It then writes the outcome to the "result" field
 * and may refresh the parent page and close this one. No state is kept in fields, because each
 * step calls initContext, which loads the tasks from the database again.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.ParamUtil;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 需求池任务处理抽象基类
 */
public abstract class PsscReqPoolHandleCorePlugin extends AbstractFormPlugin {

    /** 日志 */
    private static final Log logger = LogFactory.getLog(PsscReqPoolHandleCorePlugin.class);

    /** 页面初始化 */
    @Override
    public void afterCreateNewData(final EventObject e) {
        // Builds a fresh context and fills the entry rows' default values from the loaded tasks.
        initPage();
    }

    /** 处理操作前事件 */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the operate source, and only "confirm" is checked here, so
        // every other operation passes straight through.
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("confirm".equals(operate)) {
            // 检查用户权限
            if (!checkHasPermission()) {
                showWithoutPermMessage();
                args.setCancel(true);
            } else {
                // Read straight from the show parameter, while initContext reads the same "opkey"
                // through a helper.
                String opKey = (String) getView().getFormShowParameter().getCustomParam("opkey");
                // May already cancel the operation and show its own notice, but the change-status
                // check below still runs, so both notices can appear.
                preDealValidate(args, opKey);
                // A plain substring test, so an "unsuspend" key also skips the change-status
                // check.
                if (!StringUtils.contains(opKey, "suspend")) {
                    // 校验采购申请是否变更中
                    DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                    // The set sends each application id to the service once. The map keeps one id
                    // per task number, and a repeated number keeps the last id.
                    Set<Long> applyIdSet = new HashSet<>(16);
                    Map<String, Long> taskNumberApplyIdMap = new HashMap<>(16);
                    for (DynamicObject dynamicObject : entryentity) {
                        String applyid = dynamicObject.getString("applyid");
                        // applyid must hold a numeric string, because parseLong throws otherwise,
                        // and this loop sits outside the try below.
                        applyIdSet.add(Long.parseLong(applyid));
                        taskNumberApplyIdMap.put(dynamicObject.getString("number"), Long.parseLong(applyid));
                    }
                    try {
                        // 调用采购申请的查询申请单的“变更状态”是否变更中的方法
                        Object result = DispatchServiceHelper.invokeBizService("scmc", "pm", "PurApplyService",
                                "getPurApplyChangeStatus", new Object[] {applyIdSet});
                        // Only a Map result is examined, read as application id to "is changing".
                        // Any other result lets the operation go on.
                        if (result instanceof Map) {
                            @SuppressWarnings("unchecked")
                            Map<Long, Boolean> resultMap = (Map<Long, Boolean>) result;
                            Iterator<Map.Entry<String, Long>> iterator = taskNumberApplyIdMap.entrySet().iterator();
                            List<String> tasknumberlist = new ArrayList<>(taskNumberApplyIdMap.size());
                            while (iterator.hasNext()) {
                                Map.Entry<String, Long> next = iterator.next();
                                Long applyId = next.getValue();
                                // A missing or false flag counts as not changing. For example,
                                // T1→100 and T2→200 with {100=true, 200=false} collects only T1.
                                Boolean isChanging = resultMap.get(applyId);
                                if (isChanging != null && isChanging) {
                                    tasknumberlist.add(next.getKey());
                                }
                            }
                            if (!tasknumberlist.isEmpty()) {
                                args.setCancel(true);
                                // The message is the "任务" text, then the task numbers joined with
                                // "、", then the changing-application text.
                                StringBuilder message = new StringBuilder();
                                message.append(ResManager.loadKDString("任务", "PsscReqPoolHandleCorePlugin_3",
                                        "scm-pssc-formplugin", new Object[0]))
                                        .append(StringUtils.join(tasknumberlist.toArray(), "、"))
                                        .append(ResManager.loadKDString("采购任务关联的采购申请正在变更中，不允许操作。",
                                                "PsscReqPoolHandleCorePlugin_4", "scm-pssc-formplugin", new Object[0]));
                                getView().showTipNotification(message.toString());
                            }
                        }
                    } catch (Exception e) {
                        // Any failure of the remote call or of reading its result cancels the
                        // operation, and the message is only logged, not shown to the user.
                        String msg = ResManager.loadKDString("查询申请单的“变更状态”失败。",
                                "PsscReqPoolHandleCorePlugin_5", "scm-pssc-formplugin", new Object[0]);
                        logger.error(msg, e);
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * 前置业务检查
     */
    private void preDealValidate(final BeforeDoOperationEventArgs args, final String opKey) {
        // 初始化上下文
        PsscOperationContext context = initContext();
        // 表体待办系统来源条目ID
        List<String> srcentryidList = new ArrayList<String>(context.getRows().length);
        // Every row's srcentryid goes into one list, and each check below receives that whole
        // list.
        for (DynamicObject task : context.getRows()) {
            srcentryidList.add(task.getString("srcentryid"));
        }
        // 错误信息
        StringBuilder mes = new StringBuilder();

        // The parent view's type decides the bill form id. If the parent is neither a ListView nor
        // a FormView, the id stays null and the per-task branch runs.
        IFormView parentView = this.getView().getParentView();
        String billFormId = null;
        if (parentView instanceof ListView) {
            billFormId = ((ListView) parentView).getBillFormId();
        } else if (parentView instanceof FormView) {
            billFormId = ((FormView) parentView).getFormId();
        }
        // Opened from pssc_mytask, the tasks are checked as one batch against the current user.
        // Otherwise each task is checked on its own.
        if (StringUtils.equals(billFormId, "pssc_mytask")) {
            if ("unsuspend".equals(opKey)) {
                PsscCommonUtils.businessCheckInUnsuspend(context.getRows(), srcentryidList,
                        RequestContext.get().getCurrUserId(), mes);
            } else {
                PsscCommonUtils.businessCheck(context.getRows(), srcentryidList, RequestContext.get().getCurrUserId(),
                        mes);
            }
        } else {
            // 循环获取任务单据业务校验
            for (DynamicObject task : context.getRows()) {
                // Any key other than "unsuspend", null included, takes the suspend checks. Both
                // paths finish with the approval check.
                if (!"unsuspend".equals(opKey)) {
                    // 挂起任务业务检查
                    PsscCommonUtils.businessCheckSuspend(task, srcentryidList, mes);
                    PsscCommonUtils.checkApprove(task, srcentryidList, mes);
                } else {
                    // 针对解挂任务业务检查
                    PsscCommonUtils.businessUnsuspend(task, srcentryidList, mes);
                    PsscCommonUtils.checkApprove(task, srcentryidList, mes);
                }
            }
        }
        // 如果有错误信息就提示
        if (mes.length() != 0) {
            // Every check appends to the same builder, so any text at all cancels the operation.
            // The notice stays for 10000 ms.
            args.setCancel(true);
            this.getView().showTipNotification(mes.toString(), 10000);
        }
    }

    /**
     * 用户无权限提示
     */
    protected abstract void showWithoutPermMessage();

    /**
     * 判断用户是否有权限
     */
    protected abstract boolean checkHasPermission();

    /** 处理操作后事件 */
    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (opKey) {
        case "confirm":
            // Both the operation result and a freshly loaded context must succeed. The context
            // fails when no pssc_mytask rows match the handle ids.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 获取共有属性上下文
                PsscOperationContext context = initContext();
                if (context.isSucced()) {
                    // 处理任务单
                    handleTask(context);
                }
            }
            break;
        default:
        }

    }

    /**
     * 处理任务单
     */
    private void handleTask(final PsscOperationContext context) {
        // 判断是否启用审批流
        boolean ifapprove = isIfapprove(context);
        // An enabled approval config for this operation key sends the tasks through the approval
        // bill. Without one, the subclass does the work in process.
        if (!ifapprove) {
            process(context);
        } else {
            doApprove(context);
        }
        // The context message is written even when it is null, in which case the field is set to
        // null.
        getModel().setValue("result", context.getMessage());
        // Hiding the confirm button keeps this page from running confirm again on the same tasks.
        this.getView().setVisible(Boolean.FALSE, "confirm");
        // 向父页面发送刷新
        if (getModel().getDataEntity().getBoolean("isautorefresh")) {
            // The parent is looked up by its page id. sendFormAction pushes the refresh it
            // triggered to the client.
            IFormView parentView =
                    this.getView().getView(this.getView().getFormShowParameter().getParentPageId());
            if (parentView != null) {
                parentView.invokeOperation("refresh");
                this.getView().sendFormAction(parentView);
            }
        }
        // 自动关闭本页面
        if (getModel().getDataEntity().getBoolean("isautoclose")) {
            // Notices go to the parent page because this page closes next. It closes even when
            // there is no message.
            if (null != context.getMessage()) {
                if (!context.isSucced()) {
                    getView().getParentView().showErrorNotification(context.getMessage().toString());
                } else {
                    getView().getParentView().showSuccessNotification(context.getMessage().toString());
                }
            }
            this.getView().close();
        }
    }

    /**
     * 判断是否启用审批流
     */
    private boolean isIfapprove(final PsscOperationContext context) {
        // Approval counts as enabled only when one pssc_approve_config row has a number equal to
        // the operation key, enable "1", status "C" and ifapprove "1".
        String operationKey = context.getOperationKey();
        QFilter filter = new QFilter("number", "=", operationKey);
        filter.and(new QFilter("enable", "=", "1"));
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("ifapprove", "=", "1"));
        return QueryServiceHelper.exists("pssc_approve_config", filter.toArray());
    }

    /**
     * 审批流处理
     */
    private void doApprove(final PsscOperationContext context) {
        DynamicObject[] rows = context.getRows();
        // 上下游参数
        PushArgs pushArgs = new PushArgs();
        // 传递自定义参数
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Read under the key "customParam" but forwarded as a string under "customParm", so the
        // conversion rule must read that spelling.
        Object customParam = customParams.get("customParam");
        if (customParam != null) {
            pushArgs.getCustomParams().put("customParm", String.valueOf(customParam));
        }
        // 是否有下推到目标单据的权限
        pushArgs.setHasRight(false);
        // 生成下游单据后是否直接保存
        pushArgs.setAutoSave(true);
        // 是否生成转换报告
        pushArgs.setBuildConvReport(false);
        // 源单标识
        pushArgs.setSourceEntityNumber("pssc_mytask");
        // 目标单标识
        pushArgs.setTargetEntityNumber("pssc_task_approve");
        // 调用下推规则
        pushArgs.setRuleId("1899386622890433536");
        // 待下推的单据数据包
        List<ListSelectedRow> selectedRowList = new ArrayList<>(8);
        // Each task goes into the push only by its primary key, and the push reads the source data
        // itself.
        for (DynamicObject row : rows) {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(row.getLong("id"));
            selectedRowList.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(selectedRowList);
        // 执行下推操作，返回下推结果
        ConvertOperationResult result;
        try {
            result = ConvertServiceHelper.push(pushArgs);
        } catch (Exception e) {
            String logMsg = ResManager.loadKDString("生成任务审批单失败，请联系管理员。", "PsscReqPoolHandleCorePlugin_0",
                    "scm-pssc-formplugin", new Object[0]);
            // A push exception is logged and the context is marked failed with this message.
            logger.error(logMsg + e.getMessage());
            context.setMessage(logMsg);
            context.setSucced(false);
            return;
        }
        // Target metadata is needed to load the bill objects that the push generated.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("pssc_task_approve");
        if (result.isSuccess()) {
            // 获取生成的单据
            List<DynamicObject> targetObjects = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
            // 需求池我的任务绑定数据
            bindData(targetObjects, context);
            // 保存、提交生成的任务审批单
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", "pssc_task_approve",
                    targetObjects.toArray(new DynamicObject[0]), null);
            // Submit runs after save on the same objects. A failed step marks the context failed
            // with its message and stops here.
            if (isFailed(saveResult, context)) {
                return;
            }
            OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pssc_task_approve",
                    targetObjects.toArray(new DynamicObject[0]), null);
            if (isFailed(submitResult, context)) {
                return;
            }
            // The bill parameter decides the last step. When it is true, the bills are audited at
            // once and the tasks' approvestatus is not touched here. When it is false, the tasks
            // are marked as in approval.
            Boolean submitandaudit =
                    (Boolean) ParamUtil.getBillParam("pssc_task_approve", "submitandaudit");
            if (submitandaudit) {
                OperationResult auditResult = OperationServiceHelper.executeOperate("audit", "pssc_task_approve",
                        targetObjects.toArray(new DynamicObject[0]), null);
                if (isFailed(auditResult, context)) {
                    return;
                }
                // 执行成功
                String successMessage = ResManager.loadKDString("处理成功。", "PsscReqPoolHandleCorePlugin_2",
                        "scm-pssc-formplugin", new Object[0]);
                context.setMessage(successMessage);
            } else {
                // 更新任务状态
                saveTaskStatus(context);
                // 已提交
                String successMessage = ResManager.loadKDString("已提交审批。", "PsscReqPoolHandleCorePlugin_1",
                        "scm-pssc-formplugin", new Object[0]);
                context.setMessage(successMessage);
            }
        } else {
            // This branch handles a push that reported failure without throwing, and it keeps the
            // push's own message.
            context.setMessage(result.getMessage());
            context.setSucced(false);
        }
    }

    /**
     * 操作失败时，上下文记下失败信息
     */
    private boolean isFailed(OperationResult operationResult, PsscOperationContext context) {
        // Returns true on failure after copying the message into the context and marking it
        // failed. On success the context is left unchanged.
        if (!operationResult.isSuccess()) {
            context.setMessage(operationResult.getMessage());
            context.setSucced(false);
        }
        return !operationResult.isSuccess();
    }

    /**
     * 更新状态为审批流中
     */
    private void saveTaskStatus(PsscOperationContext context) {
        DynamicObject[] rows = context.getRows();
        for (DynamicObject row : rows) {
            // "A" is set on the loaded task objects, and the batch is saved in one call.
            row.set("approvestatus", "A");
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * 需求池我的任务绑定数据
     */
    protected abstract void bindData(final List<DynamicObject> targetObjects, final PsscOperationContext context);

    /**
     * 子页面定制（抽象）
     */
    protected abstract void process(final PsscOperationContext context);

    /** 页面初始化 */
    private void initPage() {
        // 获取共有属性初始化上下文
        PsscOperationContext context = initContext();
        // "opinion" is excluded so that any opinion already on the entry rows is not overwritten
        // by default values.
        Set<String> excludeFields = new HashSet<>();
        excludeFields.add("opinion");
        PsscCommonUtils.setEntryDefaultValue(context.getView(), "entryentity", excludeFields,
                context.getRows());
    }

    /**
     * 初始化共有属性上下文信息
     */
    protected PsscOperationContext initContext() {
        // A new context is built on each call, so the checks before confirm and the processing
        // after it each see the tasks as stored at that moment.
        PsscOperationContext context = new PsscOperationContext();
        Set<Long> handleIds = PsscCommonUtils.getHandleIdsFromView(getView(), "handle_ids");
        context.setHandleIds(handleIds);
        String opKey = (String) PsscCommonUtils.getCustomParamValue(getView(), "opkey");
        context.setOperationKey(opKey);
        context.setView(getView());
        // The tasks are found by primary key among the handle ids.
        QFilter qfilter = new QFilter("id", "in", context.getHandleIds());
        DynamicObject[] rows = PsscCommonUtils.loadBillObjsByQFilter("pssc_mytask", qfilter);
        // When nothing is found, the context is marked failed and its rows and target objects are
        // left unset.
        if (null == rows || rows.length == 0) {
            context.setSucced(false);
        } else {
            // The target objects are this page's own entry rows, not the loaded task bills.
            DynamicObjectCollection targetCols = getModel().getEntryEntity("entryentity");
            context.setTargetObjs(targetCols);
            context.setRows(rows);
        }
        return context;
    }

}
