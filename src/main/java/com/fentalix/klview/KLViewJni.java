/*
 * Declares the Java side of a native viewer library as static methods. They initialise the engine,
 * open and close a drawing, drive a renderer (pan, zoom, render mode, frame), query layers and
 * layouts, run text and attribute searches, fetch thumbnails and control a 3D orbit camera. All
 * work happens in native code, and the class holds no state of its own beyond loading the library
 * once.
 */
package com.fentalix.klview;

import android.util.Log;

public class KLViewJni{    
    static {
        try{
            // Runs once, when the class is first initialised, so the library is loaded before any
            // caller's first native call.
            System.loadLibrary("klview_jni");
        }
        catch (UnsatisfiedLinkError e){
            // A load failure is only logged and the class still initialises, so any native method
            // called afterwards throws UnsatisfiedLinkError.
            Log.e("JNI", "WARNING: Could not load libklview_jni.so");
        }
    }
    public static native void init(String initPath);
    public static native void uninit();
    public static native void setFontPath(String path);
    public static native void setTexturePath(String path); 
    public static native boolean setFindDB(boolean find);

    public static native boolean open(String filePath);    
    public static native boolean close();
    public static native boolean saveState();
    public static native boolean createRenderer(int left, int top);
    public static native boolean destroyRenderer();
    
    public static native boolean pan(long dx, long dy);
    public static native boolean zoom(double zoomFactor);
    public static native boolean zoomExtent();
    /**
     * Corner coordinates come in x0, x1, y0, y1 order, unlike distance, which takes x0, y0, x1,
     * y1.
     */
    public static native boolean zoomWindow(long x0, long x1, long y0, long y1);
    public static native boolean setRenderMode(int RenderMode);
    public static native int  getRenderMode();
    public static native boolean renderFrame();
    public static native double distance(long x0, long y0, long x1, long y1);
    
    public static native String selectEntity(long x, long y);
    public static native boolean clearHighlightEntities(); 
    /**
     * Layer and layout names are passed in as raw bytes here and in setLayout, while the getters
     * return them as a String.
     */
    public static native boolean setLayerOnOff(byte[] layer, boolean on);
    public static native String getLayers();
    public static native String getLayouts();
    public static native String getCurrentLayout();
    public static native boolean  setLayout(byte[] current_layout); 
    public static native long[] getSnapPoint(long x, long y);
    
    // @ Search
    public static native boolean searchText(int nSearchOption, byte[] byteStr);
    public static native boolean searchIntelligent(int nSearchOption, byte[] byteKeywordArray, byte[] byteSelTypeArray, byte[] byteAttrArray);
    public static native String getTextEntities();
    public static native String selectText(long x, long y);
    public static native boolean setIntelligentMode(boolean bIntelliExist);
    public static native String getIntelligentEntities();
    public static native String selectIntelligent(long x, long y);
    
    // @ Thumbnail
    public static native byte[] getThumbnail(String init_path, String filename);
    
    // @ 3D
    public static native boolean orbitViewBegin(long x, long y);
    public static native boolean orbitViewValue(long x, long y);
    public static native boolean orbitViewEnd();
    public static native boolean setOrbitViewMode(boolean orbit_mode);
    public static native double[] get3DCameraPosition();
    public static native boolean set3DCameraPosition(double x, double y, double z);
}
