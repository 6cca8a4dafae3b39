// Stand-in for the platform's app metadata: the apps of the resources' apps.json (number: id).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.ObjectMapper;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        try (InputStream in = AppMetadataCache.class.getResourceAsStream("/apps.json")) {
            String id = new ObjectMapper().readTree(in).path(appNumber).asText(null);
            return id == null ? null : new AppInfo(id);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An app's metadata. */
    public static class AppInfo {

        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
