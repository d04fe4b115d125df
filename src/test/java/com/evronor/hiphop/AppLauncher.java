/*
 * start resolves this app's launcher activity through the package manager and opens it with the
 * launch intent. open builds each activity through its full setup lifecycle, calls host.settle()
 * and then measures and lays out the window at a fixed 480 by 1600 pixels, so that views have
 * sizes and lists have rows. show and print then walk the visible view tree depth first, printing
 * list contents, button descriptions and texts.
 */
package com.evronor.hiphop;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric (README: "Start the app"): opens the manifest's launcher activity
 * and prints what it shows, then opens the screen named by -Dscreen and prints its rows and
 * controls. Left out of the test run; it is run by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        ResolveInfo launcher = host.app.getPackageManager().resolveActivity(main, 0);
        show(open(host, launcher.activityInfo.name, main));
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            // The property is a simple class name in the app package, so -Dscreen=Radio75510 opens
            // com.evronor.hiphop.Radio75510 without an intent.
            show(open(host, "com.evronor.hiphop." + screen, null));
        }
    }

    private static Activity open(Host host, String className, Intent intent) throws ClassNotFoundException {
        // A class that is not an Activity makes asSubclass throw ClassCastException.
        Class<? extends Activity> type = Class.forName(className).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.settle();
        View root = activity.getWindow().getDecorView();
        // A RecyclerView makes its row views only during layout, so without this measure and
        // layout pass it would print no rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return activity;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            // Every adapter item is printed with its toString, including items not on screen, and
            // the ListView's own child views are not walked.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                System.out.println(indent + "item " + i + ": " + list.getAdapter().getItem(i));
            }
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // The adapter count can be larger than the number of rows printed below, which are
            // only the children laid out in the 1600-pixel height.
            System.out.println(indent + "rows: " + (list.getAdapter() != null ? list.getAdapter().getItemCount() : 0));
            for (int i = 0; i < list.getChildCount(); i++) {
                print(list.getChildAt(i), indent + "row " + i + ": ");
            }
        } else if (view instanceof ImageButton) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView) {
            // Button and EditText extend TextView, so they print their text here rather than being
            // walked as groups.
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
