/*
 * The start: plays the device's launcher under Robolectric, the app's host here. It brings up the
 * update servers' stand-ins (FolderServer serving stubs/www at ports 9091 and 80), gives the
 * device external storage at the folder named by -Dstorage (default: an empty temp folder),
 * starts the activity that answers ACTION_MAIN and CATEGORY_LAUNCHER (Intro), runs the looper
 * until Intro hands over and prints the screen it reaches: the activity's name and its list rows,
 * or a dialog's message and buttons. With -Danswer=yes or -Danswer=no it presses that button of
 * the dialog and goes on. Not a test: mvn test does not pick it up; the README gives the command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        String storage = System.getProperty("storage", "");
        ShadowEnvironment.setExternalStorageDirectory(
                storage.isEmpty() ? Files.createTempDirectory("storage") : Paths.get(storage).toAbsolutePath());
        HttpServer config = FolderServer.start(new File("stubs/www"), 9091);
        HttpServer product = FolderServer.start(new File("stubs/www"), 80);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            String first = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(launch, 0).get(0).activityInfo.name;
            Robolectric.buildActivity(Class.forName(first).asSubclass(Activity.class), launch).setup();
            Dialog answered = null;
            for (int i = 0; i < 600; i++) {
                run();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (next != null) {
                    show(next);
                    return;
                }
                if (dialog instanceof AlertDialog && dialog != answered && dialog.isShowing()) {
                    AlertDialog alert = (AlertDialog) dialog;
                    System.out.println("Dialog: " + shadowOf(alert).getMessage());
                    Button yes = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button no = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    System.out.println("  [" + yes.getText() + "] [" + no.getText() + "]");
                    String answer = System.getProperty("answer", "");
                    if (answer.isEmpty()) {
                        return;
                    }
                    (answer.equalsIgnoreCase("yes") ? yes : no).performClick();
                    answered = dialog;
                }
            }
            System.out.println("Nothing was handed over.");
        } finally {
            config.stop(0);
            product.stop(0);
        }
    }

    private static void run() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        Thread.sleep(20);
    }

    /** Starts what Intro handed over, as the system would, and prints its screen once it settles. */
    private static void show(Intent next) throws Exception {
        // An intent with no component, such as the installer's VIEW, is only printed here; Android
        // would resolve it to an app that handles it.
        if (next.getComponent() == null) {
            System.out.println("Handed to the system: " + next);
            return;
        }
        Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        for (int i = 0; i < 600 && ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(); i++) {
            run();
        }
        for (int i = 0; i < 10; i++) {
            run();
        }
        System.out.println("Screen: " + type.getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    /** Prints the texts on screen; a list's rows one a line. */
    private static void print(View view) {
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getCount(); i++) {
                StringBuilder row = new StringBuilder();
                texts(list.getAdapter().getView(i, null, list), row);
                System.out.println("  row:" + row);
            }
        } else if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void texts(View view, StringBuilder row) {
        if (view instanceof TextView) {
            row.append(" | ").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), row);
            }
        }
    }
}
