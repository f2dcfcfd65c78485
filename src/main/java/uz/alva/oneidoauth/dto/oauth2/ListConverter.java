/*
 * Static helpers that turn list fields into column text and back.
 */
package uz.alva.oneidoauth.dto.oauth2;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Lists are stored comma separated, the form that JdbcClientDetailsService reads.
 */
public class ListConverter {

    /**
     * Null stays null; items join with no spaces, so [read, write] becomes "read,write".
     */
    public static String toString(List<String> list) {
        return list == null ? null : String.join(",", list);
    }

    /**
     * Null or empty text gives an empty list; pieces are trimmed, so "read, write" gives [read,
     * write].
     */
    public static List<String> toList(String value) {
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        return Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
    }
}
