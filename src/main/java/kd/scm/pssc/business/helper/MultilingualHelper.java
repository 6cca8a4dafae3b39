/*
 * Refreshes the name column of an entry from the entity's current field captions, so a code's
 * displayed name follows the metadata's language and wording.
 */
package kd.scm.pssc.business.helper;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 多语言字段名称
 */
public class MultilingualHelper {

    /**
     * 按实体当前的字段名称重建每个有编码的分录行的名称，有行改动时置change
     */
    public static void loadCaption(IDataModel model, String entityId, String entryKey, String codeField, String nameField,
            AtomicBoolean change) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            String code = rows.get(i).getString(codeField);
            // Rows with no code are skipped and their name is left as it is.
            if (code == null) {
                continue;
            }
            String caption = EntityParseHelper.buildPropFullCaption(type, code);
            // Only rows whose name differs are written. change is only ever set to true here, so a
            // flag that arrives true stays true.
            if (!caption.equals(rows.get(i).getString(nameField))) {
                model.setValue(nameField, caption, i);
                change.set(true);
            }
        }
    }
}
