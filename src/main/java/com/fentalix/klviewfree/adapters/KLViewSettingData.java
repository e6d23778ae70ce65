package com.fentalix.klviewfree.adapters;

public class KLViewSettingData {
	
	private String mListShowType;
	
	private String mLinkProgram;

	public KLViewSettingData(String listShowType, String LinkProgram) {
		this.mListShowType = listShowType;
		this.mLinkProgram = LinkProgram;
	}

	public String getmListShowType() {
		return mListShowType;
	}

	public void setmListShowType(String mListShowType) {
		this.mListShowType = mListShowType;
	}

	public String getmListclickMethod() {
		return mLinkProgram;
	}

	public void setmLinkProgram(String mLinkProgram) {
		this.mLinkProgram = mLinkProgram;
	}
	
}
