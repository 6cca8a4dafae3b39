/*
 * Exercises PsscReqPoolHandlePlugin through the pssc_reqpoolhandle dialog, opened over a
 * pssc_mytask list for two tasks that share one purchase application. Tests cover the direct path
 * that writes to the tasks, the refusal for a missing permission, the task-state and
 * application-change checks, and the path through approval bills. Permissions, states and
 * parameters are stored before a dialog is opened or confirmed, and results are read back from the
 * Store.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.standin.Store;
import kd.scmc.pm.formplugin.Fixtures;

class TaskHandleTest {

    private DynamicObject apply;
    private DynamicObject t1;
    private DynamicObject t2;
    private ListView list;

    @BeforeEach
    void seed() {
        Fixtures.seed();
        apply = Store.add("pm_purapplybill", "billno", "PA1");
        t1 = task("T1");
        t2 = task("T2");
        // Only suspend is granted here, so the transmit operation is refused in the permission
        // test.
        permit("suspend");
        list = openList("pssc_mytask");
    }

    private DynamicObject task(String number) {
        // Both tasks start in state B and refer to the same application through applyid, so one
        // change status on that application blocks both.
        return Store.add("pssc_mytask", "number", number, "handlestatus", "B", "purorg", Fixtures.org,
                "applyid", apply.getPkValue().toString(), "srcentryid", "1");
    }

    /**
     * Grants the current user one permission item on pssc_mytask; the dialog's opkey must match
     * it.
     */
    static void permit(String permItem) {
        Store.add("perm_userfunc", "user", Fixtures.user.getPkValue(), "app", "eae607fb000143ac", "entity", "pssc_mytask",
                "permitem", permItem);
    }

    static ListView openList(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        return (ListView) FormView.show(parameter, null);
    }

    private FormView dialog(String opKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pssc_reqpoolhandle");
        parameter.setCustomParam("opkey", opKey);
        // T1 comes before T2, which gives the dialog's entry rows that order.
        parameter.setCustomParam("handle_ids", Arrays.asList(t1.getPkValue(), t2.getPkValue()));
        // The list is the parent view, which the dialog refreshes and notifies.
        return FormView.show(parameter, list);
    }

    private static String status(DynamicObject task, String field) {
        // Reads the stored record rather than the test's local object, so changes made by the
        // operation are seen.
        return Store.find("pssc_mytask", task.getPkValue()).getString(field);
    }

    @Test
    void confirmSuspendsTheTasksRefreshesTheListAndCloses() {
        // Both tasks in state B appear on the list's default tab.
        assertEquals(2, list.getRows().size());
        FormView dialog = dialog("suspend");
        assertEquals(2, dialog.getModel().getEntryRowCount("entryentity"));
        assertEquals("T2", dialog.getModel().getValue("number", 1));
        assertEquals(null, dialog.getModel().getValue("opinion", 0));
        dialog.input("isautorefresh", true, 0);
        dialog.input("isautoclose", true, 0);
        assertTrue(dialog.invokeOperation("confirm").isSuccess());
        assertEquals("G", status(t1, "handlestatus"));
        assertEquals("G", status(t2, "handlestatus"));
        assertEquals("处理成功。", dialog.getModel().getValue("result"));
        assertFalse(dialog.isVisible("confirm"));
        // Suspended tasks leave the default tab, so the refresh empties the list.
        assertTrue(list.getRows().isEmpty());
        assertTrue(dialog.isClosed());
        assertEquals(Arrays.asList("success:处理成功。"), list.getNotifications());
    }

    @Test
    void withoutPermissionNothingChanges() {
        // transmit was never granted, so confirm fails with the error text and no task changes.
        FormView dialog = dialog("transmit");
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertEquals("error:无“我的任务”的该操作权限，请联系管理员。", dialog.getNotifications().get(0));
        assertEquals("B", status(t1, "handlestatus"));
    }

    @Test
    void tasksInTheWrongStateOrWithAChangingApplicationAreRefused() {
        t1.set("handlestatus", "G");
        Store.save(t1);
        FormView dialog = dialog("suspend");
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        // Each refusal line ends with a line separator; only T1 is in state G.
        assertEquals("tip:任务T1已挂起或已终止，不允许操作。" + System.lineSeparator(), dialog.getNotifications().get(0));
        permit("unsuspend");
        // With T1 suspended, unsuspend is refused for T2, the only task that is not suspended.
        dialog = dialog("unsuspend");
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertEquals("tip:任务T2未挂起，不允许解挂。" + System.lineSeparator(), dialog.getNotifications().get(0));
        assertEquals("B", status(t2, "handlestatus"));

        t1.set("handlestatus", "B");
        Store.save(t1);
        // While the shared application is in change state B, priority is refused for both tasks,
        // named together in one message joined by 、.
        apply.set("changestatus", "B");
        Store.save(apply);
        permit("priority");
        dialog = dialog("priority");
        dialog.input("priority", "1", 0);
        assertFalse(dialog.invokeOperation("confirm").isSuccess());
        assertEquals("tip:任务T1、T2采购任务关联的采购申请正在变更中，不允许操作。", dialog.getNotifications().get(0));
        apply.set("changestatus", "A");
        Store.save(apply);
        // The same dialog succeeds once the application is back to A, and the typed priority 1
        // reaches T1 through TASK_FIELDS.
        assertTrue(dialog.invokeOperation("confirm").isSuccess());
        assertEquals("1", status(t1, "priority"));
    }

    @Test
    void anApprovedOperationGoesThroughAnApprovalBill() {
        // An enabled approval setting for suspend with ifapprove set sends the operation to an
        // approval bill instead of changing the tasks.
        Store.add("pssc_approve_config", "number", "suspend", "enable", "1", "status", "C", "ifapprove", true);
        FormView dialog = dialog("suspend");
        // The opinion is typed on row 1, which belongs to T2, and bindData copies it to approval
        // row 1 by field name.
        dialog.input("opinion", "暂缓采购", 1);
        dialog.invokeOperation("confirm");
        List<DynamicObject> bills = Store.select("pssc_task_approve");
        assertEquals(1, bills.size());
        assertEquals("suspend", bills.get(0).get("biztype"));
        assertEquals("B", bills.get(0).get("billstatus"));
        DynamicObject row = bills.get(0).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(t2.getPkValue().toString(), row.get("srcbillid"));
        assertEquals("暂缓采购", row.get("opinion"));
        // The task is marked with approvestatus A and keeps state B until the bill is approved.
        assertEquals("A", status(t1, "approvestatus"));
        assertEquals("B", status(t1, "handlestatus"));
        assertEquals("已提交审批。", dialog.getModel().getValue("result"));

        // With the submit-and-audit parameter on, the next bill ends in status C and the dialog
        // reports success.
        Store.add("bos_billparameter", "entity", "pssc_task_approve", "key", "submitandaudit", "value", "true");
        // Saving the test's own task objects, which never received approvestatus A, comes before
        // the second dialog.
        Store.save(t1);
        Store.save(t2);
        dialog = dialog("suspend");
        dialog.invokeOperation("confirm");
        assertEquals("C", Store.select("pssc_task_approve").get(1).get("billstatus"));
        assertEquals("处理成功。", dialog.getModel().getValue("result"));
    }
}
