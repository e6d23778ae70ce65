/*
 * Shows the native engine's drawing in a GLSurfaceView that is its own renderer: on the GL thread,
 * a size change creates the engine's renderer at that size, and each frame calls renderFrame.
 */
package com.fentalix.klviewfree;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.fentalix.klview.KLViewJni;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The drawing surface: the engine renders into it only when goRender() marks it dirty.
 */
public class KLViewGLSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {

	public KLViewGLSurfaceView(Context context) {
		super(context);
		setRenderer(this);
		// Set after setRenderer, as GLSurfaceView requires. Frames are drawn only on
		// requestRender, which is why the activity calls goRender after engine changes.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void goRender() {
		requestRender();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		KLViewJni.createRenderer(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		KLViewJni.renderFrame();
	}
}
