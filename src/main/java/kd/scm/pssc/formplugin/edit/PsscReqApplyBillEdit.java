/*
 * Edit plugin for the requirement apply bill (pm_requirapplybill). The custom parameter
 * billTypeForm drives the form's behavior. It sets the caption and restricts the bill type lookup.
 * It is passed on again when a resubmitted bill is opened, so the new form behaves the same. The
 * plugin also hides the qinvacc field unless the default joint channel is "self", and shows a
 * notice label on new bills under report control. After a successful resubmit, it converts the
 * saved bill into a new bill through the BOTP helper and opens the result.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.common.helper.multisystemjoint.business.MultiChannelDispatchHelper;
import kd.scm.common.systemjoint.SystemJointChannelHelper;
import kd.scm.pssc.business.helper.AppParameterHelper;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.business.helper.ReqTimeSettingHelper;
import kd.scm.pssc.business.pojo.BillTypeOrgPair;
import kd.scm.pssc.business.pojo.ReturnResultInfo;
import kd.scm.pssc.business.pojo.TimeSettingBillTypeInfo;
import kd.scm.pssc.business.pojo.TimeSettingParam;

/**
 * 需求申请单扩展
 * 相应表pm_requirapplybill
 */
public class PsscReqApplyBillEdit extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Map<String, Object> customParams = e.getFormShowParameter().getCustomParams();
        String billTypeForm = (String) customParams.get("billTypeForm");
        // The caption is replaced only when a non-blank name is resolved, so the form's own
        // caption stays otherwise.
        String reqBillName = ReqApplyBillHelper.getReqBillName(billTypeForm);
        if (StringUtils.isNotBlank(reqBillName)) {
            e.getFormShowParameter().setCaption(reqBillName);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit billType = this.getView().getControl("billtype");
        // The bill type lookup is narrowed in beforeF7Select.
        billType.addBeforeF7SelectListener(this);
    }

    /**
     * 绑定数据前控制显隐
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        DynamicObject defaultJointChannelData = SystemJointChannelHelper.getDefaultJointChannelData();
        // The field stays visible only when the default joint channel data includes the "self"
        // channel.
        boolean isSelfChannel = MultiChannelDispatchHelper.hasDefaultJointChannel(defaultJointChannelData, "self");
        if (!isSelfChannel) {
            getView().setVisible(Boolean.FALSE, new String[]{"qinvacc"});// 默认对接渠道不是商家自有时隐藏
        }

        // The notice label appears only for a new bill while report control is on; every other
        // case reaches the hide at the end of the method.
        if (AppParameterHelper.isReportControl()) {
            OperationStatus status = getView().getFormShowParameter().getStatus();
            if (status == OperationStatus.ADDNEW) {
                getView().setVisible(Boolean.TRUE, new String[]{"labelap"});
                Label labelap = this.getControl("labelap");
                Long orgId = this.getModel().getDataEntity().getLong("org_id");
                Long billType = this.getModel().getDataEntity().getLong("billtype_id");
                TimeSettingParam param = new TimeSettingParam("pm_requirapplybill", 0L);
                // A single bill type and org pair, taken from the new bill, is matched against the
                // time settings for the notice text.
                param.getBillTypeOrgInfoSet().add(new BillTypeOrgPair(billType, orgId));
                Map<BillTypeOrgPair, TimeSettingBillTypeInfo> noticeInfoMap = ReqTimeSettingHelper.matchNoticeInfo(param);
                String message = ReqTimeSettingHelper.getNoticeByBillTypeAndOrgId(noticeInfoMap, billType, orgId);
                // When no notice is configured for this pair, a default localized prompt is shown
                // instead.
                if (StringUtils.isBlank(message)) {
                    labelap.setText(ResManager.loadKDString("请按公司管理要求，填写需求计划内容。", "PsscReqApplyBillEdit_0", "scm-pssc-formplugin", new Object[]{}));
                } else {
                    labelap.setText(message);
                }
                // Returning here skips the final hide, which applies only when the label was not
                // shown.
                return;
            }
        }
        getView().setVisible(Boolean.FALSE, new String[]{"labelap"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String entityId = (String) formShowParameter.getCustomParam("billTypeForm");
        // When the form was opened without billTypeForm, the entity is derived from the bill's
        // current bill type.
        if (StringUtils.isBlank(entityId)) {
            long billTypeId = this.getModel().getDataEntity(true).getLong("billtype_id");
            entityId = ReqApplyBillHelper.getReqBillTypeEntity(billTypeId);
        }
        List<QFilter> customQFilters = e.getCustomQFilters();
        // The bill type filter is added to the event's own filter list, which changes the lookup
        // in place.
        ReqApplyBillHelper.addBillTypeFilter(entityId, customQFilters);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        switch (operateKey) {
            case "resubmit":
                OperationResult operationResult = arg.getOperationResult();
                // Nothing is generated when the resubmit operation fails.
                if (operationResult.isSuccess()) {
                    Object id = this.getModel().getDataEntity(true).get("id");
                    Map<String, String> param = new HashMap<>(1);
                    param.put("resubmit", "1");
                    // The saved bill is converted into a new bill of the same entity with the
                    // "save" operation, and the flag resubmit=1 is passed to the conversion.
                    ReturnResultInfo resultInfo = BotpHepler.botpGenerateTargetBillByBillId(id, "pm_requirapplybill",
                            "pm_requirapplybill", "save", param);
                    Map<String, Object> formParam = new HashMap<>(1);
                    String billTypeForm = (String) this.getView().getFormShowParameter().getCustomParam("billTypeForm");
                    formParam.put("billTypeForm", billTypeForm);
                    // billTypeForm is passed to the opened form so that its preOpenForm and lookup
                    // filter behave as they do on this one.
                    BotpHepler.showFormByOpResult(resultInfo, this.getView(), "pm_requirapplybill", formParam);
                }
                break;
            default:
                break;
        }
    }

}
