/*
 * Drives Intro's start-up against local HTTP servers that serve a temporary www folder, covering
 * both the offer of config files and the app-package update. Each test writes the files it wants
 * served with put, launches Intro, answers any download question and then checks which activity or
 * installer intent follows and what lands under /sdcard. serve records what /sdcard held
 * beforehand and cleanUp puts it back, so no device file carries over from one test to the next.
 */
package com.fentalix.klviewfree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.FolderServer;

/** Intro against the update servers' stand-ins, each test serving a folder of its own. */
public class UpdateTest extends DeviceTestBase {
    /**
     * Ordered deepest first because File.delete removes only empty folders, so cleanUp's loop must
     * reach each child folder before its parent.
     */
    private static final String[] PLACES = {"/sdcard/klview/fonts", "/sdcard/klview/textures", "/sdcard/klview",
            "/sdcard/download", "/sdcard"};
    /**
     * Where the downloaded font and texture land: the list's third field becomes the extension, so
     * the served update-test.dat is saved as .shx or .png.
     */
    private static final File FONT = new File("/sdcard/klview/fonts/update-test.shx");
    private static final File TEXTURE = new File("/sdcard/klview/textures/update-test.png");
    /**
     * The device's own copy of the config list, giving the version it holds of each file;
     * holdFiles writes it, and serve saves any copy that was already there.
     */
    private static final File LIST = new File("/sdcard/klview/klview_android_config_files.txt");
    private static final File PACKAGE = new File("/sdcard/download/klviewlite.apk");

    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * The PLACES that existed before the test; cleanUp deletes only the others.
     */
    private final List<String> existed = new ArrayList<>();
    /**
     * LIST's bytes before the test, or null if it was absent.
     */
    private byte[] list;
    private File www;

    @Before
    public void serve() throws Exception {
        for (String place : PLACES) {
            if (new File(place).exists()) {
                existed.add(place);
            }
        }
        list = LIST.exists() ? Files.readAllBytes(LIST.toPath()) : null;
        www = tmp.newFolder("www");
        // Both ports serve the same folder, so a path under www is found on whichever port the app
        // asks; any file not in www gets a 404.
        servers.add(FolderServer.start(www, 9091));
        servers.add(FolderServer.start(www, 80));
    }

    /** Stops the servers and leaves /sdcard as it was. */
    @After
    public void cleanUp() throws Exception {
        for (HttpServer server : servers) {
            server.stop(0);
        }
        FONT.delete();
        TEXTURE.delete();
        PACKAGE.delete();
        // A list that existed is written back; one a test created from nothing is deleted.
        if (list != null) {
            Files.write(LIST.toPath(), list);
        } else {
            LIST.delete();
        }
        for (String place : PLACES) {
            if (!existed.contains(place)) {
                new File(place).delete();
            }
        }
    }

    private void put(String path, String text) throws Exception {
        File file = new File(www, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static Activity launchIntro() {
        return Robolectric.buildActivity(Intro.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** The config list names a font and a texture file; update.txt names the app's own version. */
    private void serveConfigs(String fontVersion, String textureVersion) throws Exception {
        // version=1 keeps the app from seeing a newer package, so the config offer is what these
        // tests exercise.
        put("klview/android/v1.0/update/lite/update.txt", "[lite]\nversion=1\n");
        // Each list line is folder:served name:device extension:version; both entries use the same
        // served name under different folders.
        put("klview/android/configs/klview_android_config_files.txt",
                "/fonts/:update-test.dat:shx:" + fontVersion + "\n/textures/:update-test.dat:png:" + textureVersion + "\n");
        put("klview/android/configs/klview/fonts/update-test.dat", "font");
        put("klview/android/configs/klview/textures/update-test.dat", "texture");
    }

    /** Launches Intro and waits for a download question other than the one before. */
    private static AlertDialog question(AlertDialog before) throws Exception {
        launchIntro();
        // Passing the earlier dialog makes a relaunch wait for its own question instead of
        // returning the old one at once.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New configuration files are available. Download them now?",
                shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private AlertDialog configDialog(String fontVersion) throws Exception {
        // The texture is served at 1.0, below the 2.0 that holdFiles leaves on the device, so the
        // font version alone decides whether the question appears.
        serveConfigs(fontVersion, "1.0");
        return question(null);
    }

    @Test
    public void yesDownloadsTheMissingConfigFilesThenOpensMain() throws Exception {
        configDialog("1.0").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = nextStarted();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertEquals("font", new String(Files.readAllBytes(FONT.toPath()), StandardCharsets.UTF_8));
        assertEquals("texture", new String(Files.readAllBytes(TEXTURE.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void noOpensMainWithoutDownloading() throws Exception {
        configDialog("1.0").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent next = nextStarted();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        assertFalse(FONT.exists());
        assertFalse(TEXTURE.exists());
    }

    /** The device holds the font at 1.0 and the texture at 2.0, with the list that says so. */
    private void holdFiles() throws Exception {
        FONT.getParentFile().mkdirs();
        TEXTURE.getParentFile().mkdirs();
        Files.write(FONT.toPath(), "font".getBytes(StandardCharsets.UTF_8));
        Files.write(TEXTURE.toPath(), "old texture".getBytes(StandardCharsets.UTF_8));
        Files.write(LIST.toPath(), "/fonts/:update-test.dat:shx:1.0\n/textures/:update-test.dat:png:2.0\n".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aNewerVersionOfAFileTheDeviceHasIsOfferedAgain() throws Exception {
        holdFiles();
        // The font's 1.5 is above the held 1.0, while the texture's 1.0 is below the held 2.0; one
        // newer file is enough for the question.
        assertTrue(configDialog("1.5").isShowing());
    }

    @Test
    public void eachFileIsComparedWithItsOwnVersionSoAnUpToDateDeviceIsNotAsked() throws Exception {
        holdFiles();
        serveConfigs("1.0", "2.0");
        launchIntro();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        // Served versions equal the held ones file by file, so no dialog is raised and Main
        // follows directly.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aFailedDownloadIsReportedKeepsTheOldFileAndIsOfferedAgain() throws Exception {
        holdFiles();
        serveConfigs("1.0", "3.0");
        // Texture 3.0 is newer than the held 2.0, but its file is removed from www, so its
        // download gets a 404.
        new File(www, "klview/android/configs/klview/textures/update-test.dat").delete();
        question(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Download failed: update-test.dat", ShadowToast.getTextOfLatestToast());
        assertEquals("old texture", new String(Files.readAllBytes(TEXTURE.toPath()), StandardCharsets.UTF_8));

        // The next launch asks again, so the texture that failed to download still counts as
        // outdated.
        assertTrue(question(ShadowAlertDialog.getLatestAlertDialog()).isShowing());
    }

    @Test
    public void newerVersionDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        // version=2 is above the app's own; no config list is put, so a request for one gets a
        // 404.
        put("klview/android/v1.0/update/lite/update.txt", "[lite]\nversion=2\n");
        put("klview/android/v1.0/update/lite/klviewlite.apk", "package bytes");
        // The package's target folder must exist; cleanUp removes it again if it was not there
        // before.
        new File("/sdcard/download").mkdirs();
        Activity intro = launchIntro();

        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer receives a file URI for the package saved in /sdcard/download.
        assertEquals(Uri.fromFile(PACKAGE), install.getData());
        assertArrayEquals("package bytes".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(PACKAGE.toPath()));
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aPackageThatCannotBeDownloadedIsNotHandedToTheInstaller() throws Exception {
        put("klview/android/v1.0/update/lite/update.txt", "[lite]\nversion=2\n");
        new File("/sdcard/download").mkdirs();
        Activity intro = launchIntro();

        // With no package in www the download fails, so the test waits for Intro to finish rather
        // than for a started activity.
        waitFor(intro::isFinishing);
        assertEquals("Update download failed", ShadowToast.getTextOfLatestToast());
        // No intent is started, so a package that failed to download never reaches the installer.
        assertEquals(null, shadowOf(intro.getApplication()).getNextStartedActivity());
        assertFalse(PACKAGE.exists());
    }
}
