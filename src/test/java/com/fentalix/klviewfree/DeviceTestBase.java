/*
 * Base class for Robolectric tests that run against a fake external storage folder, rebuilt for
 * each test inside a temporary folder. Its helpers save the list type, run the main looper until a
 * condition holds, and take started intents and start them as the system would. They also launch
 * Main from the launcher through Intro and read the list rows' texts after a forced layout.
 */
package com.fentalix.klviewfree;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fentalix.klviewfree.adapters.KLViewSettingDBAdapter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A device whose external storage holds plans/a.dwg, plans/b.dwg (larger, newer), site/c.dwg (an
 * empty drawing, oldest) and notes.txt.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    /** Two layers, three entities: the box (0, 0) to (200, 100). */
    static final String DRAWING = "0\nPOINT\n8\nwalls\n10\n0\n20\n0\n"
            + "0\nLINE\n8\nwalls\n10\n100\n20\n50\n"
            + "0\nCIRCLE\n8\ndoors\n10\n200\n20\n100\n";

    /**
     * The rule makes a fresh folder for each test and deletes it afterwards, so no file carries
     * over into the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File storage;

    @Before
    public void setUpStorage() throws Exception {
        storage = tmp.newFolder("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The sizes and timestamps set the orders that tests expect. By date the order is c, a, b,
        // with c oldest and b 500 s newer than a. By size it is b, a, c, since b holds the drawing
        // twice and c holds nothing. notes.txt is there to be left out of the drawing lists.
        write("plans/a.dwg", DRAWING).setLastModified(2_000_000_000_000L);
        write("plans/b.dwg", DRAWING + DRAWING).setLastModified(2_000_000_500_000L);
        write("site/c.dwg", "").setLastModified(1_900_000_000_000L);
        write("notes.txt", "not a drawing");
    }

    static void setListType(int type) {
        // Writes the list type straight into the settings database, so it has to run before
        // launchMain for Main to read it.
        KLViewSettingDBAdapter db = new KLViewSettingDBAdapter(RuntimeEnvironment.getApplication());
        db.open();
        db.setListShowType(String.valueOf(type));
        db.close();
    }

    File write(String path, String text) throws Exception {
        File file = new File(storage, path);
        // Missing parent folders are created, so a path such as site/d.dwg can be written in one
        // call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Runs the main looper, its clock and the app's threads until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // There are at most 500 rounds, each advancing the looper's clock by 50 ms and sleeping 10
        // ms for background threads. It gives up after about 5 s of real time without failing, so
        // callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static Intent nextStarted() throws InterruptedException {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The peek only waits. getNextStartedActivity takes the intent off the queue, so the next
        // call sees the one after it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    /** Starts what the last started intent names, as the system would. */
    static <T extends Activity> T follow(Class<T> type) throws InterruptedException {
        // setup runs create, start and resume on the new activity.
        return Robolectric.buildActivity(type, nextStarted()).setup().get();
    }

    /** Main, reached from the launcher's start of Intro, once its list has loaded. */
    static Main launchMain() throws InterruptedException {
        Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Main main = follow(Main.class);
        // An empty header means the list has not loaded yet.
        waitFor(() -> header(main).length() > 0);
        return main;
    }

    static String header(Activity activity) {
        return ((TextView) activity.findViewById(R.id.filecount)).getText().toString();
    }

    /** The list's rows as the screen shows them, after a layout pass. */
    static List<View> rows(ListView list) {
        // The exact 480 by 4000 pixel measure and layout makes the list create a child for each
        // row that fits; a list that was never laid out has no children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The rows' file names, sorted, for lists whose order comes from the file system. */
    static List<String> sortedNames(ListView list) {
        List<String> names = names(list);
        Collections.sort(names);
        return names;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static View row(ListView list, String name) {
        for (View row : rows(list)) {
            if (text(row, R.id.filename).equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(list));
    }

    /** The rows' file names, in the list's order. */
    static List<String> names(ListView list) {
        return names(list, R.id.filename);
    }

    static List<String> names(ListView list, int id) {
        List<String> names = new ArrayList<>();
        for (View row : rows(list)) {
            names.add(text(row, id));
        }
        return names;
    }
}
