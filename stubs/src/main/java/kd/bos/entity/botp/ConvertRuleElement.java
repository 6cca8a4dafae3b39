// Stand-in for the platform's conversion rule, read from botp/<rule id>.json or botp/<source>-<target>.json
// (source, target, sourceEntry, targetEntry, headGroupKey "@all" for one target, plugins, fieldMaps).
package kd.bos.entity.botp;

import java.io.IOException;
import java.io.InputStream;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ConvertRuleElement {

    private final JsonNode rule;
    private final FieldMapPolicyElement fieldMapPolicy = new FieldMapPolicyElement();

    private ConvertRuleElement(JsonNode rule) {
        this.rule = rule;
        for (JsonNode map : rule.path("fieldMaps")) {
            fieldMapPolicy.getFieldMaps().add(new FieldMapItem(map.path("source").asText(), map.path("target").asText(),
                    FieldSumType.valueOf(map.path("sumType").asText("None"))));
        }
    }

    /** The rule by id, else the rule of that source and target. */
    public static ConvertRuleElement load(String ruleId, String source, String target) {
        String name = ruleId != null ? ruleId : source + "-" + target;
        try (InputStream in = ConvertRuleElement.class.getResourceAsStream("/botp/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no conversion rule " + name);
            }
            return new ConvertRuleElement(new ObjectMapper().readTree(in));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A setting of the rule file: source, target, sourceEntry, targetEntry, plugins. */
    public JsonNode get(String key) {
        return rule.path(key);
    }

    public FieldMapPolicyElement getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
