// Stand-in for the platform's event after records are picked in a base-data selector.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection listSelectedRowCollection) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
