/*
 * A View that draws a line between two stored points, with a dot of radius 5 at each end. Unlike
 * the bounding-box view, the points keep the order in which they were passed. Nothing is drawn
 * while any coordinate is zero or less, which is also the state clear() leaves.
 */
package com.fentalix.klviewfree.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

public class DrawDistance extends View {

	private PointF[] _points = new PointF[2];
	
	public DrawDistance(Context context) {
		super(context);		
		_points[0] = new PointF(0, 0);
		_points[1] = new PointF(0, 0);		
	}
	/**
	 * The coordinates are not sorted, so the first pair stays the start and the second stays the
	 * end. No redraw is requested here.
	 */
	public void setPoint(float sx, float sy, float ex, float ey){
		_points[0].x = sx;
		_points[1].x = ex;
		_points[0].y = sy;
		_points[1].y = ey;
	}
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
		Paint paint = new Paint();
		paint.setStrokeWidth(5);
		paint.setColor(Color.parseColor("#AA0000FF"));
		
		// Zero doubles as the "cleared" marker, so a point lying exactly on the top or left edge
		// also suppresses drawing.
		if(_points[0].x > 0 && _points[0].y > 0 && _points[1].x > 0 && _points[1].y > 0) {
			canvas.drawCircle(_points[0].x, _points[0].y, 5, paint);
			canvas.drawLine(_points[0].x, _points[0].y, _points[1].x, _points[1].y, paint);
			canvas.drawCircle(_points[1].x, _points[1].y, 5, paint);
		}
		
		super.onDraw(canvas);
	}
}
