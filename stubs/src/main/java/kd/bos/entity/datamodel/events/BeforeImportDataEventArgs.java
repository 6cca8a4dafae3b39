// Stand-in for the platform's event before one bill's import data fills the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Map;

/**
 * Carries one bill's import data; cancel and its message start unset, and after-import firing
 * starts on.
 */
public class BeforeImportDataEventArgs extends EventObject {

    private final Map<String, Object> sourceData;
    private boolean cancel;
    private String cancelMessage;
    private boolean fireAfterImportData = true;

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public boolean isFireAfterImportData() {
        return fireAfterImportData;
    }

    public void setFireAfterImportData(boolean fireAfterImportData) {
        this.fireAfterImportData = fireAfterImportData;
    }
}
