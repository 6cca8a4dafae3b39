// Stand-in for the platform's query filter: property, compare type and value, joined by and/or,
// evaluated in memory against stored records (dotted paths read base data and entry rows).
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one: {"AND" or "OR", filter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] {"AND", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] {"OR", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property).append(' ').append(cp).append(' ').append(format(value));
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }

    private static String format(Object value) {
        if (value instanceof Collection || value instanceof Object[]) {
            return values(value).stream().map(QFilter::format).collect(Collectors.joining(",", "(", ")"));
        }
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    /** Whether the record passes; a path through entry rows passes when any row does. */
    public boolean test(DynamicObject record) {
        List<Object> found = new ArrayList<>();
        collect(record, property, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean result = found.stream().anyMatch(this::compare);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(record);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private static void collect(Object target, String path, List<Object> found) {
        if (target instanceof Collection) {
            for (Object item : (Collection<?>) target) {
                collect(item, path, found);
            }
            return;
        }
        if (!(target instanceof DynamicObject)) {
            return;
        }
        int dot = path.indexOf('.');
        Object v = ((DynamicObject) target).get(dot < 0 ? path : path.substring(0, dot));
        if (dot > 0) {
            collect(v, path.substring(dot + 1), found);
        } else if (v instanceof DynamicObject) {
            found.add(((DynamicObject) v).getPkValue());
        } else if (!(v instanceof Collection)) {
            found.add(v);
        }
    }

    private boolean compare(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                return values(value).stream().anyMatch(x -> same(v, x));
            case "not in":
                return values(value).stream().noneMatch(x -> same(v, x));
            default:
                if (v == null || value == null) {
                    return false;
                }
                int c = order(v, value);
                // Compare types other than the ones handled above, such as like or is null, reach
                // this line and are tested as >= here, unlike the platform's filter, which
                // supports them as their own compare types.
                return "<".equals(cp) ? c < 0 : ">".equals(cp) ? c > 0 : "<=".equals(cp) ? c <= 0 : c >= 0;
        }
    }

    private static List<Object> values(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        if (a instanceof Number && b instanceof Number) {
            return order(a, b) == 0;
        }
        return a instanceof java.util.Date ? a.equals(b) : a.toString().equals(b.toString());
    }

    private static boolean truth(Object v) {
        return v instanceof Boolean ? (Boolean) v : "1".equals(v.toString()) || "true".equals(v.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int order(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.getClass() == b.getClass() && a instanceof Comparable ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }
}
