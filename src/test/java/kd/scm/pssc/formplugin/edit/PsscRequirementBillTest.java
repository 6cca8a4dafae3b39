/*
 * Checks how the requirement bill form pm_requirapplybill links its planner, planner group and
 * planner department, and how its selectors filter by org, planner and material data control. It
 * also covers how the caption and bill-type selector follow the billTypeForm custom param, when
 * the notice label and quality field show, and how resubmit opens a generated bill. seed rebuilds
 * the Fixtures data before each test and adds a JHZ planner group of the seeded org, plus a valid
 * planner for the seeded user. newBill opens a new form, and id reads the primary key of a
 * base-data field. Several tests add records after the form is open, and the later listed results
 * reflect them, so the selectors read the Store when they are opened.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Store;
import kd.scmc.pm.formplugin.Fixtures;

class PsscRequirementBillTest {

    /**
     * Application id of the bos_appparameter records added below; the planmaterialctl and
     * reportcontrol parameters take effect on the form only under this id.
     */
    private static final String PSSC = "eae607fb000143ac";

    /**
     * Recreated by seed for each test; the first test expects this planner, with this group, as
     * the default for the seeded user and org.
     */
    private DynamicObject planGroup;
    private DynamicObject planner;

    @BeforeEach
    void seed() {
        Fixtures.seed();
        // Type JHZ matters: the selector test shows that a CGZ group holding the same planner is
        // not listed.
        planGroup = Store.add("bd_operatorgroup", "operatorgrouptype", "JHZ", "createorg", Fixtures.org);
        // invalid false keeps the planner usable; an invalid record for the same user is left out
        // of the planner selector.
        planner = Store.add("bd_operator", "operatorid", Fixtures.user, "operatorgrpid", planGroup, "invalid", false);
    }

    /**
     * params are key, value pairs passed on as custom params; the null pk makes the form a new
     * bill.
     */
    private static FormView newBill(Object... params) {
        return Fixtures.open("pm_requirapplybill", null, params);
    }

    /**
     * The value is cast to DynamicObject, so only base-data fields may be passed; an empty field
     * gives null instead of throwing.
     */
    private static Object id(FormView view, String key) {
        DynamicObject value = (DynamicObject) view.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void aNewBillTakesTheUsersDefaultPlannerOfTheOrg() {
        FormView view = newBill();
        assertEquals(planner.getPkValue(), id(view, "operator"));
        // The planner brings its own group and the user's main org D1 as the department.
        assertEquals(planGroup.getPkValue(), id(view, "operatorgroup"));
        assertEquals(Fixtures.dept.getPkValue(), id(view, "opdept"));
        // O2 has no planner group, so a new bill there gets no planner, which shows the default is
        // looked up per org and not only per user.
        Fixtures.login(Fixtures.user, Store.add("bos_org", "number", "O2"));
        assertNull(id(newBill(), "operator"));
    }

    @Test
    void choosingOrClearingThePlannerOrItsGroupFollows() {
        DynamicObject dept2 = Store.add("bos_org", "number", "D2", "parent", Fixtures.org);
        DynamicObject group2 = Store.add("bd_operatorgroup", "operatorgrouptype", "JHZ", "createorg", Fixtures.org);
        // other is in group2 and belongs to user U2, whose main org is dept2, so choosing it must
        // replace both the group and the department.
        DynamicObject other = Store.add("bd_operator", "operatorgrpid", group2, "invalid", false,
                "operatorid", Store.add("bos_user", "number", "U2", "mainorg", dept2));
        FormView view = newBill();
        view.input("operator", other.getPkValue(), 0);
        assertEquals(group2.getPkValue(), id(view, "operatorgroup"));
        assertEquals(dept2.getPkValue(), id(view, "opdept"));
        // Clearing the planner clears both fields that depend on it.
        view.input("operator", null, 0);
        assertNull(id(view, "operatorgroup"));
        assertNull(id(view, "opdept"));
        view.input("operator", other.getPkValue(), 0);
        // Clearing the group instead clears the planner, and with it the department.
        view.input("operatorgroup", null, 0);
        assertNull(id(view, "operator"));
        assertNull(id(view, "opdept"));
    }

    @Test
    void plannerSelectorsFollowTheOrgAndThePlanner() {
        FormView view = newBill("billTypeForm", "pssc_requirapplymonthbill");
        // Both records are added after the form opened: an invalid planner for the same user, and
        // a valid one whose group was created by another org; neither may be listed.
        Store.add("bd_operator", "operatorid", Fixtures.user, "operatorgrpid", planGroup, "invalid", true);
        Store.add("bd_operator", "operatorgrpid", Store.add("bd_operatorgroup", "createorg", Store.add("bos_org")), "invalid", false);
        assertEquals(Collections.singletonList(planner.getPkValue()), Fixtures.listed(view, "operator", 0));
        // Groups are listed when their entry rows hold the chosen planner and their type is JHZ.
        // planGroup has no entry rows, so only plannerGroup appears.
        DynamicObject plannerGroup = Store.add("bd_operatorgroup", "operatorgrouptype", "JHZ", "entryentity", Store.rows("id", planner.getPkValue()));
        Store.add("bd_operatorgroup", "operatorgrouptype", "CGZ", "entryentity", Store.rows("id", planner.getPkValue()));
        assertEquals(Collections.singletonList(plannerGroup.getPkValue()), Fixtures.listed(view, "operatorgroup", 0));
        assertEquals(Collections.singletonList(Fixtures.dept.getPkValue()), Fixtures.listed(view, "opdept", 0));
        // The planner is cleared inside beginInit/endInit; the group selector then lists nothing,
        // because it filters by the planner.
        view.getModel().beginInit();
        view.getModel().setValue("operator", null);
        view.getModel().endInit();
        assertTrue(Fixtures.listed(view, "operatorgroup", 0).isEmpty());

        DynamicObject allowed = Store.add("bd_material", "number", "M1");
        Store.add("bd_material", "number", "M2");
        assertEquals(2, Fixtures.listed(view, "materialmasterid", 0).size());
        // The parameter alone does not narrow the list; only once a data-control record names the
        // org, this entity and billentry.materialmasterid is the list limited to its material.
        Store.add("bos_appparameter", "appid", PSSC, "org", Fixtures.org.getPkValue(), "key", "planmaterialctl", "value", "true");
        assertEquals(2, Fixtures.listed(view, "materialmasterid", 0).size());
        Store.add("msbd_datacontrol", "org", Fixtures.org, "entity", "pm_requirapplybill", "field", "billentry.materialmasterid", "material", allowed);
        assertEquals(Collections.singletonList(allowed.getPkValue()), Fixtures.listed(view, "materialmasterid", 0));

        // With no org, each of the three selectors is cancelled, so listed gives null, and a tip
        // asks for the requirement org.
        view.input("org", null, 0);
        for (String key : Arrays.asList("operator", "operatorgroup", "opdept")) {
            assertNull(Fixtures.listed(view, key, 0));
        }
        assertTrue(view.getNotifications().contains("tip:请选择需求组织。"));
    }

    @Test
    void theYearFormIsCaptionedByItsBillTypeAndSelectsOnlyIt() {
        // The year form takes the year bill type's name as caption and limits the bill-type
        // selector to YEAR_TYPE.
        FormView year = newBill("billTypeForm", "pssc_requirapplyyearbill");
        assertEquals("年度需求申请单", year.getCaption());
        assertEquals(Collections.singletonList(Fixtures.YEAR_TYPE), Fixtures.listed(year, "billtype", 0));
        FormView plain = newBill();
        assertEquals("需求申请单", plain.getCaption());
        // Without billTypeForm the selector is limited to the bill type already on the bill, here
        // MONTH_TYPE once it has been input.
        plain.input("billtype", Fixtures.MONTH_TYPE, 0);
        assertEquals(Collections.singletonList(Fixtures.MONTH_TYPE), Fixtures.listed(plain, "billtype", 0));
    }

    @Test
    void theNoticeLabelAndQualityFieldFollowTheParametersAndChannel() {
        FormView view = newBill();
        assertFalse(view.isVisible("qinvacc"));
        assertFalse(view.isVisible("labelap"));
        // Both controls show only once a default jointchannel numbered self exists and the
        // reportcontrol parameter is on for org 0L; the label then carries the standard text.
        Store.add("scm_jointchannel", "number", "self", "isdefault", true);
        Store.add("bos_appparameter", "appid", PSSC, "org", 0L, "key", "reportcontrol", "value", "true");
        view = newBill();
        assertTrue(view.isVisible("qinvacc"));
        assertTrue(view.isVisible("labelap"));
        assertEquals("请按公司管理要求，填写需求计划内容。", ((Label) view.getControl("labelap")).getText());
        // A time setting for this entity, the month type and the org replaces the label text with
        // its notice; the month form is opened so the bill type matches.
        Store.add("pssc_reqtimesetting", "entity", "pm_requirapplybill", "billtype", Fixtures.MONTH_TYPE, "org", Fixtures.org,
                "notice", "每月25日前提报");
        view = newBill("billTypeForm", "pssc_requirapplymonthbill");
        assertEquals("每月25日前提报", ((Label) view.getControl("labelap")).getText());
        // After save, the stored bill reopened by its pk hides the label, so the notice shows only
        // on new bills.
        view.invokeOperation("save");
        assertFalse(Fixtures.open("pm_requirapplybill", view.getModel().getDataEntity().getPkValue()).isVisible("labelap"));
    }

    @Test
    void resubmitGeneratesABillOfTheRejectedEntryAndOpensIt() {
        FormView view = newBill("billTypeForm", "pssc_requirapplymonthbill");
        view.addRow("billentry");
        // Row 1 is the added row beside default row 0; only row 1 gets auditoption 2, the value
        // resubmit treats as rejected.
        view.input("auditoption", "2", 1);
        view.invokeOperation("save");
        long rejectedEntry = view.getModel().getEntryRowEntity("billentry", 1).getLong("id");
        // resubmit opens the generated bill as the first shown form, with the same billTypeForm;
        // the stored bill has only the rejected entry, linked back through srcbillentryid.
        view.invokeOperation("resubmit");
        FormView generated = view.getShownForms().get(0);
        assertEquals("pssc_requirapplymonthbill", generated.getFormShowParameter().getCustomParam("billTypeForm"));
        DynamicObject stored = Store.find("pm_requirapplybill", generated.getFormShowParameter().getPkId());
        assertEquals(1, stored.getDynamicObjectCollection("billentry").size());
        assertEquals(rejectedEntry, stored.getDynamicObjectCollection("billentry").get(0).getLong("srcbillentryid"));
    }
}
