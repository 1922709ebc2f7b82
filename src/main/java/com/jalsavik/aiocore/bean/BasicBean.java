package com.jalsavik.aiocore.bean;

/**
 * Holds an int index.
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
	 * @param index
	 *            the index to set
	 */
	public void setIndex(int index) {
		this.index = index;
	}

}
