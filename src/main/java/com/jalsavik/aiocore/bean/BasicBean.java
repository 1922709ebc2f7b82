package com.jalsavik.aiocore.bean;

/**
 * Holds an int index; the setter's parameter is named id but sets index.
 */
public class BasicBean {

	int index;

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param id
	 *            the index to set
	 */
	public void setIndex(int id) {
		this.index = id;
	}

}
