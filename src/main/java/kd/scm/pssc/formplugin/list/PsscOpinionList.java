/*
 * Tree list for standard opinions that blocks "tblnew" unless a node below the root is selected,
 * showing a tip when it blocks. It also sorts the tree by number ascending on each node refresh.
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;

/**
 * 标准意见处理树列表
 */
public class PsscOpinionList extends AbstractTreeListPlugin {
    private static final Log logger = LogFactory.getLog(PsscOpinionList.class);

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            //新增校验，一级目录，不允许新增
            case "tblnew":
                evt.setCancel(verifycurrentNode());
                break;
        }
    }

    /**
     * Returns true to cancel the click when no node is selected or the root is selected; any other
     * selected node returns false.
     */
    private boolean verifycurrentNode() {
        IListView listView = (IListView) this.getView();
        // 获取树形列表
        ITreeListView treeListView = listView.getTreeListView();
        TreeNode rootNode = treeListView.getTreeModel().getRoot();
        String currentId = (String) treeListView.getTreeModel().getCurrentNodeId();
        logger.info("currentId: " + currentId);
        if (currentId != null &&!rootNode.getId().equals(currentId)){
            return false;
        }
        this.getView().showTipNotification(ResManager.loadKDString("请选择“处理意见类型”再新增。", "PsscOpinionList_0", "scm-pssc-formplugin", new Object[0]));
        return true;
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        TreeListModel treeModel = (TreeListModel)this.getTreeModel();
        // The order parameter is set before super.refreshNode so that the refreshed nodes are
        // queried by number ascending.
        treeModel.getQueryParas().put("order", "number asc");
        super.refreshNode(e);
    }
}
