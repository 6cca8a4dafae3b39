// Stand-in for the platform's entry (grid) metadata: its row type and default row count.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty {

    private final DynamicObjectType itemType;
    private final int defaultRows;

    public EntryProp(String name, String caption, DynamicObjectType itemType, int defaultRows, DynamicObjectType parent) {
        super(name, "entry", null, caption, null, parent);
        this.itemType = itemType;
        this.defaultRows = defaultRows;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public int getDefaultRows() {
        return defaultRows;
    }
}
