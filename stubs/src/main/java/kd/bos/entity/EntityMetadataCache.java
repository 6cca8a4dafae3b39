// Stand-in for the platform's metadata cache: reads metadata/<entity>.json from the resources.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new HashMap<>();

    /** The entity's type; an entity without a metadata file (other apps' base data) gets an open type. */
    public static synchronized MainEntityType getDataEntityType(String entity) {
        MainEntityType type = CACHE.get(entity);
        if (type == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json")) {
                type = new MainEntityType(entity, in == null ? MissingNode.getInstance() : new ObjectMapper().readTree(in));
            } catch (IOException e) {
                throw new IllegalStateException("metadata of " + entity, e);
            }
            CACHE.put(entity, type);
        }
        return type;
    }
}
