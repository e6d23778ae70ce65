/*
 * An ImageView that lays freehand strokes over its image. beginMarkup starts a stroke, addPoint
 * appends to it, and endMarkup freezes it as an array in the list of finished strokes. onDraw
 * draws the image first, then joins the consecutive points of every finished stroke and of the
 * stroke in progress with straight lines.
 */
package com.fentalix.klviewfree.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.widget.ImageView;

import java.util.ArrayList;

public class DrawMarkup extends ImageView {

	private ArrayList<PointF[]> _arPoints = null;
	private ArrayList<PointF> _curPoints = null;
	public DrawMarkup(Context context) {
		super(context);
		_arPoints = new ArrayList<PointF[]>();
	}
	public void beginMarkup() {
		if(_curPoints != null) _curPoints = null;
		_curPoints = new ArrayList<PointF>();
	}
	/**
	 * beginMarkup must come first: after endMarkup, _curPoints is null, so calling this then
	 * throws a NullPointerException.
	 */
	public void addPoint(float x, float y) {
		_curPoints.add(new PointF(x, y));
	}
	/**
	 * Calling this without an open stroke does nothing. The array copy keeps the finished points
	 * apart from the list, which is then dropped.
	 */
	public void endMarkup() {
		if(_curPoints != null) {
			PointF[] temp = new PointF[_curPoints.size()];
			_curPoints.toArray(temp);
			_arPoints.add(temp);
			_curPoints.clear();
			_curPoints = null;
		}
	}
	/**
	 * Only finished strokes are removed; a stroke in progress survives and is still drawn.
	 */
	public void clear() {
		_arPoints.clear();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// The image is drawn first so that the strokes paint on top of it.
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setStrokeWidth(5);
		paint.setColor(Color.parseColor("#AA0000FF"));
		
		if(_arPoints != null && _arPoints.size() > 0) {
			for(PointF[] points : _arPoints) {
				if(points.length > 0) {
					// A stroke with a single point draws nothing, because a segment needs two
					// points. A stroke with n points draws n - 1 segments.
					for(int i = 0; i < points.length - 1; ++i) {
						canvas.drawLine(points[i].x, points[i].y,
								points[i+1].x, points[i+1].y, paint);
					}
				}
			}
		}		
		if(_curPoints != null && _curPoints.size() > 0) {
			for(int i = 0; i < _curPoints.size() - 1; ++i) {
				canvas.drawLine(_curPoints.get(i).x, _curPoints.get(i).y, 
						_curPoints.get(i+1).x, _curPoints.get(i+1).y, paint);
			}			
		}
	}	
}
