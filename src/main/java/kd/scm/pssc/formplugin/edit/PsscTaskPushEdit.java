/*
 * Checks a purchase task and then pushes its source purchase application row into a downstream
 * bill. beforeDoOperation runs checks per operation key: "contactorder" is cancelled when no valid
 * framework contract matches, and "malpurchase" and "pushcontact" run common checks plus a check
 * on whether the source application is being changed. When those checks pass, the selected source
 * row is stored in the operation's "selectedRows" variable. After a successful operation,
 * afterDoOperation either calls push for the demand, order or contract target or opens the
 * small-purchase form. push builds PushArgs from the task's srcbillid and srcentryid, runs the
 * conversion, and then shows either a report or the target bill.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.pssc.business.helper.PsscMalHelper;
import kd.scm.pssc.business.pojo.ContactOrderWrapper;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 转合同
 */
public class PsscTaskPushEdit extends AbstractFormPlugin {
    /**
     * Target entity numbers; getPushArgs and push compare against them to choose the conversion
     * rule and to decide whether relations are saved.
     */
    private static final String SRCDEMAND = "src_demand";
    private static final String PMPURORDER = "pm_purorderbill";
    private static final Log logger = LogFactory.getLog(PsscTaskPushEdit.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is assumed to be an AbstractOperate; its key selects the branch
        // below.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            //小型转合同
            //查看是否能匹配到有效框架，有则转采购合同
            //判断转采购合同是否是所需类型
            case "contactorder":
                Set<Long> taskIds = new HashSet<>(1);
                taskIds.add(this.getModel().getDataEntity(true).getLong("id"));
                ContactOrderWrapper wrapper = new ContactOrderWrapper();
                //查询出有效框架的数据
                DataSet contactDataSet = wrapper.getContactDataSet(taskIds);
                // Counts the matched rows over tasknumber_repeat, and zero means no valid
                // framework contract was found; the DataSet is closed right after counting so it
                // is released before any early exit.
                int contractCount = contactDataSet.count("tasknumber_repeat", true);
                contactDataSet.close();
                // The isCancel test keeps an earlier cancellation's own message, so no second tip
                // is shown.
                if (contractCount == 0 && !args.isCancel()) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("未匹配到有效采购合同。","PsscTaskPushList_1","scm-pssc-formplugin",new Object[0]));
                }
                break;
            //转采合和转采购订单增加对采购申请是否在变更中的校验
            case "malpurchase":
            case "pushcontact":
                DynamicObject billObj = this.getModel().getDataEntity();
                long currUserId = RequestContext.get().getCurrUserId();
                //执行公共校验逻辑
                StringBuilder stringBuilder = new StringBuilder();
                // businessCheck appends any error text to stringBuilder, and validateIfIsChanging
                // appends to the same builder, so an empty builder afterwards means both checks
                // passed.
                PsscCommonUtils.businessCheck(new DynamicObject[]{billObj}, new ArrayList<Long>(1), currUserId, stringBuilder);
                String srcbillid = billObj.getString("srcbillid");
                //校验采购申请是否正在变更中
                validateIfIsChanging(srcbillid, stringBuilder, billObj.getString("number"));
                // Only a fully passed check sets the selected rows; otherwise the operation is
                // cancelled and all collected messages are shown together, one per line.
                if (stringBuilder.length() == 0) {
                    setCustomParam(args, billObj, srcbillid);
                } else {
                    args.setCancel(true);
                    this.getView().showTipNotification(stringBuilder.toString());
                }
                break;
        }
    }

    /**
     * 将下推所选行设置为任务对应的源单分录
     */

    private void setCustomParam(BeforeDoOperationEventArgs args, DynamicObject billObj, String srcbillid) {
        // Builds a map from srcbillid to a one-item list of srcentryid, e.g. {"1001":["2002"]},
        // and stores it as JSON under "selectedRows"; if the source is not a FormOperate, nothing
        // is set.
        Object source = args.getSource();
        Map<String,List<String>> selectedIdMap = new HashMap<>(16);
        ArrayList<String> srcentryidList = new ArrayList<>(16);
        srcentryidList.add(billObj.getString("srcentryid"));
        selectedIdMap.put(srcbillid,srcentryidList);
        if (source instanceof FormOperate){
            ((FormOperate)source).getOption().setVariableValue("selectedRows", SerializationUtils.toJsonString(selectedIdMap));
        }
    }

    private void validateIfIsChanging(String srcbillid, StringBuilder stringBuilder, String taskNumber) {
        Set<Long> srcidSet = new HashSet<>(16);
        // srcbillid must be numeric text, since parseLong throws on null or non-numeric input and
        // the exception leaves beforeDoOperation.
        srcidSet.add(Long.parseLong(srcbillid));
        // Asks the remote PurApplyService for change flags of the given application ids; the
        // result is read as a Map from application id to Boolean.
        Object result = DispatchServiceHelper.invokeBizService("scmc", "pm", "PurApplyService", "getPurApplyChangeStatus", new Object[]{srcidSet});
        // A result that is not a Map adds no message, so the check passes.
        if (result instanceof Map) {
            Map<Long,Boolean> resultMap = (Map<Long,Boolean>)result;
            long applybillId = Long.parseLong(srcbillid);
            Boolean isChanging = resultMap.get(applybillId);
            // A null or false flag counts as not changing; only true appends the message.
            if (isChanging != null && isChanging) {
                String message = String.format(ResManager.loadKDString("采购任务关联的采购申请正在变更中，不允许操作。", "PsscTaskPushEdit_6", "scm-pssc-formplugin", new Object[0]), taskNumber);
                stringBuilder.append(message).append(System.lineSeparator());
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        //判断结果是否成功
        if (afterDoOperationEventArgs.getOperationResult() != null && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            PsscCommonUtils.dealOperationResult(afterDoOperationEventArgs.getOperationResult(), true);
            return;
        }
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (key) {
            //转安排采购需求
            case "pushsrcdemand":
                push(SRCDEMAND);
                break;
            //转采购订单
            case "pushorder":
                push(PMPURORDER);
                break;
            //转合同
            case "pushcontact":
                push("conm_purcontract");
                break;
            //转小额采购
            case "malpurchase":
                showMalPurchase(afterDoOperationEventArgs);
                break;
        }
    }

    /**
     * Builds {"data":{"entryidandid":["<srcentryid>_<srcbillid>"]}}; for example, entry 2002 of
     * bill 1001 gives "2002_1001".
     */
    private Map<String, Object> getRequestMap() {
        Map<String, Object> datamap = new HashMap<>(1);
        Map<String, Object> param = new HashMap<>(1);
        //entryid_id的形式
        ArrayList<String> entryidandidList = new ArrayList<>(1);
        entryidandidList.add(getModel().getDataEntity().getString("srcentryid")+"_"+ getModel().getDataEntity().getString("srcbillid"));
        param.put("entryidandid",entryidandidList);
        datamap.put("data",param);
        return datamap;
    }


    private void showMalPurchase(AfterDoOperationEventArgs e) {
        // The form is opened only when the helper returns a parameter; a null return does nothing.
        FormShowParameter showParameter = PsscMalHelper.getMalPurchaseShowParameter(e);
        if (showParameter != null) {
            this.getView().showForm(showParameter);
        }
    }

    //直接转订单或合同
    private void push(String tarBill) {
        PushArgs args = getPushArgs(tarBill);
        // The selected row names one entry of the source bill's "billentry" entry entity, so only
        // the task's own application line is converted.
        ListSelectedRow selectedRow = new ListSelectedRow();
        selectedRow.setPrimaryKeyValue(this.getModel().getDataEntity().getLong("srcbillid"));
        selectedRow.setEntryEntityKey("billentry");
        selectedRow.setEntryPrimaryKeyValue(this.getModel().getDataEntity().getLong("srcentryid"));
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        selectedRowList.add(selectedRow);
        args.setSelectedRows(selectedRowList);
        // 执行下推
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tarBill);
        // A push that reports success but yields no cache pages and no target ids (0 + 0) is still
        // treated as a failure and shows the report.
        if (!result.isSuccess() || (result.getCachePageIds().size() + result.getTargetBillIds().size() == 0)) {
            // 下推失败，展示“下推结果”
            Push.showReport(getView(), args, result);
        } else {
            // Only order and contract targets load their target objects and save relations; the
            // demand target skips this step.
            if (PMPURORDER.equals(tarBill) || StringUtils.equals("conm_purcontract",tarBill)) {
                List<DynamicObject> targetObjects = result
                        .loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
                PsscCommonUtils.saveRelation(targetObjects);
            }
            // 下推成功
            Push.showTargetBill(getView(), args, result, false);
        }
    }

    private PushArgs getPushArgs(String tarBill) {
        PushArgs args = new PushArgs();
        // The source is always pm_purapplybill. The target is not saved by the push itself
        // (auto-save off), and a conversion report is built so Push.showReport has content on
        // failure.
        args.setSourceEntityNumber("pm_purapplybill");
        args.setTargetEntityNumber(tarBill);
        args.setHasRight(false);
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        args.setAutoSave(false);
        args.setBuildConvReport(true);
        // Only the src_demand target gets a fixed rule id and a "formId" parameter; other targets
        // leave the rule unset.
        if (SRCDEMAND.equals(tarBill)){
            //从我的采购操作转单据的规则
            args.setRuleId("1873292497963603968");
            // 设置调用转换规则所在的页面来源,from my purchase operation to get convert rule
            args.getCustomParams().put("formId", "pssc_mytask");
        }
        Map<String, Object> propertyInfos = new HashMap<>();
        DynamicObject entity = getModel().getDataEntity();
        //需要额外构造一个{指向上游单据的id 本单的内码}数据,因为源单和本单为1:多关系
        propertyInfos.put(entity.getString("srcentryid"), entity.getLong("id"));
        args.getCustomParams().put("data", SerializationUtils.toJsonString(propertyInfos));
        return args;
    }
}
