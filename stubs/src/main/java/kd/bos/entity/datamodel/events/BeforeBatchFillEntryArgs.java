// Stand-in for the platform's event before a column is batch filled; the predicate picks the rows.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {

    private Predicate<RowItem> predicate = row -> true;

    public Predicate<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowItem> predicate) {
        this.predicate = predicate;
    }

    /** A row the filled value may go to. */
    public static class RowItem {

        private final IDataEntityProperty selProp;
        private final int row;
        private final Object value;

        public RowItem(IDataEntityProperty selProp, int row, Object value) {
            this.selProp = selProp;
            this.row = row;
            this.value = value;
        }

        public IDataEntityProperty getSelProp() {
            return selProp;
        }

        public int getRow() {
            return row;
        }

        public Object getValue() {
            return value;
        }
    }
}
