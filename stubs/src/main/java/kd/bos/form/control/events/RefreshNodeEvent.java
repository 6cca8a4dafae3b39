// Stand-in for the platform's event of a tree node being expanded: the plug-ins give its children.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

public class RefreshNodeEvent extends EventObject {

    private final String nodeId;
    private List<TreeNode> childNodes = new ArrayList<>();

    public RefreshNodeEvent(Object source, String nodeId) {
        super(source);
        this.nodeId = nodeId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public List<TreeNode> getChildNodes() {
        return childNodes;
    }

    public void setChildNodes(List<TreeNode> childNodes) {
        this.childNodes = childNodes;
    }
}
