/*
 * Checks how the pssc_mytask and pssc_taskmanage lists choose records: by the selected tab's
 * handle status, by filters and parameters passed from an opener, by a user's own filter, and by
 * operator-group isolation. It also checks the new button and the node order of the pssc_opinion
 * tree. Before each test, seven tasks TA to TG are stored, one for each status letter, together
 * with a CGZ operator group that contains the current user.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.scmc.pm.formplugin.Fixtures;

class TaskListTest {

    private DynamicObject group;
    private DynamicObject operator;

    @BeforeEach
    void seed() {
        Fixtures.seed();
        group = Store.add("bd_operatorgroup", "operatorgrouptype", "CGZ");
        // Links the current user to the group, which the isolation test relies on.
        operator = Store.add("bd_operator", "operatorid", Fixtures.user, "operatorgrpid", group);
        for (String status : "A,B,C,D,E,F,G".split(",")) {
            Store.add("pssc_mytask", "number", "T" + status, "handlestatus", status);
        }
    }

    /**
     * When a filter is given, it is preset on the list as an opening form would preset it; params
     * are alternating custom parameter names and values.
     */
    private static ListView list(String entity, String parentFormId, QFilter filter, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entity);
        parameter.setParentFormId(parentFormId);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.show(parameter, null);
    }

    private static String shown(ListView list) {
        // Numbers are sorted before joining, so display order does not affect the assertions.
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.joining(","));
    }

    private static QFilter ids(String... numbers) {
        // Builds an id filter for the named tasks, as a form that opens the list with chosen
        // records would.
        return new QFilter("id", "in", Store.select("pssc_mytask", new QFilter("number", "in", Arrays.asList(numbers)))
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void myTasksAreShownByTheTabsStatus() {
        ListView list = list("pssc_mytask", null, null);
        // The default tab shows only the state B task.
        assertEquals("TB", shown(list));
        assertFalse(list.isVisible("toallocate"));
        Tab tab = list.getControl("tabap");
        BillList bills = list.getControl("billlistap");
        // Switching tabs drops the row selected before the switch.
        bills.select(1L);
        tab.switchTab("suspend");
        assertEquals("TG", shown(list));
        assertTrue(bills.getSelectedRows().isEmpty());
        tab.switchTab("all");
        // The all tab of My Tasks leaves out TA; task management shows TA on its own tab and
        // counts all 7 under all.
        assertEquals("TB,TC,TD,TE,TF,TG", shown(list));
        ListView manage = list("pssc_taskmanage", null, null);
        assertTrue(manage.isVisible("toallocate"));
        ((Tab) manage.getControl("tabap")).switchTab("toallocate");
        assertEquals("TA", shown(manage));
        ((Tab) manage.getControl("tabap")).switchTab("all");
        assertEquals(7, manage.getRows().size());
    }

    @Test
    void listsOpenedFromElsewhereShowTheirRecords() {
        // Opened from the lookup tracker, the preset ids decide what is shown, TA included; the
        // tabs are hidden and set to all.
        ListView tracked = list("pssc_mytask", "botp_lookuptracker", ids("TA", "TB", "TC"));
        assertEquals("TA,TB,TC", shown(tracked));
        assertEquals("all", ((Tab) tracked.getControl("tabap")).getCurrentTab());
        assertFalse(tracked.isVisible("tabap"));
        ListView home = list("pssc_mytask", "pssc_apphome", ids("TC", "TD"));
        assertFalse(home.isVisible("tabap"));
        ((Tab) home.getControl("tabap")).switchTab("pendprocess");
        assertEquals("TC,TD", shown(home));

        // frombussiness 1 starts the list on the all tab.
        ListView linked = list("pssc_mytask", null, null, "frombussiness", "1");
        assertEquals("all", ((Tab) linked.getControl("tabap")).getCurrentTab());
        // billnos is a JSON array of task numbers. The first switch shows only TE; the second
        // shows 6, TB to TG, so the numbers narrow only the first load.
        ListView numbered = list("pssc_mytask", null, null, "billnos", "[\"TE\"]");
        ((Tab) numbered.getControl("tabap")).switchTab("all");
        assertEquals("TE", shown(numbered));
        ((Tab) numbered.getControl("tabap")).switchTab("all");
        assertEquals(6, numbered.getRows().size());
    }

    @Test
    void aUsersOwnStatusFilterHidesTheTabs() {
        ListView list = list("pssc_mytask", null, null);
        // A user's own status filter shows exactly the chosen states and hides the tabs.
        list.filter(new QFilter("handlestatus", "in", Arrays.asList("A", "F")));
        assertEquals("TA,TF", shown(list));
        assertFalse(list.isVisible("tabap"));
    }

    @Test
    void taskManagementIsIsolatedByTheUsersGroupsWhenTheParameterIsOn() {
        Store.add("pssc_mytask", "number", "TG1", "handlestatus", "B", "purgroup", group);
        Store.add("pssc_mytask", "number", "TH1", "handlestatus", "B", "handler", operator);
        // With isolation off, every state B task is shown.
        assertEquals("TB,TG1,TH1", shown(list("pssc_taskmanage", null, null)));
        Store.add("bos_appparameter", "appid", "eae607fb000143ac", "org", 0L, "key", "foperatorgroupisolate", "value", "true");
        // Once foperatorgroupisolate is stored as true, only tasks whose purchase group or handler
        // is the user's remain; TB has neither.
        assertEquals("TG1,TH1", shown(list("pssc_taskmanage", null, null)));
        // A preset id filter still shows TB despite isolation.
        assertEquals("TB,TG1", shown(list("pssc_taskmanage", null, ids("TB", "TG1"))));
    }

    @Test
    void newOpinionsNeedAnOpinionTypeAndNodesListChildrenByNumber() {
        DynamicObject type = Store.add("pssc_opiniontype", "number", "02", "name", "挂起意见");
        Store.add("pssc_opiniontype", "number", "01", "name", "分配意见");
        Store.add("pssc_opiniontype", "number", "02.2", "name", "暂缓", "parent", type);
        Store.add("pssc_opiniontype", "number", "02.1", "name", "终止", "parent", type);
        ListView tree = list("pssc_opinion", null, null);
        // New is refused with a tip while no node is selected, and also while the root is
        // selected.
        assertFalse(tree.clickItem("tblnew"));
        assertEquals("tip:请选择“处理意见类型”再新增。", tree.getNotifications().get(0));
        tree.selectNode(tree.getTreeModel().getRoot().getId());
        assertFalse(tree.clickItem("tblnew"));
        tree.selectNode(type.getPkValue().toString());
        assertTrue(tree.clickItem("tblnew"));
        List<TreeNode> children = tree.expandNode(type.getPkValue().toString());
        // Children are ordered by number, not by insertion: 02.1 before 02.2, and 01 before 02.
        assertEquals("终止,暂缓", children.stream().map(TreeNode::getText).collect(Collectors.joining(",")));
        assertEquals("分配意见,挂起意见",
                tree.expandNode(tree.getTreeModel().getRoot().getId()).stream().map(TreeNode::getText).collect(Collectors.joining(",")));
    }
}
