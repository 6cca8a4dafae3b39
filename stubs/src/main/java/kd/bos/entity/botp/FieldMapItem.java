// Stand-in for the platform's field map of a conversion rule.
package kd.bos.entity.botp;

/**
 * Pairs a source and target field key with a merge type.
 */
public class FieldMapItem {

    private final String sourceFieldKey;
    private final String targetFieldKey;
    private final FieldSumType fieldSumType;

    public FieldMapItem(String sourceFieldKey, String targetFieldKey, FieldSumType fieldSumType) {
        this.sourceFieldKey = sourceFieldKey;
        this.targetFieldKey = targetFieldKey;
        this.fieldSumType = fieldSumType;
    }

    public String getSourceFieldKey() {
        return sourceFieldKey;
    }

    public String getTargetFieldKey() {
        return targetFieldKey;
    }

    public FieldSumType getFieldSumType() {
        return fieldSumType;
    }
}
