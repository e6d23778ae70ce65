/*
 * Feeds a list view with one row per layer, showing each layer's name and an on or off icon chosen
 * from its visibility flag. Rows are read from the list passed to the constructor, so changes to
 * that list show after the view is refreshed.
 */
package com.fentalix.klviewfree.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentalix.klviewfree.R;

import java.util.ArrayList;

public class KLLayerAdapter extends BaseAdapter {
	private Context _context;
	private ArrayList<KLLayerData> _items;

	public KLLayerAdapter(Context c, ArrayList<KLLayerData> d) {
		_context = c;
		_items = d;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public KLLayerData getItem(int position) {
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
		// A row is inflated only when no recycled view is supplied; recycled rows are rebound
		// below.
		if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.image_text_list_row, null);
		}

		KLLayerData layer = _items.get(position);
		// Rows for layers with a null name are returned as inflated or recycled, without
		// rebinding.
		if (layer.getName() != null) {
			ImageView iv = (ImageView) v.findViewById(R.id.layer_state);
			TextView tv = (TextView) v.findViewById(R.id.layer_name);

			if (layer.getVisibility()) iv.setBackgroundResource(R.drawable.layer_on);
			else iv.setBackgroundResource(R.drawable.layer_off);

			if (tv != null) tv.setText(layer.getName());
		}

		return v;
	}
}
