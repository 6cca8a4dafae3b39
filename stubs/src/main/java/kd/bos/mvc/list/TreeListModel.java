// Stand-in for the platform's tree-list model: the root, the current node, query paras, and the group
// records (metadata list.tree: entity and parent field) under a node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeListModel {

    private final JsonNode tree;
    private final TreeNode root;
    private String currentNodeId;
    private final Map<String, Object> queryParas = new HashMap<>();

    public TreeListModel(JsonNode tree, String caption) {
        this.tree = tree;
        this.root = new TreeNode(null, "0", caption);
    }

    public TreeNode getRoot() {
        return root;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(String currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    /** The group records under a node (under the root: those without a parent), in the query paras' order. */
    public List<TreeNode> queryChildren(String nodeId) {
        String parentField = tree.path("parent").asText();
        Object parent = root.getId().equals(nodeId) ? Arrays.asList(0L, null) : Long.valueOf(nodeId);
        List<TreeNode> children = new ArrayList<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), tree.path("entity").asText(),
                "id,name", new QFilter(parentField, "in", parent).toArray(), (String) queryParas.get("order"))) {
            for (Row row : rows) {
                children.add(new TreeNode(nodeId, String.valueOf(row.getLong("id")), row.getString("name")));
            }
        }
        return children;
    }
}
