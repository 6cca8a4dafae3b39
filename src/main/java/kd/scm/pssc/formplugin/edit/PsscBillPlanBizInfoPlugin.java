/*
 * Keeps a bill's planner fields consistent: operator, operator group and department. When a new
 * bill is created, it fills them with the default plan-group operator for the bill's org and the
 * current user. Changing the operator or the group cascades to the other fields. Before the lookup
 * for operator, group, department or material opens, it requires an org and narrows the list. All
 * state lives in the data model, and the cascades run between beginInit and endInit so that their
 * own assignments do not fire the change handler again.
 */
package kd.scm.pssc.formplugin.edit;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.common.utils.PmFormUtil;
import kd.scm.pssc.common.utils.PsscParamUtil;

/**
 * 计划员对计划单/采购申请的业务维护
 */
public class PsscBillPlanBizInfoPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private final Log log = LogFactory.getLog(PsscBillPlanBizInfoPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // The plugin registers itself as the before-lookup listener on each of these four
        // controls, and each one is null-checked so a form that does not place that field still
        // opens.
        super.registerListener(e);
        IFormView view = this.getView();
        BasedataEdit operatorGroupEdit = view.getControl("operatorgroup");//操作组
        if (operatorGroupEdit != null) {
            operatorGroupEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit operatorEdit = view.getControl("operator");//计划员
        if (operatorEdit != null) {
            operatorEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit deptEdit = view.getControl("opdept");//部门
        if (deptEdit != null) {
            deptEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit material = view.getControl("materialmasterid");//物料
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org no default lookup is possible, so a new bill keeps empty planner fields.
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        long userId = UserServiceHelper.getCurrentUserId();
        // The default is looked up for this org, the current user and the plan group type, and the
        // returned map is read by the key "operator".
        Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(orgId, userId, OperatorGrpTypeEnum.PLANGRP.getValue());
        if (!operatorAndGroup.isEmpty()) {
            DynamicObject operator = operatorAndGroup.get("operator");
            if (operator != null) {
                model.setValue("operator", operator.getPkValue());
                // The group comes from the operator record, but the department comes from the
                // current user's main org, not from the operator's linked user as in
                // changeOperator.
                model.setValue("operatorgroup", operator.get("operatorgrpid"));
                Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                model.setValue("opdept", deptId);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // 获取变化值
        final ChangeData[] changeSet = e.getChangeSet();
        // Each return below ends the whole handler, not just this iteration, so no later change
        // rows are examined once an unchanged one is found.
        for (int i = 0; i < changeSet.length; i++) {
            final ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            if (newValue == null && oldValue == null) {
                return;
            } else if (newValue != null && newValue.equals(oldValue)) {
                return;
            } else if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject &&
                    ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                return;
            } else if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal &&
                    ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                return;
            }
            // Only the operator group and the operator cascade; other fields pass through with no
            // action.
            switch (fieldName) {
                case "operatorgroup":
                    changeOperatorGroup(newValue);
                    break;
                case "operator":
                    changeOperator(newValue);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // The four guarded fields all fall through to default once the org check passes, so the
        // guard is their only shared step.
        switch (fieldKey) {
            case "operator":
            case "operatorgroup":
            case "opdept":
            case "materialmasterid":
                //组织为空，不允许做其他
                if (org == null) {
                    // The lookup is cancelled and a tip is shown, because every filter below
                    // depends on the org.
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需求组织。", "RequireApplyQueryPlugin_1", "scm-pssc-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
            default:
                break;
        }
        Long orgId = (Long) org.getPkValue();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (fieldKey) {
            case "operator"://计划员
                // The operator list is restricted to operators valid for this org.
                QFilter operatorFilter = PmFormUtil.getOperatorQFilter(org);
                showParameter.getListFilterParameter().getQFilters().add(operatorFilter);
                break;
            case "operatorgroup"://计划员组
                DynamicObject operator = (DynamicObject) model.getValue("operator");
                if (operator == null) {
                    // Filtering on id 0 leaves the group list empty until an operator is chosen,
                    // which forces the operator to be picked first.
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0));//计划员为空时，计划员组显示的数据即不合法
                    break;
                }
                QFilter groupTypeFilter = new QFilter("operatorgrouptype", "=", OperatorGrpTypeEnum.PLANGRP.getValue());//计划组
                QFilter operatorEntryFilter = new QFilter("entryentity.id", "=", operator.getPkValue());//计划员
                // Only plan-type groups whose entry rows contain the chosen operator's id are
                // listed.
                showParameter.getListFilterParameter().getQFilters().add(groupTypeFilter.and(operatorEntryFilter));
                break;
            case "opdept"://部门
                ReqApplyBillHelper.beforeDept(showParameter, model.getDataEntity(), "opdept");
                break;
            case "materialmasterid":
                // The material restriction applies only when this org's plan material control
                // parameter is on.
                Boolean operMatControl = PsscParamUtil.isPlanMaterialCtl(orgId);
                if(operMatControl){
                    // The data control service builds a filter from the whole bill for the
                    // requirement bill's entry material field, and when it returns null the
                    // material list is left unfiltered.
                    QFilter allowMaterialQFilter = (QFilter)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "DataCtrlService",
                            "getQfilter",
                            new Object[]{this.getModel().getDataEntity(true), "pm_requirapplybill","billentry.materialmasterid"});
                    if (allowMaterialQFilter!=null){
                        showParameter.getListFilterParameter().getQFilters().add(allowMaterialQFilter);
                    }
                }
                break;

        }
    }

    /**
     * 改变操作组
     *
     * @param newValue：改变后的值
     */
    private void changeOperatorGroup(Object newValue) {
        // Only clearing the group matters: a new non-null group leaves the operator as it is.
        if (newValue == null) {//操作组为空时，计划员也要为空
            // The operator is cleared in init mode so that changeOperator does not run and reset
            // the group and department a second time.
            this.getModel().beginInit();//赋值期间不触发值变更事件
            this.getModel().setValue("operator", null);//计划员
            this.getModel().endInit();
            // Values set in init mode are not shown until the field is refreshed explicitly.
            this.getView().updateView("operator");//更新新视图数据
            // The department is cleared outside init mode, so its normal change events still fire.
            this.getModel().setValue("opdept", null);//部门
        }
    }

    /**
     * 改变计划员
     *
     * @param newValue：改变后的值
     */
    private void changeOperator(Object newValue) {
        Long deptID = null;
        // The whole cascade runs in init mode; otherwise setting the group to null would trigger
        // changeOperatorGroup, which clears the operator again.
        this.getModel().beginInit();
        if (newValue instanceof DynamicObject) {
            DynamicObject operator = (DynamicObject) newValue;
            this.getModel().setValue("operatorgroup", operator.get("operatorgrpid"));
            // The department follows the main org of the operator's linked user, and an operator
            // with no linked user leaves the department null.
            Long userID = operator.get("operatorid") != null ? (Long) ((DynamicObject) operator.get("operatorid")).getPkValue() : null;
            if (userID != null) {
                deptID = UserServiceHelper.getUserMainOrgId(userID);
            }
        } else {
            this.getModel().setValue("operatorgroup", null);
        }
        // When the operator is cleared, deptID is still null, so the department is cleared too.
        this.getModel().setValue("opdept", deptID);
        this.getModel().endInit();
        // Both fields were set in init mode, so they must be refreshed to appear on the form.
        this.getView().updateView("operatorgroup");
        this.getView().updateView("opdept");
    }
}
