// Stand-in for the platform's event of a hyperlink clicked in an entry grid.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {

    private final int rowIndex;

    public HyperLinkClickEvent(Object source, int rowIndex) {
        super(source);
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
