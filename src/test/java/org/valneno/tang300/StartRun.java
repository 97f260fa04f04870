/*
 * Walks the app screen by screen. Each pass idles the main looper, prints and renders the current
 * activity, and clicks the agree button of any shown DialogFragment that has one. It then takes
 * the activity that screen started, or presses Back and takes that one. The loop stops when
 * nothing is started or the Intent names no component, and save() lays each view tree out at a
 * fixed 720 by 1280 pixels before its texts are listed and it is drawn.
 */
package org.valneno.tang300;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start on Robolectric, the host here: launches StartActivity, follows every screen it
 * opens, prints each screen's texts and saves a PNG of it under target/start/. A privacy dialog on
 * the way is read out and agreed to, and a screen that opens nothing by itself gets Back, as a user
 * would do.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRun {

    @Test
    public void start() throws Exception {
        // basedir gives the module directory when the build sets that property; otherwise the
        // pictures go under the working directory.
        File dir = new File(System.getProperty("basedir", "."), "target/start");
        dir.mkdirs();
        Activity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // One counter numbers screens and dialogs alike, so the files sort in visit order:
        // 0_StartActivity.png, then 1_ for whatever comes next.
        int n = 0;
        while (true) {
            // Idling first runs what the screen posted after setup, so the picture and any dialog
            // are current.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getClass().getSimpleName());
            save(activity.getWindow().getDecorView(), new File(dir, n++ + "_" + activity.getClass().getSimpleName() + ".png"));
            if (activity instanceof FragmentActivity) {
                // Only fragments in the activity's own manager are searched; a DialogFragment
                // whose getDialog is null has no dialog to show and is skipped.
                for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null) {
                        Dialog dialog = ((DialogFragment) f).getDialog();
                        System.out.println("-- dialog");
                        save(dialog.getWindow().getDecorView(), new File(dir, n++ + "_dialog.png"));
                        View agree = dialog.findViewById(R.id.btn_agree);
                        // A dialog without btn_agree is only saved; one with it is agreed to, and
                        // idling lets that click's work, such as starting the next screen, run
                        // before the check below.
                        if (agree != null) {
                            System.out.println("(agree)");
                            agree.performClick();
                            shadowOf(Looper.getMainLooper()).idle();
                        }
                    }
                }
            }
            // getNextStartedActivity removes the Intent it returns, so each started screen is
            // followed once.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println("(back)");
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
            }
            // An Intent without a component names no class to build, so the walk ends there, as it
            // does when even Back starts nothing.
            if (next == null || next.getComponent() == null) break;
            // The named class is built with the Intent it was started with, so its extras reach
            // the new screen.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static void save(View root, File png) throws Exception {
        // EXACTLY specs force the root to 720 by 1280 pixels whatever its layout params ask, and
        // the layout call places it at the origin, so draw has real bounds.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png);
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped with all its children, so hidden texts are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Line breaks become " / " so each text stays on one output line: "a\nb" prints as "a
            // / b".
            System.out.println("   " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
