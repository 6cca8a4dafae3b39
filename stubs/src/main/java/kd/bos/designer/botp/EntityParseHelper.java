// Stand-in for the platform's designer helper: a field's caption with its parent's, e.g. "物料明细.物料".
package kd.bos.designer.botp;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {

    public static String buildPropFullCaption(MainEntityType type, String fieldId) {
        IDataEntityProperty prop = type.findProperty(fieldId);
        return prop == null ? fieldId : prop.getParent().getDisplayName() + "." + prop.getDisplayName();
    }
}
