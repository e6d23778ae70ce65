/*
 * Opens drawings in KLViewActivity from Main's file list and drives its tools with touches sent
 * straight to the surface view, then checks the results through KLViewJni, whose shadow holds the
 * view's origin, scale and layer states. The shadow maps drawing points to pixels by origin and
 * scale, so entityAt on a screen point and distance on a pixel span show how a tool moved or
 * scaled the view. open fits each drawing to a 400 x 200 surface; the distance test's 111.80 shows
 * that this fit leaves a scale of 2.
 */
package com.fentalix.klviewfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.fentalix.klview.KLViewJni;
import com.fentalix.klviewfree.utils.DrawBounder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class ViewerTest extends DeviceTestBase {

    /**
     * The activity started by the last open; layer, click, touch and infoRows all act on it.
     */
    private KLViewActivity viewer;

    /** Opens the drawing from Main's file list; the device gives the view a 400 x 200 surface. */
    private KLViewActivity open(String name) throws Exception {
        setListType(0);
        Main main = launchMain();
        row(main.getListView(), name).performClick();
        viewer = follow(KLViewActivity.class);
        // A drawing that cannot be opened finishes the viewer, and it gets no surface; otherwise
        // the size is set first so that zooming to extent fits 400 x 200.
        if (!viewer.isFinishing()) {
            ((KLViewGLSurfaceView) layer(0)).onSurfaceChanged(null, 400, 200);
            click(R.id.zoomextent);
        }
        return viewer;
    }

    /** The drawing views under the tool bar: the surface, the bounder, the distance, the markup. */
    private View layer(int index) {
        ViewGroup content = viewer.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private void click(int tool) {
        viewer.findViewById(tool).performClick();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are surface pixels, and the event is dispatched to the surface view
        // directly.
        layer(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The midpoint move gives each drag three points and so two segments, which the markup
        // test counts.
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
        touch(MotionEvent.ACTION_MOVE, x1, y1);
        touch(MotionEvent.ACTION_UP, x1, y1);
    }

    private void twoFingers(int action, float span) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            // The two pointers sit span apart on either side of (200, 100), the surface's centre,
            // so raising span spreads them about that centre.
            coords[i].x = 200 + (i == 0 ? -span : span) / 2;
            coords[i].y = 100;
        }
        long now = SystemClock.uptimeMillis();
        layer(0).dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String entityAt(long x, long y) {
        // Empty when no entity on a visible layer lies within 10 px of the point; otherwise
        // tab-separated Type and Layer lines.
        return KLViewJni.selectEntity(x, y);
    }

    private List<String> infoRows(int id) {
        return names((ListView) viewer.findViewById(R.id.info_list), id);
    }

    @Test
    public void opensADrawingFromTheListAndRefusesAMissingOne() throws Exception {
        open("a.dwg");
        assertFalse(viewer.isFinishing());
        assertEquals("walls\t1\ndoors\t1\n", KLViewJni.getLayers());

        // With its file gone, the shadow cannot read b.dwg and its open returns false, so the
        // viewer refuses the drawing.
        new File(storage, "plans/b.dwg").delete();
        open("b.dwg");
        assertTrue(viewer.isFinishing());
        assertEquals("This drawing cannot be opened.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPathWithKoreanCharactersOpensThroughATempCopy() throws Exception {
        File drawing = write("plans/\uB3C4\uBA74.dwg", DRAWING);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KLViewActivity.class).putExtra("file", drawing.getPath());
        viewer = Robolectric.buildActivity(KLViewActivity.class, intent).setup().get();
        assertFalse(viewer.isFinishing());
        File[] copies = new File(storage, "klview/temp").listFiles();
        // Exactly one copy is made, named with digits and .dwg, under klview/temp.
        assertEquals(1, copies.length);
        assertTrue(copies[0].getName().matches("\\d+\\.dwg"));
    }

    @Test
    public void zoomExtentFitsTheDrawingInTheSurface() throws Exception {
        open("a.dwg");
        // Dragging by (-200, -100) pans the view so that nothing stays within 10 px of the corner
        // (400, 200).
        drag(300, 150, 100, 50);
        assertEquals("", entityAt(400, 200));

        click(R.id.zoomextent);
        // Refitting brings the CIRCLE back within 10 px of the surface's far corner.
        assertTrue(entityAt(400, 200).startsWith("Type\tCIRCLE"));
    }

    @Test
    public void dragPansAndPinchZooms() throws Exception {
        open("a.dwg");
        assertTrue(viewer.findViewById(R.id.scrollzoom).isSelected());
        // The drag moves the view by (50, 20): pan lowers the origin by 50 / scale and 20 / scale,
        // so an entity that sat at screen (0, 0) now sits at (50, 20).
        drag(100, 100, 150, 120);
        assertTrue(entityAt(50, 20).startsWith("Type\tPOINT"));

        twoFingers(MotionEvent.ACTION_DOWN, 100);
        // The second pointer goes down with its index, 1, packed into the action's pointer-index
        // bits.
        twoFingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100);
        twoFingers(MotionEvent.ACTION_MOVE, 200);
        // The span grows from 100 to 200, doubling the fitted scale of 2 to 4, so 100 px measure
        // 100 / 4 = 25 drawing units.
        assertEquals(25, KLViewJni.distance(0, 0, 100, 0), 0.001);
    }

    @Test
    public void layerListTurnsALayerOffAndHides() throws Exception {
        open("a.dwg");
        click(R.id.layer);
        ListView list = viewer.findViewById(R.id.info_list);
        assertTrue(list.isShown());
        assertEquals(Arrays.asList("walls", "doors"), infoRows(R.id.layer_name));

        // Clicking a row toggles its layer; getLayers lists the layers in the order first seen,
        // with 1 meaning on.
        rows(list).get(0).performClick();
        assertEquals("walls\t0\ndoors\t1\n", KLViewJni.getLayers());
        View button = rows(list).get(0).findViewById(R.id.layer_state);
        assertEquals(R.drawable.layer_off, shadowOf(button.getBackground()).getCreatedFromResId());
        button.performClick();
        assertEquals("walls\t1\ndoors\t1\n", KLViewJni.getLayers());

        click(R.id.layer);
        assertFalse(list.isShown());
    }

    @Test
    public void zoomWindowFitsTheDraggedBox() throws Exception {
        open("a.dwg");
        click(R.id.boundzoom);
        // The 200 x 100 px box is 100 x 50 drawing units at scale 2; fitting it into 400 x 200
        // gives min(400 / 100, 200 / 50) = 4, so 100 px measure 25.
        drag(0, 0, 200, 100);
        assertEquals(25, KLViewJni.distance(0, 0, 100, 0), 0.001);
        assertTrue(entityAt(400, 200).startsWith("Type\tLINE"));
        // The bounder's box is cleared once the zoom is done.
        assertEquals(0, ((DrawBounder) layer(1)).getEndX(), 0);
    }

    @Test
    public void distanceShowsTheDraggedLengthInDrawingUnits() throws Exception {
        open("a.dwg");
        click(R.id.distance);
        // hypot(200, 100) = 223.61 px, divided by the scale of 2, gives 111.80 drawing units.
        drag(0, 0, 200, 100);
        assertEquals("111.80", text(viewer.getWindow().getDecorView(), R.id.tv));
    }

    @Test
    public void markupKeepsEachStroke() throws Exception {
        open("a.dwg");
        click(R.id.markup);
        assertTrue(viewer.findViewById(R.id.markup).isSelected());
        assertFalse(viewer.findViewById(R.id.scrollzoom).isSelected());
        drag(10, 10, 50, 50);
        drag(60, 10, 90, 50);

        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
        layer(3).draw(canvas);
        // Each stroke's three points draw two segments, so keeping both strokes gives four lines.
        assertEquals(4, ((ShadowLegacyCanvas) Shadow.extract(canvas)).getLinePaintHistoryCount());
    }

    @Test
    public void selectListsTheEntityUnderTheTapOrSaysNothingIsThere() throws Exception {
        open("a.dwg");
        click(R.id.select);
        // The tap lands within 10 px of the LINE, whose type and layer fill the info rows.
        touch(MotionEvent.ACTION_DOWN, 203, 98);
        touch(MotionEvent.ACTION_UP, 203, 98);
        assertEquals(Arrays.asList("Type", "Layer"), infoRows(R.id.property_type));
        assertEquals(Arrays.asList("LINE", "walls"), infoRows(R.id.property_value));

        // No entity lies within 10 px of (300, 20), so the viewer shows a toast and hides the info
        // list.
        touch(MotionEvent.ACTION_DOWN, 300, 20);
        touch(MotionEvent.ACTION_UP, 300, 20);
        assertEquals("Nothing is selected there.", ShadowToast.getTextOfLatestToast());
        assertFalse(viewer.findViewById(R.id.info_list).isShown());
    }

    @Test
    public void renderModeDialogChecksTheCurrentMode() throws Exception {
        open("a.dwg");
        click(R.id.render);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        // Picking item 3 sets the engine's mode to 3, and reopening the dialog checks the item
        // matching getRenderMode.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(3, KLViewJni.getRenderMode());

        click(R.id.render);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }
}
