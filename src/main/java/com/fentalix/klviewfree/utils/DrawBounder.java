/*
 * A View that fills one rectangle between two stored corners. setPoint sorts whatever corners it
 * gets so that index 0 holds the smaller x and y and index 1 the larger, and the getters read
 * those values back.
 */
package com.fentalix.klviewfree.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class DrawBounder extends View {
	
	private PointF[] _points = new PointF[2];

	public DrawBounder(Context context) {
		super(context);
		_points[0] = new PointF(0, 0);
		_points[1] = new PointF(0, 0);

	}
	/**
	 * Each axis is sorted on its own. For example, start (50, 10) and end (20, 40) are stored as
	 * (20, 10) and (50, 40), so drawRect always gets left <= right and top <= bottom. Nothing here
	 * calls invalidate, so the caller must trigger the redraw.
	 */
	public void setPoint(float sx, float sy, float ex, float ey){
		if(sx <= ex){
			_points[0].x = sx;
			_points[1].x = ex;
		}else {
			_points[1].x = sx;
			_points[0].x = ex;
		}		
		if(sy <= ey){
			_points[0].y = sy;
			_points[1].y = ey;
		}else {
			_points[1].y = sy;
			_points[0].y = ey;
		}
	}
	/**
	 * Both corners collapse to the origin, so the next draw produces a zero-size rectangle.
	 */
	public void clear(){
		for(int i = 0; i < _points.length; i++){
			_points[i].x = 0;
			_points[i].y = 0;				
		}		
	}
	public float getStartX(){
		return _points[0].x;
	}
	public float getStartY(){
		return _points[0].y;
	}
	public float getEndX(){
		return _points[1].x;
	}
	public float getEndY(){
		return _points[1].y;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		// Paint defaults to the fill style, so the rectangle is filled and the stroke width has no
		// visible effect on it.
		Paint paint = new Paint();
		paint.setStrokeWidth(5);
		paint.setColor(Color.parseColor("#AA0000BB"));
		canvas.drawColor(0x00000000);
		canvas.drawRect(_points[0].x, _points[0].y, _points[1].x, _points[1].y, paint);		
		super.onDraw(canvas);
	}
}
