// Stand-in for the platform's field metadata: name, field type, base-data entity, caption, default.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    /** text, decimal, long, int, bool, date, basedata or entry. */
    private final String type;
    private final String baseEntityId;
    private final String caption;
    private final Object defaultValue;
    private final DynamicObjectType parent;
    /** The field's whole metadata entry, for settings beyond the common ones (e.g. orgRelation). */
    private JsonNode settings = MissingNode.getInstance();

    public DynamicProperty(String name, String type, String baseEntityId, String caption, Object defaultValue,
            DynamicObjectType parent) {
        this.name = name;
        this.type = type == null ? "text" : type;
        this.baseEntityId = baseEntityId;
        this.caption = caption;
        this.defaultValue = defaultValue;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(caption == null ? name : caption);
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getType() {
        return type;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The metadata default: a literal, or $org, $user, $today for the current org, user and day. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value a new record holds before anything is set: zero for numbers, false for booleans. */
    public Object getEmptyValue() {
        switch (type) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "bool":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    public JsonNode getSettings() {
        return settings;
    }

    public void setSettings(JsonNode settings) {
        this.settings = settings;
    }

    public Object getValueFast(DynamicObject obj) {
        return obj.get(name);
    }

    public void setValueFast(DynamicObject obj, Object value) {
        obj.set(name, value);
    }
}
