/*
 * Feeds a list view with one row per property, putting its type and value into two text views of a
 * recycled or newly inflated row. Items are read from the list passed to the constructor.
 */
package com.fentalix.klviewfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentalix.klviewfree.R;

import java.util.ArrayList;

public class KLPropertyAdapter extends BaseAdapter {
	private Context _context;
	private ArrayList<KLPropertyData> _items;

	public KLPropertyAdapter(Context c, ArrayList<KLPropertyData> d) {
		_context = c;
		_items = d;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public KLPropertyData getItem(int position) {
		return _items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when items move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.text_text_list_row, null);
		}

		KLPropertyData property = _items.get(position);
		// Properties with a null type leave the row unbound; a non-null type binds both texts,
		// passing the value as returned.
		if (property.getType() != null) {
			TextView type = (TextView) v.findViewById(R.id.property_type);
			TextView value = (TextView) v.findViewById(R.id.property_value);

			if (type != null) type.setText(property.getType());
			if (value != null) value.setText(property.getValue());
		}

		return v;
	}
}
