// Stand-in for the platform's event before a batch of bills is imported; its source is the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {

    private final List<Map<String, Object>> sourceDataList;

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }
}
