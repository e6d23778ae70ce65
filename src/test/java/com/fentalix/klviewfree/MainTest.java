/*
 * Drives Main and the screens reached from it the way a user would. It covers the launcher splash,
 * the folder, file and tree lists, the drawing index, sorting, file search, the information and
 * settings screens, and the back key. Files come from DeviceTestBase's storage, so the counts of
 * three and four drawings and the sort orders follow from its sizes and dates.
 */
package com.fentalix.klviewfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.widget.ListView;

import com.fentalix.klviewfree.adapters.KLDrawFileDBAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import com.android.internal.view.menu.MenuBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

public class MainTest extends DeviceTestBase {

    @Test
    public void launcherOpensMainAfterTheSplashWhenNoServerAnswers() throws Exception {
        // setPackage limits the launcher query to this app, so the first match has to be Intro.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(Intro.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0).activityInfo.name);
        long start = SystemClock.uptimeMillis();
        Activity intro = Robolectric.buildActivity(Intro.class, launch).setup().get();
        assertTrue(intro.findViewById(R.id.iv_intro).isShown());

        Intent next = nextStarted();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        // The splash stays for at least a second of simulated time before Main starts, and Intro
        // finishes itself when Main starts.
        assertTrue(SystemClock.uptimeMillis() - start >= 1000);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void folderListOpensAFolderAndGoesBack() throws Exception {
        Main main = launchMain();
        ListView list = main.getListView();
        // With no saved type, the list shows the folders that hold drawings: plans and site, but
        // not the root's notes.txt.
        assertEquals("Folders", header(main));
        assertEquals(Arrays.asList("plans", "site"), sortedNames(list));

        row(list, "plans").performClick();
        waitFor(() -> list.getCount() == 3);
        // Inside a folder the .. row comes first, ahead of the files in file system order.
        assertEquals("..", names(list).get(0));
        assertEquals(Arrays.asList("..", "a.dwg", "b.dwg"), sortedNames(list));

        row(list, "..").performClick();
        waitFor(() -> list.getCount() == 2);
        assertEquals(Arrays.asList("plans", "site"), sortedNames(list));
    }

    @Test
    public void fileListCountsTheDrawings() throws Exception {
        setListType(0);
        Main main = launchMain();
        // notes.txt is not counted.
        assertEquals("Files(3)", header(main));
        assertEquals(Arrays.asList("a.dwg", "b.dwg", "c.dwg"), sortedNames(main.getListView()));
    }

    @Test
    public void theFirstScanLeavesNoCursorOpen() throws Exception {
        setListType(0);
        launchMain();
        // CloseGuard records resources that were never closed; the test fails if any of them was
        // opened from a stack that passes through addData.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            for (StackTraceElement at : open.getStackTrace()) {
                assertFalse(open.getMessage(), at.getMethodName().equals("addData"));
            }
        }
    }

    @Test
    public void theIndexMatchesAFolderOrANameAlone() throws Exception {
        KLDrawFileDBAdapter db = new KLDrawFileDBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        // Indexes the three drawings. An empty folder matches by name alone, and an empty name
        // matches a whole folder.
        db.loadData(storage);
        String plans = new File(storage, "plans").getPath();
        assertEquals(1, db.fetchData("", "a.dwg").getCount());
        assertEquals(2, db.fetchData(plans, "").getCount());

        // Removal follows the same rule: removing a.dwg by name leaves 2 of 3, then removing the
        // plans folder takes b.dwg and leaves only c.dwg.
        db.removeData("", "a.dwg");
        assertEquals(2, db.fetchAllData().getCount());
        db.removeData(plans, "");
        assertEquals(1, db.fetchAllData().getCount());
        db.close();
    }

    @Test
    public void treeBrowsesFromTheStorageRootAndBackUp() throws Exception {
        // Type 2 is the tree, which starts at the storage root and shows .. there too.
        setListType(2);
        Main main = launchMain();
        ListView list = main.getListView();
        assertEquals("Tree", header(main));
        assertEquals("..", names(list).get(0));
        // klview is the app's own folder in storage; notes.txt is not listed.
        assertEquals(Arrays.asList("..", "klview", "plans", "site"), sortedNames(list));

        row(list, "plans").performClick();
        waitFor(() -> list.getCount() == 3);
        assertEquals(Arrays.asList("..", "a.dwg", "b.dwg"), sortedNames(list));

        row(list, "..").performClick();
        // Going back from plans lists the root's folders again.
        waitFor(() -> names(list).contains("plans"));
        assertEquals(Arrays.asList("..", "klview", "plans", "site"), sortedNames(list));
    }

    @Test
    public void sortOrdersTheListAndChecksTheChosenItem() throws Exception {
        setListType(0);
        Main main = launchMain();
        ListView list = main.getListView();

        // Sorting reorders the loaded list. By size descending the order is b (the drawing twice),
        // a, c (empty); by date ascending it is c, a, b.
        shadowOf(main).clickMenuItem(R.id.menu_sizedesc);
        assertEquals(Arrays.asList("b.dwg", "a.dwg", "c.dwg"), names(list));
        shadowOf(main).clickMenuItem(R.id.menu_dateasc);
        assertEquals(Arrays.asList("c.dwg", "a.dwg", "b.dwg"), names(list));

        // A fresh menu, built and prepared by Main, shows the last chosen order checked and the
        // others unchecked.
        Menu menu = new MenuBuilder(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_dateasc).isChecked());
        assertFalse(menu.findItem(R.id.menu_nameasc).isChecked());
        assertEquals("Date ascending", menu.findItem(R.id.menu_dateasc).getTitle().toString());
    }

    @Test
    public void fileSearchFindsADrawingAddedAfterTheFirstScan() throws Exception {
        setListType(0);
        Main main = launchMain();
        // d.dwg is written after the first scan, so only a new search can count it.
        write("site/d.dwg", DRAWING);

        shadowOf(main).clickMenuItem(R.id.menu_filesearch);
        waitFor(() -> header(main).equals("Files(4)"));
        assertTrue(names(main.getListView()).contains("d.dwg"));
    }

    @Test
    public void informationShowsTheVersionAndStartsItsLinks() throws Exception {
        Main main = launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_infomation);
        // The information screen is started by an intent and then started from that intent as the
        // system would.
        Infomation info = follow(Infomation.class);
        assertEquals("Version 1.0", text(info.getWindow().getDecorView(), R.id.tv_version));

        info.findViewById(R.id.ll_homepage).performClick();
        Intent home = nextStarted();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals("http://www.viewer-home.example", home.getDataString());

        info.findViewById(R.id.ll_send_opinion).performClick();
        // The feedback row starts a chooser whose EXTRA_INTENT carries the mail.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body includes the version shown on the screen.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Ver : Version 1.0"));
    }

    @Test
    public void settingsSavesTheListTypeAndMainReloadsInIt() throws Exception {
        Main main = launchMain();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = nextStarted();
        KLViewSetting setting = Robolectric.buildActivity(KLViewSetting.class, intent).setup().get();
        ListView settings = setting.getListView();
        // The first settings row shows the current list type, which is Folders by default.
        assertEquals("Folders", text(rows(settings).get(0), R.id.sub_menu));

        rows(settings).get(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The list type dialog checks Folders at position 1. Picking position 0 saves Files, and
        // idling the looper lets the row refresh.
        assertEquals(1, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Files", text(rows(settings).get(0), R.id.sub_menu));

        setting.onBackPressed();
        assertTrue(setting.isFinishing());
        // Main reloads in the saved type even when the settings screen returns cancelled.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> header(main).startsWith("Files"));
        assertEquals("Files(3)", header(main));
    }

    @Test
    public void backTwiceExitsButOnceDoesNot() throws Exception {
        Main main = launchMain();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals("Press back again to exit.", ShadowToast.getTextOfLatestToast());

        // After 2.1 s the first press has expired, so the next press only warns again; the third
        // press, inside the window, exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
