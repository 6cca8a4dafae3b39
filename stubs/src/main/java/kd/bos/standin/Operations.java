// Stand-in for the platform's operation service: runs an operation of an entity on records. The type
// comes from the entity's metadata ("operations"), else the key: save, submit (billstatus B), audit (C),
// unsubmit (A), delete; "set" writes fields before saving; other operations change no data. "require" lists
// the values a field must hold: other records fail the operation.
package kd.bos.standin;

import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {

    private Operations() {
    }

    public static JsonNode operation(MainEntityType type, String key) {
        return type.getMeta().path("operations").path(key);
    }

    public static OperationResult execute(String key, String entity, DynamicObject... records) {
        JsonNode op = operation(EntityMetadataCache.getDataEntityType(entity), key);
        String type = op.path("type").asText(key);
        OperationResult result = new OperationResult();
        for (DynamicObject record : records) {
            for (Iterator<Map.Entry<String, JsonNode>> it = op.path("require").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                boolean allowed = false;
                for (JsonNode value : field.getValue()) {
                    allowed |= value.asText().equals(record.getString(field.getKey()));
                }
                if (!allowed) {
                    result.setSuccess(false);
                    result.setMessage(String.format("“%s”的%s不满足操作的条件。", record.getPkValue(), field.getKey()));
                }
            }
            if (!result.isSuccess()) {
                continue;
            }
            switch (type) {
                case "delete":
                    Store.delete(entity, record.getPkValue());
                    continue;
                case "submit":
                    record.set("billstatus", "B");
                    break;
                case "audit":
                    record.set("billstatus", "C");
                    break;
                case "unsubmit":
                    record.set("billstatus", "A");
                    break;
                case "save":
                    break;
                default:
                    if (!op.has("set")) {
                        result.getSuccessPkIds().add(record.getPkValue());
                        continue;
                    }
            }
            for (Iterator<Map.Entry<String, JsonNode>> it = op.path("set").fields(); it.hasNext();) {
                Map.Entry<String, JsonNode> field = it.next();
                record.set(field.getKey(), field.getValue().asText());
            }
            Store.save(record);
            result.getSuccessPkIds().add(record.getPkValue());
        }
        return result;
    }
}
