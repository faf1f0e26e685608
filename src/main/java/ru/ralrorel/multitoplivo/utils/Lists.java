/*
 * Small list helper.
 */
package ru.ralrorel.multitoplivo.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Lists {

    /**
     * A new mutable list holding the given elements.
     */
    @SafeVarargs
    public static <E> List<E> newArrayList(E... elements) {
        // Sized to the element count, so filling it needs no resizing.
        List<E> list = new ArrayList<>(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
