package com.jalsavik.upnp.service.model;

/**
 * A ContentDirectory search expression, such as {@code upnp:class derivedfrom "object.item.audioItem"}.
 */
public class SearchCriteria {
	private String criteria;

	public SearchCriteria(String criteria) {
		this.criteria = criteria;
	}

	@Override
	public String toString() {
		// Returned exactly as given, so a null criteria gives null.
		return criteria;
	}
}
