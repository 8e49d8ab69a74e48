/* Stand-in for the V3X platform class com.rentedex.v3x.util.UniqueList: only the members the engine calls. */
package com.rentedex.v3x.util;

import java.util.ArrayList;

/**
 * An {@link ArrayList} that keeps each element once: {@code add} skips elements the list
 * already holds (by {@code equals}), keeping the first occurrence.
 */
public class UniqueList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public UniqueList() {
        super();
    }

    @Override
    public boolean add(E e) {
        if (contains(e)) {
            return false;
        }
        return super.add(e);
    }
}
