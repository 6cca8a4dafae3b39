/*
 * Drives the pssc_task_approve form through its view. Each test stores an approval bill of one
 * business type with chosen entry rows, opens it, and checks layout, row links, F7 lists, saving
 * or batch fill. The biztype stored on the bill, which bindData fills from the operation key,
 * decides which new fields are shown and required.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.pm.formplugin.Fixtures;

class TaskApproveBillTest {

    @BeforeEach
    void seed() {
        Fixtures.seed();
    }

    /** Opens a stored approval bill of the business type with rows of field, value pairs. */
    private static FormView approval(String biztype, Object[]... rows) {
        // The bill is saved before it is opened so the form loads it by primary key, as a
        // submitted bill would be.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("pssc_task_approve");
        bill.set("biztype", biztype);
        // Each array is one entry row of alternating field names and values. An odd-length array
        // fails at values[i + 1] with an index error.
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
            for (int i = 0; i < values.length; i += 2) {
                row.set((String) values[i], values[i + 1]);
            }
        }
        Store.save(bill);
        return Fixtures.open("pssc_task_approve", bill.getPkValue());
    }

    private static boolean mustInput(FormView view, String key) {
        return ((FieldEdit) view.getControl(key)).isMustInput();
    }

    @Test
    void theLayoutFollowsTheBusinessTypeAndCancelledRowsAreGrey() {
        // Row 0 is not cancelled and row 1 is, so every grey cell style must sit on row 1 and skip
        // only the seq column.
        FormView allocate = approval("allocate", new Object[] {"cancelstatus", "0"}, new Object[] {"cancelstatus", "1"});
        assertTrue(mustInput(allocate, "newsourceorg") && mustInput(allocate, "newhandler") && allocate.isVisible("newsourceorg"));
        List<CellStyle> styles = ((EntryGrid) allocate.getControl("entryentity")).getCellStyles();
        assertTrue(styles.stream().allMatch(s -> s.getRow() == 1 && !"seq".equals(s.getFieldKey()) && "#e5e5e5".equals(s.getBackColor())));
        // All 16 styled cells belong to that single cancelled row.
        assertEquals(16, styles.size());
        // A priority bill requires priority and hides all three new fields; a target bill requires
        // purmethod.
        FormView priority = approval("priority");
        assertTrue(mustInput(priority, "priority"));
        assertFalse(priority.isVisible("newsourceorg") || priority.isVisible("newhandler") || priority.isVisible("newpurgroup"));
        assertTrue(mustInput(approval("target"), "purmethod"));
    }

    @Test
    void theRowLinkOpensItsTaskReadOnlyInANewTab() {
        DynamicObject task = Store.add("pssc_mytask", "number", "T1");
        // srcbillid holds the task's id as a string, and clicking row 0's link opens that task.
        FormView view = approval("priority", new Object[] {"srcbillid", task.getPkValue().toString()});
        ((EntryGrid) view.getControl("entryentity")).clickHyperLink(0);
        FormView opened = view.getShownForms().get(0);
        assertEquals(OperationStatus.VIEW, opened.getFormShowParameter().getStatus());
        assertEquals(ShowType.MainNewTabPage, opened.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals("T1", opened.getModel().getValue("number"));
    }

    @Test
    void selectorsListTheRowsHandlersSourceTypesAndRelatedOrgs() {
        DynamicObject newOrg = Store.add("bos_org", "number", "O2");
        DynamicObject group = Store.add("bd_operatorgroup", "operatorgrouptype", "CGZ", "enable", "1", "createorg", newOrg);
        // Only this operator should be offered: the next one is invalid, and the third belongs to
        // a group created by another organisation.
        DynamicObject handler = Store.add("bd_operator", "operatorgrpid", group, "invalid", false);
        Store.add("bd_operator", "operatorgrpid", group, "invalid", true);
        Store.add("bd_operator", "operatorgrpid", Store.add("bd_operatorgroup", "operatorgrouptype", "CGZ", "enable", "1",
                "createorg", Store.add("bos_org")), "invalid", false);
        DynamicObject category = Store.add("bd_materialcategory", "number", "C1");
        DynamicObject categoryOrg = Store.add("bos_org", "number", "O3");
        Store.add("pssc_categoryorg", "category", category, "org", categoryOrg);
        // Relates the row's purchasing organisation to newOrg, with both ends of view type 02.
        Store.add("bos_orgrelation", "fromorg", Fixtures.org, "fromviewtype", "02", "toorg", newOrg, "toviewtype", "02");
        DynamicObject source = Store.add("src_sourcetype", "number", "S1");
        DynamicObject srcType = Store.add("src_srctype", "number", "ST1", "sourcetype", source);
        Store.add("src_srctype", "number", "ST2", "sourcetype", Store.add("src_sourcetype", "number", "S2"));
        FormView view = approval("allocate", new Object[] {"purorg", Fixtures.org, "newsourceorg", newOrg, "category", category});

        // newhandler lists only operators that are not invalid, in enabled CGZ groups created by
        // the row's newsourceorg.
        assertEquals(Arrays.asList(handler.getPkValue()), Fixtures.listed(view, "newhandler", 0));
        // With no source type on the row, the srctype F7 returns null and shows a tip instead.
        assertNull(Fixtures.listed(view, "srctype", 0));
        assertEquals("tip:请选择“建议寻源方式”。", view.getNotifications().get(0));
        view.input("sourcetype", source.getPkValue(), 0);
        // After a source type is chosen, only types belonging to it are listed, so ST1 appears and
        // ST2 does not.
        assertEquals(Arrays.asList(srcType.getPkValue()), Fixtures.listed(view, "srctype", 0));
        // Once an app parameter row with key mcmservice and value true is stored, newsourceorg
        // lists the related organisation first and then the organisation mapped to the row's
        // category.
        Store.add("bos_appparameter", "appid", "eae607fb000143ac", "org", 0L, "key", "mcmservice", "value", "true");
        assertEquals(Arrays.asList(newOrg.getPkValue(), categoryOrg.getPkValue()), Fixtures.listed(view, "newsourceorg", 0));
    }

    @Test
    void savingMarksRowsCancelledInStorageAgain() {
        // Row 0 is stored as cancelled with entryresult 1; the edits below try to undo both.
        FormView view = approval("priority", new Object[] {"cancelstatus", "1", "entryresult", "1"}, new Object[] {"cancelstatus", "0"});
        view.input("cancelstatus", "0", 0);
        view.input("entryresult", "1", 0);
        // After saving, storage again holds cancelstatus 1 on row 0 and entryresult 0, whatever
        // was typed.
        view.invokeOperation("save");
        DynamicObject row = Store.find("pssc_task_approve", view.getModel().getDataEntity().getPkValue())
                .getDynamicObjectCollection("entryentity").get(0);
        assertEquals("1", row.get("cancelstatus"));
        assertEquals("0", row.get("entryresult"));
    }

    @Test
    void batchFillReachesOnlyFittingRowsAndChangesClearDependentFields() {
        DynamicObject orgA = Store.add("bos_org", "number", "A");
        DynamicObject handler = Store.add("bd_operator", "number", "H1");
        DynamicObject source = Store.add("src_sourcetype", "number", "S1");
        DynamicObject srcType = Store.add("src_srctype", "number", "ST1", "sourcetype", source);
        // Row 0 holds every value. Row 1 shares orgA and the sourc method with row 0. Row 2 has
        // another organisation and the mall method.
        FormView view = approval("allocate",
                new Object[] {"newsourceorg", orgA, "newhandler", handler, "purmethod", "sourc", "sourcetype", source, "srctype", srcType},
                new Object[] {"newsourceorg", orgA, "purmethod", "sourc"},
                new Object[] {"newsourceorg", Fixtures.org, "purmethod", "mall"});
        // Each batch fill copies from row 0 to the rows below it.
        view.batchFill("newhandler", 0);
        view.batchFill("sourcetype", 0);
        view.batchFill("srctype", 0);
        DynamicObject second = view.getModel().getEntryRowEntity("entryentity", 1);
        DynamicObject third = view.getModel().getEntryRowEntity("entryentity", 2);
        // Row 1 receives the handler and the source detail type; row 2 receives neither the
        // handler nor the source type.
        assertEquals(handler.getPkValue(), second.get("newhandler_id"));
        assertEquals(srcType.getPkValue(), second.get("srctype_id"));
        assertNull(third.get("newhandler"));
        assertNull(third.get("sourcetype"));

        // Changing row 1's organisation clears the handler chosen for the old one.
        view.input("newsourceorg", Fixtures.org.getPkValue(), 1);
        assertNull(second.get("newhandler"));
        // Clearing the source type also clears the detail type that depends on it.
        view.input("sourcetype", null, 0);
        assertNull(view.getModel().getValue("srctype", 0));
        // Switching row 1 to mall clears both sourcing fields.
        view.input("purmethod", "mall", 1);
        assertNull(second.get("sourcetype"));
        assertNull(second.get("srctype"));
    }
}
