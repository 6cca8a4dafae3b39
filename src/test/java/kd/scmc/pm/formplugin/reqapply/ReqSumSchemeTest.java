/*
 * Drives the summary scheme form pm_reqsumscheme through its dimension rows. It checks the default
 * dimensions, fields picked in the botp_selectfield modal, clearing of names, protection of fixed
 * rows and reopening a saved scheme. open seeds data and opens a new scheme before each test. rows
 * renders each row as code=name, with " fixed" for fixed rows, and sorts the list so assertions do
 * not depend on row order. pickField clicks the sumname control and returns the last shown form,
 * which is the selector that click opened.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.Fixtures;

class ReqSumSchemeTest {

    private FormView scheme;

    @BeforeEach
    void open() {
        Fixtures.seed();
        scheme = Fixtures.open("pm_reqsumscheme", null);
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : scheme.getModel().getEntryEntity("entryentity")) {
            rows.add(row.get("sumcode") + "=" + row.get("sumname") + (row.getBoolean("fixedfield") ? " fixed" : ""));
        }
        // A null comparator sorts the strings in natural order.
        rows.sort(null);
        return rows;
    }

    private FormView pickField() {
        scheme.getControl("sumname").click();
        List<FormView> shown = scheme.getShownForms();
        return shown.get(shown.size() - 1);
    }

    @Test
    void aNewSchemeHoldsTheFourDefaultDimensions() {
        assertEquals("[billentry.materialmasterid=物料明细.物料 fixed, billentry.reqsource=物料明细.需求来源 fixed, "
                + "bizorg=单据头.业务组织, org=单据头.需求组织]", rows().toString());
    }

    @Test
    void aPickedFieldIsWrittenToTheCurrentRowUnlessAlreadyThere() {
        // The new row is index 4, after the four default rows.
        scheme.addRow("entryentity");
        FormView selector = pickField();
        assertEquals("botp_selectfield", selector.getFormId());
        assertEquals(ShowType.Modal, selector.getFormShowParameter().getOpenStyle().getShowType());
        // The selector receives the field tree as JSON in treenodes, which must contain
        // billentry.qty.
        assertTrue(((String) selector.getFormShowParameter().getCustomParam("treenodes")).contains("\"id\":\"billentry.qty\""));
        selector.returnDataToParent("billentry.qty");
        selector.close();
        assertEquals("billentry.qty", scheme.getModel().getValue("sumcode", 4));
        assertEquals("物料明细.申请数量", scheme.getModel().getValue("sumname", 4));

        // The new row is index 5; org is already a default dimension, so the pick is refused with
        // a tip and the row stays empty.
        scheme.addRow("entryentity");
        selector = pickField();
        selector.returnDataToParent("org");
        selector.close();
        assertEquals("tip:“单据头.需求组织”在汇总字段中重复出现，请处理。", scheme.getNotifications().get(0));
        assertNull(scheme.getModel().getValue("sumcode", 5));
        // Closing the selector without returning data leaves the row empty too.
        pickField().close();
        assertNull(scheme.getModel().getValue("sumcode", 5));
    }

    @Test
    void clearingANameClearsItsCode() {
        // An empty name on row 0 also clears that row's code.
        scheme.input("sumname", "", 0);
        assertNull(scheme.getModel().getValue("sumcode", 0));
    }

    @Test
    void fixedDimensionsCannotBeDeleted() {
        int fixed = 0;
        int free = 0;
        // Keeps the last fixed and the last free index among the four default rows, so the
        // selection covers both kinds.
        for (int i = 0; i < 4; i++) {
            if (scheme.getModel().getEntryRowEntity("entryentity", i).getBoolean("fixedfield")) {
                fixed = i;
            } else {
                free = i;
            }
        }
        String fixedName = (String) scheme.getModel().getValue("sumname", fixed);
        EntryGrid grid = scheme.getControl("entryentity");
        grid.selectRows(Math.min(fixed, free), Math.max(fixed, free));
        // The delete fails, yet the count drops from 4 to 3: one selected row is removed while the
        // fixed one stays, and a tip names it.
        assertFalse(scheme.invokeOperation("deleteentry").isSuccess());
        assertEquals(3, scheme.getModel().getEntryRowCount("entryentity"));
        assertEquals("tip:“" + fixedName + "”是“汇总维度”中的必需字段，不允许删除。", scheme.getNotifications().get(0));
        // Looks for a free row again, since the indexes shifted after the removal.
        for (int i = 0; i < 3; i++) {
            if (!scheme.getModel().getEntryRowEntity("entryentity", i).getBoolean("fixedfield")) {
                free = i;
            }
        }
        grid.selectRows(free);
        assertTrue(scheme.invokeOperation("deleteentry").isSuccess());
        assertEquals(2, scheme.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void openingASavedSchemeRebuildsNamesAndUnfixesLegacyRowsUnchanged() {
        // Every row is altered directly on the data entity: stale names and every row fixed.
        for (DynamicObject row : scheme.getModel().getEntryEntity("entryentity")) {
            row.set("sumname", "stale");
            row.set("fixedfield", true);
        }
        scheme.invokeOperation("save");
        FormView saved = Fixtures.open("pm_reqsumscheme", scheme.getModel().getDataEntity().getPkValue());
        scheme = saved;
        // Reopening rebuilds the names from the codes, keeps only materialmasterid and reqsource
        // fixed, and leaves the model unchanged.
        assertEquals("[billentry.materialmasterid=物料明细.物料 fixed, billentry.reqsource=物料明细.需求来源 fixed, "
                + "bizorg=单据头.业务组织, org=单据头.需求组织]", rows().toString());
        assertFalse(saved.getModel().isDataChanged());
    }
}
