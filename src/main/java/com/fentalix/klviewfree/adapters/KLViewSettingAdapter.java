/*
 * Shows a settings list in which each row pairs a label from the setting_menu array with the
 * adapter item holding the current choice as text. InitSettingLoad reads the stored list-display
 * type from KLViewSettingDBAdapter and adds its display name as the first item. Tapping a row
 * opens a single-choice dialog; picking an option writes it to the settings database, then
 * settingUpdate swaps that row's text and refreshes. Row positions double as setting types, so
 * SHOW_SETTING and VIEW_SETTING must match both the item order and the setting_menu order.
 */
package com.fentalix.klviewfree.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fentalix.klviewfree.R;
import com.fentalix.klviewfree.utils.Variables;

public class KLViewSettingAdapter extends ArrayAdapter<String> {
	private Context mContext;
	/**
	 * Current list-display choice, used both to preselect the dialog option and to choose the row
	 * text.
	 */
	private int mListShowType;
	private int mLinkProgram;

	/**
	 * A setting type is also the adapter position of its row, in settingUpdate and getView alike.
	 */
	private final int SHOW_SETTING = 0;
	private final int VIEW_SETTING = 1;

	public KLViewSettingAdapter(Context context) {
		super(context, R.layout.klviewsetting);
		mContext = context;
	}

	/**
	 * Opens the settings database, reads the stored list type, appends its display name as an
	 * item, then closes the database.
	 */
	public void InitSettingLoad() {
		this.notifyDataSetChanged();
		KLViewSettingDBAdapter db = new KLViewSettingDBAdapter(mContext.getApplicationContext());
		db.open();

		mListShowType = db.getListShowType();
		this.add(ListShowTypeConfig(mListShowType));

		db.close();
	}

	public void settingUpdate(int type, int index) {

		// Removes the row's current text and then, for SHOW_SETTING, inserts the new name at the
		// same position; choosing index k leaves item 0 as ListShowTypeConfig(k) and mListShowType
		// as k.
		this.remove(getItem(type));

		switch (type) {
		case SHOW_SETTING:
			mListShowType = index;
			this.insert(ListShowTypeConfig(index), type);
			break;
		}

		this.notifyDataSetChanged();
	}


	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call, without using convertView, so each row gets its
		// texts and click listener anew.
		View view = inflater.inflate(R.layout.setting_listrow, parent, false);

		String[] from = mContext.getResources().getStringArray(R.array.setting_menu);
		TextView list_txt = (TextView) view.findViewById(R.id.master_menu);
		// setting_menu must have at least as many entries as the adapter has items, or this index
		// fails.
		list_txt.setText(from[position]);
		Log.d("position", String.valueOf(position));
		// Only positions 0 and 1 get sub-menu text and a click dialog; any other row shows just
		// its label.
		switch (position) {
		case SHOW_SETTING:
			TextView listshowtype_txt = (TextView) view.findViewById(R.id.sub_menu);
			listshowtype_txt.setText(this.getItem(position));
			view.setOnClickListener(new ListShowTypeDialog());
			break;

		case VIEW_SETTING:
			TextView linkprogram_txt = (TextView) view.findViewById(R.id.sub_menu);
			linkprogram_txt.setText(this.getItem(position));
			view.setOnClickListener(new LinkProgramDialog());
			break;
		}

		return view;
	}

	public class ListShowTypeDialog implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			final String[] items = mContext.getResources().getStringArray(R.array.list_type);
			AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
			ab.setTitle(mContext.getResources().getString(R.string.list_mode));

			// Preselects the current choice; a pick saves the index as text, updates the row, then
			// dismisses, while the cancel button adds no action of its own.
			ab.setSingleChoiceItems(items, mListShowType, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					KLViewSettingDBAdapter db = new KLViewSettingDBAdapter(mContext.getApplicationContext());
					db.open();
					db.setListShowType(String.valueOf(whichButton));
					db.close();
					settingUpdate(SHOW_SETTING, whichButton);
					dialog.dismiss();
				}
			}).setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ab.show();
		}
	}

	private String ListShowTypeConfig(int code) {
		// Maps a stored code to display text: -1 gives the error string, the three list types give
		// list_type entries 0 to 2, and any other code gives an empty string.
		String ListTypeName = "";
		final String[] listtype = mContext.getResources().getStringArray(R.array.list_type);

		switch (code) {
		case -1:
			ListTypeName = mContext.getResources().getString(R.string.error);
			break;
		case Variables.LISTTYPE_SHOW_FILES:
			ListTypeName = listtype[0];
			break;
		case Variables.LISTTYPE_SHOW_FOLDERS:
			ListTypeName = listtype[1];
			break;
		case Variables.LISTTYPE_SHOW_TREES:
			ListTypeName = listtype[2];
			break;
		}

		return ListTypeName;
	}

	public class LinkProgramDialog implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			final String[] items = mContext.getResources().getStringArray(R.array.link_program);
			AlertDialog.Builder ab = new AlertDialog.Builder(mContext);
			ab.setTitle(mContext.getResources().getString(R.string.click_mode));

			// Same flow as the list-type dialog, but over the link_program choices and saved
			// through setLinkProgram.
			ab.setSingleChoiceItems(items, mLinkProgram, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					KLViewSettingDBAdapter db = new KLViewSettingDBAdapter(mContext.getApplicationContext());
					db.open();
					db.setLinkProgram(String.valueOf(whichButton));
					db.close();
					settingUpdate(VIEW_SETTING, whichButton);
					dialog.dismiss();
				}
			}).setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ab.show();
		}
	}

	private String LinkProgramConfig(int code) {
		// Maps a link-program code: -1 gives the error string, the two known codes give
		// link_program entries 0 and 1, and any other code gives an empty string.
		String LinkProgramName = "";
		final String[] linkprogram = mContext.getResources().getStringArray(R.array.link_program);

		switch (code) {
		case -1:
			LinkProgramName = mContext.getResources().getString(R.string.error);
			break;
		case Variables.LINKPROGRAM_KLVIEW:
			LinkProgramName = linkprogram[0];
			break;
		case Variables.LINKPROGRAM_BASE:
			LinkProgramName = linkprogram[1];
			break;
		}

		return LinkProgramName;
	}
}
