// Stand-in for the platform's data set: query rows held in memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(Row::new).iterator();
    }

    /** The number of rows with a value in the field, or of distinct values. */
    public int count(String field, boolean distinct) {
        Stream<Object> values = rows.stream().map(r -> r.get(field)).filter(Objects::nonNull);
        return (int) (distinct ? values.distinct() : values).count();
    }

    @Override
    public void close() {
    }
}
