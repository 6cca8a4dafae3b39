// Stand-in for the platform's options of a field tree.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean includePKField;
    private boolean onlyPhysicsField;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    /** Every field of the stand-in's metadata is stored, so this option changes nothing. */
    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
