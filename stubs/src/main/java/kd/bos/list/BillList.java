// Stand-in for the platform's bill list control: the rows of its entity that the list's filters pass.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {

    private final String entityId;
    private final List<Object> selectedRows = new ArrayList<>();

    public BillList(String key, ListView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    /** User action: select rows by their ids. */
    public void select(Object... pks) {
        selectedRows.addAll(Arrays.asList(pks));
    }

    public List<Object> getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
    }

    public void refreshData() {
        ((ListView) getView()).refresh();
    }
}
