/*
 * Helpers that run the app's activities under Robolectric and read their lists back as strings. A
 * test calls startProcess first, then may insert rows through the app's content provider, launch
 * or start activities, and act on views. settle runs after each action so that background loads
 * and main-looper work finish before anything is read. The list readers see only the children the
 * RecyclerView has laid out.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app under Robolectric, shared by the start class and the tests:
 * the manifest's FirebaseInitProvider created as at process start, activities started from
 * intents, and the main looper run while the loaders' background threads finish.
 */
public final class AppHost {

    private AppHost() {
    }

    public static void startProcess() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.evdevik.note.lyrics.firebaseinitprovider");
    }

    /** Starts the manifest's launcher activity. */
    public static Activity launch() throws ClassNotFoundException {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher's class name is read from the intent and loaded by reflection, so callers
        // never name it.
        return start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).get();
    }

    public static <T extends Activity> ActivityController<T> start(Class<T> activityClass, Intent intent) {
        // setup drives the activity through create, start, resume and visible, and settle then
        // lets its loaders deliver.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper until background loads have been delivered and nothing is left to run. */
    public static void settle() {
        ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The loop stops after 8 consecutive quiet passes, or after 400 passes (at least 2 seconds
        // of sleeps) even if work never stops, so a busy app cannot hang the test.
        for (int quiet = 0, i = 0; quiet < 8 && i < 400; i++) {
            boolean loading = loads.getActiveCount() > 0 || !loads.getQueue().isEmpty();
            // A pass is quiet only with no AsyncTask work and an idle main looper, and any
            // activity resets the count to 0.
            quiet = !loading && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            // The looper is idled on every pass, quiet or not, so work posted by a finished task
            // runs before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The sleep gives background threads time to pick up and finish queued work.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The titles the list shows, in order, each prefixed by the item's kind. */
    public static List<String> shownItems(Activity activity) {
        return shown(activity, true);
    }

    /** The titles of the list's rows in order, a section divider shown as "--". */
    public static List<String> shownRows(Activity activity) {
        return shown(activity, false);
    }

    private static List<String> shown(Activity activity, boolean kinds) {
        RecyclerView list = activity.findViewById(R.id.note_base_recyclerview);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // A row normally has just one of the three title views. For example, an album row
            // titled Songs gives "album: Songs" with kinds on.
            String shown = title(item, R.id.hall_folder_title, kinds ? "folder: " : "")
                    + title(item, R.id.hall_album_title, kinds ? "album: " : "")
                    + title(item, R.id.recycler_item_title, kinds ? "page: " : "");
            // With kinds on, rows without a title are left out. With kinds off they stay as "--",
            // so the list keeps one entry per laid-out child.
            if (!shown.isEmpty() || !kinds) items.add(shown.isEmpty() ? "--" : shown);
        }
        return items;
    }

    private static String title(View item, int titleId, String kind) {
        TextView title = item.findViewById(titleId);
        return title == null ? "" : kind + title.getText();
    }

    /** The list item that shows this title. */
    public static View item(Activity activity, String title) {
        RecyclerView list = activity.findViewById(R.id.note_base_recyclerview);
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            for (int id : new int[] {R.id.hall_folder_title, R.id.hall_album_title, R.id.recycler_item_title}) {
                TextView titleView = item.findViewById(id);
                if (titleView != null && title.contentEquals(titleView.getText())) return item;
            }
        }
        // Only laid-out children are searched, so an item scrolled out of view ends here with a
        // list of what is shown.
        throw new AssertionError("no item " + title + " in " + shownItems(activity));
    }

    /** Rows of the app's provider matching the selection, with the given columns. */
    public static List<String> rows(String selection, String... columns) {
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LyricsContract.CONTENT_URI, columns, selection, null, "_id")) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The rows shown now, which each removal the list's adapter announces from here on takes out in turn. */
    public static List<String> rowsLessNotifiedRemovals(Activity activity) {
        List<String> rows = new ArrayList<>(shownRows(activity));
        ((RecyclerView) activity.findViewById(R.id.note_base_recyclerview)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int start, int count) {
                // Each announced range is cut from the copy. For example, rows A, B, C, D and a
                // removal at 1 of count 2 leave A, D. The observer is never unregistered.
                rows.subList(start, start + count).clear();
            }
        });
        return rows;
    }

    /** Settles, lets a second pass on the main looper's clock (delayed posts, animations), settles again. */
    public static void settleLater() {
        settle();
        // idleFor moves the looper's clock one second ahead, running posts delayed up to then.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        settle();
    }

    /** A long press near the item's right edge, where the finger went down, as the lists place their popup at the touch point. */
    public static void longPress(View item) {
        // x is 5 pixels inside the right edge and y is the vertical middle.
        float x = item.getWidth() - 5, y = item.getHeight() / 2f;
        item.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // CANCEL ends the gesture without a click, leaving the down point recorded before the long
        // click is performed.
        item.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_CANCEL, x, y, 0));
        item.performLongClick();
    }

    /** Clicks an entry of the popup shown last, then settles. */
    public static void popupClick(Activity activity, int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        settle();
    }

    /** Lets the 200 ms pass in which the lists ignore a tap on an item after a popup closed, as a person's next tap would. */
    public static void tapAfterPopup(Activity activity, String title) {
        // Wall-clock time is used, 250 ms against the 200 ms window, settling the whole time.
        for (long end = System.currentTimeMillis() + 250; System.currentTimeMillis() < end; ) settle();
        item(activity, title).performClick();
        settle();
    }

    /** Opens the slide menu with the menu key and taps one of its items. */
    public static void menu(Activity activity, int menuItem) {
        // Only the key-down event is sent. settle lets the slide menu appear before its item is
        // looked up.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        settle();
        activity.findViewById(menuItem).performClick();
    }

    /** Inserts a row through the app's provider; more holds column, value pairs; returns its id. */
    public static int insert(String title, int type, String address, long created, Object... more) {
        ContentValues v = new ContentValues();
        v.put("title", title);
        // first_char is taken from the title, so an empty title throws here.
        v.put("first_char", title.substring(0, 1));
        v.put("type", type);
        v.put("address", address);
        v.put("created", created);
        // modified starts equal to created. Pairs in more can replace either, because a later put
        // of the same key wins.
        v.put("modified", created);
        // Values are stored as strings, so 1680000000000L becomes "1680000000000". A more of odd
        // length throws on the missing value.
        for (int i = 0; i < more.length; i += 2) v.put((String) more[i], String.valueOf(more[i + 1]));
        // The new row's id is the last segment of the returned URI.
        return Integer.parseInt(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(LyricsContract.CONTENT_URI, v).getLastPathSegment());
    }
}
