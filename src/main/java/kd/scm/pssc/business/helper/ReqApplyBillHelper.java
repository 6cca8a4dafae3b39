/*
 * Supports the yearly and monthly demand-application bills. It maps each form to its fixed bill
 * type and back, and adds list filters for department and bill-type pickers. It also fills
 * quantities on entries through BillQtyAndUnitHelper. calDefaultReqApplyLogical derives the base
 * quantity, and the aux quantity where allowed, from the applied quantity. calSumReqApplyLogical
 * goes the other way for summary bills, deriving the applied quantity from the base quantity.
 */
package kd.scm.pssc.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;

/**
 * 需求申请单
 */
public class ReqApplyBillHelper {

    /**
     * 年度、月度需求申请单表单与其单据类型
     */
    public static final Map<String, Long> REQ_BILL_TYPES = new LinkedHashMap<>();

    static {
        // 单据类型：年度申请单
        REQ_BILL_TYPES.put("pssc_requirapplyyearbill", 1868906308766414848L);
        // 单据类型：月度申请单
        REQ_BILL_TYPES.put("pssc_requirapplymonthbill", 1868906708617803776L);
    }

    /**
     * 部门只列出单据需求组织下的部门
     */
    public static void beforeDept(ListShowParameter showParameter, DynamicObject bill, String deptKey) {
        // Departments are limited to children of the bill's demand organisation, read from org_id.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("parent", "=", bill.getLong("org_id")));
    }

    /**
     * 表单对应单据类型的名称；表单为空或不是年度、月度需求申请单时为空
     */
    public static String getReqBillName(String billTypeForm) {
        Long billTypeId = billTypeForm == null ? null : REQ_BILL_TYPES.get(billTypeForm);
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(billTypeId, "bos_billtype");
        // Yields "" whenever no bill type is loaded, so callers get an empty name rather than
        // null.
        return billType == null ? "" : billType.getString("name");
    }

    /**
     * 单据类型所属的需求申请单表单
     */
    public static String getReqBillTypeEntity(long billTypeId) {
        for (Map.Entry<String, Long> billType : REQ_BILL_TYPES.entrySet()) {
            // The map's Long is unboxed and compared by value. An id that is not in the map
            // returns "".
            if (billType.getValue() == billTypeId) {
                return billType.getKey();
            }
        }
        return "";
    }

    /**
     * 单据类型只列出表单对应的单据类型
     */
    public static void addBillTypeFilter(String entityId, List<QFilter> qFilters) {
        Long billTypeId = entityId == null ? null : REQ_BILL_TYPES.get(entityId);
        // An entity that is not in the map adds no filter, so its bill-type list is not
        // restricted.
        if (billTypeId != null) {
            qFilters.add(new QFilter("id", "=", billTypeId));
        }
    }

    /**
     * 按申请数量计算基本数量，物料允许基本单位换算辅助单位时再计算辅助数量
     */
    public static void calDefaultReqApplyLogical(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = entry.getDynamicObject("materialmasterid");
                DynamicObject baseUnit = entry.getDynamicObject("baseunit");
                DynamicObject auxUnit = entry.getDynamicObject("auxunit");
                // Rows without a base unit are skipped entirely, leaving baseqty and auxqty as
                // they were.
                if (baseUnit == null) {
                    continue;
                }
                // A row with no material converts with material id 0L. Same-unit rows need no
                // lookup at all.
                Long materialId = material == null ? 0L : (Long) material.getPkValue();
                // Example: unit box, base unit piece, qty 3, and a box-to-piece record of 12/1,
                // giving baseqty 3*12/1 = 36.
                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialId, entry.getDynamicObject("unit"),
                        entry.getBigDecimal("qty"), baseUnit);
                entry.set("baseqty", baseQty);
                String convertDir = material == null ? null : material.getString("unitconvertdir");
                // auxqty is set only with an aux unit and a conversion direction of UINV_U2ND or
                // UINVANDU2ND. Otherwise it is left untouched.
                if (auxUnit != null && (UnitConvertDirEnum.UINV_U2ND.getValue().equals(convertDir)
                        || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(convertDir))) {
                    // Converts from the already rounded base quantity, so base-unit rounding
                    // applies before aux rounding.
                    entry.set("auxqty", BillQtyAndUnitHelper.getDesQtyConv(materialId, baseUnit, baseQty, auxUnit));
                }
            }
        }
    }

    /**
     * 汇总单据的基本数量已定，按基本数量计算申请数量
     */
    public static void calSumReqApplyLogical(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("billentry")) {
                DynamicObject material = entry.getDynamicObject("materialmasterid");
                Long materialId = material == null ? 0L : (Long) material.getPkValue();
                // The inverse of the default calculation: baseqty 36 pieces with a box-to-piece
                // record of 12/1 gives qty 3 boxes. If either unit is null, baseqty is copied into
                // qty unchanged.
                entry.set("qty", BillQtyAndUnitHelper.getDesQtyConv(materialId, entry.getDynamicObject("baseunit"),
                        entry.getBigDecimal("baseqty"), entry.getDynamicObject("unit")));
            }
        }
    }
}
