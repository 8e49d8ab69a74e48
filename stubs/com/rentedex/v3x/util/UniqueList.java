/* Stand-in for the V3X platform class com.rentedex.v3x.util.UniqueList: only the members the engine calls. */
package com.rentedex.v3x.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * An {@link ArrayList} that keeps each element once: {@code add} and {@code addAll} skip
 * elements the list already holds (by {@code equals}), keeping the first occurrence.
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

    @Override
    public void add(int index, E e) {
        if (!contains(e)) {
            super.add(index, e);
        }
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return super.addAll(fresh(c));
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return super.addAll(index, fresh(c));
    }

    /** The elements of {@code c} this list does not hold yet, each once, in {@code c}'s order. */
    private Collection<E> fresh(Collection<? extends E> c) {
        LinkedHashSet<E> result = new LinkedHashSet<E>(c);
        result.removeAll(this);
        return result;
    }
}
