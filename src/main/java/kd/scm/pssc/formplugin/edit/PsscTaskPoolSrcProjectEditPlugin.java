/*
 * Form plugin for a form opened from a parent view to choose sourcetype and srctype for tasks
 * whose ids come from the view's "handle_ids" parameter. On new data each field is pre-filled when
 * all listed tasks share one value. Every operation is cancelled unless the current user passes
 * checkHasPermission. After submit, the chosen values are put into the parent view's custom
 * params, the tasks are pushed through TaskBotpDispatchUtils with the "opkey" parameter, and the
 * form closes.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.TaskBotpDispatchUtils;

public class PsscTaskPoolSrcProjectEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Both listeners route to the same beforeF7Select, which only acts on "srctype"; the
     * sourcetype lookup is left unfiltered.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit sourceType = this.getControl("sourcetype");
        if (sourceType != null) {
            sourceType.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit srcType = this.getControl("srctype");
        if (srcType != null) {
            srcType.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //操作前检查权限，无权限则取消
        if (!checkHasPermission()) {
            showWithoutPermMessage();
            args.setCancel(true);
            return;
        }
    }

    /***
     * 任务池没有“任务管理”的“寻源”权限
     */
    protected void showWithoutPermMessage() {
        getView().showErrorNotification(
            ResManager.loadKDString("无“任务管理”的“寻源”权限，请联系管理员。",
            "PsscTaskPoolSrcProjectEditPlugin_0", "scm-pssc-formplugin", new Object[0]));
    }

    /**
     * 检查用户对应的权限
     *
     * @return boolean
     */
    protected boolean checkHasPermission() {
        // Checks the current user against the "pssc" app, the "pssc_taskmanage" entity and a fixed
        // permission item id.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
            AppMetadataCache.getAppInfo("pssc").getId(), "pssc_taskmanage",
            "3J2NWAYTKOQI");
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // Only submit triggers the push; other operations leave the form open.
        if ("submit".equals(operateKey)) {
            final Set<Long> handleIds =
                PsscCommonUtils.getHandleIdsFromView(this.getView(), "handle_ids");
            final String opKey = (String) PsscCommonUtils.getCustomParamValue(this.getView(), "opkey");
            DynamicObject sourceType = this.getModel().getDataEntity(true).getDynamicObject("sourcetype");
            DynamicObject srcType = this.getModel().getDataEntity(true).getDynamicObject("srctype");
            // The chosen values go into the parent view's custom params before the push is started
            // with that parent view.
            IFormView view = this.getView().getParentView();
            if (sourceType != null) {
                view.getFormShowParameter().getCustomParams().put("sourcetype", sourceType.getPkValue());
            }
            if (srcType != null) {
                view.getFormShowParameter().getCustomParams().put("srctype", srcType.getPkValue());
            }
            TaskBotpDispatchUtils.doPush(view, handleIds.toArray(), opKey);
            // Closes this form once the push has been started.
            this.getView().close();
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        final String sourceMethod = beforeF7SelectEvent.getSourceMethod();
        switch (name) {
            case "srctype":
                // The srctype list is narrowed to types under the chosen sourcetype; without one
                // the lookup is cancelled, and a tip appears only for "setItemByNumber" or
                // "click".
                final DynamicObject sourceType = (DynamicObject)this.getModel().getValue("sourcetype", beforeF7SelectEvent.getRow());
                if (sourceType != null) {
                    final QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(sourceTypeFilter);
                } else {
                    beforeF7SelectEvent.setCancel(true);
                    if ("setItemByNumber".equals(sourceMethod) || "click".equals(sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择“寻源方式”。",
                                "PsscTaskPoolSrcProjectEditPlugin_1", "scm-pssc-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }




    @Override
    public void afterCreateNewData(EventObject e) {
        // Collects the distinct srctype and sourcetype of all listed tasks; a field is pre-filled
        // only when exactly one distinct value exists. For example, srctype values 11 and 11 set
        // 11, while 11 and 12 leave the field empty.
        final Set<Long> handleIds = PsscCommonUtils.getHandleIdsFromView(this.getView(), "handle_ids");
        // try-with-resources closes the DataSet after it has been iterated.
        try (final DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pssc_mytask", "srctype,sourcetype", new QFilter[] {new QFilter("id", "in", handleIds)}, null)) {
            Set<Long> srcTypeSet = new HashSet(1);
            Set<Long> sourceTypeSet = new HashSet(1);
            for (Row row : dataSet) {
                srcTypeSet.add(row.getLong("srctype"));
                sourceTypeSet.add(row.getLong("sourcetype"));
            }
            if (srcTypeSet.size() == 1) {
                this.getView().getModel().setValue("srctype", srcTypeSet.toArray()[0]);
            }
            if (sourceTypeSet.size() == 1) {
                this.getView().getModel().setValue("sourcetype", sourceTypeSet.toArray()[0]);
            }
        }
    }





}
