package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.scmc.pm.formplugin.Fixtures;

class RequirApplyBillEditTest {

    /**
     * Base unit of every material built here, with precision 0.
     */
    private DynamicObject pcs;
    /**
     * Auxiliary unit of every material built here, with precision 1, which a quantity entered in
     * BOX is expected to keep.
     */
    private DynamicObject box;
    /**
     * Material whose service attribute matches the fixture line type, so it can be picked on a
     * default row without a confirm.
     */
    private DynamicObject m1;
    /**
     * Second line type; its service attribute is one m1 lacks, so moving an m1 row to it triggers
     * the confirm.
     */
    private DynamicObject lineType2;
    /**
     * The new bill opened at the end of each seed; every helper reads from it.
     */
    private FormView view;

    @BeforeEach
    void seed() {
        // Runs first, since the fixture line type it creates is given the first service attribute
        // and saved again below.
        Fixtures.seed();
        pcs = Store.add("bd_measureunits", "number", "PCS", "name", "个", "precision", 0, "precisionaccount", "1");
        box = Store.add("bd_measureunits", "number", "BOX", "name", "箱", "precision", 1, "precisionaccount", "1");
        DynamicObject attribute1 = Store.add("bd_serviceattribute", "number", "SA1");
        DynamicObject attribute2 = Store.add("bd_serviceattribute", "number", "SA2");
        Fixtures.lineType.set("serviceattribute", attribute1);
        Store.save(Fixtures.lineType);
        lineType2 = Store.add("bd_linetype", "number", "020", "name", "服务类", "serviceattribute", attribute2);
        m1 = material("M1", "螺钉", attribute1);
        // Ten PCS per BOX for m1, so 25 PCS gives 2.5 BOX and 25 BOX gives 250 PCS in the tests
        // below.
        Store.add("bd_measureunitconv", "material", m1, "srcunit", box, "desunit", pcs, "numerator", 10, "denominator", 1);
        // Opened only after all seeding, as a new bill since the primary key passed is null.
        view = Fixtures.open("pm_requirapplybill", null, "billTypeForm", "pssc_requirapplymonthbill");
    }

    /**
     * Builds a material with PCS as base unit, BOX as aux unit, the UINVANDU2ND conversion
     * direction and the given service attribute as its only row; callers may change the direction
     * or attributes and save again.
     */
    private DynamicObject material(String number, String name, DynamicObject attribute) {
        return Store.add("bd_material", "number", number, "name", name, "baseunit", pcs, "auxptyunit", box,
                "unitconvertdir", UnitConvertDirEnum.UINVANDU2ND.getValue(), "serviceattribute", Store.rows("fbasedataid", attribute));
    }

    /**
     * Reads a field of an entry row from the open view's model.
     */
    private Object value(String key, int row) {
        return view.getModel().getValue(key, row);
    }

    /**
     * Primary key of a base-data field, or null when the field is empty, so assertions compare ids
     * rather than records.
     */
    private Object id(String key, int row) {
        DynamicObject value = (DynamicObject) value(key, row);
        return value == null ? null : value.getPkValue();
    }

    /**
     * Uses compareTo, so 25 equals 25.0 whatever the scale; scale is checked separately where it
     * matters.
     */
    private static void assertQty(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    /**
     * The latest notification; the list must not be empty, or get(-1) throws.
     */
    private String lastNotice() {
        List<String> notices = view.getNotifications();
        return notices.get(notices.size() - 1);
    }

    /**
     * Picking m1 fills name and units, then quantities follow the 10:1 rule whichever of qty, unit
     * or auxqty changes.
     */
    @Test
    void pickingAMaterialFillsUnitsAndQuantitiesFollowTheConversion() {
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, m1.getPkValue());
        assertEquals("螺钉", value("materialname", 0));
        assertEquals(box.getPkValue(), id("auxunit", 0));
        assertEquals(pcs.getPkValue(), id("baseunit", 0));
        assertEquals(pcs.getPkValue(), id("unit", 0));
        // 25 PCS: the base quantity stays 25 and the aux quantity is 25 / 10 = 2.5 BOX.
        view.input("qty", 25, 0);
        assertQty("25", value("baseqty", 0));
        assertQty("2.5", value("auxqty", 0));
        // Switching to BOX keeps the typed 25, now as 25.0 in BOX precision, so the base quantity
        // becomes 25 × 10 = 250.
        view.input("unit", box.getPkValue(), 0);
        assertQty("25", value("qty", 0));
        assertEquals(1, ((BigDecimal) value("qty", 0)).scale());
        assertQty("250", value("baseqty", 0));
        view.input("unit", pcs.getPkValue(), 0);
        // With PCS back as the unit, 3 BOX gives 30 PCS for both the base and the entered
        // quantity.
        view.input("auxqty", 3, 0);
        assertQty("30", value("baseqty", 0));
        assertQty("30", value("qty", 0));
        // A batch fill whose change set starts with an unchanged row still converts the rows after it.
        view.addRow("billentry");
        view.addRow("billentry");
        ((BasedataEdit) view.getControl("materialmasterid")).pick(1, m1.getPkValue());
        ((BasedataEdit) view.getControl("materialmasterid")).pick(2, m1.getPkValue());
        // Row 0 already holds 30 from the step above, so row 1 gets the same 30 and the fill from
        // row 0 leaves it as it was; only row 2 changes and needs 30 base PCS.
        view.input("qty", 30, 1);
        view.batchFill("qty", 0);
        assertQty("30", value("baseqty", 2));
    }

    /**
     * With no material there is no conversion: the chosen unit also becomes base and aux unit, and
     * all three quantities carry the same number.
     */
    @Test
    void aUnitWithoutAMaterialStandsForAllThreeQuantities() {
        view.input("qty", 7, 0);
        view.input("unit", box.getPkValue(), 0);
        assertQty("7", value("baseqty", 0));
        assertQty("7", value("auxqty", 0));
        assertEquals(box.getPkValue(), id("baseunit", 0));
        assertEquals(box.getPkValue(), id("auxunit", 0));
        // Back on PCS, a new quantity of 9 again copies straight through.
        view.input("unit", pcs.getPkValue(), 0);
        view.input("qty", 9, 0);
        assertQty("9", value("baseqty", 0));
        assertQty("9", value("auxqty", 0));
    }

    /**
     * A material converting the other way (U2ND_UINV) leaves auxqty at 0 when qty changes, yet an
     * aux quantity still gives the base one: 2 BOX × 10 = 20 PCS.
     */
    @Test
    void auxQuantityIsDerivedOnlyWhereTheMaterialConvertsBaseToAux() {
        DynamicObject m2 = material("M2", "垫片", null);
        m2.set("unitconvertdir", UnitConvertDirEnum.U2ND_UINV.getValue());
        Store.save(m2);
        Store.add("bd_measureunitconv", "material", m2, "srcunit", box, "desunit", pcs, "numerator", 10, "denominator", 1);
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, m2.getPkValue());
        view.input("qty", 25, 0);
        assertQty("25", value("baseqty", 0));
        assertQty("0", value("auxqty", 0));
        view.input("auxqty", 2, 0);
        assertQty("20", value("baseqty", 0));
    }

    /**
     * m1's service attribute is not lineType2's, so the change raises one confirm; No restores
     * line type and material, and Yes keeps the new line type and clears material, unit and
     * quantities.
     */
    @Test
    void changingToALineTypeTheMaterialLacksAsksFirst() {
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, m1.getPkValue());
        view.input("qty", 5, 0);
        view.input("linetype", lineType2.getPkValue(), 0);
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(Fixtures.lineType.getPkValue(), id("linetype", 0));
        assertEquals(m1.getPkValue(), id("materialmasterid", 0));

        view.input("linetype", lineType2.getPkValue(), 0);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(lineType2.getPkValue(), id("linetype", 0));
        assertNull(value("materialmasterid", 0));
        assertNull(value("unit", 0));
        assertQty("0", value("qty", 0));
        assertQty("0", value("baseqty", 0));
    }

    /**
     * No confirm appears here: row 0's material carries lineType2's service attribute, and row 1
     * has a source bill id and no material. Clearing row 1's line type is refused and the old
     * value kept.
     */
    @Test
    void lineTypeChangesWithoutAConfirmForSourceRowsOrMatchingMaterialsAndCannotBeCleared() {
        // Its only service attribute row is lineType2's, set after the helper built it with null.
        DynamicObject both = material("M3", "组件", null);
        both.set("serviceattribute", Store.rows("fbasedataid", lineType2.get("serviceattribute")));
        Store.save(both);
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, both.getPkValue());
        view.input("linetype", lineType2.getPkValue(), 0);
        view.addRow("billentry");
        // Gives row 1 a source bill id, with no material picked on it.
        view.input("srcbillid", 99L, 1);
        view.input("linetype", lineType2.getPkValue(), 1);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(lineType2.getPkValue(), id("linetype", 1));
        view.input("linetype", null, 1);
        assertEquals(lineType2.getPkValue(), id("linetype", 1));
    }

    /**
     * A second row is added first so that restore and rebuild show in the row count: No keeps the
     * business type and both rows, Yes takes the new type and leaves one row whose entry org is
     * the fixture org.
     */
    @Test
    void changingTheBusinessTypeAsksThenRebuildsOrRestores() {
        DynamicObject other = Store.add("bd_biztype", "number", "120", "name", "服务类采购");
        view.addRow("billentry");
        view.input("biztype", other.getPkValue(), 0);
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(Fixtures.bizType.getPkValue(), id("biztype", 0));
        assertEquals(2, view.getModel().getEntryRowCount("billentry"));

        view.input("biztype", other.getPkValue(), 0);
        assertEquals("切换“业务类型”，将清除当前单据供应商及物料明细信息，要切换吗？", view.getConfirms().get(0));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(other.getPkValue(), id("biztype", 0));
        assertEquals(1, view.getModel().getEntryRowCount("billentry"));
        assertEquals(Fixtures.org.getPkValue(), id("entryorg", 0));
    }

    /**
     * A missing org blocks the material selector with a tip, while the org selector itself still
     * opens; with the org back, a missing bill type blocks the supplier selector while the bill
     * type selector opens. A null from Fixtures.listed is read here as a refused selector.
     */
    @Test
    void selectorsNeedAnOrgThenABillType() {
        view.input("org", null, 0);
        assertNull(Fixtures.listed(view, "materialmasterid", 0));
        assertTrue(view.getNotifications().contains("tip:请先选择需求组织"));
        assertTrue(Fixtures.listed(view, "org", 0) != null);
        view.input("org", Fixtures.org.getPkValue(), 0);
        view.input("billtype", null, 0);
        assertNull(Fixtures.listed(view, "supplier", 0));
        assertEquals("tip:请先选择“单据类型”。", lastNotice());
        assertTrue(Fixtures.listed(view, "billtype", 0) != null);
    }

    /**
     * Each selector is filtered: only the fixture business and line types though a second business
     * type exists, only materials whose attribute fits the row's line type (m1, not M9), the
     * material's base then aux unit, versions of the picked material, suppliers with
     * purchaseswitch on, the fixture department, and every WBS until a project is set, then only
     * that project's.
     */
    @Test
    void selectorsListOnlyWhatTheBillAllows() {
        Store.add("bd_biztype", "number", "120");
        assertEquals(java.util.Collections.singletonList(Fixtures.bizType.getPkValue()), Fixtures.listed(view, "biztype", 0));
        assertEquals(java.util.Collections.singletonList(Fixtures.lineType.getPkValue()), Fixtures.listed(view, "linetype", 0));
        DynamicObject other = material("M9", "服务", lineType2.getDynamicObject("serviceattribute"));
        assertEquals(java.util.Collections.singletonList(m1.getPkValue()), Fixtures.listed(view, "materialmasterid", 0));
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, m1.getPkValue());
        assertEquals(java.util.Arrays.asList(pcs.getPkValue(), box.getPkValue()), Fixtures.listed(view, "unit", 0));
        DynamicObject version = Store.add("bd_materialversion", "material", m1);
        Store.add("bd_materialversion", "material", other);
        assertEquals(java.util.Collections.singletonList(version.getPkValue()), Fixtures.listed(view, "materialversion", 0));
        DynamicObject supplier = Store.add("bd_supplier", "number", "S1", "purchaseswitch", true);
        Store.add("bd_supplier", "number", "S2", "purchaseswitch", false);
        assertEquals(java.util.Collections.singletonList(supplier.getPkValue()), Fixtures.listed(view, "supplier", 0));
        assertEquals(java.util.Collections.singletonList(Fixtures.dept.getPkValue()), Fixtures.listed(view, "dept", 0));
        DynamicObject project = Store.add("bd_project", "number", "P1");
        DynamicObject wbs = Store.add("bd_wbs", "number", "W1", "project", project);
        DynamicObject otherWbs = Store.add("bd_wbs", "number", "W2", "project", Store.add("bd_project", "number", "P2"));
        assertEquals(java.util.Arrays.asList(wbs.getPkValue(), otherWbs.getPkValue()), Fixtures.listed(view, "wbs", 0));
        view.input("project", project.getPkValue(), 0);
        assertEquals(java.util.Collections.singletonList(wbs.getPkValue()), Fixtures.listed(view, "wbs", 0));
    }

    /**
     * Row 0's unit selector refuses with a tip while it has no material, until the
     * supportunmaterial app parameter is stored as true; the version selector still refuses. The
     * business type is then cleared straight on the model between beginInit and endInit, and both
     * the line type and supplier selectors name it as missing.
     */
    @Test
    void selectorsTellWhatIsMissingFirst() {
        view.addRow("billentry");
        view.input("unit", pcs.getPkValue(), 1);
        assertNull(Fixtures.listed(view, "unit", 0));
        assertEquals("tip:请先选择物料信息", lastNotice());
        Store.add("bos_appparameter", "appid", "eae607fb000143ac", "org", 0L, "key", "supportunmaterial", "value", "true");
        assertTrue(Fixtures.listed(view, "unit", 0) != null);
        assertNull(Fixtures.listed(view, "materialversion", 0));
        view.getModel().beginInit();
        view.getModel().setValue("biztype", null);
        view.getModel().endInit();
        assertNull(Fixtures.listed(view, "linetype", 0));
        assertEquals("tip:请先选择“业务类型”。", lastNotice());
        assertNull(Fixtures.listed(view, "supplier", 0));
        assertEquals("tip:请先选择“业务类型”。", lastNotice());
    }

    /**
     * Rows 0 and 1 are first moved to lineType2. Picking three materials on row 1 fills row 1 with
     * the first and adds rows 2 and 3 for the others, which take row 1's line type, giving 4 rows;
     * all three carry lineType2's attribute, and no confirm is left.
     */
    @Test
    void pickingThreeMaterialsGivesTheNewRowsTheCurrentRowsLineType() {
        view.input("linetype", lineType2.getPkValue(), 0);
        view.answerConfirm(MessageBoxResult.Yes);
        view.addRow("billentry");
        view.input("linetype", lineType2.getPkValue(), 1);
        view.answerConfirm(MessageBoxResult.Yes);
        DynamicObject m2 = material("M2", "垫片", lineType2.getDynamicObject("serviceattribute"));
        DynamicObject m3 = material("M3", "组件", lineType2.getDynamicObject("serviceattribute"));
        DynamicObject m4 = material("M4", "零件", lineType2.getDynamicObject("serviceattribute"));
        ((BasedataEdit) view.getControl("materialmasterid")).pick(1, m2.getPkValue(), m3.getPkValue(), m4.getPkValue());
        assertEquals(4, view.getModel().getEntryRowCount("billentry"));
        assertEquals(lineType2.getPkValue(), id("linetype", 2));
        assertEquals(lineType2.getPkValue(), id("linetype", 3));
        assertEquals(m4.getPkValue(), id("materialmasterid", 3));
        assertTrue(view.getConfirms().isEmpty());
    }

    /**
     * The applicant's main org, D2, a child of the fixture org, becomes the department; clearing
     * the applicant clears it too.
     */
    @Test
    void theApplicantsMainOrgIsTheDepartment() {
        DynamicObject dept2 = Store.add("bos_org", "number", "D2", "parent", Fixtures.org);
        DynamicObject user2 = Store.add("bos_user", "number", "U2", "mainorg", dept2);
        view.input("bizuser", user2.getPkValue(), 0);
        assertEquals(dept2.getPkValue(), id("dept", 0));
        view.input("bizuser", null, 0);
        assertNull(value("dept", 0));
    }

    /**
     * The material name is blanked before saving, and the reopened bill shows it again from the
     * material. An open bill has close on and unclose off, and bizclose and bizunclose swap them;
     * saved with closestatus B and billcretype 1, the reopened bill starts with unclose on and WBS
     * locked.
     */
    @Test
    void aStoredBillShowsMaterialNamesAndItsCloseButtons() {
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, m1.getPkValue());
        view.getModel().getEntryRowEntity("billentry", 0).set("materialname", "");
        view.invokeOperation("save");
        FormView stored = Fixtures.open("pm_requirapplybill", view.getModel().getDataEntity().getPkValue());
        assertEquals("螺钉", stored.getModel().getValue("materialname", 0));
        assertTrue(stored.isEnabled("bar_bizclose"));
        assertFalse(stored.isEnabled("bar_bizunclose"));
        assertTrue(stored.isEnabled("wbs"));
        stored.invokeOperation("bizclose");
        assertFalse(stored.isEnabled("bar_bizclose"));
        assertTrue(stored.isEnabled("bar_bizunclose"));
        stored.invokeOperation("bizunclose");
        assertTrue(stored.isEnabled("bar_bizclose"));

        stored.getModel().getDataEntity().set("closestatus", "B");
        stored.getModel().getDataEntity().set("billcretype", "1");
        stored.invokeOperation("save");
        FormView closed = Fixtures.open("pm_requirapplybill", stored.getModel().getDataEntity().getPkValue());
        assertFalse(closed.isEnabled("bar_bizclose"));
        assertTrue(closed.isEnabled("bar_bizunclose"));
        assertFalse(closed.isEnabled("wbs"));
    }

    /**
     * WBS becomes required once a material is picked on a row whose project has a WBS, and not for
     * P2, which has none. Picking a WBS fills its project, and moving the row to another project
     * clears the WBS.
     */
    @Test
    void wbsIsRequiredWhenTheRowsProjectHasWbs() {
        DynamicObject project = Store.add("bd_project", "number", "P1");
        DynamicObject wbs = Store.add("bd_wbs", "number", "W1", "project", project);
        DynamicObject bare = Store.add("bd_project", "number", "P2");
        FieldEdit wbsEdit = view.getControl("wbs");
        view.input("project", project.getPkValue(), 0);
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, m1.getPkValue());
        assertTrue(wbsEdit.isMustInput());
        view.input("project", bare.getPkValue(), 0);
        ((BasedataEdit) view.getControl("materialmasterid")).pick(0, material("M2", "垫片", null).getPkValue());
        assertFalse(wbsEdit.isMustInput());

        view.input("wbs", wbs.getPkValue(), 0);
        assertEquals(project.getPkValue(), id("project", 0));
        assertEquals(wbs.getPkValue(), id("wbs", 0));
        view.input("project", bare.getPkValue(), 0);
        assertNull(value("wbs", 0));
    }
}
