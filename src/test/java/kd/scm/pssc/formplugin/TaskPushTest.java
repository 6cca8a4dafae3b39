/*
 * Checks the pssc_mytask form operations that take a task on to contracts, orders, contracts
 * pushed from it, sourcing demands, mall purchase and sourcing projects. Covered are the state and
 * application-change checks that refuse them, the narrowing to the task's source application
 * entry, the bill or report opened, and the task relation records written. The last test drives
 * the pssc_tasksrcproject dialog: it prefills types shared by the tasks, checks permission on
 * pssc_taskmanage, and produces a src_project bill.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.BasedataEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Store;
import kd.scmc.pm.formplugin.Fixtures;

class TaskPushTest {

    private DynamicObject material;
    private DynamicObject apply;
    private long applyEntry;
    private DynamicObject task;

    @BeforeEach
    void seed() {
        Fixtures.seed();
        material = Store.add("bd_material", "number", "M1");
        // The application has one entry for material M1 and is saved first so that entry has an id
        // for the task to point at.
        apply = bill("pm_purapplybill");
        Store.save(apply);
        applyEntry = apply.getDynamicObjectCollection("billentry").get(0).getLong("id");
        // The task refers to the application and its entry by ids written as strings.
        task = Store.add("pssc_mytask", "number", "T1", "handlestatus", "B", "purorg", Fixtures.org, "material", material,
                "srcbillid", apply.getPkValue().toString(), "srcentryid", String.valueOf(applyEntry), "applyid", apply.getPkValue().toString());
    }

    /**
     * Creates an unsaved bill of the given entity with one billentry row for M1.
     */
    private DynamicObject bill(String entity) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.getDynamicObjectCollection("billentry").addNew().set("material", material);
        return bill;
    }

    private FormView taskForm() {
        return Fixtures.open("pssc_mytask", task.getPkValue());
    }

    private void setTask(String field, Object value) {
        // Saves at once so the next form opened for the task sees the value.
        task.set(field, value);
        Store.save(task);
    }

    @Test
    void contractOrderNeedsAValidFrameworkContract() {
        FormView form = taskForm();
        // No contract exists yet, so contactorder fails with a tip.
        assertFalse(form.invokeOperation("contactorder").isSuccess());
        assertEquals("tip:未匹配到有效采购合同。", form.getNotifications().get(0));
        DynamicObject contract = bill("conm_purcontract");
        contract.set("org", Fixtures.org);
        contract.set("isframework", true);
        contract.set("billstatus", "C");
        // A framework contract in status C for the task's organisation, valid from one day
        // (86400000 ms) ago to one day ahead.
        contract.set("biztimebegin", new Date(System.currentTimeMillis() - 86400000L));
        contract.set("biztimeend", new Date(System.currentTimeMillis() + 86400000L));
        Store.save(contract);
        // The already open form succeeds, so the contract is looked up when the operation runs.
        assertTrue(form.invokeOperation("contactorder").isSuccess());
    }

    @Test
    void pushesAreCheckedAndNarrowedToTheTasksSourceEntry() {
        setTask("handlestatus", "G");
        FormView form = taskForm();
        assertFalse(form.invokeOperation("pushcontact").isSuccess());
        assertTrue(form.getNotifications().get(0).startsWith("tip:任务T1已挂起或已终止，不允许操作。"));
        setTask("handlestatus", "B");
        apply.set("changestatus", "B");
        Store.save(apply);
        // Reopened so the form holds the task's restored state B.
        form = taskForm();
        assertFalse(form.invokeOperation("malpurchase").isSuccess());
        assertTrue(form.getNotifications().get(0).startsWith("tip:采购任务关联的采购申请正在变更中，不允许操作。"));
        apply.set("changestatus", "A");
        Store.save(apply);
        // The same form succeeds after the application is set back to A, since the change check
        // runs on each call.
        form.invokeOperation("malpurchase");
        FormShowParameter mall = form.getShownForms().get(0).getFormShowParameter();
        assertEquals("pssc_malpurchase", mall.getFormId());
        assertEquals(task.getPkValue(), mall.getCustomParam("taskid"));
        // selectedRows maps the application id to a list holding its entry id, both as strings,
        // limiting the purchase to the task's own entry.
        assertEquals("{\"" + apply.getPkValue() + "\":[\"" + applyEntry + "\"]}", mall.getCustomParam("selectedRows"));
    }

    @Test
    void pushesOpenTheGeneratedBillAndRelateOrdersAndContractsToTheTask() {
        FormView form = taskForm();
        // Each push opens its generated bill on the form, in the order called.
        for (String op : Arrays.asList("pushorder", "pushcontact", "pushsrcdemand")) {
            form.invokeOperation(op);
        }
        List<FormView> shown = form.getShownForms();
        assertEquals(Arrays.asList("pm_purorderbill", "conm_purcontract", "src_demand"),
                Arrays.asList(shown.get(0).getFormId(), shown.get(1).getFormId(), shown.get(2).getFormId()));
        // The order row refers back to the application entry recorded on the task.
        assertEquals(applyEntry, shown.get(0).getModel().getEntryRowEntity("billentry", 0).getLong("srcbillentryid"));
        List<DynamicObject> relations = Store.select("pssc_taskrelation");
        // Order and contract pushes each write one relation; the sourcing demand push writes none.
        assertEquals(2, relations.size());
        assertEquals(task.getPkValue(), relations.get(0).get("task"));
        assertEquals(shown.get(0).getModel().getEntryRowEntity("billentry", 0).getPkValue(), relations.get(0).get("targetentryid"));
        assertEquals("conm_purcontract", relations.get(1).get("targetentity"));
    }

    @Test
    void anEmptyPushShowsTheReportAndAFailedOperationPushesNothing() {
        // Entry id 1 matches no application entry, so nothing is generated and the conversion
        // report opens instead.
        setTask("srcentryid", "1");
        FormView form = taskForm();
        form.invokeOperation("pushorder");
        assertEquals("botp_report", form.getShownForms().get(0).getFormId());
        setTask("handlestatus", "E");
        FormView ordered = taskForm();
        // A task in state E makes pushorder throw, and no form is opened.
        assertThrows(KDBizException.class, () -> ordered.invokeOperation("pushorder"));
        assertTrue(ordered.getShownForms().isEmpty());
    }

    @Test
    void theSourcingDialogPrefillsSharedTypesChecksPermissionAndPushes() {
        DynamicObject source = Store.add("src_sourcetype", "number", "S1");
        DynamicObject srcType = Store.add("src_srctype", "number", "ST1", "sourcetype", source);
        Store.add("src_srctype", "number", "ST2", "sourcetype", Store.add("src_sourcetype", "number", "S2"));
        setTask("sourcetype", source);
        setTask("srctype", srcType);
        // T2 shares both types with T1, while T3 has none.
        DynamicObject second = Store.add("pssc_mytask", "number", "T2", "handlestatus", "B", "sourcetype", source, "srctype", srcType);
        DynamicObject mixed = Store.add("pssc_mytask", "number", "T3", "handlestatus", "B");
        ListView list = TaskHandleTest.openList("pssc_mytask");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pssc_tasksrcproject");
        parameter.setCustomParam("handle_ids", Arrays.asList(mixed.getPkValue(), task.getPkValue()));
        // With tasks whose types differ, the dialog leaves the source type empty.
        assertNull(FormView.show(parameter, list).getModel().getValue("sourcetype"));
        parameter.setCustomParam("handle_ids", Arrays.asList(task.getPkValue(), second.getPkValue()));
        FormView dialog = FormView.show(parameter, list);
        // When both tasks carry the same types, the dialog prefills them.
        assertEquals(source.getPkValue(), dialog.getModel().getDataEntity().get("sourcetype_id"));
        assertEquals(srcType.getPkValue(), dialog.getModel().getDataEntity().get("srctype_id"));

        // Submitting needs the sourcing permission on task management, which is not yet granted.
        assertFalse(dialog.invokeOperation("submit").isSuccess());
        assertEquals("error:无“任务管理”的“寻源”权限，请联系管理员。", dialog.getNotifications().get(0));
        Store.add("perm_userfunc", "user", Fixtures.user.getPkValue(), "app", "eae607fb000143ac", "entity", "pssc_taskmanage",
                "permitem", "3J2NWAYTKOQI");
        dialog.input("sourcetype", null, 0);
        // With the source type cleared, the detail type F7 opens nothing and shows a tip as the
        // second notification.
        assertNull(((BasedataEdit) dialog.getControl("srctype")).openF7(0));
        assertEquals("tip:请选择“寻源方式”。", dialog.getNotifications().get(1));
        dialog.input("sourcetype", source.getPkValue(), 0);
        // The F7 lists only ST1, the type belonging to the chosen source type.
        assertEquals(1, ((ListView) FormView.show(((BasedataEdit) dialog.getControl("srctype")).openF7(0), dialog)).getRows().size());
        assertTrue(dialog.invokeOperation("submit").isSuccess());
        // After submit, the list's show parameter holds the chosen source type, the place doPush
        // reads it from.
        assertEquals(source.getPkValue(), list.getFormShowParameter().getCustomParam("sourcetype"));
        FormView project = list.getShownForms().get(0);
        assertEquals("src_project", project.getFormId());
        // The project has one entry row per task pushed.
        assertEquals(2, project.getModel().getEntryRowCount("entryentity"));
        assertTrue(dialog.isClosed());
    }
}
