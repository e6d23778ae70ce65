/*
 * Lists the viewer's settings through KLViewSettingAdapter, which is attached to the list before
 * InitSettingLoad fills it.
 */
package com.fentalix.klviewfree;

import android.app.ListActivity;
import android.os.Bundle;

import com.fentalix.klviewfree.adapters.KLViewSettingAdapter;

public class KLViewSetting extends ListActivity {

	private KLViewSettingAdapter mListAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.klviewsetting);

		mListAdapter = new KLViewSettingAdapter(this);
		getListView().setAdapter(mListAdapter);
		mListAdapter.InitSettingLoad();
	}
}
