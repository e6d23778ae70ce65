package com.fentalix.klviewfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.ListView;

import com.fentalix.klviewfree.adapters.KLDrawFileDBAdapter;
import com.fentalix.klviewfree.utils.Variables;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Drawings handed over by other apps, the thumbnail list and the storage receiver. */
public class HandOverTest extends DeviceTestBase {

    /** Another app's provider: it hands over plans/a.dwg under the name hand.dwg. */
    public static class DrawingProvider extends ContentProvider {
        /**
         * Set by the test before the provider is registered; it is static because Robolectric
         * creates the provider instance itself.
         */
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever is asked, only the display name column is returned, and the viewer names
            // its temp copy from it.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"hand.dwg"});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The same file is opened read only for any Uri.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Another app asks the system to view the Uri; the system resolves it to Intro and starts it. */
    private static Intent handOver(Uri uri) throws InterruptedException {
        Intent view = new Intent(Intent.ACTION_VIEW, uri);
        ResolveInfo resolved = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        // Checks that the manifest sends ACTION_VIEW for this Uri to Intro before starting Intro,
        // then checks that Intro passes it on to the viewer.
        assertEquals(Intro.class.getName(), resolved.activityInfo.name);
        Robolectric.buildActivity(Intro.class, view).setup();
        Intent viewer = nextStarted();
        assertEquals(KLViewActivity.class.getName(), viewer.getComponent().getClassName());
        return viewer;
    }

    @Test
    public void fileUriOpensTheViewerOnThatPath() throws Exception {
        File drawing = new File(storage, "plans/a.dwg");
        Intent viewer = handOver(Uri.fromFile(drawing));
        // A file Uri is passed on as its plain path, with the last path part as the filename
        // extra.
        assertEquals(drawing.getPath(), viewer.getStringExtra("file"));
        assertEquals("a.dwg", viewer.getStringExtra("filename"));
    }

    @Test
    public void contentUriIsCopiedIntoTheTempFolderAndOpened() throws Exception {
        DrawingProvider.file = new File(storage, "plans/a.dwg");
        Robolectric.setupContentProvider(DrawingProvider.class, "com.example.drawings");
        Intent viewer = handOver(Uri.parse("content://com.example.drawings/42"));

        // The copy lands under klview/temp in external storage and is named after the provider's
        // display name.
        File copy = new File(storage, "klview/temp/hand.dwg");
        assertEquals(copy.getPath(), viewer.getStringExtra("file"));
        assertArrayEquals(Files.readAllBytes(DrawingProvider.file.toPath()), Files.readAllBytes(copy.toPath()));
        // The viewer not finishing shows that the engine opened the copy.
        assertFalse(Robolectric.buildActivity(KLViewActivity.class, viewer).setup().get().isFinishing());

        // Starting Main clears the temp folder, so the copy is gone.
        Robolectric.buildActivity(Main.class).setup();
        assertFalse(copy.exists());
    }

    @Test
    public void aKoreanPathWithNoExtensionOpensThroughATempCopy() throws Exception {
        File drawing = write("\uB3C4\uBA74/plan", DRAWING);
        // Registers block counts for the data directory with Robolectric's StatFs shadow, so that
        // StatFs queries on the data directory have figures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 500, 500);
        Intent viewer = handOver(Uri.fromFile(drawing));
        assertFalse(Robolectric.buildActivity(KLViewActivity.class, viewer).setup().get().isFinishing());
        // The temp copy of a path with no extension gets a name made of digits only; the test
        // checks the first entry of the temp folder.
        assertTrue(new File(storage, "klview/temp").list()[0].matches("\\d+"));
    }

    @Test
    public void thumbnailListKeepsItsOneScanWhenTheDeviceTurns() throws Exception {
        // setup brings the activity to resumed, which starts its scan.
        ActivityController<CopyOfMain> controller = Robolectric.buildActivity(CopyOfMain.class).setup();
        CopyOfMain list = controller.get();
        Configuration turned = new Configuration(list.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller recreates an activity unless it handles the change itself. Getting the
        // same instance back shows that the list kept its activity, and a single dialog shown and
        // since dismissed shows that the scan ran once.
        controller.configurationChange(turned);
        waitFor(() -> header(list).endsWith("(3)"));
        assertEquals(list, controller.get());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void thumbnailListShowsEachDrawingAndOpensTheTappedOne() throws Exception {
        CopyOfMain list = Robolectric.buildActivity(CopyOfMain.class).setup().get();
        waitFor(() -> header(list).endsWith("(3)"));
        ListView rows = list.getListView();
        // notes.txt is not listed, only the three drawings.
        assertEquals(3, rows.getCount());

        ImageView thumbnail = row(rows, "a.dwg").findViewById(R.id.fileimage);
        // a.dwg's image is 32 pixels wide and not made from a resource (id -1), so it was drawn
        // from the file. The empty c.dwg falls back to the icon_dwg resource.
        assertEquals(32, thumbnail.getDrawable().getIntrinsicWidth());
        assertEquals(-1, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        ImageView empty = row(rows, "c.dwg").findViewById(R.id.fileimage);
        assertEquals(R.drawable.icon_dwg, shadowOf(empty.getDrawable()).getCreatedFromResId());

        row(rows, "b.dwg").performClick();
        Intent viewer = nextStarted();
        assertEquals(KLViewActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping a row passes the full path of that drawing to the viewer.
        assertEquals(storage + "/plans/b.dwg", viewer.getStringExtra("file"));
    }

    private static int indexedFiles() {
        // Counts the rows in the drawing index database. The database is opened and closed on each
        // call, so waitFor can poll it.
        KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        int count = db.fetchAllData().getCount();
        db.close();
        return count;
    }

    /**
     * Hands the intent to the receivers that the manifest registers for its action, as the system
     * does. (Robolectric's own sendBroadcast leaves out the manifest filters' data schemes, so it
     * matches no intent that carries data, as these do.)
     */
    private static void broadcast(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        List<BroadcastReceiver> receivers = shadowOf((Application) app).getReceiversForIntent(intent);
        // Exactly one manifest receiver has to match, and it is called directly on the application
        // context.
        assertEquals(1, receivers.size());
        receivers.get(0).onReceive(app, intent);
    }

    @Test
    public void mediaMountedRescanLetsMainListADrawingAddedSince() throws Exception {
        // Type 0 is the flat file list, whose header shows the count.
        setListType(0);
        launchMain();
        write("site/d.dwg", DRAWING);
        // The mount broadcast carries the storage Uri, and the receiver rescans it. The test polls
        // until the new d.dwg makes four index rows.
        broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(storage)));
        waitFor(() -> indexedFiles() == 4);

        // A new Main reads the index and counts four drawings.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        waitFor(() -> header(main).length() > 0);
        assertEquals("Files(4)", header(main));
    }

    @Test
    public void packageRemovedDeletesTheSharedFolderOnlyWhenNoEditionIsLeft() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The shared folder lies outside the temporary storage, so any existing one is moved aside
        // first and put back in the finally block.
        File shared = new File(Variables.getInitPath());
        File aside = new File(shared.getPath() + ".aside");
        boolean hadSdcard = shared.getParentFile().exists();
        assertTrue(!shared.exists() || shared.renameTo(aside));
        try {
            new File(shared, "fonts").mkdirs();
            Files.write(new File(shared, "fonts/font.shx").toPath(), new byte[] {1});
            // A removal broadcast naming another edition's package.
            Intent removed = new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.fentalix.klviewlite"));

            // While this app is still installed, the shared fonts stay.
            broadcast(removed);
            assertTrue(new File(shared, "fonts/font.shx").exists());

            // Once the package manager no longer lists this app's package either, the same
            // broadcast deletes the whole shared folder.
            shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
            broadcast(removed);
            assertFalse(shared.exists());
        } finally {
            // Cleans up in reverse order of creation, then restores the folder that was set aside,
            // or removes the parent folder only if it did not exist before.
            new File(shared, "fonts/font.shx").delete();
            new File(shared, "fonts").delete();
            shared.delete();
            if (aside.exists()) {
                aside.renameTo(shared);
            } else if (!hadSdcard) {
                shared.getParentFile().delete();
            }
        }
    }
}
