// Stand-in for the platform's event after one bill's import data filled the model.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ImportDataEventArgs extends EventObject {

    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** The messages of the rows the import stopped at, "row: message". */
    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public void setCancelMessages(int row, int column, List<String> messages) {
        messages.forEach(m -> cancelMessages.add(row + ": " + m));
    }
}
