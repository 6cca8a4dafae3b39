// Stand-in for the platform's string utilities.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * isBlank trims any object's toString; contains gives false when either argument is null.
 */
public class StringUtils {

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    public static String join(Object[] items, String separator) {
        return Arrays.stream(items).map(String::valueOf).collect(Collectors.joining(separator));
    }
}
