// Stand-in for the sibling module's common utilities.
package kd.mpscmm.msbd.common.utils;

public class CommonUtils {

    /** Null, or blank text. */
    public static boolean isNull(Object value) {
        return value == null || value instanceof String && ((String) value).trim().isEmpty();
    }
}
