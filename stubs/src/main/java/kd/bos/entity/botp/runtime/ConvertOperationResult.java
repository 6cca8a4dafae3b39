// Stand-in for the platform's push result: the targets (saved, or held in cache pages) and the report.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.Store;

/**
 * Saved targets list their keys as bill ids; unsaved, non-empty results get the one cache page id
 * instead, and loading rereads saved targets from Store.
 */
public class ConvertOperationResult {

    private final boolean success;
    private final String message;
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private final List<String> cachePageIds = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets, boolean saved, String cachePageId) {
        this.success = success;
        this.message = message;
        this.targets.addAll(targets);
        if (saved) {
            targets.forEach(t -> targetBillIds.add(t.getPkValue()));
        } else if (!targets.isEmpty()) {
            cachePageIds.add(cachePageId);
        }
    }

    public boolean isSuccess() {
        return success;
    }

    /** The report: why source rows were left out. */
    public String getMessage() {
        return message;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The targets: saved ones as stored, the others as built. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], DynamicObjectType> refLoader, MainEntityType type) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject target : targets) {
            loaded.add(targetBillIds.isEmpty() ? target : Store.find(type.getName(), target.getPkValue()));
        }
        refLoader.accept(loaded.toArray(), type);
        return loaded;
    }
}
