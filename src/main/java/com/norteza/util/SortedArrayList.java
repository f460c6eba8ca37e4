package com.norteza.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list kept in the comparator's order: add puts each item at its sorted place (after equal
 * ones), and sort() orders it again after items changed.
 */
public class SortedArrayList<T> extends ArrayList<T> {

	private static final long serialVersionUID = 1L;
	private final Comparator<T> mComparator;

	public SortedArrayList(Comparator<T> comparator) {
		mComparator = comparator;
	}

	@Override
	public boolean add(T item) {
		int i = size();
		while (i > 0 && mComparator.compare(get(i - 1), item) > 0) {
			i--;
		}
		super.add(i, item);
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends T> items) {
		for (T item : items) {
			add(item);
		}
		return !items.isEmpty();
	}

	public void sort() {
		Collections.sort(this, mComparator);
	}
}
