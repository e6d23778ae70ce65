/*
 * Plain holder pairing a list show type with a link program, both kept as strings; the constructor
 * sets both and each setter replaces one without checking its value.
 */
package com.fentalix.klviewfree.adapters;

public class KLViewSettingData {
	
	private String mListShowType;
	
	private String mLinkProgram;

	public KLViewSettingData(String listShowType, String linkProgram) {
		this.mListShowType = listShowType;
		this.mLinkProgram = linkProgram;
	}

	public String getListShowType() {
		return mListShowType;
	}

	public void setListShowType(String listShowType) {
		this.mListShowType = listShowType;
	}

	public String getLinkProgram() {
		return mLinkProgram;
	}

	public void setLinkProgram(String linkProgram) {
		this.mLinkProgram = linkProgram;
	}
	
}
