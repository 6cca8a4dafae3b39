// Stand-in for the platform's list view: the list plug-ins of the entity's metadata ("list"), the
// billlistap list, the tabap tab when the list has tabs, and a tree when it is a tree list. Each refresh
// gathers the filters through setFilter and shows the stored rows that pass.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class ListView extends FormView implements IListView, ITreeListView {

    private final List<QFilter> userFilters = new ArrayList<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private TreeListModel treeModel;

    public ListView(ListShowParameter parameter, FormView parent) {
        super(parameter, parent);
    }

    public String getBillFormId() {
        return ((ListShowParameter) parameter).getBillFormId();
    }

    @Override
    public String getEntityId() {
        return getBillFormId();
    }

    @Override
    protected void open() {
        JsonNode meta = meta(getBillFormId());
        JsonNode list = meta.path("list");
        addControl(new BillList("billlistap", this, getBillFormId()));
        if (list.has("tabs")) {
            addControl(new Tab("tabap", this));
        }
        if (list.has("tree")) {
            treeModel = new TreeListModel(list.path("tree"), meta.path("caption").asText());
        }
        createPlugins(list.path("plugins"));
        fire(p -> p.registerListener(new EventObject(this)));
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).initializeTree(new EventObject(this));
            }
        });
        fire(p -> p.beforeBindData(new EventObject(this)));
        refresh();
        fire(p -> p.afterBindData(new EventObject(this)));
    }

    /** Gathers the filters (the list's, the user's, then the plug-ins') and shows the rows that pass. */
    public void refresh() {
        ListShowParameter list = (ListShowParameter) parameter;
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        if (list.getListFilterParameter().getFilter() != null) {
            filters.add(list.getListFilterParameter().getFilter());
        }
        filters.addAll(userFilters);
        SetFilterEvent e = new SetFilterEvent(this, filters, null);
        fire(p -> {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).setFilter(e);
            }
        });
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        rows = Store.select(getBillFormId(), all.toArray(new QFilter[0]));
    }

    /** The rows the list shows. */
    public List<DynamicObject> getRows() {
        return rows;
    }

    @Override
    protected OperationResult runOperation(String operationKey) {
        if ("refresh".equals(operationKey)) {
            refresh();
            return new OperationResult();
        }
        return super.runOperation(operationKey);
    }

    @Override
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    /** User action: filter the list by a condition of one's own. */
    public void filter(QFilter filter) {
        userFilters.add(filter);
        refresh();
    }

    /** User action: click a toolbar item; whether it went ahead. */
    public boolean clickItem(String itemKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(this, itemKey);
        fire(p -> p.beforeItemClick(e));
        return !e.isCancel();
    }

    /** User action: select a tree node. */
    public void selectNode(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
    }

    /** User action: expand a tree node; the children it shows. */
    public List<TreeNode> expandNode(String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(this, nodeId);
        fire(p -> {
            if (p instanceof AbstractTreeListPlugin) {
                ((AbstractTreeListPlugin) p).refreshNode(e);
            }
        });
        return e.getChildNodes();
    }
}
