/*
 * Backs a list of drawing layers, one row per map in array_data, with the layer name and an on/off
 * button. A click on the button or on the row toggles that layer: it flips the map's "layer_state"
 * between "1" and "0", swaps the button background, passes the UTF-8 name and new state to
 * KLViewJni.setLayerOnOff, and asks mView to redraw. Rows are filled only when list_type is
 * "layer_list".
 */
package com.fentalix.klviewfree.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentalix.klview.KLViewJni;
import com.fentalix.klviewfree.KLViewGLSurfaceView;
import com.fentalix.klviewfree.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * DWG File Layer List Adapter
 */
public class DWGListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	/**
	 * Rows supplied by the caller and held by reference, so a toggle made here is written into the
	 * caller's own list; each map needs "layer_name" and "layer_state" keys.
	 */
	private ArrayList<HashMap<String, String>> array_data;
	private int layout;
	private String list_type; //list type, e.g. layer_list
	/**
	 * View that is asked to redraw after each layer toggle.
	 */
	private KLViewGLSurfaceView mView;

	public DWGListAdapter(Context context, int layout, ArrayList<HashMap<String, String>> array_data, String list_type, KLViewGLSurfaceView klview) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.array_data = array_data;
        this.layout = layout;
        this.list_type = list_type;
        this.mView	= klview;
    }

	public int getCount() {
        return array_data.size();
    }

	public HashMap<String, String> getItem(int position) {
        return array_data.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int pos, View stub, ViewGroup parent) {

    	// A recycled row is reused as it is. The listeners below are set again on every call, so
    	// they always act on the current pos and not on the row's earlier position.
    	if (stub == null) {
            stub = inflater.inflate(layout, parent, false);
        }

		/* **********************************
		 * getView - layer list setting part 
		 * *********************************/
    	if("layer_list".equals(list_type)){ //"레이어 목록" setting part
    		// "1" means the layer is on; any other value, including a missing key, is drawn as
    		// off.
    		String state_value = array_data.get(pos).get("layer_state");

    		final Drawable bg_on = stub.getResources().getDrawable(R.drawable.layer_on);
    		final Drawable bg_off = stub.getResources().getDrawable(R.drawable.layer_off);

    		//layer name area
    		final TextView layer_name = (TextView) stub.findViewById(R.id.layer_name);
    		layer_name.setText(array_data.get(pos).get("layer_name"));

    		//layer select area - button
    		Button layer_state = (Button) stub.findViewById(R.id.layer_state);
    		if("1".equals(state_value)){
    			layer_state.setBackgroundDrawable(bg_on);
    		}else{
    			layer_state.setBackgroundDrawable(bg_off);
    		}
    		
    		//layer select area - layer on/off setting
    		layer_state.setOnClickListener(new View.OnClickListener() {
				// Toggles the layer at pos in three steps: the stored state, the button
				// background, and the native layer state, followed by a redraw.
				public void onClick(View v) {

					Button bt = (Button) v;

					HashMap<String, String> map = array_data.get(pos);

					byte[] buf = null;
					try {
						// UTF-8 is a charset every Java platform must support, so the catch branch
						// is not expected to run.
						buf = map.get("layer_name").getBytes("UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					String state = map.get("layer_state");
					map.remove("layer_state");
					
					// "1" becomes "0" and the layer is switched off; any other value, even null,
					// becomes "1" and the layer is switched on.
					if("1".equals(state)){
						map.put("layer_state", "0");
						bt.setBackgroundDrawable(bg_off);
						KLViewJni.setLayerOnOff(buf, false);
					}else{
						map.put("layer_state", "1");
						bt.setBackgroundDrawable(bg_on);
						KLViewJni.setLayerOnOff(buf, true);
					}
					array_data.set(pos, map);
					
					// Redraws so the native layer change shows up on screen.
					mView.goRender();
				}
			});

    		//listview linearlayout click setting(use layer_on/off)
    		stub.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Assumes the row layout's root is a LinearLayout whose first child is the
					// state button; any other layout fails this cast or the next one.
					LinearLayout ll = (LinearLayout) v;
					Button bt = (Button) ll.getChildAt(0);

					HashMap<String, String> map = array_data.get(pos);

					byte[] buf = null;
					try {
						buf = map.get("layer_name").getBytes("UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					String state = map.get("layer_state");
					map.remove("layer_state");

					if("1".equals(state)){
						map.put("layer_state", "0");
						bt.setBackgroundDrawable(bg_off);
						KLViewJni.setLayerOnOff(buf, false);
					}else{
						map.put("layer_state", "1");
						bt.setBackgroundDrawable(bg_on);
						KLViewJni.setLayerOnOff(buf, true);
					}

					array_data.set(pos, map);
			
					mView.goRender();
				}
			});
    	}

    	// For any list type other than "layer_list", the inflated row is returned without being
    	// filled.
    	return stub;
    }

}
