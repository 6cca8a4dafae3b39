// Stand-in for the platform's set of records being converted, by entity key.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> entities = new HashMap<>();

    public void add(String entityKey, ExtendedDataEntity entity) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
