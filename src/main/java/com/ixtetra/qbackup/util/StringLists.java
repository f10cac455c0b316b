/*
 * Returns new lists filtered from the input, leaving the input unchanged.
 */
package com.ixtetra.qbackup.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Helpers on string lists; both keep the original order.
 */
public final class StringLists {

    private StringLists() {
    }

    public static List<String> withoutDuplicates(List<String> list) {
        // LinkedHashSet keeps the first occurrence, so [a, b, a] becomes [a, b].
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    public static List<String> withoutBlanks(List<String> list) {
        // Null entries count as blank and are removed.
        return list.stream().filter(s -> !Strings.isBlank(s)).collect(Collectors.toList());
    }
}
