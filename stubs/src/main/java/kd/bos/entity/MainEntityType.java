// Stand-in for the platform's main entity type, read from a metadata file (see EntityMetadataCache).
package kd.bos.entity;

import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Builds the properties from the metadata JSON: every type gets an id field, each entry gets a seq
 * field and its own nested fields, and every other field keeps its whole JSON node as settings.
 */
public class MainEntityType extends DynamicObjectType {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The whole metadata file (fields, plug-ins, controls, operations, list), a missing node for an open type. */
    private final JsonNode meta;

    public MainEntityType(String name, JsonNode meta) {
        super(name, meta.path("headCaption").asText(meta.path("caption").asText(null)));
        this.meta = meta;
        addFields(this, meta.get("fields"));
    }

    private static void addFields(DynamicObjectType type, JsonNode fields) {
        type.getProperties().add(new DynamicProperty("id", "long", null, "ID", null, type));
        if (fields == null) {
            return;
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> field = it.next();
            JsonNode node = field.getValue();
            String caption = node.path("caption").asText(null);
            if ("entry".equals(node.path("type").asText())) {
                DynamicObjectType item = new DynamicObjectType(field.getKey(), caption);
                item.getProperties().add(new DynamicProperty("seq", "int", null, "seq", null, item));
                addFields(item, node.get("fields"));
                type.getProperties().add(new EntryProp(field.getKey(), caption, item, node.path("defaultRows").asInt(), type));
            } else {
                Object def = node.has("default") ? MAPPER.convertValue(node.get("default"), Object.class) : null;
                DynamicProperty prop = new DynamicProperty(field.getKey(), node.path("type").asText(null),
                        node.path("entity").asText(null), caption, def, type);
                prop.setSettings(node);
                type.getProperties().add(prop);
            }
        }
    }

    public JsonNode getMeta() {
        return meta;
    }

    /** A header field, an entry, or an entry field by its own name or as entry.field. */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty entry = getProperty(name.substring(0, dot));
            return entry instanceof EntryProp ? ((EntryProp) entry).getItemType().getProperty(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty prop = getProperty(name);
        for (int i = 0; prop == null && i < getProperties().size(); i++) {
            if (getProperties().get(i) instanceof EntryProp) {
                prop = ((EntryProp) getProperties().get(i)).getItemType().getProperty(name);
            }
        }
        return prop;
    }
}
