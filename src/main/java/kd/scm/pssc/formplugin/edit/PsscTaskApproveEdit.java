/*
 * Form plugin for an approval bill whose entry rows each point to a source task. After binding,
 * the header "biztype" decides which reassignment fields are shown, hidden or mandatory. Before
 * binding and before every operation, rows whose cancelstatus is "1" are greyed out; before
 * submit, unsubmit, audit and save, the stored cancel status is first copied back into the model.
 * F7 lookups for newhandler, newsourceorg and srctype are filtered by values on the same row,
 * batch fill is limited by matching rules, and changing newsourceorg, sourcetype or purmethod
 * clears the fields that depend on it.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.PsscDispatchServiceUtil;

/**
 * 审批表
 * 
 *
 */
public class PsscTaskApproveEdit extends AbstractFormPlugin implements HyperLinkClickListener, BeforeF7SelectListener {

    /**
     * Sets up the header layout from "biztype" once data is bound; only the four listed values
     * change anything.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject entity = this.getModel().getDataEntity();
        Object biztype = entity.get("biztype");
        // A record without a business type keeps the form's default field visibility and mandatory
        // flags.
        if (null == biztype) {
            return;
        }
        switch (biztype.toString()) {
            // "allocate" and "transmit" share one branch: the new sourcing org is made visible,
            // and both it and the new handler become mandatory.
            case "allocate":
            case "transmit":
                FieldEdit newsourceorg = this.getControl("newsourceorg");
                FieldEdit newhandler = this.getControl("newhandler");
                this.getView().setVisible(true, new String[]{"newsourceorg"});
                newsourceorg.setMustInput(true);
                newhandler.setMustInput(true);
                break;
            // "priority" and "target" each make their own field mandatory and hide all three
            // reassignment fields through setFieldInvisible.
            case "priority":
                FieldEdit priority = this.getControl("priority");
                priority.setMustInput(true);
                setFieldInvisible();
                break;
            case "target":
                FieldEdit purmethod = this.getControl("purmethod");
                purmethod.setMustInput(true);
                setFieldInvisible();
                break;
            default:
                break;
        }

    }
    
    /**
     * Greys out terminated rows before the grid receives data, so the styles apply on first
     * display.
     */
    @Override
    public void beforeBindData(EventObject e) {
        setEntryStyle();
    }

    /**
     * 设置分录样式，终止行置灰
     */
    private void setEntryStyle() {
        // Counts cancelled rows so that setCellStyle is only called when at least one row needs
        // styling; with no cancelled rows the grid is left untouched.
        int count = 0;
        ArrayList<CellStyle> cellStyles = new ArrayList<CellStyle>();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            // Status is compared as the string "1". For example, a cancelled row at index 2 gets
            // one grey style per entry property except "seq", plus one for "model".
            if ("1".equals(dynamicObject.get("cancelstatus"))) {
                count++;
                for (IDataEntityProperty property : properties) {
                    if ("seq".equals(property.getName())) {
                        continue;
                    }
                    CellStyle cs = new CellStyle();
                    cs.setBackColor("#e5e5e5");
                    cs.setFieldKey(property.getName());
                    cs.setRow(i);
                    cellStyles.add(cs);
                }
                // A style for the field key "model" is added for each cancelled row in addition to
                // the per-property styles.
                CellStyle cs = new CellStyle();
                cs.setBackColor("#e5e5e5");
                cs.setFieldKey("model");
                cs.setRow(i);
                cellStyles.add(cs);
            }
        }
        // The collected styles are sent in a single setCellStyle call for the whole grid.
        if(count > 0) {
            EntryGrid grid = this.getView().getControl("entryentity");
            grid.setCellStyle(cellStyles);    
        }
    }

    /**
     * 隐藏字段处理
     */
    private void setFieldInvisible() {
        // Hides newsourceorg, newhandler and newpurgroup; used by the "priority" and "target"
        // business types.
        this.getView().setVisible(false, new String[]{"newsourceorg"});
        this.getView().setVisible(false, new String[]{"newhandler"});
        this.getView().setVisible(false, new String[]{"newpurgroup"});
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // The entry grid's hyperlink clicks go to hyperLinkClick, and F7 listeners are attached
        // only to the controls that exist on the form.
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        
        BasedataEdit newhandler = this.getControl("newhandler");
        BasedataEdit newsourceorg = this.getControl("newsourceorg");
        BasedataEdit srctype = this.getControl("srctype");
        if (null != newhandler) {
            newhandler.addBeforeF7SelectListener(this);
        }
        if (null != newsourceorg) {
            newsourceorg.addBeforeF7SelectListener(this);
        }
        if (null != srctype) {
            srctype.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 
     * 单据链接
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent e) {
        // Only clicks in the "entryentity" grid are handled; the clicked row index selects which
        // srcbillid is read.
        final EntryGrid grid = (EntryGrid) e.getSource();
        final String gridKey = grid.getKey();
        final int index = e.getRowIndex();
        if ("entryentity".equals(gridKey)) {
            // The source bill id is read as a String and opened read-only as a "pssc_mytask" bill
            // in a new main tab.
            final String srcbillid = (String) this.getModel().getValue("srcbillid", index);
            //打开来源任务单据
            OpenFormUtil.openBillPage(this.getView(), "pssc_mytask", srcbillid, BillOperationStatus.VIEW, ShowType.MainNewTabPage, null, null);
        }
    }

    /**
     * F7过滤
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        // The property name picks the filtering rule; row-level values are read with e.getRow(),
        // so each rule uses the row being edited.
        final String name = e.getProperty().getName();
        final ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (name) {
            case "newhandler":
                // Either org may be empty. With both present the list holds the purchasing org and
                // the new sourcing org, and handlers are limited to operator groups visible to
                // those orgs.
                final ArrayList<Long> orgidList = new ArrayList<Long>();
                final DynamicObject purorg = (DynamicObject) this.getModel().getValue("purorg", e.getRow());
                final DynamicObject sourceorg = (DynamicObject) this.getModel().getValue("newsourceorg", e.getRow());
                if (purorg != null) {
                    orgidList.add((Long) purorg.getPkValue());
                }
                if (sourceorg != null) {
                    orgidList.add((Long) sourceorg.getPkValue());
                }
                final QFilter q1 = new QFilter("operatorgrpid", "in", this.getOperatorGroupByOrg(orgidList));
                // Only handlers not marked invalid are offered, combined with the operator group
                // filter.
                final QFilter q2 = new QFilter("invalid", "=", Boolean.FALSE); // 未作废
                showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
                break;
            case "newsourceorg":
                // The sourcing org lookup allows a single selection only.
                showParameter.setMultiSelect(false);
                // 获取品类对应的采购组织
                final DynamicObject row = this.getModel().getEntryRowEntity("entryentity", e.getRow());
                final boolean mcmServiceOn = PsscDispatchServiceUtil.isMcmServiceOn();
                final List<QFilter> qfilters = showParameter.getListFilterParameter().getQFilters();
                // "orgRelation" is a custom parameter map carrying orgpkid, fromtype, totype and
                // directtype; getRelationMap resolves it to related org ids under the "orgId" key.
                final Object relationParam = showParameter.getCustomParams().get("orgRelation");
                if (mcmServiceOn) {
                    final List orgIds = new ArrayList<>(8);
                    if (relationParam != null) {
                        final Map<String, Object> relation = this.getRelationMap((HashMap) relationParam);
                        if (relation != null) {
                            orgIds.addAll(
                                    (List) relation.get("orgId"));
                        }
                    }
                    // The category's purchasing org is merged with the relation org ids. For
                    // example, relation ids [101, 102] plus category org 205 give the filter id in
                    // [101, 102, 205], and "orgRelation" is dropped so the explicit filter governs
                    // the list.
                    final Long sourceOrgId = this.getPurOrgIdByCategory(row);
                    if (sourceOrgId > 0) {
                        orgIds.add(sourceOrgId);
                        // With only the category org in the list the size is 1, so no id filter is
                        // added and "orgRelation" stays as it was.
                        if (orgIds.size() > 1) {
                            qfilters.add(new QFilter("id", "in", orgIds));
                            showParameter.getCustomParams().remove("orgRelation");
                        }
                    } else if (orgIds.size() == 0) {
                        showParameter.getCustomParams().remove("orgRelation");
                    }
                } else {
                    // When the MCM service is off, the relation parameter is removed if it
                    // resolves to null, has no "orgId" entry, or has an empty id list; in the
                    // empty-list case the method returns at once.
                    if (relationParam != null) {
                        final Map<String, Object> relationMap =
                                this.getRelationMap((HashMap) relationParam);
                        if (relationMap != null && relationMap.get("orgId") != null) {
                            final List orgIdList =
                                    (List) relationMap.get("orgId");
                            if (orgIdList.isEmpty()) {
                                showParameter.getCustomParams().remove("orgRelation");
                                return;
                            }
                        } else {
                            showParameter.getCustomParams().remove("orgRelation");
                        }
                    }
                }
                break;
            //建议寻源类型按建议寻源方式过滤
            case "srctype":
                // Filters the sourcing type lookup to types belonging to the row's sourcetype.
                final String sourceMethod = e.getSourceMethod();
                final DynamicObject sourceType = (DynamicObject)this.getModel().getValue("sourcetype", e.getRow());
                if (sourceType != null) {
                    final QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(sourceTypeFilter);
                } else {
                    // Without a sourcetype the lookup is cancelled. The tip appears only for the
                    // "setItemByNumber" and "click" triggers, so other triggers cancel silently.
                    e.setCancel(true);
                    if ("setItemByNumber".equals(sourceMethod) || "click".equals(sourceMethod)) {
                        this.getView().showTipNotification(ResManager.loadKDString("请选择“建议寻源方式”。",
                                "PsscReqPoolTargetPlugin_0", "scm-pssc-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    private Map<String, Object> getRelationMap(final HashMap<String, Object> relationParam) {
        // Casts require orgpkid to be a Long and the three type keys to be Strings; other value
        // types throw ClassCastException.
        final Long orgpkid = (Long) relationParam.get("orgpkid");
        final String fromtype = (String) relationParam.get("fromtype");
        final String totype = (String) relationParam.get("totype");
        final String directtype = (String) relationParam.get("directtype");
        final OrgRelationParam orgRelationParam = buildOrgRelationParam(orgpkid, fromtype, totype, directtype);
        return OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
    }

    /**
     * build org relation parameter
     *
     * @param orgId         根组织id
     * @param fromViewType  所求组织视图
     * @param toViewType    关联的组织视图
     * @param getDirectOrgType  getDirectOrg
     *
     * @return orgRelationParam
     */
    private OrgRelationParam buildOrgRelationParam(Long orgId,
        String fromViewType, String toViewType, String getDirectOrgType) {
        // Copies the four values into the relation parameter; the direct type goes to
        // setDirectViewType.
        final OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(getDirectOrgType);
        return param;
    }

    /**
     * 根据对应的组织获取对应的采购组信息
     */
    private List<Long> getOperatorGroupByOrg(final List<Long> orgIds) {
        // Returns null rather than an empty list when no group is found, and the caller passes the
        // result directly into its "in" filter.
        List<Long> operatorGroupList = null;
        // Restricts the operator groups to those visible to the given org ids, then keeps only
        // type "CGZ" and enabled groups.
        final QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, true);
        final QFilter q2 =
                new QFilter("operatorgrouptype", "in", "CGZ");     // 业务组
        final QFilter q3 = new QFilter("enable", "in", "1");       // 已启用

        // Loads the groups from cache as a map keyed by primary key; null values are skipped when
        // collecting ids.
        final Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,createorg,operatorgrouptype,enable", new QFilter[]{q1, q2, q3});
        if (map != null && map.size() > 0) {
            operatorGroupList = new ArrayList<Long>(map.size());
            final Iterator<DynamicObject> iterator = map.values().iterator();
            while (iterator.hasNext()) {
                final DynamicObject dyn = iterator.next();
                if (dyn != null) {
                    operatorGroupList.add((Long) dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }

    // 根据表体品类获取采购组织
    private Long getPurOrgIdByCategory(DynamicObject row) {
        // 0 means no org was found; the caller tests for a value greater than 0.
        Long purOrgId = 0L;
        List<DynamicObject> rowList = new ArrayList<>(1);
        rowList.add(row);
        final Map<String, Map<String, Object>> data = PsscCommonUtils.getPurOrgByCategory(rowList);
        if (null != data) {
            // Every entry is visited and each non-null value map overwrites purOrgId, so when
            // several entries come back the last one in iteration order wins.
            for (Map.Entry<String, Map<String, Object>> dataMapEntry : data.entrySet()) {
                final Map<String, Object> valMap = dataMapEntry.getValue();
                if (null == valMap) {
                    continue;
                }
                purOrgId = (Long) valMap.get("orgId");
            }
        }
        return purOrgId;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // The operation key decides whether stored cancel statuses are reloaded; the grid is
        // restyled for every operation.
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        //提交/撤销提交/审核/保存时，获取当前单据所有的分录终止状态和分录行号
        //如果分录终止状态为1，那么model里面终止状态和结果字段置值
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)
                || "save".equals(operateKey)
                ) {
            // Reads the saved entry rows of this bill by its primary key, so the stored values
            // take precedence over what is on screen.
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("id", "=", pkValue);
            DynamicObjectCollection storedRows = QueryServiceHelper.query("pssc_task_approve",
                    "entryentity.cancelstatus cancelstatus, entryentity.seq seq", filter.toArray());
            for (DynamicObject dynamicObject : storedRows) {
                String cancelstatus = dynamicObject.getString("cancelstatus");
                int seq = dynamicObject.getInt("seq");
                if ("1".equals(cancelstatus)) {
                    // seq is 1-based and model rows are 0-based, so stored seq 3 updates row 2;
                    // this relies on stored rows lining up with model rows. A cancelled row also
                    // gets entryresult "0".
                    this.getModel().setValue("cancelstatus", "1", seq - 1);
                    this.getModel().setValue("entryresult", "0", seq - 1);
                }
            }
        }
        // Runs for every operation so rows marked cancelled by the loop above are greyed at once.
        setEntryStyle();
    }

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        IDataModel model = getModel();
        // Adds a row test to any predicate already present, so a row is filled only when both
        // pass.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            IDataEntityProperty selProp = rowItem.getSelProp();
            int row = rowItem.getRow();
            switch (selProp.getName()) {
                // A handler is batch-filled only into rows whose newsourceorg has the same id as
                // the current row's newsourceorg; rows where either org is empty are skipped.
                case "newhandler":
                    DynamicObject sourceorg = (DynamicObject) model.getValue("newsourceorg", row);
                    if (sourceorg == null) {
                        return false;
                    }
                    int currentRow = model.getEntryCurrentRowIndex("entryentity");
                    DynamicObject currentRowCompareValue = (DynamicObject) model.getValue("newsourceorg", currentRow);
                    if (currentRowCompareValue == null) {
                        return false;
                    }
                    return sourceorg.getLong("id") == currentRowCompareValue.getLong("id");
                // The sourcing fields are filled only into rows whose purmethod is "sourc"; other
                // rows are skipped.
                case "sourcetype":
                case "srctype":
                    //建议寻源方式为寻源时才允许批量填充
                    String purmethod = (String) model.getValue("purmethod", row);
                    if ("sourc".equals(purmethod)) {
                        //建议寻源类型须属于本行的建议寻源方式
                        if ("srctype".equals(selProp.getName())) {
                            Object sourceType = model.getValue("sourcetype", row);
                            if (null == sourceType) {
                                return false;
                            }
                            Long originSourceId = ((DynamicObject) sourceType).getLong("id");
                            Long sourceId = ((DynamicObject) rowItem.getValue()).getLong("sourcetype.id");
                            return originSourceId.compareTo(sourceId) == 0;
                        }
                        return true;
                    }
                    return false;
                // All other fields batch-fill without restriction.
                default:
                    return true;
            }
        }));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Clears dependent fields on every changed row in the change set, so multi-row edits are
        // handled row by row.
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = getModel();
        // 字段清空
        switch (pro) {
            case "newsourceorg":
                // The clearing setValue calls sit between beginInit and endInit, and the grid is
                // then refreshed explicitly with updateView.
                model.beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("newhandler", null, data.getRowIndex());
                    model.setValue("newpurgroup", null, data.getRowIndex());
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            case "sourcetype":
                model.beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("srctype", null, data.getRowIndex());
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            // A purmethod change clears both sourcetype and srctype on each changed row in the
            // same pass.
            case "purmethod":
                model.beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("sourcetype", null, data.getRowIndex());
                    model.setValue("srctype", null, data.getRowIndex());
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }
}
