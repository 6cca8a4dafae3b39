/*
 * Drives the edit form of a requirement application bill by reacting to platform events. On a new
 * bill it fills header and entry defaults, and it narrows every F7 lookup by the fields chosen
 * before it. Field changes cascade into other fields: material data is cleared, and quantities are
 * recomputed across the application, base and auxiliary units. A biz type or line type change
 * first asks for confirmation; the previous id waits in the page cache until confirmCallBack
 * either applies the change or restores it. A "stopChange" page-cache flag lets the plugin write
 * line types without re-entering its own propertyChanged handling, and bills marked skip or import
 * in the page cache are left alone.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scm.pssc.business.helper.BillImportHelper;
import kd.scm.pssc.business.helper.BillQtyAndUnitHelper;
import kd.scm.pssc.business.helper.MaterialHelper;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.business.helper.SupplierHelper;
import kd.scm.pssc.common.helper.WBSHelper;
import kd.scm.pssc.common.utils.PsscParamUtil;

/**
 *  需求申请单编辑界面插件
 */
public class RequirApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Used only by setWBSMustInput to record a failed WBS existence query.
     */
    private static final Log logger = LogFactory.getLog(RequirApplyBillPlugin.class);

    /**
     * Written into cleared quantity fields and compared against the application quantity in
     * changeUnit.
     */
    private final BigDecimal ZERO = BigDecimal.ZERO;

    /**
     * Callback id given to the biz type confirm dialog; confirmCallBack matches on it to know
     * which question was answered.
     */
    private static final String CONFIRM_BIZTYPE= "confirm_biztype";

    /**
     * Page-cache key that holds the previous biz type primary key as a string (or null) while its
     * confirm dialog is open.
     */
    private static final String CACHE_BIZTYPE = "cache_biztype";

    /**
     * Callback id of the line type confirm dialog, matched in confirmCallBack.
     */
    private static final String CONFIRM_LINETYPE= "confirm_linetype";

    /**
     * Page-cache key holding the previous line type primary key while the line type confirm dialog
     * is open.
     */
    private static final String CACHE_LINETYPE = "cache_linetype";

    /**
     * Subscribes this plugin to the lookup events of each listed field. Every control is
     * null-checked because a form layout may not contain it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        BasedataEdit bizTypeEdit = this.getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialMasterEdit = this.getView().getControl("materialmasterid");
        if (materialMasterEdit != null) {
            materialMasterEdit.addBeforeF7SelectListener(this);
            // Only the material field also gets the after-select listener, and afterF7Select
            // handles only this key.
            materialMasterEdit.addAfterF7SelectListener(this);
        }
        BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (materialversion != null) {
            materialversion.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryBizType = this.getView().getControl("linetype");
        if (entryBizType != null) {
            entryBizType.addBeforeF7SelectListener(this);
        }
        BasedataEdit dept = this.getView().getControl("dept");
        if(dept != null) {
            dept.addBeforeF7SelectListener(this);
        }
        BasedataEdit wbsEdit = this.getView().getControl("wbs");
        if (wbsEdit != null) {
            wbsEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Fills defaults for a newly created bill. The order matters: the bill type decides the biz
     * type, and the biz type decides the line type for every existing entry row.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 如果是跳过界面或者来源下推生成的，则不作处理
        String billcretype = this.getPageCache().get("billcretype");
        // BillImportHelper classifies the creation type cached under "billcretype"; skipped-UI and
        // imported bills keep the values they arrive with.
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Without a header org the method ends here, so neither the bill type, the biz type nor
        // any entry default is set.
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();

        // 设置默认的需求申请单据类型
        this.setDefaultBillType();
        // 根据单据类型取默认业务类型
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        Long bizTypeId = null;
        if (billType != null) {
            String formId = this.getView().getEntityId();
            // The default biz type is looked up by the form's entity id, the bill type key and the
            // "pm_billtypeparameter" parameter entity; it may be null.
            bizTypeId = BizTypeHelper.getDefaultBizType(formId, (Long) billType.getPkValue(), "pm_billtypeparameter");
            if (bizTypeId != null) {
                // Init mode means this write raises no propertyChanged, so a new bill does not
                // open the biz type confirm dialog.
                model.beginInit();
                this.getModel().setValue("biztype", bizTypeId); // 业务类型
                model.endInit();
            }
        }

        // 获取分录数量
        int entryRowCount = model.getEntryRowCount("billentry");

        // 获取默认行类型
        Long lineType = null; // 行类型
        // With no biz type the line type stays null, and rows receive only the entry org.
        if (bizTypeId != null) {
            lineType = BizTypeHelper.getDefaultLineType(bizTypeId);
        }
        // 设置分录默认值
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue("entryorg", orgId, i); // 需求组织
            // 默认值只在需求组织、行类型中设置
            if (lineType != null) {
                // The "true" flag makes propertyChanged return at once, so a default line type
                // does not start changeLineType and its confirm prompt; it is reset to "false"
                // right after the write.
                this.getPageCache().put("stopChange", "true");
                model.setValue("linetype", lineType, i); // 行类型
                this.getPageCache().put("stopChange", "false");
            }
        }

        // 默认申请人部门信息
        DynamicObject bizUser = (DynamicObject) model.getValue("bizuser");
        // The department comes from the applicant's main org. The dept write is outside init mode,
        // but propertyChanged has no case for dept.
        if (!CommonUtils.isNull(bizUser)) {
            long userId = (Long)bizUser.getPkValue();
            Long deptId = UserServiceHelper.getUserMainOrgId(userId);
            model.setValue("dept", deptId);
        }
    }

    /**
     * 设置默认的需求申请单据类型
     * 业务规则：根据不同的需求申请单据类型创建出来的需求申请，给对应的单据类型
     */
    private void setDefaultBillType() {
        // 根据不同的表单id设置
        FormShowParameter form = this.getView().getFormShowParameter();
        // The target form is read from the "billTypeForm" custom parameter; without it the bill
        // type is not changed.
        Map<String, Object> customParams = form.getCustomParams();
        String entityId = (String) customParams.get("billTypeForm");
        if (entityId == null) {
            return;
        }
        // Only the two listed entity ids set a bill type; any other value leaves the current one.
        switch (entityId) {
            case "pssc_requirapplyyearbill" :
                // 单据类型：年度申请单
                this.getView().getModel().setValue("billtype", 1868906308766414848L);
                break;
            case "pssc_requirapplymonthbill" :
                // 单据类型：月度申请单
                this.getView().getModel().setValue("billtype", 1868906708617803776L);
                break;
            default :
                break;
        }
    }

    /**
     * 当用户新增分录后,刷新分录的需求组织数据
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        // With no header org nothing is defaulted, not even the line type.
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            Long entryBizType = null;
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            if (bizType != null) {
                // The default line type is read again for every row addition, so it follows the
                // biz type currently on the header.
                entryBizType = BizTypeHelper.getDefaultLineType((Long)bizType.getPkValue());
            }
            // 主动新增的分录设置默认值（需求组织、行类型）
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            // One event may carry several rows, and each is defaulted at its own row index.
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                model.setValue("entryorg", orgId, rowIndex); // 需求组织
                if (entryBizType != null) {
                    // Same stopChange guard as in afterCreateNewData, so a defaulted line type
                    // does not prompt.
                    this.getPageCache().put("stopChange", "true");
                    model.setValue("linetype", entryBizType, rowIndex); // 行类型
                    this.getPageCache().put("stopChange", "false");
                }
            }
        }
    }

    /**
     * 字段值改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 停止该事件，不响应
        String stopChange = this.getPageCache().get("stopChange");
        // Set while this plugin writes line types itself; any change event raised during such a
        // write is ignored entirely.
        if ("true".equals(stopChange)) {
            return;
        }
        // 如果是跳过界面或者来源下推生成的，则不作处理
        String billcretype = this.getPageCache().get("billcretype");
        // Skipped or imported bills get no cascades, which keeps values from a source bill or an
        // import file as they came.
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        if (BillImportHelper.isImport(billcretype)) {
            return;
        }
        // 变化的字段名
        String fieldName = e.getProperty().getName();
        // 获取所有变化的数据
        ChangeData[] changeSet = e.getChangeSet();
        //添加过滤：表头联动默认值为空时被调用
        for (int i = 0; i < changeSet.length; i++) {
            // Each ChangeData is one row's change of the same field; for header fields the row
            // index is not used by the handlers.
            ChangeData changeData = changeSet[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            // 引发变化的行号
            int rowIndex = changeData.getRowIndex();

            // 过滤未发生变化的值（同一值、同一基础资料）
            if (newValue == null && oldValue == null) {
                // Null to null is no change.
                continue;
            } else if (newValue != null && newValue.equals(oldValue)) {
                // Equal values, such as the same string typed again, are no change.
                continue;
            } else if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                // Two basedata objects with the same primary key are the same record even when
                // they are different instances, so the row is skipped.
                continue;
            } else if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                // BigDecimal.equals is scale-sensitive; compareTo treats 1.0 and 1.00 as equal, so
                // a rescaled but equal quantity does not trigger a recalculation.
                continue;
            }

            // Only the fields listed here have cascades; every other field falls to default and
            // does nothing.
            switch (fieldName) {
                case "biztype":
                    // 切换业务类型，清除已有的行类型和物料数据
                    this.changeBizType(oldValue, newValue);
                    break;
                case "linetype":
                    // 切换行类型，清除已有的物料数据
                    this.changeLineType(oldValue, newValue, rowIndex);
                    break;
                case "materialmasterid":
                    // 切换物料，清除原来物料相关数据，并给相应字段赋默认值
                    this.changeMaterial(oldValue, newValue, rowIndex);
                    break;
                case "materialname":
                    // 当物料为不为可服务物料时，物料名称联动物料主数据物料名称
                    Object value = this.getModel().getValue("materialmasterid", rowIndex);
                    if (value instanceof DynamicObject) {
                        boolean isdisposable = ((DynamicObject) value).getBoolean("isdisposable");
                        if (isdisposable) { //当物料时可服务物料时，不进行联动
                            break;
                        }
                        ILocaleString name =((DynamicObject) value).getLocaleString("name");
                        this.getModel().setValue("materialname", name == null ? newValue : name.getLocaleValue(), rowIndex);
                    }
                    break;
                case "auxqty":
                    // 根据辅助数量，联动计算基本数量和申请数量
                    this.changeAuxQty(newValue, rowIndex);
                    break;
                case "qty":
                    // 修改申请数量，重新计算基本数量和辅助数量
                    this.changeQty(newValue, rowIndex);
                    break;
                case "unit":
                    // 修改申请单位，重新计算基本数量和辅助数量
                    this.changeUnit(newValue, rowIndex);
                    break;
                case "bizuser":
                    // 根据申请人的主组织联动出其部门
                    this.changeBizuser(newValue);
                    break;
                case "project":
                    // 清空wbs
                    if (WBSHelper.isWbsTriggeredProjectChange(this.getView())) {
                        // wbs字段触发导致的项目字段变化，跳过
                        break;
                    }
                    // 手动变更项目，清空wbs字段
                    WBSHelper.clearWBS(rowIndex, this.getView(), "wbs");
                    break;
                case "wbs":
                    // 选wbs，带出wbs对应的项目
                    WBSHelper.changeProjectWithWBS(newValue, rowIndex, this.getView(), "project");
                default :
                    break;
            }
        }
    }

    /**
     * 行类型变化
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // Line type cannot be emptied: the old key is written back under stopChange, so the
        // restore raises no second round.
        if (oldValue != null && newValue == null) {
            // 不能清空行类型，回滚行类型
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            this.getPageCache().put("stopChange", "false");
            return;
        }
        // 变更业务单据中含有来源单据，不提示确定
        Long srcBillId = (Long) this.getModel().getValue("srcbillid", rowIndex);
        Long srcBillEntryId = (Long) this.getModel().getValue("srcbillentryid", rowIndex);
        if ((srcBillId != null && !srcBillId.equals(0L))
                || (srcBillEntryId != null && !srcBillEntryId.equals(0L))) {
            return;
        }
        // 物料主数据属性，与新行类型属性一致，不进行提示
        DynamicObject materialMaster = (DynamicObject) this.getModel().getValue("materialmasterid", rowIndex);
        if (materialMaster != null && newValue != null) {
            // 匹配行类型
            DynamicObjectCollection materialServiceAttribute = materialMaster.getDynamicObjectCollection("serviceattribute");
            if (materialServiceAttribute != null) {
                // The material's service attributes are a multi-value basedata collection;
                // "fbasedataid_id" holds each referenced id.
                List<Object> attributeIds = materialServiceAttribute.stream().map(
                        dym -> dym.get("fbasedataid_id")
                ).collect(Collectors.toList());
                // If the new line type's service attribute id is among the material's ids, the
                // material fits the new line type and nothing needs clearing.
                long newServiceAttributeId = ((DynamicObject)newValue).getDynamicObject("serviceattribute").getLong("id");
                if (attributeIds.contains(newServiceAttributeId)) {
                    return;
                }
            }
        }
        // The dialog answer comes back later in confirmCallBack, and the new line type stays in
        // the model meanwhile. The row index travels as the dialog's custom value, and the old key
        // goes to the page cache so "No" can restore it.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
        this.getView().showConfirm(ResManager.loadKDString("\u5207\u6362\u201c\u884c\u7c7b\u578b\u201d\uff0c\u5c06\u6e05\u9664\u5f53\u524d\u5206\u5f55\u7269\u6599\u4fe1\u606f\uff0c\u8981\u5207\u6362\u5417\uff1f",
            "RequirApplyBillPlugin_0", "scm-pssc-formplugin"),
            "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack ,null , String.valueOf(rowIndex));
        this.getView().getPageCache().put(CACHE_LINETYPE, oldValue == null ? null : ((DynamicObject)oldValue).getPkValue().toString());
    }

    /**
     * 字段F7选择前事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        String key = e.getProperty().getName();
        // 单据类型
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formId = this.getView().getEntityId();

        // Entry-level lookups use the current billentry row; for header fields the row values read
        // here are unused.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");

        // Every lookup except org needs an org first, and every lookup except org and billtype
        // needs a bill type first; otherwise a tip is shown and the lookup is cancelled.
        if (!"org".equals(key)) {
            if(org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u9700\u6c42\u7ec4\u7ec7", "RequirApplyBillPlugin_1", "scm-pssc-formplugin"));
                e.setCancel(true);
                return;
            }
            // 单据类型为空时，除单据类型外的字段不允许选择
            if (billType == null && !"billtype".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u5355\u636e\u7c7b\u578b\u201d\u3002", "RequirApplyBillPlugin_2", "scm-pssc-formplugin"));
                e.setCancel(true);
                return;
            }
        }

        switch (key) {
            case "biztype":
                // 业务类型 多级过滤，根据单据类型过滤
                if (billType != null) {
                    // Offers only the biz types configured for this form and bill type; a null
                    // list leaves the lookup unfiltered.
                    List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes(formId, (Long) billType.getPkValue(), "pm_billtypeparameter");
                    if (bizTypeIds != null) {
                        QFilter q1 = new QFilter("id", "in", bizTypeIds);
                        showParameter.getListFilterParameter().getQFilters().add(q1);
                    }
                }
                break;
            case "linetype":
                // A line type lookup needs a header biz type; the tip uses that field's display
                // name so it matches the form's label.
                if (bizType == null) {
                    // 行类型 多级过滤，根据业务类型过滤
                    String bizTypeName = ((BasedataEdit) this.getControl("biztype")).getDisplayName().getLocaleValue();
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c%1$s\u201d\u3002", "RequirApplyBillPlugin_4", "scm-pssc-formplugin"), bizTypeName));
                    e.setCancel(true);
                    return;
                }
                // Only the line types allowed for the chosen biz type are offered; a null result
                // adds no filter.
                List<Long> allLineTypes = BizTypeHelper.getAllLineTypes((Long) bizType.getPkValue());
                if (allLineTypes != null) {
                    QFilter filter = new QFilter("id", "in", allLineTypes);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            case "materialmasterid":
                DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
                if (lineType == null) {
                    String bizTypeName = ((BasedataEdit) this.getControl("biztype")).getDisplayName().getLocaleValue();
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c%1$s\u201d\u3002", "RequirApplyBillPlugin_4", "scm-pssc-formplugin"), bizTypeName));
                    e.setCancel(true);
                    return;
                }
                // 物料名称/物料主数据 多级过滤，根据行类型过滤
                if (billType != null) {
                    // MaterialHelper builds filters from the bill type, the biz type (possibly
                    // null) and the row's line type; all of them are appended to the existing
                    // filters.
                    List<QFilter> masterMaterialQFilter = MaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
                            bizType == null ? null : (Long) bizType.getPkValue() ,
                            (Long) lineType.getPkValue(), formId , false);
                    if (masterMaterialQFilter != null) {
                        showParameter.getListFilterParameter().getQFilters().addAll(masterMaterialQFilter);
                    }
                }
                break;
            case "unit":
                // 申请单位 多级过滤，根据物料主数据的辅助单位分组过滤
                if (materialMaster == null) {
                    // 物料为空时，根据参数判断是否允许录入未引入物料的单位
                    if(!PsscParamUtil.isSupportUnMaterial()){
                        //不支持未引入的物料单位
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7269\u6599\u4fe1\u606f", "RequirApplyBillPlugin_5", "scm-pssc-formplugin"));
                        e.setCancel(true);
                    }
                    break;
                }
                // 基础单位
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
                // A row without a base unit passes 0 as the source unit. The allowed units come
                // from the material's assist units with the "1" option.
                long srcmuId = baseUnit == null ? 0L : (Long)baseUnit.getPkValue();
                Long materialMasterId = (Long) materialMaster.getPkValue();
                List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialMasterId, srcmuId, "1");
                QFilter qFilter = new QFilter("id", "in", unitIds);
                // setFilter replaces the list filter instead of adding to the QFilters, so the
                // unit list shows only these ids.
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "materialversion":
                // 物料版本 多级过滤，根据物料主数据过滤
                if (materialMaster == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7269\u6599\u4fe1\u606f", "RequirApplyBillPlugin_5", "scm-pssc-formplugin"));
                    e.setCancel(true);
                    break;
                }
                materialMasterId = (Long) materialMaster.getPkValue();
                // Versions are limited to those whose "material" equals the row's material.
                qFilter = new QFilter("material", "=", materialMasterId);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "supplier":
                // 供应商 多级过滤，根据业务类型过滤
                if (bizType == null) {
                    String bizTypeName = ((BasedataEdit) this.getControl("biztype")).getDisplayName().getLocaleValue();
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c%1$s\u201d\u3002", "RequirApplyBillPlugin_3", "scm-pssc-formplugin"), bizTypeName));
                    e.setCancel(true);
                    return;
                }
                // 过滤出是采购开关供应商的值
                showParameter.getListFilterParameter().getQFilters().add(SupplierHelper.getPurchaseFilter());
                break;
            case "dept" :
                // 部门过滤
                ReqApplyBillHelper.beforeDept(showParameter, model.getDataEntity(), "dept");
                break;
            case "wbs":
                // WBS choices are scoped by the row's "project" field through WBSHelper.
                WBSHelper.beforeF7WBS(showParameter, rowIndex, this.getModel(), "project");
                break;
            default:
                break;
        }
    }

    /**
     * 数据绑定之前，将关联出来的物料信息补上（物料和物料名称保持一致的数据展示）
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection billEntry = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        // An empty entry needs nothing, and the property lookup below reads the first row, so at
        // least one row is required.
        if (billEntry == null || billEntry.isEmpty()) {
            return;
        }

        // Values are written in init mode, so filling names raises no change events.
        model.beginInit();

        // 获取物料的表体字段类型
        DynamicObject dynamicModel = billEntry.get(0);
        // Rows of one entry collection share one DynamicObjectType, so the properties taken from
        // row 0 serve every row.
        DynamicObjectType dynamicObjectType = dynamicModel.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        DynamicProperty materialProp = (DynamicProperty) properties.get("materialmasterid");
        DynamicProperty materialNameProp = (DynamicProperty) properties.get("materialname");

        for (DynamicObject entry : billEntry) {
            // 如果物料不为空，但是物料名称为空
            DynamicObject masterid = (DynamicObject) materialProp.getValueFast(entry);
            String materialName = (String) materialNameProp.getValueFast(entry);
            // Only blank names are filled; a name already stored is kept.
            if (masterid != null && StringUtils.isBlank(materialName)) {
                materialName = masterid.getLocaleString("name").toString();
                // 把物料对应的名称带出来
                materialNameProp.setValueFast(entry, materialName);
            }
        }
        model.endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        // The close buttons and the WBS lock are set again each time the data is bound.
        this.setEnableByCloseStatus();
        // 设置wbs字段锁定状态
        this.setWBSLock();
    }

    /**
     * 设置《业务关闭》《业务反关闭》按钮的可用状态
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();

        // Only the close and unclose operations can change "closestatus", so only they refresh the
        // button states.
        if ("bizclose".equals(operateKey) || "bizunclose".equals(operateKey)) {
            this.setEnableByCloseStatus();
        }
    }

    /**
     * 业务类型改变
     */
    private void changeBizType(Object oldValue, Object newValue) {
        DynamicObject oldBizType = (DynamicObject) oldValue;
        String bizTypeName = ((BasedataEdit) this.getControl("biztype")).getDisplayName().getLocaleValue();
        String msg = ResManager.loadKDString("\u5207\u6362\u201c%1$s\u201d\uff0c\u5c06\u6e05\u9664\u5f53\u524d\u5355\u636e\u4f9b\u5e94\u5546\u53ca\u7269\u6599\u660e\u7ec6\u4fe1\u606f\uff0c\u8981\u5207\u6362\u5417\uff1f",
            "RequirApplyBillPlugin_6", "scm-pssc-formplugin");
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_BIZTYPE, this);
        // The message is formatted with the biz type field's display name.
        this.getView().showConfirm(String.format(msg, bizTypeName),options, ConfirmTypes.Default, callBack );
        // The page cache stores strings, so the key is saved as text; with no previous biz type,
        // null is stored.
        this.getView().getPageCache().put(CACHE_BIZTYPE, oldBizType == null ? null : oldBizType.getPkValue().toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Routes dialog answers by callback id. "Yes" applies the side effects of the change, and
        // "No" puts the previous value back without raising events.
        super.confirmCallBack(messageBoxClosedEvent);

        if (StringUtils.equals(CONFIRM_BIZTYPE, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 清空分录并按默认行数重建
                this.getModel().deleteEntryData("billentry");
                final EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().findProperty("billentry");
                final int defaultRows = entryProp.getDefaultRows();
                this.getModel().batchCreateNewEntryRow("billentry", defaultRows);
            } else {
                // The restore runs in init mode so it does not raise propertyChanged and reopen
                // the dialog. updateView then shows the restored value on the form.
                String bizTypeId = this.getView().getPageCache().get(CACHE_BIZTYPE);
                // 恢复业务类型至原值
                this.getModel().beginInit();
                this.getModel().setValue("biztype", bizTypeId == null ? null : Long.parseLong(bizTypeId));
                this.getModel().endInit();
                this.getView().updateView("biztype");
            }
        }else if (StringUtils.equals(CONFIRM_LINETYPE, messageBoxClosedEvent.getCallBackId())){
            // 切换行类型触发的交互
            String customValue = messageBoxClosedEvent.getCustomVaule();
            // Without the row index from the dialog there is no row to act on.
            if (StringUtils.isBlank(customValue)) {
                return;
            }
            int rowIndex = Integer.parseInt(customValue);
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 清除当前分录物料信息
                this.getModel().setValue("materialmasterid", null, rowIndex);
                this.clearEntryInfo(rowIndex);
            } else {
                // On "No" the cached old line type is written back in init mode, and a null cache
                // clears it; the view is refreshed for that row only.
                String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                // 不需要走变化，恢复行类型至初始值
                this.getModel().beginInit();
                this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
                this.getModel().endInit();
                this.getView().updateView("linetype", rowIndex);
            }
        }
    }

    /**
     * 物料变化
     */
    private void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        // 清除原来物料的数据
        this.clearEntryInfo(rowIndex);

        if (newValue instanceof DynamicObject) {
            DynamicObject materialMaster = (DynamicObject) newValue;
            // 物料名称
            model.setValue("materialname", materialMaster.getLocaleString("name") != null ?
                    materialMaster.getLocaleString("name").toString() : null, rowIndex);
            // 辅助单位
            if (materialMaster.getDynamicObject("auxptyunit") != null) {
                // The auxiliary unit comes from the master's "auxptyunit"; a master without one
                // leaves the row's auxiliary unit empty.
                model.setValue("auxunit", materialMaster.getDynamicObject("auxptyunit").getPkValue(), rowIndex);
            } else{
                model.setValue("auxunit", null, rowIndex);
            }
            // 基础单位
            DynamicObject baseUnit = materialMaster.getDynamicObject("baseunit");
            // 设置基本单位的时候，申请单位默认为基本单位
            if (baseUnit != null) {
                Long baseUnitId = (Long) baseUnit.getPkValue();
                // The unit write is outside init mode, so it starts changeUnit. The quantity was
                // just reset to ZERO, so changeUnit only rescales it and skips conversion.
                model.setValue("baseunit", baseUnitId, rowIndex);
                // 物料不为空时，才会给申请单位设置默认值
                model.setValue("unit", baseUnitId, rowIndex);
            }
        }
        // 设置WBS必填
        this.setWBSMustInput(rowIndex);
    }

    /**
     * 清除相关分录数据
     */
    private void clearEntryInfo(int rowIndex) {
        IDataModel model = this.getModel();
        model.setValue("materialname", null, rowIndex); // 物料名称
        model.setValue("materialversion", null, rowIndex); // 物料版本
        model.setValue("auxpty", null, rowIndex); // 辅助属性
        model.setValue("unit", null, rowIndex); // 申请单位
        model.setValue("auxunit", null, rowIndex);
        model.setValue("baseunit", null, rowIndex); // 基本单位
        model.setValue("qty", ZERO, rowIndex); // 申请数量
        model.setValue("auxqty", ZERO, rowIndex); // 辅助数量
        model.setValue("baseqty", ZERO, rowIndex); // 基本数量
    }

    /**
     * 申请数量变化
     */
    private void changeQty(Object newValue, int rowIndex) {
        if (newValue instanceof BigDecimal) {
            // 修改申请数量，基本单位数量、辅助单位数量的改变，均需要重新计算
            IDataModel model = this.getModel();
            BigDecimal qty = (BigDecimal)newValue;
            DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            // 物料和申请单位都为空时不计算
            if (materialMaster == null && unit == null) {
                return;
            }
            model.beginInit();
            // 物料为空、申请单位不为空时，即不录入物料信息，只填写申请单位和申请数量，基本单位和辅助单位默认等于申请单位
            if (materialMaster == null && unit != null) {
                model.setValue("baseunit", unit.getPkValue(), rowIndex);
                model.setValue("auxunit", unit.getPkValue(), rowIndex);
                model.setValue("auxqty", qty, rowIndex);
            }
            // 基本单位
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            // 辅助单位
            DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
            // A missing row base unit falls back to the material's base unit, which is written to
            // the row.
            if (baseUnit == null) {
                // 基本单位为空时，取物料的基本单位
                if (materialMaster != null) {
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                }
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }
            // 基本单位存在才计算基本数量和辅助数量
            if (baseUnit != null) {
                // Without a material, 0 is passed as the material id to the conversion helper.
                Long materialMasterId = 0L;
                if (materialMaster != null) {
                    materialMasterId = (Long) materialMaster.getPkValue();
                }
                // 计算基本数量
                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, unit, qty, baseUnit);
                model.setValue("baseqty", baseQty, rowIndex);

                if (auxUnit != null && materialMaster != null) {
                    String unitConvertDir = materialMaster.getString("unitconvertdir");
                    // The auxiliary quantity is derived only for the UINV_U2ND or UINVANDU2ND
                    // conversion directions; otherwise the entered auxiliary quantity stays.
                    if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                            || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                        // 基本单位向辅助单位换算
                        BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, baseUnit, baseQty, auxUnit);
                        model.setValue("auxqty", auxQty, rowIndex);
                    }
                }
            }
            // Writes made in init mode raise no cascades and are not shown on their own, so the
            // fields are refreshed explicitly below.
            model.endInit();
        }
        // 更新相关字段值
        IFormView view = this.getView();
        view.updateView("baseunit", rowIndex);
        view.updateView("baseqty", rowIndex);
        view.updateView("auxqty", rowIndex);
    }

    /**
     * 申请单位变化
     */
    private void changeUnit(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            // 修改申请单位，基本单位、辅助单位的值随之变化
            DynamicObject unit = (DynamicObject) newValue;
            IDataModel model = this.getModel();
            DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
            BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
            // 设置精度后的申请数量
            int precision = BillQtyAndUnitHelper.getPrecision(unit);
            int roundingMode = BillQtyAndUnitHelper.getPrecisionType(unit);
            qty= qty.setScale(precision, roundingMode);
            model.beginInit();
            model.setValue("qty", qty, rowIndex);
            // 物料为空、申请单位不为空时，即不录入物料信息，只填写申请单位和申请数量，基本数量默认等于申请数量
            if (materialMaster == null && unit != null) {
                model.setValue("baseqty", qty, rowIndex);
                model.setValue("auxqty", qty, rowIndex);
                model.setValue("baseunit", unit.getPkValue(), rowIndex);
                model.setValue("auxunit", unit.getPkValue(), rowIndex);
            }
            model.endInit();
            // 物料和申请数量都不能为空，否则不计算
            if (materialMaster != null && qty != null && qty.compareTo(ZERO) != 0) {
                // 基本单位
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
                // 辅助单位
                DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
                model.beginInit();
                if (baseUnit == null) {
                    // A missing base unit is taken from the material, as in changeQty.
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                    }
                }
                if (baseUnit != null) {
                    Long masterId = (Long) materialMaster.getPkValue();
                    // 计算基本数量
                    BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
                    model.setValue("baseqty", baseQty, rowIndex);

                    if (auxUnit != null) {
                        // As in changeQty, the auxiliary quantity is recomputed only for the
                        // UINV_U2ND and UINVANDU2ND directions.
                        String unitConvertDir = materialMaster.getString("unitconvertdir");
                        if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                            // 计算辅助数量
                            BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
                            model.setValue("auxqty", auxQty, rowIndex);
                        }
                    }
                }
                model.endInit();
            }
        }
        // 更新相关字段值
        this.getView().updateView("auxunit", rowIndex);
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        this.getView().updateView("qty", rowIndex);
    }

    /**
     * 辅助数量变化
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        if (newValue instanceof BigDecimal) {
            // 修改辅助数量，基本单位、申请数量的值随之变化
            IDataModel model = this.getModel();
            BigDecimal auxQty = (BigDecimal) newValue;
            DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
            DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
            // 对于是否要求计算，要求为：物料和辅助单位都不能为空
            if (materialMaster == null || auxUnit == null) {
                return;
            }
            // 基本单位
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            // 申请单位
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            // 辅助单位转换方向
            String unitConvertDir = materialMaster.getString("unitconvertdir");
            if (baseUnit == null) {
                baseUnit = materialMaster.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }
            // 基础单位和申请单位都不能为空，才会进行计算
            if (baseUnit != null && unit != null) {
                Long materialMasterId = (Long) materialMaster.getPkValue();
                // 计算基本单位数量
                if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                    BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, auxUnit, auxQty,
                            baseUnit);
                    // 计算申请数量
                    BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, baseUnit, baseQty, unit);

                    // Init mode keeps the qty write from starting changeQty, which would recompute
                    // the auxiliary quantity the user just entered.
                    model.beginInit();
                    model.setValue("baseqty", baseQty, rowIndex);
                    model.setValue("qty", qty, rowIndex);
                    model.endInit();
                    // 更新相关字段值
                    IFormView view = this.getView();
                    // auxqty is not refreshed because it already shows the user's value.
                    view.updateView("baseunit", rowIndex);
                    view.updateView("baseqty", rowIndex);
                    view.updateView("qty", rowIndex);
                }
            }
        }
    }

    /**
     * 当基本资料F7选择后事件
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("materialmasterid".equals(key)) {
            int currentRowIndex = e.getCurrentRowIndex();

            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            // 获取当前行类型Id
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype",currentRowIndex);
            Long lineTypeID = lineType == null ? null : (Long) lineType.getPkValue();

            // Selection i is written to row currentRowIndex + i. For example, with the current row
            // at 2 and three materials chosen, rows 3 and 4 get the line type.
            if (listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("linetype", lineTypeID, i + currentRowIndex);
                    this.getPageCache().put("stopChange", "false");
                }
            }
        }
    }

    /**
     * 根据业务关闭状态设置《业务关闭》《业务反关闭》按钮的可用状态
     */
    private void setEnableByCloseStatus() {
        // 根据业务状态设置《业务关闭》《业务反关闭》按钮的启用状态
        IDataModel model = this.getView().getModel();
        // A "closestatus" equal to CLOSE disables Biz Close and enables Biz Unclose; any other
        // value, including null, does the reverse.
        String closeStatus = (String) model.getValue("closestatus");
        if (BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_bizclose"});
            this.getView().setEnable(Boolean.TRUE, new String[] {"bar_bizunclose"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {"bar_bizclose"});
            this.getView().setEnable(Boolean.FALSE, new String[] {"bar_bizunclose"});
        }
    }

    /**
     * 当申请人改变时，自动带出申请人部门的值
     */
    private void changeBizuser(Object newValue) {
        Long deptID = null;
        getModel().beginInit();
        if(newValue instanceof DynamicObject){
            DynamicObject bizuser = (DynamicObject)newValue;
            Long userID = (Long)bizuser.getPkValue();
            // 申请人不为空时，取其主组织作为部门
            if (userID != null) {
                deptID = UserServiceHelper.getUserMainOrgId(userID);
            }
        }
        getModel().endInit();
        getView().updateView("bizuser");
        // The dept write is outside init mode and raises propertyChanged, which has no case for
        // dept.
        getModel().setValue("dept", deptID);
    }

    /**
     * 设置WBS字段的必录属性
     */
    private void setWBSMustInput(int rowIndex) {
        IDataEntityProperty wbsProperty = this.getModel().getDataEntityType().findProperty("wbs");
        // Entities without a wbs field or forms without its control are left alone.
        if (wbsProperty == null) {
            return;
        }

        BasedataEdit wbsEdit = this.getView().getControl("wbs");
        if (wbsEdit == null) {
            return;
        }

        // 获取项目字段的值
        DynamicObject project = (DynamicObject) this.getModel().getValue("project", rowIndex);
        // With no project, WBS is not required.
        if (project == null) {
            // 项目为空，设置WBS为非必录
            wbsEdit.setMustInput(false);
            return;
        }

        // 查询该项目下是否有WBS数据
        try {
            // Mandatory exactly when a "bd_wbs" record with this project exists.
            boolean mustInput = QueryServiceHelper.exists("bd_wbs",
                    new QFilter("project", "=", project.getPkValue()).toArray());
            wbsEdit.setMustInput(mustInput);
        } catch (Exception e) {
            logger.error("\u67e5\u8be2WBS\u5fc5\u5f55\u6027\u5f02\u5e38\uff0cprojectId={}", project.getPkValue(), e);
            wbsEdit.setMustInput(false);
        }
    }



    /**
     * 设置wbs字段的锁定状态
     * 非手动新增的单据中，wbs字段锁定不可编辑
     */
    private void setWBSLock() {
        IDataEntityProperty wbsProperty = this.getModel().getDataEntityType().findProperty("wbs");
        if (wbsProperty == null) {
            return;
        }

        // 获取单据创建类型
        String billCreateType = (String) this.getModel().getValue("billcretype");

        // 判断是否需要锁定 - 只有手动新增的单据（createType为"0"或空）才能编辑wbs
        boolean isLocked = billCreateType != null && !"0".equals(billCreateType) && !"".equals(billCreateType);

        // 设置wbs字段锁定
        this.getView().setEnable(!isLocked, "wbs");
    }



}
