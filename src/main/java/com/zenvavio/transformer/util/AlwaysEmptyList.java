package com.zenvavio.transformer.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ArrayList that stays empty: whatever is added to it is discarded. It serves as a shared
 * sink for a list argument whose contents the caller does not want.
 */
public class AlwaysEmptyList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean add(String e) {
        // Returns false because the list is unchanged, as the Collection contract asks when
        // nothing was added; add(int, String) likewise keeps nothing.
        return false;
    }

    @Override
    public void add(int index, String element) {
        // discarded
    }

    @Override
    public boolean addAll(Collection<? extends String> c) {
        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends String> c) {
        return false;
    }
}
