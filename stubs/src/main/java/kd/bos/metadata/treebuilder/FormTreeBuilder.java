// Stand-in for the platform's field tree builder: the entity's fields, each entry a node holding its fields.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getDisplayName().toString());
        addFields(root, type, "", option);
        return root;
    }

    private static void addFields(TreeNode node, DynamicObjectType type, String prefix, PropTreeBuildOption option) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (("id".equals(prop.getName()) || "seq".equals(prop.getName())) && !option.isIncludePKField()) {
                continue;
            }
            TreeNode child = new TreeNode(node.getId(), prefix + prop.getName(), prop.getDisplayName().toString());
            node.addChild(child);
            if (prop instanceof EntryProp) {
                addFields(child, ((EntryProp) prop).getItemType(), prop.getName() + ".", option);
            }
        }
    }
}
