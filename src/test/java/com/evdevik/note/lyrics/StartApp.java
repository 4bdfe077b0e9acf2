package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as Android would (process start, then the launcher activity of the
 * manifest) and prints what the screen shows. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evdevik.note.lyrics.firebaseinitprovider");
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity hall = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        RecyclerView list = hall.findViewById(R.id.note_base_recyclerview);
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getChildCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("Title bar: " + ((TextView) hall.findViewById(R.id.note_base_titlebar_title)).getText());
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            System.out.println(describe(item, R.id.hall_folder_title, "folder")
                    + describe(item, R.id.hall_album_title, "album")
                    + describe(item, R.id.recycler_item_title, "page"));
        }
    }

    private static String describe(View item, int titleId, String type) {
        TextView title = item.findViewById(titleId);
        return title == null ? "" : type + ": " + title.getText();
    }
}
