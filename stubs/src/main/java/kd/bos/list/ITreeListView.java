// Stand-in for the platform's tree part of a list view.
package kd.bos.list;

import kd.bos.mvc.list.TreeListModel;

public interface ITreeListView {

    TreeListModel getTreeModel();
}
