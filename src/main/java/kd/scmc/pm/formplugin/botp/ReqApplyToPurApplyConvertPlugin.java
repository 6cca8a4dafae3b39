/*
 * Handles the push conversion from requirement application bills to purchase application bills.
 * Before rows are selected, it queries the chosen source entries and asks the summary-path helper
 * whether each entry's organization is the top summary organization for its material. Entries the
 * helper flags false are excluded through a custom filter with a message. After conversion, it
 * sends each target entry's requirement organization and material master to a category service in
 * one call. It then sets the purchase method to mall on the entries the service marks as mall
 * purchases.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.business.helper.ReqSumPathHelper;

/**
 * <p>
 * 需求申请单，下推采购申请单插件
 */
public class ReqApplyToPurApplyConvertPlugin extends AbstractConvertPlugIn {
    private final static Log log = LogFactory.getLog(ReqApplyToPurApplyConvertPlugin.class);

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // Entry-level selection is judged from the first row only: if its entry key is non-null,
        // every row is filtered by entry id; otherwise whole bills are filtered by header id. An
        // empty selection also takes the header branch, with an empty key list.
        List<Object> entryKeyList = selectedRows.stream().map(ListSelectedRow::getEntryPrimaryKeyValue).collect(Collectors.toList());

        QFilter filter = null;
        if (entryKeyList.size() > 0 && entryKeyList.get(0) != null) {
            filter = new QFilter("billentry.id", "in", entryKeyList);
        } else {
            List<Object> keyList = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            filter = new QFilter("id", "in", keyList);
        }

        //收集外层参数入参
        List<ReqSumPathHelper.InParameter> inParameterList = new ArrayList<>(16);
        // Each returned row is one source entry. Its entry id, turned into a string, is the unique
        // key that ties the helper's answer back to that entry. The data set is closed by the try
        // block.
        try (DataSet rowsList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill",
                "org,billentry.materialmasterid materialmasterid, billentry.reqkind reqkind," +
                        "billentry.id entryid,billentry.classtype classtype", filter.toArray(), null)) {
            for (Row row : rowsList) {
                Long org = row.getLong("org");
                Long materialMasterId = row.getLong("materialmasterid");
                String reqKind = row.getString("reqkind");
                String classtype = row.getString("classtype");
                Long uniqueKey = row.getLong("entryid");

                ReqSumPathHelper.InParameter inParameter = new ReqSumPathHelper.InParameter(org, reqKind, materialMasterId, String.valueOf(uniqueKey), classtype);
                inParameterList.add(inParameter);
            }
        }

        log.info("是否是最高汇总组织的入参如下:{}", inParameterList);

        //返回无用的唯一键
        List<ReqSumPathHelper.OutParameter> outParameterList = ReqSumPathHelper.queryReqGatherPath(inParameterList);
        // Only outputs whose value is the string false are collected; any other value, including
        // null, leaves the entry pushable.
        List<String> uniqueKeyList = outParameterList.stream().filter(item -> "false".equals(item.getValue())).map(ReqSumPathHelper.OutParameter::getUniqueKey).collect(Collectors.toList());

        log.info("是否是最高汇总组织的出参如下:{}", outParameterList);

        List<Long> uniqueLongKeyList = uniqueKeyList.stream().map(key -> (Long.valueOf(key))).collect(Collectors.toList());
        // The filter and its message are added only when at least one entry is excluded. For
        // example, entries 101 and 102 flagged false give the condition billentry.id not in 101
        // and 102.
        if (uniqueLongKeyList != null && uniqueLongKeyList.size() > 0) {
            QFilter noUsefulFilter = new QFilter("billentry.id", "not in", uniqueLongKeyList);
            e.getCustQFilters().add(noUsefulFilter);

            // The same condition is also set as the custom filter expression string, alongside the
            // filter object, and paired with a description of why rows were left out.
            String noUsefulFilterExpression = noUsefulFilter.toCurrentString();
            e.setCustFilterExpression(noUsefulFilterExpression);
            e.setCustFilterDesc(ResManager.loadKDString("需求组织不是“需求汇总路径”中该物料的“最高汇总组织”，无法下推采购申请单。",
                    "ReqApplyToPurApplyConvertPlugin_0",
                    "scm-pssc-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Parameters for all target bills of the main target type go into one list, so the
        // category service is called once per conversion.
        List<Map<String, Object>> inParameterList = new ArrayList<>(16);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity entity : entityList) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
            for (DynamicObject row : entryList) {
                DynamicObject entryReqOrg = row.getDynamicObject("entryreqorg");
                // An entry lacking a requirement organization or a material master is skipped here
                // and again when results are applied, so both passes consider the same entries.
                if (entryReqOrg == null) {
                    continue;
                }
                DynamicObject material = row.getDynamicObject("material.masterid");
                if (material == null) {
                    continue;
                }
                Map<String, Object> parameter = new HashMap<>(16);
                // The base data type sent here has to match the -2 suffix of the result key built
                // in the second pass.
                parameter.put("baseDataType", "2");
                Long orgId = (Long) entryReqOrg.getPkValue();
                parameter.put("orgId", orgId);
                Long materialId = (Long) material.getPkValue();
                parameter.put("baseDataId", materialId);
                inParameterList.add(parameter);
            }
        }

        String entityKey = getTgtMainType().getName();

        Map<String, Map<String, Object>> data = null;
        log.info("调用是否商城采购服务入参parameter1:{}，parameter2:{}", SerializationUtils.toJsonString(inParameterList), entityKey);
        // The result is used only when the map is non-null and its success entry is Boolean.TRUE.
        // Otherwise data stays null and no entry is changed.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd",
                "pbd", "ICategoryService", "matchPurChaseStrategy", new Object[]{inParameterList, entityKey});
        log.info("调用是否商城采购服务出参结果:{}", SerializationUtils.toJsonString(result));
        if (result != null) {
            Boolean success = (Boolean) result.get("success");
            if (success == Boolean.TRUE) {
                data = (Map<String, Map<String, Object>>) result.get("data");
            }
        }

        if (data != null) {
            for (ExtendedDataEntity entity : entityList) {
                DynamicObject bill = entity.getDataEntity();
                DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
                for (DynamicObject row : entryList) {
                    DynamicObject entryReqOrg = row.getDynamicObject("entryreqorg");
                    if (entryReqOrg == null) {
                        continue;
                    }
                    DynamicObject material = row.getDynamicObject("material.masterid");
                    if (material == null) {
                        continue;
                    }
                    Long orgId = (Long) entryReqOrg.getPkValue();
                    Long materialId = (Long) material.getPkValue();

                    //结果键格式：组织-物料-基础资料类型
                    String uniqueKey = orgId + "-" + materialId + "-2";
                    Map<String, Object> detailResultMap = data.get(uniqueKey);
                    if (detailResultMap == null) {
                        continue;
                    }
                    Object isMalObj = detailResultMap.get("isMal");
                    // isMal is compared as text, so both a Boolean true and the string true set
                    // the mall purchase method. Any other value leaves purmethod as the conversion
                    // produced it.
                    if (isMalObj != null && "true".equals(isMalObj.toString())) {
                        row.set("purmethod", "mall");
                    }
                }
            }
        }
    }
}
