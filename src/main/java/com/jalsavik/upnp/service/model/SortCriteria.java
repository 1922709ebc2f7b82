package com.jalsavik.upnp.service.model;

/**
 * One sort key of Browse and Search: a property such as dc:title, ascending or descending.
 */
public class SortCriteria {
	private String property;
	private boolean ascending;

	public SortCriteria(String property, boolean ascending) {
		this.property = property;
		this.ascending = ascending;
	}

	/**
	 * The SortCriteria argument: the keys in order, each signed, separated by commas.
	 */
	public static String toString(SortCriteria[] sortCriteria) {
		// {dc:title ascending, upnp:artist descending} gives "+dc:title,-upnp:artist". An empty
		// array gives ""; a null array throws NullPointerException.
		StringBuilder sb = new StringBuilder();
		for (SortCriteria criteria : sortCriteria) {
			if (sb.length() > 0)
				sb.append(',');
			sb.append(criteria.ascending ? '+' : '-').append(criteria.property);
		}
		return sb.toString();
	}
}
