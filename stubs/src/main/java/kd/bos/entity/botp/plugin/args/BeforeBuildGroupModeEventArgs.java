// Stand-in for the platform's event before a push groups its rows: "@all" puts every source bill into one
// target; the entry group key lists the source fields (a,b) whose equal values merge entry rows.
package kd.bos.entity.botp.plugin.args;

public class BeforeBuildGroupModeEventArgs {

    private String headGroupKey;
    private String entryGroupKey;
    private String subEntryGroupKey;

    public String getHeadGroupKey() {
        return headGroupKey;
    }

    public void setHeadGroupKey(String headGroupKey) {
        this.headGroupKey = headGroupKey;
    }

    public String getEntryGroupKey() {
        return entryGroupKey;
    }

    public void setEntryGroupKey(String entryGroupKey) {
        this.entryGroupKey = entryGroupKey;
    }

    public void setSubEntryGroupKey(String subEntryGroupKey) {
        this.subEntryGroupKey = subEntryGroupKey;
    }
}
