/*
 * Pushes saved requirement bills through ConvertServiceHelper and checks the bills produced. The
 * cases are: a summary merge into one bill of a chosen org, a rule that blocks the push, plain and
 * multi-bill pushes, resubmit of rejected entries, and purchase applications limited by the
 * summary path and mall strategy. seed adds orgs O2 and O3 and a material M. M's base unit PCS has
 * precision 0, its auxiliary unit BOX has precision 1, and one BOX converts to 10 PCS. bill saves
 * a one-row bill through the form under the given org and then logs back in to the seeded org.
 * push builds PushArgs from bill pks and key, value string params, and targets loads what the push
 * produced.
 */
package kd.scmc.pm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.standin.Store;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.scmc.pm.formplugin.Fixtures;

class ConversionTest {

    /**
     * Second and third orgs; O3 serves as the summary and top org and O2 as an org with no
     * strategy.
     */
    private DynamicObject o2;
    private DynamicObject o3;
    private DynamicObject material;

    @BeforeEach
    void seed() {
        Fixtures.seed();
        o2 = Store.add("bos_org", "number", "O2", "name", "华南");
        o3 = Store.add("bos_org", "number", "O3", "name", "集团");
        DynamicObject pcs = Store.add("bd_measureunits", "number", "PCS", "precision", 0);
        DynamicObject box = Store.add("bd_measureunits", "number", "BOX", "precision", 1);
        material = Store.add("bd_material", "number", "M", "name", "螺钉", "baseunit", pcs, "auxptyunit", box,
                "unitconvertdir", UnitConvertDirEnum.UINVANDU2ND.getValue());
        // masterid points the material at itself; this needs the pk that add has just given, so it
        // is saved a second time.
        material.set("masterid", material);
        Store.save(material);
        // 1 BOX converts to 10 PCS; the summary test's 13 auxiliary and 130 base quantities keep
        // this ratio.
        Store.add("bd_measureunitconv", "material", material, "srcunit", box, "desunit", pcs, "numerator", 10, "denominator", 1);
    }

    /** A requirement bill of the org with one row of the material, saved through the form. */
    private DynamicObject bill(DynamicObject org, String qty, String auditOption) {
        // The form takes its org from the login. Restoring the seeded org afterwards lets later
        // bills and pushes start from the same context.
        Fixtures.login(Fixtures.user, org);
        FormView view = Fixtures.open("pm_requirapplybill", null);
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, material.getPkValue());
        view.input("qty", new BigDecimal(qty), 0);
        // null leaves the approval opinion empty; the resubmit test shows 2 is treated as rejected
        // and 1 as a value plain pushes keep.
        view.input("auditoption", auditOption, 0);
        view.invokeOperation("save");
        Fixtures.login(Fixtures.user, Fixtures.org);
        return view.getModel().getDataEntity();
    }

    /**
     * Each bill built here has one row, so the first row's id is the bill's only entry id.
     */
    private static long entryId(DynamicObject bill) {
        return bill.getDynamicObjectCollection("billentry").get(0).getLong("id");
    }

    /**
     * ruleId null leaves the rule to the service. Every param is cast to String and read in pairs,
     * so an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static ConvertOperationResult push(String target, String ruleId, Object[] params, DynamicObject... bills) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pm_requirapplybill");
        args.setTargetEntityNumber(target);
        args.setRuleId(ruleId);
        for (DynamicObject bill : bills) {
            args.getSelectedRows().add(new ListSelectedRow(bill.getPkValue()));
        }
        for (int i = 0; i < params.length; i += 2) {
            args.addCustomParam((String) params[i], (String) params[i + 1]);
        }
        return ConvertServiceHelper.push(args);
    }

    /**
     * Loads the produced objects of the target entity type, with references resolved through
     * loadRefence.
     */
    private static List<DynamicObject> targets(ConvertOperationResult result, String target) {
        return result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, EntityMetadataCache.getDataEntityType(target));
    }

    @Test
    void summaryMergesBillsIntoOneForTheSummaryOrg() {
        DynamicObject b1 = bill(Fixtures.org, "5", null);
        DynamicObject b2 = bill(o2, "7", null);
        // The merged row keeps the larger source entry id. entryresult is keyed by that id, so its
        // baseqty 130, auxqty 13 and reqdate overwrite the merged row.
        long lastEntry = Math.max(entryId(b1), entryId(b2));
        // Planner for the user in a JHZ group of O3; the summary bill takes it as operator and
        // group, with the user's main org D1 as opdept.
        DynamicObject group = Store.add("bd_operatorgroup", "operatorgrouptype", "JHZ", "createorg", o3);
        DynamicObject planner = Store.add("bd_operator", "operatorid", Fixtures.user, "operatorgrpid", group, "invalid", false);
        String entryResult = "{\"" + lastEntry + "\": {\"baseqty\": 130, \"auxqty\": 13, \"reqdate\": \"2027-01-15 00:00:00\"}}";
        // summaryschema merges by material, so the two one-row bills of M become one row, and org
        // makes O3 the bill's org.
        ConvertOperationResult result = push("pm_requirapplybill", null, new Object[] {"summaryschema", "billentry.materialmasterid",
            "entryresult", entryResult, "org", o3.getPkValue().toString()}, b1, b2);

        List<DynamicObject> bills = targets(result, "pm_requirapplybill");
        assertEquals(1, bills.size());
        DynamicObject sum = bills.get(0);
        assertEquals(o3.getPkValue(), sum.get("org_id"));
        // Type 3 is also set by the multiBill push below, while a plain push leaves type null.
        assertEquals("3", sum.get("type"));
        assertEquals(planner.getPkValue(), sum.get("operator_id"));
        assertEquals(group.getPkValue(), sum.get("operatorgroup_id"));
        assertEquals(Fixtures.dept.getPkValue(), sum.get("opdept_id"));
        assertEquals(1, sum.getDynamicObjectCollection("billentry").size());
        DynamicObject row = sum.getDynamicObjectCollection("billentry").get(0);
        assertEquals(lastEntry, row.getLong("srcbillentryid"));
        assertEquals(0, new BigDecimal("130").compareTo(row.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("auxqty")));
        // qty follows the base quantity 130, not the auxiliary 13.
        assertEquals(0, new BigDecimal("130").compareTo(row.getBigDecimal("qty")));
        assertEquals("1", row.get("classtype"));
        assertNull(row.get("entrybizorg"));
        assertEquals("2027-01-15", new java.text.SimpleDateFormat("yyyy-MM-dd").format(row.get("reqdate")));
    }

    @Test
    void aRuleThatDoesNotKeepTheLargestSourceEntryBlocksEveryRow() {
        // Rule reqapply-nomax fails the whole push, and the message points at the merge mode of
        // the mapping onto the source entry id.
        ConvertOperationResult result = push("pm_requirapplybill", "reqapply-nomax", new Object[0], bill(Fixtures.org, "5", null));
        assertFalse(result.isSuccess());
        assertEquals("需求申请汇总用到的“需求申请单_需求申请单”的转换规则，字段映射中目标单字段为“物料明细.来源单据行ID”的合并方式应改为“最大”。",
                result.getMessage());
    }

    @Test
    void plainPushMakesOneBillPerSourceWithBusinessOrgDepartmentAndBaseQuantity() {
        DynamicObject bizOrg = Store.add("bos_org", "number", "B1");
        // The relation from the seeded org to B1 with view type 02 supplies bizorg for bills of
        // that org.
        Store.add("bos_orgrelation", "fromorg", Fixtures.org, "toorg", bizOrg, "toviewtype", "02");
        DynamicObject b1 = bill(Fixtures.org, "5", null);
        // dept is cleared and baseqty zeroed on the stored bill, so the push must refill dept with
        // the user's main org and baseqty with 5 from qty.
        b1.set("dept", null);
        b1.getDynamicObjectCollection("billentry").get(0).set("baseqty", BigDecimal.ZERO);
        Store.save(b1);
        List<DynamicObject> bills = targets(push("pm_requirapplybill", null, new Object[0], b1, bill(o2, "7", null)), "pm_requirapplybill");
        // Without summaryschema each source bill yields its own bill.
        assertEquals(2, bills.size());
        DynamicObject first = bills.get(0);
        assertEquals(bizOrg.getPkValue(), first.get("bizorg_id"));
        assertEquals(Fixtures.dept.getPkValue(), first.get("dept_id"));
        assertNull(first.get("type"));
        assertEquals(0, new BigDecimal("5").compareTo(first.getDynamicObjectCollection("billentry").get(0).getBigDecimal("baseqty")));

        DynamicObject sumDept = Store.add("bos_org", "number", "D9");
        // multiBill 1 with sumdept marks the bill type 3 and puts sumdept into dept.
        bills = targets(push("pm_requirapplybill", null, new Object[] {"multiBill", "1", "sumdept", sumDept.getPkValue().toString()}, b1),
                "pm_requirapplybill");
        assertEquals("3", bills.get(0).get("type"));
        assertEquals(sumDept.getPkValue(), bills.get(0).get("dept_id"));
    }

    @Test
    void resubmitConvertsOnlyRejectedEntriesAndOtherPushesLeaveThemOut() {
        DynamicObject rejected = bill(Fixtures.org, "5", "2");
        DynamicObject agreed = bill(Fixtures.org, "6", "1");
        // With resubmit 1 only the rejected bill's entry is converted.
        List<DynamicObject> bills = targets(push("pm_requirapplybill", null, new Object[] {"resubmit", "1"}, rejected, agreed),
                "pm_requirapplybill");
        assertEquals(1, bills.size());
        assertEquals(entryId(rejected), bills.get(0).getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));

        // A plain push of the same pair converts only the agreed bill and reports which approval
        // opinions may be pushed.
        ConvertOperationResult result = push("pm_requirapplybill", null, new Object[0], rejected, agreed);
        assertEquals(1, targets(result, "pm_requirapplybill").size());
        assertEquals("允许将分录“审批意见”为“同意”或者为“空”的数据进行下推操作。", result.getMessage());
    }

    @Test
    void purchaseApplicationsComeOnlyFromTheTopSummaryOrgAndMallStrategiesSetThePurchaseMethod() {
        DynamicObject category = Store.add("bd_materialcategory", "number", "C1");
        material.set("category", category);
        Store.save(material);
        // The summary path record for the seeded org and M blocks pushing that org's bill; the
        // strategy gives O3 the mall flag for M's category.
        Store.add("pssc_reqsumpath", "org", Fixtures.org, "material", material);
        Store.add("pbd_purstrategy", "org", o3, "category", category, "ismal", true);
        DynamicObject sentUp = bill(Fixtures.org, "5", null);
        DynamicObject top = bill(o3, "7", null);
        DynamicObject noStrategy = bill(o2, "2", null);
        ConvertOperationResult result = push("pm_purapplybill", null, new Object[0], sentUp, top, noStrategy);
        // sentUp is refused with this message, while top and noStrategy each give one purchase
        // application.
        assertEquals("需求组织不是“需求汇总路径”中该物料的“最高汇总组织”，无法下推采购申请单。", result.getMessage());
        List<DynamicObject> bills = targets(result, "pm_purapplybill");
        assertEquals(2, bills.size());
        DynamicObject mall = bills.get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(o3.getPkValue(), mall.get("entryreqorg_id"));
        // The O3 bill takes purmethod mall from its strategy; the O2 bill, with no strategy,
        // leaves purmethod null.
        assertEquals("mall", mall.get("purmethod"));
        assertNull(bills.get(1).getDynamicObjectCollection("billentry").get(0).get("purmethod"));
    }
}
