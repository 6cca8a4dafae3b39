/*
 * Handles the conversion of requirement application bills into summarized requirement application
 * bills. When the option carries a non-blank summaryschema, all heads share one group and entries
 * are grouped by that schema. Row selection is blocked with a message unless the field map into
 * the source entry id uses Max merging. After conversion, when entryresult is present, each bill
 * gets the option's organization, a planning-group operator and group, a department, and per-entry
 * quantities and dates taken from the passed JSON. Every bill then gets business-org, department
 * and type fill-ins before ReqApplyBillHelper runs either the summary or the default calculation.
 */
package kd.scmc.pm.formplugin.botp;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.OperatorGroupHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.OperatorGrpTypeEnum;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;

/**
 * <p>
 * 需求申请单下推需求申请单（需求申请汇总）的转换插件
 */
public class ReqApplyToReqApplyConvertPlugin extends AbstractConvertPlugIn {
    private static final String QTY="qty";
    private static final String BASEQTY="baseqty";
    private static final String AUXQTY="auxqty";
    private static final String SRCBILLENTRYID="srcbillentryid";
    private static final String BILLENTRY="billentry";
    private final static Log logger = LogFactory.getLog(ReqApplyToReqApplyConvertPlugin.class);

    @Override
    public void beforeBuildGroupMode(BeforeBuildGroupModeEventArgs e) {
        // A blank or missing summaryschema leaves the rule's own grouping untouched. A non-blank
        // one passes @all as the head group key, uses the schema as the entry group key and clears
        // the sub-entry key.
        boolean containsVariable=this.getOption().containsVariable("summaryschema");
        if(containsVariable){
            String groupBy=this.getOption().getVariableValue("summaryschema");
            if(StringUtils.isNotBlank(groupBy)){
                e.setHeadGroupKey("@all");
                e.setEntryGroupKey(groupBy);
                e.setSubEntryGroupKey("");
            }
        }
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // Only the first field map that targets srcbillentryid is checked, because the loop breaks
        // after it. setQty later looks up quantities by this field, so each merged entry needs one
        // real source id there.
        List<FieldMapItem> fieldMaps=this.getRule().getFieldMapPolicy().getFieldMaps();
        for(FieldMapItem fieldMapItem : fieldMaps){
            String targetFieldKey=fieldMapItem.getTargetFieldKey();
            if(SRCBILLENTRYID.equals(targetFieldKey)){
                FieldSumType fieldSumType=fieldMapItem.getFieldSumType();
                if(!FieldSumType.Max.equals(fieldSumType)){
                    // The expression false matches no rows, so nothing is pushed until the rule is
                    // changed; the description tells the user which setting to alter.
                    e.setCustFilterExpression("false");
                    e.setCustFilterDesc(ResManager.loadKDString("需求申请汇总用到的“需求申请单_需求申请单”的转换规则，字段映射中目标单字段为“物料明细.来源单据行ID”的合并方式应改为“最大”。",
                            "ReqApplyToReqApplyConvertPlugin_0", "scm-pssc-formplugin", new Object[0]));
                }
                break;
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void afterConvert(AfterConvertEventArgs e) {
        boolean containsVariable=this.getOption().containsVariable("entryresult");
        if(containsVariable){
            String mapStr=this.getOption().getVariableValue("entryresult");
            String orgId=this.getOption().getVariableValue("org");
            // entryresult is JSON that maps a source entry id to its baseqty, auxqty and reqdate.
            // org is parsed with Long.valueOf, so it must hold a number whenever entryresult is
            // present.
            Map<String,Map<String,Object>> paramData=(Map<String, Map<String,Object>>)SerializationUtils.fromJsonString(mapStr,Map.class);
            ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
            ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(this.getTgtMainType().toString());
            DynamicObject orgDyn=BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(orgId), "bos_org");

            // This is the current user's default planning-group operator for the organization. If
            // the map comes back empty, operator, group and dept all stay null and each bill keeps
            // its converted operator.
            Map<String, DynamicObject> operatorAndGroup = OperatorGroupHelper.getDefaultOperatorAndGroupByOrg(Long.valueOf(orgId), RequestContext.get().getCurrUserId(), OperatorGrpTypeEnum.PLANGRP.getValue());
            long deptId = 0L;
            DynamicObject operator=null;
            DynamicObject dept=null;
            DynamicObject operatorGroup=null;
            if (!operatorAndGroup.isEmpty()) {
                operator = operatorAndGroup.get("operator");
                if (operator != null && operator.getLong("operatorgrpid")!=0L) {
                    operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operator.getLong("operatorgrpid"), "bd_operatorgroup");
                }
                // The department comes from the current user's main organization, not the
                // operator's, and is looked up only when the operator map is non-empty.
                deptId = UserServiceHelper.getUserMainOrgId(RequestContext.get().getCurrUserId());
                if(deptId!=0L) {
                    dept = BusinessDataServiceHelper.loadSingleFromCache(deptId, "bos_org");
                }
            }
            for(ExtendedDataEntity entity : entityList){
                DynamicObject bill = entity.getDataEntity();
                bill.set("org", orgDyn);

                // A found operator overrides the operator on every bill. Otherwise each bill's own
                // operator supplies its group and, when opdept is empty, the main organization of
                // that operator's user.
                if (operator != null) {
                    bill.set("operator", operator);
                    bill.set("operatorgroup", operatorGroup);
                } else {
                    DynamicObject operatorDyn = (DynamicObject) bill.get("operator");
                    if (operatorDyn != null) {
                        operatorGroup = BusinessDataServiceHelper.loadSingleFromCache(operatorDyn.getLong("operatorgrpid"), "bd_operatorgroup");
                        bill.set("operatorgroup", operatorGroup);

                        if (bill.get("opdept")==null){
                            DynamicObject bizUser = operatorDyn.getDynamicObject("operatorid");
                            if( bizUser != null ) {
                                Long bizUserPkValue = (Long)bizUser.getPkValue();
                                Long bizDeptId = UserServiceHelper.getUserMainOrgId(bizUserPkValue);
                                bill.set("opdept", BusinessDataServiceHelper.loadSingleFromCache(bizDeptId, "bos_org"));
                            }
                        }
                    }

                }
                // This runs after the operator branch, so a department found for the current user
                // replaces any opdept filled from the bill's operator.
                if (dept != null) {
                    bill.set("opdept", dept);
                }

                DynamicObjectCollection entryList=bill.getDynamicObjectCollection(BILLENTRY);
                for(DynamicObject row : entryList){
                    // Quantities are overwritten only when entryresult parsed to a non-empty map.
                    // classtype and entrybizorg are reset on every entry regardless.
                    if(paramData!=null&&!paramData.isEmpty()){
                        setQty(row,paramData);
                    }
                    row.set("classtype", "1");
                    row.set("entrybizorg", null);
                }
            }
        }
        // This second pass runs for every conversion, with or without entryresult.
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entityList = entitySet.FindByEntityKey(this.getTgtMainType().toString());
        List<DynamicObject> reqApplyBillList =new ArrayList<>(16);
        boolean containsSumDept=this.getOption().containsVariable("sumdept");
        boolean multiBill = this.getOption().containsVariable("multiBill");
        DynamicObject sumDeptOrg =null;
        if(containsSumDept){
            String sumDept=this.getOption().getVariableValue("sumdept");
            if(StringUtils.isNotBlank(sumDept)){
                sumDeptOrg= BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(sumDept),"bos_adminorg");
            }
        }
        Set<Long> deptIds = new HashSet<>(entityList.length);
        for(ExtendedDataEntity entity : entityList){
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = bill.getDynamicObject("org");
            DynamicObject bizOrg = bill.getDynamicObject("bizorg");
            // A missing business org is derived from org through OrgHelper, and only when org
            // itself is set.
            if (bizOrg == null && org != null) {
                bizOrg = OrgHelper.getOrgForFormDefObjValue((Long) org.getPkValue(), "", "02", "toorg");
                bill.set("bizorg", bizOrg);
            }
            if(sumDeptOrg!=null){
                bill.set("dept", sumDeptOrg);
            }
            // type becomes 3 when multiBill is present or when entryresult was given.
            if( multiBill || containsVariable){
                bill.set("type", "3");
            }
            DynamicObject dept = bill.getDynamicObject("dept");
            // A bill still without a department records its business user's main org id in
            // dept_id. Those ids are then loaded in one batch by setDeptInfo after the loop.
            if(dept == null) {
                DynamicObject bizUser = bill.getDynamicObject("bizuser");
                if( bizUser != null ) {
                    long userId = (Long)bizUser.getPkValue();
                    Long deptId = UserServiceHelper.getUserMainOrgId(userId);
                    deptIds.add(deptId);
                    bill.set("dept_id", deptId);
                }
            }

            reqApplyBillList.add(entity.getDataEntity());
        }
        setDeptInfo(deptIds, entityList);

        // The summary calculation runs when entryresult was given and the default calculation
        // otherwise, both on the same list of target bills.
        if(containsVariable){
            ReqApplyBillHelper.calSumReqApplyLogical(reqApplyBillList);
        }else {
            ReqApplyBillHelper.calDefaultReqApplyLogical(reqApplyBillList);
        }
    }

    /**
     * Loads all collected admin orgs in a single cache call, then gives each bill whose dept is
     * still null the org matching its dept_id. An empty id set loads nothing, and an id missing
     * from the map leaves dept null.
     */
    private void setDeptInfo(Set<Long> deptIds, ExtendedDataEntity[] entityList) {
        if(deptIds.size() > 0) {
            Map<Object, DynamicObject> adminOrgMap = BusinessDataServiceHelper.loadFromCache(deptIds.toArray(new Object[0]), "bos_adminorg");
            for(ExtendedDataEntity entity : entityList) {
                DynamicObject bill = entity.getDataEntity();
                Object dept = bill.get("dept");
                Object deptId = bill.get("dept_id");

                if (dept == null && deptId != null) {
                    DynamicObject deptInfo = adminOrgMap.get(deptId);
                    bill.set("dept", deptInfo);
                }
            }
        }
    }

    /**
     * Looks up the merged entry's values by its srcbillentryid as a string. An entry with no match
     * keeps its converted quantities. Only baseqty, auxqty and reqdate are written here.
     */
    private void setQty(DynamicObject row,Map<String,Map<String,Object>> paramMap){
        String paramMapKeyStr=String.valueOf(row.get(SRCBILLENTRYID));
        Map mapQty= paramMap.get(paramMapKeyStr);
        if(mapQty!=null&&!mapQty.isEmpty()){
            row.set(BASEQTY, mapQty.get("baseqty"));
            row.set(AUXQTY, mapQty.get("auxqty"));
            //需求日期为空时同样置空
            String reqDate = (String)mapQty.get("reqdate");
            if(reqDate == null || "".equals(reqDate)){
                row.set("reqdate",null);
            }else{
                row.set("reqdate",convertStrToDate(reqDate));
            }
        }
    }
    /**
     * Parses the pattern yyyy-MM-dd HH:mm:ss with a new formatter on each call. Text that fails to
     * parse, such as a value without the time part, is logged and returns null, so setQty clears
     * reqdate.
     */
    public static Date convertStrToDate(String strDate){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = dateFormat.parse(strDate);
        } catch (Exception e) {
            logger.error(e.getMessage());
            date=null;
        }
        return date;
    }
}
