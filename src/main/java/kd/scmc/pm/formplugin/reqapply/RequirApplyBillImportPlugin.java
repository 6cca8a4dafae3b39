/*
 * Validates and completes requirement application bills during data import, sharing lookups
 * between rows through the instance map tempCache. initImportData records the bill creation type
 * in the page cache and loads, once, the organisations the user may use under function code "15".
 * beforeImportData then rejects rows whose organisation is outside that list or whose bill type
 * belongs to another form, and caches the bill type parameter. afterImportData fills defaults on
 * the model: creation type, draft status, business type, line type, entry organisation, material
 * name and units, request date and base quantity. It also cancels rows whose WBS project differs
 * from the entry's project.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.scm.pssc.business.helper.BillImportHelper;
import kd.scm.pssc.business.helper.BillQtyAndUnitHelper;
import kd.scm.pssc.business.helper.OrgHelper;

/**
 * 需求申请单-单据导入
 */
public class RequirApplyBillImportPlugin extends AbstractFormPlugin {

    /**
     * Holds values shared across imported rows under these keys: "hasPermissionOrg",
     * "billtypeparameter" plus the bill type's identifying value, the bill type id plus
     * "-biztype", and property name plus "_" plus identifying value.
     */
    private Map<String, Object> tempCache = new HashMap<>();

    @Override
    public void initImportData(InitImportDataEventArgs e) {
    	List<Map<String, Object>> sourceDataList = e.getSourceDataList();
        if (sourceDataList.isEmpty()) {
            return;
        }
        // 导入类型
 		IPageCache pageCache = this.getPageCache();
        BillImportHelper.billCreTypeFlag(pageCache, sourceDataList);
        IDataModel model = (IDataModel) e.getSource();
        // The permitted organisation list is fetched only when the cache has none, so later import
        // batches reuse it.
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        if (hasPermissionOrg == null) {
            hasPermissionOrg = OrgHelper.getHasPermissionOrg(model.getDataEntityType().getName(), "15", this.getView());
            tempCache.put("hasPermissionOrg", hasPermissionOrg);
        }

    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
    	
    	String billcretype = getPageCache().get("billcretype");
        // Rows whose creation type makes BillImportHelper.isSkip return true get no checks here
        // and no defaults in afterImportData.
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
        
        DynamicObject org = getBaseDataFromCache(e.getSourceData(), "org", "bos_org", null);
        if (org == null) {
            return;
        }
        
        // 导入时做权限控制
        List<Long> hasPermissionOrg = (List<Long>) tempCache.get("hasPermissionOrg");
        // A null permission list, or an organisation not in it, falls through to the permission
        // error after the if block.
        if (hasPermissionOrg != null && hasPermissionOrg.contains(org.getPkValue())) {
            DynamicObject billtype = getBaseDataFromCache(e.getSourceData(), "billtype", "bos_billtype", "billformid");
            if (billtype == null) {
            	return;
            }
            String formId = this.getView().getFormShowParameter().getFormId();
            // The bill type's form must be the form this import runs in. Otherwise the row is
            // cancelled and afterImportData is not fired for it.
            if (!billtype.getDynamicObject("billformid").getPkValue().equals(formId)){
            	e.setCancel(true);
            	e.setCancelMessage(ResManager.loadKDString("单据类型不符无法导入", "RequirApplyBillImportPlugin_1", "scm-pssc-formplugin"));
            	e.setFireAfterImportData(false);
            }
            
            Map<?,?> billtypeMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("billtype"));
            
            // The "importprop" entry names which key of the map holds the value that identifies
            // the bill type, and that value forms the cache key.
            DynamicObject billtypeparameter = (DynamicObject) tempCache
    				.get("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")));
    		// 单据类型参数
    		if (billtype != null && billtypeparameter == null) {
    			billtypeparameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(
    					"pm_requirapplybill", "pm_billtypeparameter", (Long) billtype.getPkValue());
    			tempCache.put("billtypeparameter" + billtypeMap.get(billtypeMap.get("importprop")),
    					billtypeparameter);
    		}
            
            
            return;
        }
        // 数据校验失败，则整个导入的数据不对界面进行更新，并展示异常信息弹窗
		Map<?,?> propMap = BillImportHelper.format4ImportAndApi(e.getSourceData().get("org"));
		e.setCancel(true);
		e.setCancelMessage(String.format(
				ResManager.loadKDString("需求组织“%1$s”不在用户权限范围内。", "RequirApplyBillImportPlugin_0", "scm-pssc-formplugin"),
				propMap.get(propMap.get("importprop"))));
		e.setFireAfterImportData(false);
    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {

    	String billcretype = getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            return;
        }
    	
        IDataModel model = this.getModel();
        // Imported bills are stamped with creation type "1" and draft status, whatever the source
        // data held.
        model.setValue("billcretype", "1");
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }

        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        DynamicObject bizType = (DynamicObject) model.getValue("biztype");

        // 单据状态默认暂存
        model.setValue("billstatus", StatusEnum.SAVE.getValue());
       
        // The default business type comes from the bill type parameter, and it is filled only when
        // the import left the field empty. Successful lookups are cached per bill type id.
        if (billType != null && bizType == null) {
            Long bizTypeId = (Long) tempCache.get(billType.getPkValue() + "-biztype");
            if (bizTypeId == null) {
                bizTypeId = BizTypeHelper.getDefaultBizType("pm_requirapplybill", (Long)billType.getPkValue(), "pm_billtypeparameter");
                if (bizTypeId != null) {
                    tempCache.put(billType.getPkValue() + "-biztype", bizTypeId);
                }
            }
            if (bizTypeId != null) {
                model.setValue("biztype", bizTypeId);
            }
        }

        DynamicObject defaultLineType = null;
        // The business type is read again because it may have just been set above; its default
        // line type fills entries that have none.
        bizType = (DynamicObject) model.getValue("biztype");
        if (bizType != null) {
            Long lineTypeId = BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue());
            if (lineTypeId != null) {
                defaultLineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
            }
        }

        // 先取出业务日期，用于需求日期赋值
        Date biztime = (Date) model.getValue("biztime");
		// Today's midnight is the value a request date holds when the import supplied none, so it
		// is used to detect untouched dates.
		Calendar instance = Calendar.getInstance();
		instance.set(Calendar.HOUR_OF_DAY, 0);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND, 0);
		// 当天零点
		Date time = instance.getTime();

		DynamicObjectCollection billentrys = (DynamicObjectCollection) model.getValue("billentry");
		if (billentrys == null) {
			return;
		}
		// WBS与项目一致性检查
		for (DynamicObject billentry : billentrys) {
			DynamicObject wbs = billentry.getDynamicObject("wbs");
			int index = billentry.getInt("seq");
			if (wbs != null) {
				DynamicObject wbsProject = wbs.getDynamicObject("project");
				DynamicObject entryProject = billentry.getDynamicObject("project");
				if (wbsProject != null && entryProject != null
						&& !wbsProject.getPkValue().equals(entryProject.getPkValue())) {
					List<String> msg = Collections.singletonList(
							ResManager.loadKDString("WBS与项目号不一致，不允许导入。", "RequirApplyBillImportPlugin_6", "scm-pssc-formplugin"));
					e.setCancel(true);
					e.setCancelMessages(index, 0, msg);
				}
			}
		}

        for (DynamicObject billentry : billentrys) {
            billentry.set("entryorg", model.getValue("org"));
       
            DynamicObject material = billentry.getDynamicObject("materialmasterid");
            if (material == null) {
            	continue;
            }
            
            // 分录行类型为空时带出业务类型默认的行类型
            DynamicObject lineType = billentry.getDynamicObject("linetype");
            if (lineType == null && defaultLineType != null) {
                billentry.set("linetype", defaultLineType);
            }

            boolean isdisposable = material.getBoolean("isdisposable");
            // A name from the file is kept only for a disposable material; otherwise the material
            // master's name overwrites it.
            if (StringUtils.isBlank(billentry.getString("materialname")) || !isdisposable) {
                billentry.set("materialname", material.getLocaleString("name").toString());
            }
            // The base unit is always taken from the material, so the baseunit read a few lines
            // below is the material's base unit.
            billentry.set("baseunit", material.getDynamicObject("baseunit"));
            billentry.set("auxunit", material.getDynamicObject("auxptyunit"));
            
            // 需求日期字段为系统默认值时，赋值为业务日期
            Date reqDate = (Date) billentry.get("reqdate");
            // A request date equal to today's midnight is treated as the system default and
            // replaced by the business date.
            if (reqDate.compareTo(time) == 0) {
                billentry.set("reqdate", biztime);
            }
            
            DynamicObject unit = billentry.getDynamicObject("unit");
            DynamicObject baseunit = billentry.getDynamicObject("baseunit");
            if (unit == null) {
                unit = material.getDynamicObject("baseunit");
                billentry.set("unit", unit);
            }
            // When the unit equals the base unit, qty is copied as is; otherwise it is converted
            // through the material's unit conversion.
            if (unit != null && baseunit != null) {
                if (unit.getPkValue().equals(baseunit.getPkValue())) {
                    billentry.set("baseqty", billentry.getBigDecimal("qty"));
                } else {
                    billentry.set("baseqty", BillQtyAndUnitHelper.getDesQtyConv((Long) material.getPkValue(), unit, billentry.getBigDecimal("qty"),
                    		baseunit));
                }
            }
        }

    }

    /**
     * The map's "importprop" entry names the key whose value identifies the record. A record
     * already in tempCache under propName "_" value is returned; otherwise one is loaded by
     * filtering on that key. The default select is "id". Null source data or an empty map gives
     * null.
     */
    private DynamicObject getBaseDataFromCache(Map<String, Object> sourceData, String propName, String propEntityName,
            String select) {
        if (sourceData == null) {
            return null;
        }
        Map<?, ?> propMap = BillImportHelper.format4ImportAndApi(sourceData.get(propName));
        String importProp = null;
        if (propMap != null) {
            importProp = (String) propMap.get("importprop");
            DynamicObject value = (DynamicObject) tempCache.get(propName + "_" + propMap.get(importProp));
            if (value == null) {
                if (select == null) {
                    select = "id";
                }
                value = BusinessDataServiceHelper.loadSingleFromCache(propEntityName, select,
                        new QFilter[] { new QFilter(importProp, "=", propMap.get(importProp)) });
            }
            return value;
        }
        return null;
    }
    
}
