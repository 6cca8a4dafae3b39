/*
 * Checks the defaults a new requirement bill takes when opened. The billTypeForm param picks the
 * bill type, pm_billtypeparameter gives the business type, the user's main org becomes the
 * department, and each entry row gets the org and the default line type. Fixtures gives a
 * parameter only to the month type, naming business type 110 with default line type 010. The last
 * test checks the org selector of the mobile form.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.Fixtures;

class RequirApplyBillDefaultsTest {

    @BeforeEach
    void seed() {
        Fixtures.seed();
    }

    @Test
    void newMonthBillTakesItsBillTypeBusinessTypeLineTypeAndDepartment() {
        FormView view = Fixtures.open("pm_requirapplybill", null, "billTypeForm", "pssc_requirapplymonthbill");
        DynamicObject bill = view.getModel().getDataEntity();
        assertEquals(Fixtures.MONTH_TYPE, bill.getLong("billtype_id"));
        assertEquals(Fixtures.bizType.getPkValue(), bill.get("biztype_id"));
        assertEquals(Fixtures.dept.getPkValue(), bill.get("dept_id"));
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        assertEquals(Fixtures.org.getPkValue(), row.get("entryorg_id"));
        assertEquals(Fixtures.lineType.getPkValue(), row.get("linetype_id"));
        // The defaults are filled without asking the user any confirm.
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void yearFormPicksTheYearBillTypeWhichHasNoBusinessType() {
        DynamicObject bill = Fixtures.open("pm_requirapplybill", null, "billTypeForm", "pssc_requirapplyyearbill")
                .getModel().getDataEntity();
        assertEquals(Fixtures.YEAR_TYPE, bill.getLong("billtype_id"));
        // The year type has no parameter record, so business type and line type stay empty.
        assertNull(bill.get("biztype"));
        assertNull(bill.getDynamicObjectCollection("billentry").get(0).get("linetype"));
    }

    @Test
    void withoutAnOrgNothingIsFilled() {
        // Logging in with no org makes login store org 0, and then no default is filled.
        Fixtures.login(Fixtures.user, null);
        DynamicObject bill = Fixtures.open("pm_requirapplybill", null, "billTypeForm", "pssc_requirapplymonthbill")
                .getModel().getDataEntity();
        assertNull(bill.get("billtype"));
        assertNull(bill.get("dept"));
        assertNull(bill.getDynamicObjectCollection("billentry").get(0).get("entryorg"));
    }

    @Test
    void addedRowsTakeTheOrgAndDefaultLineTypeWithoutAConfirm() {
        FormView view = Fixtures.open("pm_requirapplybill", null, "billTypeForm", "pssc_requirapplymonthbill");
        // addRow returns the index of the added row, which gets the same defaults as row 0.
        int row = view.addRow("billentry");
        DynamicObject added = view.getModel().getEntryRowEntity("billentry", row);
        assertEquals(Fixtures.org.getPkValue(), added.get("entryorg_id"));
        assertEquals(Fixtures.lineType.getPkValue(), added.get("linetype_id"));
        assertTrue(view.getConfirms().isEmpty());
    }

    @Test
    void mobileOrgSelectorAsksForPurchaseViewOrgs() {
        FormView view = Fixtures.open("pm_requirapplybill_mob", null);
        ListShowParameter selector = ((BasedataEdit) view.getControl("org")).openF7(0);
        // The mobile form's org selector carries orgFuncId 15 as a custom param.
        assertEquals("15", selector.getCustomParam("orgFuncId"));
    }
}
