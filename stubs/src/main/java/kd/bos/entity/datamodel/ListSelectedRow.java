// Stand-in for the platform's selected list row: a bill's key and, for entry rows, the entry key.
package kd.bos.entity.datamodel;

/**
 * Holds bill and entry keys; entryEntityKey can be set but never read.
 */
public class ListSelectedRow {

    private Object primaryKeyValue;
    private Object entryPrimaryKeyValue;
    private String entryEntityKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }
}
