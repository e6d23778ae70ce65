/*
 * Hosts the drawing viewer: a GL surface that the native engine draws into, three overlay views
 * for the zoom rectangle, the distance line and markup, and the inflated tool bar, all stacked in
 * one FrameLayout. onCreate sets the engine's init, font and texture paths, then opens the file
 * named by the "file" extra through KLViewJni; onDestroy closes and uninitializes the engine. Tool
 * clicks either act at once (zoom extent, layer list, render mode) or become the current touch
 * mode. onTouch turns each gesture into engine pan, zoom, window zoom, distance, selection or
 * markup work, and asks the surface to redraw after each engine change.
 */
package com.fentalix.klviewfree;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fentalix.klview.KLViewJni;
import com.fentalix.klviewfree.adapters.DWGListAdapter;
import com.fentalix.klviewfree.adapters.KLPropertyAdapter;
import com.fentalix.klviewfree.adapters.KLPropertyData;
import com.fentalix.klviewfree.adapters.KLRenderData;
import com.fentalix.klviewfree.utils.CommonUtil;
import com.fentalix.klviewfree.utils.DrawBounder;
import com.fentalix.klviewfree.utils.DrawDistance;
import com.fentalix.klviewfree.utils.DrawMarkup;
import com.fentalix.klviewfree.utils.FileUtil;
import com.fentalix.klviewfree.utils.Variables;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the drawing named by the "file" extra. The tool bar (layout menu) lies over the drawing
 * views; a mode tool stays on until another one is chosen.
 */
public class KLViewActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Every id here gets this activity as its click listener; ids that onClick does not handle by
	 * name (scrollzoom, boundzoom, distance, markup, select) become the touch mode.
	 */
	private static final int[] TOOLS = {R.id.zoomextent, R.id.scrollzoom, R.id.layer, R.id.boundzoom,
			R.id.distance, R.id.markup, R.id.select, R.id.render};

	private KLViewGLSurfaceView mView;
	private DrawBounder mBounder;
	private DrawDistance mDistance;
	private DrawMarkup mMarkup;
	private ListView mInfoList;
	private TextView mTv;

	/**
	 * The current touch tool, held as the id of its tool bar button so onClick can look up the old
	 * button to deselect it; scroll and zoom is the starting mode.
	 */
	private int mMode = R.id.scrollzoom;
	/**
	 * Start point of the current gesture, the previous event's position for pan deltas, and the
	 * previous distance between two fingers for pinch ratios.
	 */
	private float mStartX, mStartY, mLastX, mLastY, mLastSpan;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout frame = new FrameLayout(this);
		mView = new KLViewGLSurfaceView(this);
		mBounder = new DrawBounder(this);
		mDistance = new DrawDistance(this);
		mMarkup = new DrawMarkup(this);
		// Later children draw above earlier ones, so the overlays draw over the drawing and the
		// menu over everything.
		frame.addView(mView);
		frame.addView(mBounder);
		frame.addView(mDistance);
		frame.addView(mMarkup);
		getLayoutInflater().inflate(R.layout.menu, frame);
		setContentView(frame);

		mInfoList = (ListView) findViewById(R.id.info_list);
		mTv = (TextView) findViewById(R.id.tv);
		for (int id : TOOLS) {
			findViewById(id).setOnClickListener(this);
		}
		// Marks the starting mode's button, which onClick clears when another mode is picked.
		findViewById(mMode).setSelected(true);
		mView.setOnTouchListener(this);

		// The engine takes paths with Korean characters only through a temp copy, as the thumbnail
		// list does.
		String file = getIntent().getStringExtra("file");
		// If the copy cannot be written, the original path is kept.
		if (CommonUtil.isKoreanCharacter(file) && FileUtil.writeTempFile(file)) {
			file = FileUtil.getTempFilePath();
		}

		// Init, then the font and texture paths, are all given to the engine before open is tried.
		KLViewJni.init(Variables.getInitPath());
		KLViewJni.setFontPath(Variables.getFontPath());
		KLViewJni.setTexturePath(Variables.getTexturePath());
		// A failed open shows a long toast and finishes the activity; onDestroy still closes and
		// uninitializes the engine.
		if (!KLViewJni.open(file)) {
			Toast.makeText(this, getResources().getString(R.string.message_1), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view's onResume and onPause are paired with the activity's, so its render thread
		// runs only while the activity is resumed.
		mView.onResume();
	}

	@Override
	protected void onPause() {
		mView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The document is closed while the engine is still initialized, and only then is the
		// engine uninitialized.
		KLViewJni.close();
		KLViewJni.uninit();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zoomextent:
			KLViewJni.zoomExtent();
			mView.goRender();
			break;
		case R.id.layer:
			// The layer button toggles. A second press hides the list only when it is showing
			// layers; if it is showing entity properties, the layers replace them.
			if (mInfoList.getVisibility() == View.VISIBLE && mInfoList.getAdapter() instanceof DWGListAdapter) {
				mInfoList.setVisibility(View.GONE);
			} else {
				showLayers();
			}
			break;
		case R.id.render:
			showRenderModes();
			break;
		// The old mode button is deselected before the new one is selected, so pressing the same
		// button again still leaves one marked button.
		default:
			findViewById(mMode).setSelected(false);
			mMode = v.getId();
			v.setSelected(true);
			break;
		}
	}

	private void showLayers() {
		ArrayList<HashMap<String, String>> layers = new ArrayList<HashMap<String, String>>();
		// The engine gives one layer per line as name, tab, state. Lines with fewer than two
		// fields, such as a trailing empty line, are skipped, so "walls\t1\n" yields one map with
		// layer_name walls and layer_state 1.
		for (String line : KLViewJni.getLayers().split("\n")) {
			String[] splits = line.split("\t");
			if (splits.length > 1) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("layer_name", splits[0]);
				map.put("layer_state", splits[1]);
				layers.add(map);
			}
		}
		mInfoList.setAdapter(new DWGListAdapter(this, R.layout.image_text_list_row, layers, "layer_list", mView));
		mInfoList.setVisibility(View.VISIBLE);
	}

	private void showRenderModes() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(getResources().getString(R.string.render));
		// The checked item is the engine's current render mode index, and the chosen index goes
		// back as the new mode, so the list's order has to follow the engine's numbering.
		ab.setSingleChoiceItems(new KLRenderData().RenderString(), KLViewJni.getRenderMode(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				KLViewJni.setRenderMode(whichButton);
				mView.goRender();
				dialog.dismiss();
			}
		});
		ab.show();
	}

	private void selectEntity(float x, float y) {
		// Screen coordinates are truncated to long before the engine's hit test; the result lists
		// the hit entity's properties as lines of type, tab, value.
		String selected = KLViewJni.selectEntity((long) x, (long) y);
		mView.goRender();
		ArrayList<KLPropertyData> properties = new ArrayList<KLPropertyData>();
		for (String line : selected.split("\n")) {
			String[] splits = line.split("\t");
			if (splits.length > 1) {
				properties.add(new KLPropertyData(splits[0], splits[1]));
			}
		}
		// If no line parses, nothing was hit: the list is hidden and a short toast is shown
		// instead of an empty list.
		if (properties.isEmpty()) {
			mInfoList.setVisibility(View.GONE);
			Toast.makeText(this, getResources().getString(R.string.message_2), Toast.LENGTH_SHORT).show();
		} else {
			mInfoList.setAdapter(new KLPropertyAdapter(this, properties));
			mInfoList.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Distance between the first two pointers, for example 50 for pointers at (0, 0) and (30, 40);
	 * it needs at least two pointers, which the callers ensure.
	 */
	private static float span(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Primary pointer's position. It is overwritten when a finger lifts, and it is stored as
		// the last position at the end of the method for the next pan delta.
		float x = event.getX();
		float y = event.getY();

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The gesture start is used by bound zoom, by distance and as the markup's first
			// point.
			mStartX = x;
			mStartY = y;
			if (mMode == R.id.markup) {
				mMarkup.beginMarkup();
				mMarkup.addPoint(x, y);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// A second finger sets the base span, so the first pinch move zooms by its ratio to
			// this span.
			mLastSpan = span(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger that stays down goes on panning from where it is.
			int rest = event.getActionIndex() == 0 ? 1 : 0;
			// With two fingers down, index 1 stays when index 0 lifts and index 0 stays otherwise;
			// getX() alone could give the lifted finger.
			x = event.getX(rest);
			y = event.getY(rest);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mMode == R.id.scrollzoom) {
				if (event.getPointerCount() > 1) {
					float span = span(event);
					// The zoom factor is the span ratio: fingers going from 100 to 150 pixels
					// apart zoom by 1.5, and 150 becomes the base for the next move.
					KLViewJni.zoom(span / mLastSpan);
					mLastSpan = span;
				} else {
					// The pan is the move since the last event, truncated to whole pixels: going
					// from (10, 10) to (13.7, 8) pans by (3, -2).
					KLViewJni.pan((long) (x - mLastX), (long) (y - mLastY));
				}
				mView.goRender();
			} else if (mMode == R.id.boundzoom) {
				// The rectangle and the line are drawn from the fixed start to the current finger;
				// the engine is not called until the finger lifts.
				mBounder.setPoint(mStartX, mStartY, x, y);
				mBounder.invalidate();
			} else if (mMode == R.id.distance) {
				mDistance.setPoint(mStartX, mStartY, x, y);
				mDistance.invalidate();
			} else if (mMode == R.id.markup) {
				mMarkup.addPoint(x, y);
				mMarkup.invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mMode == R.id.boundzoom) {
				// The argument order is start x, end x, start y, end y. The bounder is then
				// cleared so the rectangle vanishes as the engine zooms into it.
				KLViewJni.zoomWindow((long) mBounder.getStartX(), (long) mBounder.getEndX(),
						(long) mBounder.getStartY(), (long) mBounder.getEndY());
				mBounder.clear();
				mBounder.invalidate();
				mView.goRender();
			} else if (mMode == R.id.distance) {
				// The engine's distance between the start and lift points is shown with two
				// decimals in the default locale; 12.346 shows as 12.35.
				mTv.setText(String.format("%.2f", KLViewJni.distance((long) mStartX, (long) mStartY, (long) x, (long) y)));
			} else if (mMode == R.id.markup) {
				mMarkup.endMarkup();
				mMarkup.invalidate();
			} else if (mMode == R.id.select) {
				// Selection uses the lift point, so a drag selects where it ends.
				selectEntity(x, y);
			}
			break;
		}
		// Stored for every event, so the next move's pan delta starts from here.
		mLastX = x;
		mLastY = y;
		// Consuming every event, including the down, keeps the view receiving the rest of the
		// gesture.
		return true;
	}
}
