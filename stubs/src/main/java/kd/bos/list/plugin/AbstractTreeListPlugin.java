// Stand-in for the platform's tree-list plug-in: expanding a node lists its children.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public TreeListModel getTreeModel() {
        return ((IListView) getView()).getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
        e.setChildNodes(getTreeModel().queryChildren(e.getNodeId()));
    }
}
