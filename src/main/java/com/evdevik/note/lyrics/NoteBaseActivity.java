/*
 * Drives a listing screen over the lyrics content provider. Loaders, chosen by numeric id, query
 * rows in the background, and onLoadFinished then swaps the list adapter's cursor, fills an info
 * dialog, copies or exports a row's text, or opens a page. A slide-down menu, a search bar,
 * floating creation buttons and many dialogs sit on top of the list; each dialog is built once on
 * first use, and handleBack closes one layer per back press. Shared preferences from
 * LyricsPreferences hold most of the shared state: search options, the current address, type and
 * id, and one-shot flags such as do_refresh and do_not_load. Static fields tie a password prompt
 * on resume to back navigation.
 */
package com.evdevik.note.lyrics;

import static com.evdevik.note.lyrics.database.LyricsPreferences.editor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evdevik.note.lyrics.ads.InterstitialAdActivity;
import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.database.TextColors;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NoteBaseActivity extends InterstitialAdActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Bound to the looper of the thread that builds the activity, the main thread, so
     * clearDoNotLoad runs there in order with the loader callbacks, which also arrive on the main
     * thread.
     */
    Handler handler = new Handler();
    /**
     * Resets the do_not_load flag. Every caller removes a pending copy before posting it again 300
     * ms later, so the flag is cleared only once loads have been quiet for 300 ms. For example,
     * loads finishing at 0 ms and 200 ms clear it at 500 ms, not at 300 ms.
     */
    Runnable clearDoNotLoad = new Runnable() {
        @Override
        public void run() {
            editor.putBoolean("do_not_load", false);
            editor.apply();
        }
    };

    /**
     * List adapter whose cursor, selection set and popups this activity drives. Search, selection,
     * the loader results 15 to 24 and closeSearch all dereference it, so it must be set before any
     * of those run; handleBack tests it for null only before touching the popups.
     */
    PageListAdapter2 adapter;
    /**
     * Cursor shown by the info dialogs. Loaders 13 and 22 store it just before showing nameDialog
     * or homeInfoDialog. The show listener in showInfoDialog reads its first row and the dismiss
     * listener closes it, so showing again without a new load takes the fallback branch that
     * counts rows of adapter.cursor.
     */
    Cursor infoCursor;
    LinearLayout menuHolder, touchDetectView;
    ViewPager viewPager;
    CardView searchBar;
    RecyclerView recyclerView;
    TextView titleView, menuTitle;
    TextView fontTypeView, fontSizeView, fontWidthView;
    /**
     * Child positions of the selected option in each selector dialog. The click handlers clear the
     * selected state on the child at the old position before marking the new one, so these must
     * stay valid indices into their holders.
     */
    int fontColorIndex, chordColorIndex, fontTypeIndex, fontWidthIndex, pageColorIndex;
    /**
     * All dialogs start null and are built once, on first need, by their show or setup method.
     * Callers test for null, build, then call show(), so a built dialog and its listeners are
     * reused for the life of the activity.
     */
    AlertDialog homeInfoDialog, nameDialog, themeDialog, fontSizeDialog, fontTypeDialog, fontColorDialog, chordColorDialog,
            fontWidthDialog, pageColorDialog, textAlignDialog, folderDialog, albumDialog, settingsDialog,
            passwordSetDialog, passwordChangeDialog, passwordLockDialog;
    EditText searchInput;
    /**
     * menuHidden starts true because the slide-down menu starts hidden. toggleMenu, the animator's
     * end listener, handleBack and dispatchTouchEvent all read it.
     */
    boolean folderShown, menuHidden = true, skipScrollSave;
    ImageView titlebarImage, chordColorIcon, fontColorIcon, textAlignIcon, pageColorIcon;
    FloatingActionButton folderFab, pageFab, albumFab, addPageFab;
    FloatingActionsMenu fabMenu;
    /**
     * Created in onCreateOptionsMenu. toggleMenu and onMenuItemClick call it, so they rely on the
     * options menu having been created first.
     */
    ValueAnimator menuAnimator;
    /**
     * Rebuilt from the current preferences by the default branch of onCreateLoader, on every call
     * with an id that the method does not handle itself.
     */
    String selection, sortOrder;
    String[] selectionArgs;
    HashSet<String> pasteIds = new HashSet<>(), pasteAddresses = new HashSet<>();
    /**
     * Result of loader 24, kept while the storage permission is settled. sendNoteFile closes it
     * after reading; the denial branch of onRequestPermissionsResult closes it unread.
     */
    Cursor pendingExportCursor;

    PopupWindow searchPopup;
    SwitchCompat caseSwitch, withinPageSwitch;
    String pasteLabel;
    /**
     * Time of the last search popup dismissal, compared in the option button's click listener.
     */
    long lastSearchClose;

    List<String> columns;

    /**
     * These are static, so they outlive any one instance and are shared by every instance of this
     * class. restoreOnResume together with a non-root current_address makes onResume ask for the
     * password. skipResume suppresses exactly one such prompt. locked marks a cancelled unlock so
     * onResume and onBackPressed unwind the screen. savedAddress is the address whose return ends
     * the password requirement.
     */
    public static String savedAddress;
    public static boolean restoreOnResume, skipResume, locked;

    /**
     * Finds the views, wires the three creation buttons and the menu pager's title, and narrows
     * the menu on short landscape screens. It also arms skipResume so the onResume that follows
     * creation shows no password prompt.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notebase_activity_main);
        Toolbar toolbar = findViewById(R.id.note_base_toolbar_top);
        setSupportActionBar(toolbar);

        titlebarImage = findViewById(R.id.note_base_titlebar_img);
        titleView = findViewById(R.id.note_base_titlebar_title);
        titleView.setSelected(true);
        recyclerView = findViewById(R.id.note_base_recyclerview);

        fabMenu = findViewById(R.id.note_base_fam);
        folderFab = findViewById(R.id.note_base_fab_folder);
        // The folder and album buttons build their dialog on first use, show it and collapse the
        // button menu with its animation. The page button instead opens the page editor straight
        // away and collapses the menu without animation.
        folderFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(folderDialog == null) showFolderDialog();
                folderDialog.show();
                fabMenu.collapse();
            }
        });
        albumFab = findViewById(R.id.note_base_fab_album);
        albumFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(albumDialog == null) showAlbumDialog();
                albumDialog.show();
                fabMenu.collapse();
            }
        });
        pageFab = findViewById(R.id.note_base_fab_page);
        pageFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(NoteBaseActivity.this, PageLyric.class));
                fabMenu.collapseImmediately();
            }
        });
        addPageFab = findViewById(R.id.note_base_add_page);

        viewPager = findViewById(R.id.note_base_menu_viewpager);
        menuHolder = findViewById(R.id.note_base_menu_holder);
        menuTitle = findViewById(R.id.note_base_menu_title);
        touchDetectView = findViewById(R.id.note_base_menu_touch_detect);

        TabLayout tabLayout = findViewById(R.id.viewpager_tablayout);
        tabLayout.setupWithViewPager(viewPager, true);

        // Keeps the menu title in step with the pager: position 0 shows the actions title and 1
        // the settings title. Any other position leaves the previous title.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        menuTitle.setText(getResources().getString(R.string.actions));
                        break;
                    case 1:
                        menuTitle.setText(getResources().getString(R.string.settings));
                        break;
                }
                super.onPageSelected(position);
            }
        });

        // Real display size in pixels, needed to compare against 360 dp converted for this
        // screen's density.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        //  in landscape on a screen lower than 360 dp, narrow the menu to the screen height
        if(LyricsUtils.isLandscape(this) && dm.heightPixels < LyricsUtils.dpToPx(this, 360)) {
            // Example: at density 2, 360 dp is 720 px, so a landscape display 600 px tall gets a
            // 600 px wide menu. In portrait, or on taller screens, the inflated layout width
            // stays.
            menuHolder.getLayoutParams().width = dm.heightPixels;
        }

        // The first onResume after creation finds this set, clears it and skips the password
        // prompt; only a later resume can prompt.
        skipResume = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.notebase_menu, menu);
        // Animates the translationY of menuHolder between 0 and notebase_menu_position pixels.
        // start() slides the menu to that offset and reverse() slides it back to 0.
        menuAnimator = ValueAnimator.ofFloat(0f, getResources().getDimensionPixelSize(R.dimen.notebase_menu_position));
        menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                menuHolder.setTranslationY( (Float) animation.getAnimatedValue() );
            }
        });
        // The end listener also fires after reverse(). It hides the holder and returns the pager
        // to its first page only when menuHidden says the menu was closing, so an opening
        // animation leaves the menu visible.
        menuAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(menuHidden) {
                    menuHolder.setVisibility(View.GONE);
                    viewPager.setCurrentItem(0);
                }
                super.onAnimationEnd(animation);
            }
        });
        // 400 ms with deceleration, in both directions.
        menuAnimator.setDuration(400);
        menuAnimator.setInterpolator(new DecelerateInterpolator());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item toggles the slide-down menu, but only when search, selection and
        // paste modes are all off. The item is reported as handled either way.
        if(
                !(LyricsPreferences.preferences.getBoolean("is_search_on", false)) &&
                !(LyricsPreferences.preferences.getBoolean("is_selection_on", false)) &&
                !(LyricsPreferences.preferences.getBoolean("is_paste_on", false))
        ) {
            toggleMenu();
        }
        return true;
    }

    /**
     * Receives taps on the menu entries by view id. The menu always starts sliding away first and
     * menuHidden is set at once, so every choice acts on a closing menu.
     */
    public void onMenuItemClick(View v) {
        int id = v.getId();
        menuAnimator.reverse();
        menuHidden = true;

        switch (id) {
            case R.id.hall_menu_action_search:
            case R.id.album_menu_action_search:

                // The search bar is built on first use. The hall entry passes loader id 4 and the
                // album entry passes 5; the id decides which selection onCreateLoader builds.
                if(searchBar == null) setupSearchBar(id == R.id.hall_menu_action_search? 4 : 5);

                // is_search_on is stored first because onOptionsItemSelected, dispatchKeyEvent,
                // handleBack and the search loader all test it. The two option switches are then
                // synced to the stored options.
                adapter.searchOn = true;
                editor.putBoolean("is_search_on", true);
                editor.apply();
                caseSwitch.setChecked(LyricsPreferences.preferences.getBoolean("search_case_sens", false));
                withinPageSwitch.setChecked(LyricsPreferences.preferences.getBoolean("search_within_page", false));
                // With current_type 1473, which is also the default here, the whole creation
                // button menu is hidden; otherwise only the single add-page button is hidden.
                // closeSearch shows the same one again.
                if(LyricsPreferences.preferences.getInt("current_type", 1473) == 1473) {
                    fabMenu.setVisibility(View.GONE);
                } else {
                    addPageFab.setVisibility(View.GONE);
                }
                // The top padding clears the app bar and the bottom padding clears the search bar,
                // so the last rows stay reachable while searching.
                recyclerView.setPadding(
                        0,
                        getResources().getDimensionPixelSize(R.dimen.appbarlayout_height),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.search_linlay_height)
                );
                searchBar.setVisibility(View.VISIBLE);
                break;
            case R.id.hall_menu_action_exit:
                finish();
                break;

            case R.id.album_menu_action_exit:
                // Returns to Hall, clearing the activities above it, with the boolean extra exit
                // set to true.
                Intent i = new Intent(getApplicationContext(), Hall.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("exit", true);
                startActivity(i);
                break;
            case R.id.hall_menu_settings_last_visited:
                // -1 is the default when no last visited id is stored. Otherwise do_not_load is
                // set before loader 17 restarts. Its result opens the page or asks for its
                // password, and the flag is cleared 300 ms after the load finishes.
                if(LyricsPreferences.preferences.getInt("last_visited_id", -1) != -1) {
                    editor.putBoolean("do_not_load", true);
                    editor.apply();
                    LoaderManager.getInstance(this).restartLoader(17, null, this);
                } else {
                    Toast.makeText(this, R.string.no_records_found, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.hall_menu_settings_setting:
                if(settingsDialog == null) showSettingsDialog();
                settingsDialog.show();
                break;
            case R.id.hall_menu_settings_sync:
                Toast.makeText(this, getString(R.string.sync), Toast.LENGTH_LONG).show();
                break;
            case R.id.hall_menu_settings_theme:
                if(themeDialog == null) showThemeDialog();
                themeDialog.show();
                break;
            // Starts selection mode from an empty selection by replaying the context popup's
            // select action.
            case R.id.album_menu_action_select:
                adapter.clearSelection();
                adapter.onMenuAction(R.id.context_popup_select);
                break;
        }
    }

    @Override
    protected void onResume() {
        // The refresh flags are one-shot: each is cleared before its loader restarts, so a later
        // resume does not reload again. do_refresh wins when both flags are set.
        if(LyricsPreferences.preferences.getBoolean("do_refresh", false)) {
            editor.putBoolean("do_refresh", false);
            editor.apply();
            // Loader 1 falls into the default branch of onCreateLoader.
            LoaderManager.getInstance(NoteBaseActivity.this).restartLoader(1, null, NoteBaseActivity.this);
        } else if(LyricsPreferences.preferences.getBoolean("do_refresh_insert", false)){
            editor.putBoolean("do_refresh_insert", false);
            editor.putBoolean("do_not_load", true);
            editor.apply();
            // The result of loader 21 makes the adapter insert a new page item. The case of an
            // album away from the root additionally raises do_refresh_hall.
            LoaderManager.getInstance(NoteBaseActivity.this).restartLoader(21, null, NoteBaseActivity.this);
            if(LyricsPreferences.preferences.getInt("current_type", 0) == LyricsContract.TYPE_ALBUM && !LyricsPreferences.preferences.getString("current_address", "/").equals("/")) {
                editor.putBoolean("do_refresh_hall", true);
                editor.apply();
            }
        }

        // The checks run in this order: a cancelled unlock wins, then the one-time skip, and only
        // then can a pending restore prompt for the password.
        if(locked) {
            //  the unlock was cancelled, onBackPressed() will take care of the rest
            onBackPressed();
        } else if(skipResume) {
            skipResume = false;
        } else if(
                restoreOnResume &&
                !LyricsPreferences.preferences.getString("current_address", "/").equals("/")
        ) {
            //  request password
            if(passwordLockDialog == null) showLockDialog();
            passwordLockDialog.show();
        }
        super.onResume();
    }

    /**
     * Dispatches taps on the settings rows by view id. Each row's dialog is built on first use and
     * then reused.
     */
    public void onSettingsItemClick(View v) {
        switch(v.getId()) {
            case R.id.setting_page_color:
                if(pageColorDialog == null) showPageColorDialog();
                pageColorDialog.show();
                break;
            case R.id.setting_font_color:
                if(fontColorDialog == null) showFontColorDialog();
                fontColorDialog.show();
                break;
            case R.id.setting_chord_color:
                if(chordColorDialog == null) showChordColorDialog();
                chordColorDialog.show();
                break;
            case R.id.setting_text_align:
                if(textAlignDialog == null) showTextAlignDialog();
                textAlignDialog.show();
                break;
            case R.id.setting_font_type:
                if(fontTypeDialog == null) showFontTypeDialog();
                fontTypeDialog.show();
                break;
            case R.id.setting_font_size:
                if(fontSizeDialog == null) showFontSizeDialog();
                fontSizeDialog.show();
                break;
            case R.id.setting_font_width:
                if(fontWidthDialog == null) showFontWidthDialog();
                fontWidthDialog.show();
                break;
            case R.id.setting_password:
                // setupPasswordDialogs builds both password dialogs together, so testing one of
                // them is enough. A stored password selects the change dialog; no stored password
                // selects the set dialog.
                if(passwordSetDialog == null) setupPasswordDialogs();
                if(LyricsPreferences.preferences.getString("password", null) != null) {
                    passwordChangeDialog.show();
                } else {
                    passwordSetDialog.show();
                }
        }
    }
    /**
     * Single-choice helper: clears the selected state on every child of vg, then selects v,
     * whether or not v is one of those children.
     */
    public void selectOnly(View v, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            vg.getChildAt(i).setSelected(false);
        }
        v.setSelected(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        Loader<Cursor> cursorLoader = null;
        // Each handled id maps to one query on LyricsContract.CONTENT_URI. Ids 13, 16, 17, 22, 23
        // and 24 get a loader here. Any other id only recomputes the columns, selection,
        // selectionArgs and sortOrder fields, and this method returns null for it.
        switch(id) {
            case 13:
                cursorLoader = createLoader(
                        this,
                        LyricsContract.CONTENT_URI,
                        null,
                        "_id=" + LyricsPreferences.preferences.getInt("current_id", 0),
                        null,
                        null
                );
                // The loaders from createLoader do not start on their own, because AsyncTaskLoader
                // does nothing in onStartLoading by default, so each branch forces the first load.
                cursorLoader.forceLoad();
                break;
            // Ids 16 and 17 load one full row by an id taken from pending_id or last_visited_id;
            // onLoadFinished handles both the same way.
            case 16:
                cursorLoader = createLoader(
                        this,
                        LyricsContract.CONTENT_URI,
                        null,
                        "_id=" + LyricsPreferences.preferences.getInt("pending_id", 0),
                        null,
                        null
                );
                cursorLoader.forceLoad();
                break;

            case 17:
                cursorLoader = createLoader(
                        this,
                        LyricsContract.CONTENT_URI,
                        null,
                        "_id=" + LyricsPreferences.preferences.getInt("last_visited_id", 0),
                        null,
                        null
                );
                cursorLoader.forceLoad();
                break;
            // Loads only the type column of every row, ordered by type, for homeInfoDialog.
            case 22:
                cursorLoader = createLoader(
                        this,
                        LyricsContract.CONTENT_URI,
                        new String[] {"type"},
                        null,
                        null,
                        "type asc"
                );
                cursorLoader.forceLoad();
                break;
            // Ids 23 and 24 load the text of one selected row: the first id yielded by
            // adapter.selectedIds. That set must be non-empty, or iterator().next() throws
            // NoSuchElementException. 23 copies the text and 24 exports it.
            case 23:
                cursorLoader = createLoader(
                        this,
                        LyricsContract.CONTENT_URI,
                        new String[] {"text"},
                        "_id=" + adapter.selectedIds.iterator().next(),
                        null,
                        null
                );
                cursorLoader.forceLoad();
                break;
            case 24:
                cursorLoader = createLoader(
                        this,
                        LyricsContract.CONTENT_URI,
                        new String[] {"text"},
                        "_id=" + adapter.selectedIds.iterator().next(),
                        null,
                        null
                );
                cursorLoader.forceLoad();
                break;
            default:
                // The default branch rebuilds the column list and the selection for the current
                // address. Without a search, the selection is just an exact address match.
                columns = new ArrayList<>(Arrays.asList(
                        "_id",
                        "title",
                        "artist",
                        "genre",
                        "album_year",
                        "comment",
                        "page_color_1",
                        "page_color_2",
                        "page_color_3",
                        "font_color",
                        "font_type",
                        "chord_color",
                        "chord_begin_indicator",
                        "chord_end_indicator",
                        "icon_id_small",
                        "icon_id_large",
                        "icon_path_small",
                        "icon_path_large",
                        "lock_state",
                        "type",
                        "album_count",
                        "page_count",
                        "address",
                        "created",
                        "modified"
                ));

                String from = "title";
                // sqlEscapeString wraps the value in single quotes and doubles any quote inside,
                // so an address such as /it's/ becomes '/it''s/'.
                selection = "address = " + DatabaseUtils.sqlEscapeString(LyricsPreferences.preferences.getString("current_address", "/"));
                selectionArgs = null;
                sortOrder = "asc";

                // Search terms apply only to the search loaders 4 and 5, and only while
                // is_search_on is set; otherwise the plain address selection stands.
                if (LyricsPreferences.preferences.getBoolean("is_search_on", false) && (id == 4 || id == 5)) {

                    String searchFor;
                    String match;

                    // With search_within_page set, the term is matched against the text column
                    // instead of the title, but only for type 1475 rows. The title test for the
                    // other types is kept.
                    if (LyricsPreferences.preferences.getBoolean("search_within_page", false))
                        from = "text";
                    searchFor = LyricsPreferences.preferences.getString("search_for", "");

                    if(LyricsPreferences.preferences.getBoolean("search_case_sens", false)) {
                        //  SQLITE GLOB command needs escaping
                        match = " GLOB " + DatabaseUtils.sqlEscapeString("*" + escapeLike(searchFor, true) + "*");
                    } else {
                        // In SQLite, LIKE ignores ASCII case and GLOB does not, so the case switch
                        // picks the operator. Example: searching 5%_ without case gives LIKE
                        // '%5\%\_%' with ESCAPE '\', which matches those literal characters
                        // anywhere. With case it gives GLOB '*5%_*', since % and _ have no special
                        // meaning in GLOB.
                        match = " LIKE " + DatabaseUtils.sqlEscapeString("%" + escapeLike(searchFor, false) + "%") + "ESCAPE '\\'";
                    }

                    // Loader 4 searches the current address and everything below it: LIKE with a
                    // trailing % matches every address that starts with the current one, so at /
                    // it matches all addresses starting with /. AND binds tighter than OR, so
                    // there are two groups. The first takes types 1473 and 1474 at the root, or
                    // 1474 only elsewhere, matched on title. The second takes type 1475 matched on
                    // the chosen column.
                    if(id == 4) {
                        String addressLike = "address LIKE " + DatabaseUtils.sqlEscapeString(LyricsPreferences.preferences.getString("current_address", "/") + "%");
                        selection =
                                addressLike +
                                " AND " +
                                "type" +
                                    (LyricsPreferences.preferences.getString("current_address", "/").equals("/") ? " IN (1473 , 1474)" : " = 1474") +
                                " AND " +
                                "title" +
                                match +
                                " OR " +
                                addressLike +
                                " AND " +
                                "type" + " = 1475" +
                                " AND " +
                                from +
                                match;
                    } else {
                        // Loader 5 searches only type 1475 rows stored exactly at the current
                        // address.
                        selection = "address = " + DatabaseUtils.sqlEscapeString(LyricsPreferences.preferences.getString("current_address", "/")) + " " +
                                            " AND " + "type" + " = 1475" + " AND " + from + match;
                    }
                }

                break;
        }
        return cursorLoader;
    }

    /**
     * Wraps a plain content resolver query in an AsyncTaskLoader so it runs off the main thread.
     * The anonymous loader captures the arguments, and its cursor reaches onLoadFinished on the
     * main thread.
     */
    public AsyncTaskLoader<Cursor> createLoader(Context context, final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        return new AsyncTaskLoader<Cursor>(context) {
            @Override
            public Cursor loadInBackground() {
                return NoteBaseActivity.this.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor ends handling here, so no do_not_load reset is scheduled for it either.
        if(cursor == null) return;

        switch(loader.getId()) {
            // nameDialog must already be built before loader 13 starts, since only the cursor is
            // stored here.
            case 13:
                infoCursor = cursor;
                nameDialog.show();
                break;
            case 15:
                // The previous adapter cursor is closed before the swap; the adapter holds the new
                // one from here on.
                if(adapter.cursor != null) adapter.cursor.close();
                adapter.cursor = cursor;

                // The counts of the current_id row are recomputed from the freshly loaded listing
                // and written back. When the current type is album, every row counts as a page and
                // do_refresh_hall is raised.
                ContentValues counts = new ContentValues();
                if(LyricsPreferences.preferences.getInt("current_type", 0) == LyricsContract.TYPE_ALBUM) {
                    editor.putBoolean("do_refresh_hall", true);
                    editor.apply();
                    counts.put("page_count", cursor.getCount());
                } else {
                    // Otherwise, rows are counted by type and other types are skipped. Example: 2
                    // album rows, 3 page rows and 1 row of type 1473 give album_count 2 and
                    // page_count 3. The loop starts before the first row of the fresh cursor and
                    // leaves the cursor after the last row.
                    int typeColumn = cursor.getColumnIndex("type");
                    int albumCount = 0, pageCount = 0;
                    while(cursor.moveToNext()) {
                        switch(cursor.getInt(typeColumn)) {
                            case LyricsContract.TYPE_ALBUM:
                                albumCount++;
                                break;
                            case LyricsContract.TYPE_PAGE:
                                pageCount++;
                                break;
                        }
                    }
                    counts.put("album_count", albumCount);
                    counts.put("page_count", pageCount);
                }
                getContentResolver().update(
                        LyricsContract.CONTENT_URI,
                        counts,
                        "_id=" + LyricsPreferences.preferences.getInt("current_id", 0),
                        null
                );
                // Refreshes the rows on screen from the new cursor and leaves selection mode.
                adapter.refreshVisibleItems();
                adapter.exitSelectionMode();
                break;
            case 16:
            case 17:
                // An id with no matching row yields an empty cursor: the user gets a toast and the
                // cursor is closed.
                if(cursor.getCount() == 0) {
                    Toast.makeText(this, R.string.no_records_found, Toast.LENGTH_SHORT).show();
                    cursor.close();
                } else {

                    cursor.moveToFirst();

                    // The three page colour columns are read into an array that goes either to the
                    // adapter or into the editor intent.
                    int[] colors = new int[3];
                    colors[0] = cursor.getInt(cursor.getColumnIndex("page_color_1"));
                    colors[1] = cursor.getInt(cursor.getColumnIndex("page_color_2"));
                    colors[2] = cursor.getInt(cursor.getColumnIndex("page_color_3"));

                    // lock_state 1 routes through the adapter's password request, with the id
                    // added to its selection. Any other value opens PageLyric directly with the id
                    // and colours as extras. In both cases the id is re-read from the same
                    // preference key the loader used, chosen by loader id.
                    if(cursor.getInt(cursor.getColumnIndex("lock_state")) == 1) {
                        //  the page is locked, ask for the password first
                        adapter.selectedIds.add(String.valueOf(
                                LyricsPreferences.preferences.getInt(
                                        loader.getId() == 16 ? "pending_id" : "last_visited_id", 0
                                )
                        ));
                        adapter.pageColors = colors;
                        adapter.requestPasswordAction(PageListAdapter2.LOCK_OPEN_PAGES);
                    } else {
                        int id = LyricsPreferences.preferences.getInt(
                                loader.getId() == 16 ? "pending_id" : "last_visited_id", 0
                        );
                        startActivity(new Intent(this, PageLyric.class)
                                .putExtra("page_extras_id", id)
                                .putExtra("page_extras_colors", colors)
                        );
                    }
                    // Both branches use only values copied out of the cursor, so it can be closed
                    // here.
                    cursor.close();
                }
                break;
            case 19:
            case 20:
            case 21:
                // Ids 19, 20 and 21 follow an insert. The new cursor replaces the adapter's,
                // scrollStarted is reset, and the adapter is told which type of item was added:
                // 1473, album or page.
                if(adapter.cursor != null) adapter.cursor.close();
                adapter.cursor = cursor;
                adapter.scrollStarted = false;

                switch (loader.getId()) {
                    case 19:
                        adapter.insertNewItem(1473);
                        handler.removeCallbacks(clearDoNotLoad);
                        handler.postDelayed(clearDoNotLoad, 300);
                        // Each case reschedules the do_not_load reset itself and returns, so the
                        // shared tail at the end of the method is skipped.
                        return;
                    case 20:
                        adapter.insertNewItem(LyricsContract.TYPE_ALBUM);
                        handler.removeCallbacks(clearDoNotLoad);
                        handler.postDelayed(clearDoNotLoad, 300);
                        return;
                    case 21:
                        adapter.insertNewItem(LyricsContract.TYPE_PAGE);
                        handler.removeCallbacks(clearDoNotLoad);
                        handler.postDelayed(clearDoNotLoad, 300);
                        return;
                    default:
                        handler.removeCallbacks(clearDoNotLoad);
                        handler.postDelayed(clearDoNotLoad, 300);
                }
                break;
            case 22:
                infoCursor = cursor;
                // homeInfoDialog must already be built before loader 22 starts.
                homeInfoDialog.show();
                break;
            case 23:
                cursor.moveToFirst();
                // The text of the selected row goes to the clipboard as plain text. Then the
                // cursor is closed and selection mode ends.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        "LyricsNote",
                        cursor.getString(cursor.getColumnIndex("text"))
                ));
                Toast.makeText(this, R.string.text_copied, Toast.LENGTH_SHORT).show();
                cursor.close();
                adapter.exitSelectionMode();
                break;
            case 24:
                // The cursor is kept until the write permission is settled. If the helper returns
                // true, the file is sent now; otherwise onRequestPermissionsResult with request
                // code 53110 sends the cursor's text or discards it.
                pendingExportCursor = cursor;
                if(FileHelper.checkOrRequestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 53110)) {
                    sendNoteFile();
                }
                break;
            default:
        }

        // Every case that reaches here, including the default, pushes the do_not_load reset 300 ms
        // into the future. Removing the pending copy first keeps at most one queued.
        handler.removeCallbacks(clearDoNotLoad);
        handler.postDelayed(clearDoNotLoad, 300);
    }

    /**
     * Nothing is released on reset. The adapter keeps its cursor, and the swap in onLoadFinished
     * closes it when the next one arrives.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Wires the search bar once. The go button captures searchType, so every later search restarts
     * that same loader id. The popup's switches write their options straight to preferences.
     */
    public void setupSearchBar(final int searchType) {
        searchBar = findViewById(R.id.note_base_search_bar);
        final ImageButton searchOption = findViewById(R.id.note_base_search_option);
        ImageButton go = findViewById(R.id.note_base_search_go);
        searchInput = findViewById(R.id.note_base_search_input);

        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query shows a centred question-mark toast and starts nothing. Otherwise
                // search_for is stored before the loader restarts, because onCreateLoader reads
                // the term from preferences, and apply() updates the in-memory values at once.
                if(searchInput.getText().toString().length() == 0) {
                    Toast t = Toast.makeText(NoteBaseActivity.this, "?", Toast.LENGTH_SHORT);
                    t.setGravity(Gravity.CENTER, 0, 0);
                    t.show();
                } else {
                    editor.putString("search_for", searchInput.getText().toString());
                    editor.apply();
                    LoaderManager.getInstance(NoteBaseActivity.this).restartLoader(searchType, null, NoteBaseActivity.this);
                }
            }
        });

        searchOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the options popup below the button, 5 dp down, unless it is already
                // showing or was dismissed within the last 200 ms. Example: a touch on this button
                // dismisses the popup at 1000 ms and the click arrives at 1050 ms; without the
                // check, the popup would reopen at once.
                if(!searchPopup.isShowing() && System.currentTimeMillis() - lastSearchClose > 200) {
                    PopupWindowCompat.showAsDropDown(searchPopup, searchOption, 0, LyricsUtils.dpToPx(NoteBaseActivity.this, 5), Gravity.START);
                }
            }
        });

        View view = getLayoutInflater().inflate(R.layout.search_popupwindow_layout, null);
        // The height comes from a dimension and the width wraps the content. A transparent
        // background drawable is set so that outside touches dismiss the popup.
        searchPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.search_popupwindow_height));
        searchPopup.setBackgroundDrawable(new ColorDrawable(0x00000000));
        searchPopup.setOutsideTouchable(true);
        searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lastSearchClose = System.currentTimeMillis();
            }
        });

        caseSwitch = view.findViewById(R.id.search_popup_case);
        withinPageSwitch = view.findViewById(R.id.search_popup_withinpage);
        Button searchClose = view.findViewById(R.id.search_popup_close);

        // Both switches only store their state; the new option takes effect on the next tap of the
        // go button.
        caseSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("search_case_sens", isChecked);
                editor.apply();
            }
        });

        withinPageSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("search_within_page", isChecked);
                editor.apply();
            }
        });

        searchClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing this makes closeSearch reload the unfiltered listing.
                closeSearch(NoteBaseActivity.this);
            }
        });
    }

    /**
     * Undoes everything onMenuItemClick set up for search: flags and term are cleared, the
     * keyboard and popup hidden, the input emptied, the bar hidden, the bottom padding set back to
     * 5 dp, and the creation button shown again. With a non-null nba, the listing reloads with nba
     * as callbacks: loader 14 for a type 1473 record away from the root, loader 1 otherwise. A
     * null nba skips the reload.
     */
    public void closeSearch(NoteBaseActivity nba) {
        editor.putBoolean("is_search_on", false);
        editor.putString("search_for", "");
        editor.apply();
        LyricsUtils.hideKeyboard(this, getWindow().getDecorView());
        if(searchPopup.isShowing()) searchPopup.dismiss();
        searchInput.setText(null);
        searchBar.setVisibility(View.GONE);
        recyclerView.setPadding(
                0,
                getResources().getDimensionPixelSize(R.dimen.appbarlayout_height),
                0,
                LyricsUtils.dpToPx(this, 5)
        );

        if(LyricsPreferences.preferences.getInt("current_type", LyricsContract.TYPE_ALBUM) == 1473 ) {
            fabMenu.setVisibility(View.VISIBLE);
        } else {
            addPageFab.setVisibility(View.VISIBLE);
        }

        if(nba != null) {
            if(
                    !LyricsPreferences.preferences.getString("current_address", "/").equals("/") &&
                    LyricsPreferences.preferences.getInt("current_type", 1473) == 1473
            ) {
                LoaderManager.getInstance(this).restartLoader(14, null, nba);
            } else {
                LoaderManager.getInstance(this).restartLoader(1, null, nba);
            }
        }

    }

    /**
     * Removes every fragment the support fragment manager currently holds, not only the pager's,
     * in one transaction. It then gives the pager a new adapter over the given array. commit() is
     * asynchronous, so the removals run after this method returns.
     */
    public void setFragments(Fragment[] fragments) {

        FragmentManager fm = getSupportFragmentManager();
        if(fm.getFragments() != null) {
            FragmentTransaction ft = fm.beginTransaction();
            for(Fragment f : fm.getFragments()) {
                ft.remove(f);
            }
            ft.commit();
        }
        viewPager.setAdapter(new FragmentArrayPagerAdapter(fm, fragments));
    }

    /**
     * Escapes the search term for the operator chosen by caseSensitive. For GLOB, each of * ? [ ]
     * is wrapped in a one-character class, so a*b becomes a[*]b. For LIKE, each of % \ _ gets a
     * backslash, to be used with ESCAPE '\', so 50%_x becomes 50\%\_x. Other characters pass
     * unchanged.
     */
    public String escapeLike(String from, boolean caseSensitive ) {
        StringBuilder pattern = new StringBuilder();
        for(char c : from.toCharArray()) {
            if(caseSensitive) {
                switch (c) {
                    case '*':
                    case '?':
                    case '[':
                    case ']':
                        pattern.append('[').append(c).append(']');
                        break;
                    default:
                        pattern.append(c);
                }
            } else {
                switch (c) {
                    case '%':
                    case '\\':
                    case '_':
                        pattern.append('\\').append(c);
                        break;
                    default:
                        pattern.append(c);
                }
            }
        }
        return pattern.toString();
    }

    @Override
    public void onBackPressed() {

        // Back first closes one overlay through handleBack. After a cancelled unlock, the method
        // calls itself as long as handleBack still closes something. This unwinds every open menu,
        // popup, search and selection before the password logic runs.
        if(locked) {
            if(handleBack()) {
                onBackPressed();
                return;
            }
        } else {
            if (handleBack()) return;
        }

        // With a restore pending, returning to savedAddress ends the password requirement, so
        // savedAddress must be non-null while restoreOnResume is set. If the unlock was cancelled
        // at that address, this press only clears locked and returns without the default back
        // handling.
        if(restoreOnResume) {
            if(savedAddress.equals(LyricsPreferences.preferences.getString("current_address", "/"))) {
                //  back at the saved address, no password needed anymore
                restoreOnResume = false;
                savedAddress = "";
                if(locked) {
                    locked = false;
                    return;
                }
            } else {
                //  skip the password prompt on the next resume
                skipResume = true;
            }
        }
        // Otherwise, the framework's default back handling runs.
        super.onBackPressed();
    }

    /**
     * Exports the text of the row loaded by loader 24. pendingExportCursor must hold that result;
     * it is read and closed first.
     */
    public void sendNoteFile() {
        pendingExportCursor.moveToFirst();
        String content = pendingExportCursor.getString(pendingExportCursor.getColumnIndex("text"));
        pendingExportCursor.close();
        // Chord bracket positions found by findChordBrackets go into the shared
        // LyricsUtils.chordBounds. These are handed to removeAtIndices on a builder copy of the
        // text, and the builder's result is what gets written.
        SpannableStringBuilder builder = new SpannableStringBuilder(content);
        LyricsUtils.findChordBrackets(content, LyricsUtils.chordBounds);
        LyricsUtils.removeAtIndices(builder, LyricsUtils.chordBounds);
        content = builder.toString();

        // The text goes into the file from FileHelper.createTempSendFile, encoded with the
        // platform default charset. A write failure is only logged, and the file is still offered
        // for sending.
        File file = FileHelper.createTempSendFile(this);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(content.getBytes());
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(fos != null) try {
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        Log.e("-----------", "file to send = " + file);
        // The file is shared through the FileProvider authority from resources as text/plain, and
        // a chooser lets the user pick the receiver.
        final Intent intent = new Intent();
        Uri uri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file);
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("text/plain");
        final Intent chooser = Intent.createChooser(intent, getString(R.string.send_note_to));

        // On API level 21 and below, the content URI is also attached as clip data, with read and
        // write grant flags on the wrapped intent.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            intent.setClipData(ClipData.newRawUri("", uri));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        startActivity(chooser);

        // Selection mode ends once the chooser has been launched.
        adapter.exitSelectionMode();
    }

    /**
     * 53110 is the request code used in the loader 24 branch. A grant runs the export. A denial
     * closes the waiting cursor unread and shows a message with a close button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 53110:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendNoteFile();
                } else {
                    pendingExportCursor.close();
                    final AlertDialog.Builder adBuild = new AlertDialog.Builder(this);
                    adBuild.setMessage(R.string.permission_denied);
                    adBuild.setNegativeButton(R.string.close,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
                    adBuild.show();
                }
                break;
        }
    }

    /**
     * Closes one layer per call and returns true if it did, in this priority: slide-down menu,
     * adapter context popup, secondary popup, search, selection mode, expanded creation buttons.
     * Returns false when nothing is open. Example: with search and selection both on and the
     * keyboard hidden, one call closes both.
     */
    public boolean handleBack() {

        if(!menuHidden) {
            toggleMenu();
            return true;
        }
        if(adapter != null && adapter.contextPopup != null && adapter.contextPopup.isShowing()) {
            adapter.contextPopup.dismiss();
            return true;
        }
        if(adapter != null && adapter.secondaryPopup != null && adapter.secondaryPopup.isShowing()) {
            adapter.secondaryPopup.dismiss();
            return true;
        }

        // Search is closed only when isKeyboardVisible reports false; otherwise this step is
        // skipped.
        if(
                (LyricsPreferences.preferences.getBoolean("is_search_on", false)) &&
                !LyricsUtils.isKeyboardVisible(getWindow().getDecorView())
        ) {
            closeSearch(this);

            if(LyricsPreferences.preferences.getBoolean("is_selection_on", false)) {
                adapter.exitSelectionMode();
            }
            return true;
        }
        // Selection ends unless paste is on away from the root. In that case this step is skipped
        // and the press falls through to the next check.
        if(
                (LyricsPreferences.preferences.getBoolean("is_selection_on", false)) &&
                !(
                        LyricsPreferences.preferences.getBoolean("is_paste_on", false) &&
                        !(LyricsPreferences.preferences.getString("current_address", "/").equals("/"))
                )
        ) {
            adapter.exitSelectionMode();
            return true;
        }

        if(fabMenu.isExpanded()) {
            fabMenu.collapse();
            return true;
        }

        return false;
    }

    /**
     * A press of the hardware menu key toggles the slide-down menu, collapsing the creation
     * buttons first, unless search or selection mode is on. The press is consumed in every case;
     * its release and all other keys go to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if(
                    !LyricsPreferences.preferences.getBoolean("is_search_on", false) &&
                    !LyricsPreferences.preferences.getBoolean("is_selection_on", false)
            ) {
                if(fabMenu.isExpanded()) fabMenu.collapse();
                toggleMenu();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(!menuHidden) {
            //  a touch outside the menu closes it
            Rect menuRect = new Rect();
            touchDetectView.getGlobalVisibleRect(menuRect);
            // Raw touch coordinates are tested against the visible rectangle of touchDetectView. A
            // press outside closes the menu and returns false, so that press is not dispatched to
            // the views under it.
            if(!menuRect.contains((int) event.getRawX(), (int) event.getRawY())) {
                int action = event.getActionMasked();
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    toggleMenu();
                    return false;
                }
            }
        }
        if(fabMenu.isExpanded()) {
            //  a touch outside the expanded buttons collapses them
            Rect folderRect = new Rect();
            Rect albumRect = new Rect();
            Rect pageRect = new Rect();
            Rect fabMenuRect = new Rect();
            fabMenu.getGlobalVisibleRect(fabMenuRect);
            pageFab.getGlobalVisibleRect(pageRect);
            albumFab.getGlobalVisibleRect(albumRect);
            folderFab.getGlobalVisibleRect(folderRect);
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();
            // A press counts as outside only when it misses all three buttons and the menu's own
            // bounds. Unlike with the slide-down menu, the event is still dispatched afterwards,
            // so the touched view receives it too.
            if(!pageRect.contains(x, y) && !albumRect.contains(x, y) && !folderRect.contains(x, y) && !fabMenuRect.contains(x, y)) {
                int action = event.getActionMasked();
                if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
                    fabMenu.collapse();
                }
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Builds the theme confirmation. OK flips is_night_theme_on, finishes this activity and
     * restarts the app; Cancel only dismisses.
     */
    public void showThemeDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_theme_switch, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        themeDialog = builder.create();
        Button ok = v.findViewById(R.id.dialog_theme_switch_btn_ok);
        Button cancel = v.findViewById(R.id.dialog_theme_switch_btn_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(LyricsPreferences.preferences.getBoolean("is_night_theme_on", false)) {
                    editor.putBoolean("is_night_theme_on", false);
                } else {
                    editor.putBoolean("is_night_theme_on", true);
                }
                // commit() writes synchronously. This matters because restartApp ends the process
                // right after, and a pending apply() write could be lost.
                editor.commit();

                NoteBaseActivity.this.finish();
                restartApp(NoteBaseActivity.this);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                themeDialog.dismiss();
            }
        });

    }

    /**
     * Each child of the holder is a colour option whose ColorDrawable background is itself the
     * value that gets stored. A tap on another option moves the selection, recolours
     * chordColorIcon and stores default_chord_color. chordColorIcon comes from showSettingsDialog,
     * which must have run first. A tap on the option already selected does nothing.
     */
    public void showChordColorDialog() {
        View view = getLayoutInflater().inflate(R.layout.select_font_color, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        chordColorDialog = builder.create();
        final LinearLayout holder = view.findViewById(R.id.dialog_font_color_selector_holder);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.indexOfChild(v);
                if(index != chordColorIndex) {
                    holder.getChildAt(chordColorIndex).setSelected(false);
                    v.setSelected(true);
                    chordColorIndex = index;
                    int color = ((ColorDrawable) v.getBackground()).getColor();
                    chordColorIcon.setImageDrawable(new ColorDrawable(color));

                    editor.putInt("default_chord_color", ((ColorDrawable) v.getBackground()).getColor());
                    editor.apply();
                }
            }
        };

        for (int i = 0; i < holder.getChildCount(); i++) {
            View button = holder.getChildAt(i);
            button.setOnClickListener(listener);
        }

        // Pre-selects the option whose colour equals the saved one, defaulting to
        // TextColors.FONT_RED. If none matches, chordColorIndex stays 0 with nothing marked, and
        // the next tap just clears child 0's already cleared state.
        int savedColor = LyricsPreferences.preferences.getInt("default_chord_color", TextColors.FONT_RED);
        chordColorIndex = 0;
        for (int i = 0; i < holder.getChildCount(); i++) {
            View button = holder.getChildAt(i);
            int color = ((ColorDrawable) button.getBackground()).getColor();
            if(color == savedColor) {
                button.setSelected(true);
                chordColorIndex = i;
                break;
            }
        }
    }

    /**
     * Same pattern as the chord colour dialog, on its own copy of the layout, for
     * default_font_color with default TextColors.FONT_BLACK, updating fontColorIcon.
     */
    public void showFontColorDialog() {
        View view = getLayoutInflater().inflate(R.layout.select_font_color, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        fontColorDialog = builder.create();
        final LinearLayout holder = view.findViewById(R.id.dialog_font_color_selector_holder);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.indexOfChild(v);
                if(index != fontColorIndex) {
                    holder.getChildAt(fontColorIndex).setSelected(false);
                    v.setSelected(true);
                    fontColorIndex = index;
                    int color = ((ColorDrawable) v.getBackground()).getColor();
                    fontColorIcon.setImageDrawable(new ColorDrawable(color));

                    editor.putInt("default_font_color", ((ColorDrawable) v.getBackground()).getColor());
                    editor.apply();
                }
            }
        };

        for (int i = 0; i < holder.getChildCount(); i++) {
            View button = holder.getChildAt(i);
            button.setOnClickListener(listener);
        }

        int savedColor = LyricsPreferences.preferences.getInt("default_font_color", TextColors.FONT_BLACK);
        fontColorIndex = 0;
        for (int i = 0; i < holder.getChildCount(); i++) {
            View button = holder.getChildAt(i);
            int color = ((ColorDrawable) button.getBackground()).getColor();
            if(color == savedColor) {
                button.setSelected(true);
                fontColorIndex = i;
                break;
            }
        }
    }

    public void showFontSizeDialog() {
        View v = getLayoutInflater().inflate(R.layout.select_fontsize, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        fontSizeDialog = builder.create();

        // The dialog is shown and at once dismissed so its window's current attributes can be
        // copied. The width is then set to 150 dp, and later shows keep it.
        Window window = fontSizeDialog.getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        fontSizeDialog.show();
        wlp.copyFrom(window.getAttributes());
        wlp.width = LyricsUtils.dpToPx(this, 150);
        fontSizeDialog.getWindow().setAttributes(wlp);
        fontSizeDialog.dismiss();

        // Index 0 means the system size and is stored as 0; indices 1 to 21 map to sizes 14 to 34.
        // Example: picker value 3 shows 16 and stores 16f.
        final String[] fontSizes = new String[]{
                "SYSTEM", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34"
        };

        // The system size in dp, measured by inflating the page editor's text field. It is shown
        // on the settings row instead of a number when SYSTEM is picked.
        final String sysLabel = "" +
        LyricsUtils.pxToDp(this, (
                    (EditText) getLayoutInflater()
                    .inflate(R.layout.pagelyric_edittext, null)
                    .findViewById(R.id.lined_edittext)
                ).getTextSize()
            );

        // The picker runs over indices 0 to 21 with the strings as labels and no wrap-around, so
        // it stops at SYSTEM and at 34.
        final NumberPicker np = v.findViewById(R.id.dialog_fontsize_selector_picker);
        np.setMinValue(0);
        np.setMaxValue(fontSizes.length-1);
        np.setWrapSelectorWheel(false);
        np.setDisplayedValues(fontSizes);

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if(newVal != 0) {
                    fontSizeView.setText(fontSizes[newVal]);
                    editor.putFloat("default_font_size", Float.parseFloat(fontSizes[newVal]));
                } else {
                    fontSizeView.setText(sysLabel);
                    editor.putFloat("default_font_size", 0);
                    Toast.makeText(NoteBaseActivity.this, R.string.system_size, Toast.LENGTH_SHORT).show();
                }
                editor.apply();
            }
        });

        // Restores the saved size by finding its label; a saved value with no matching label
        // leaves the picker unchanged.
        float savedSize = LyricsPreferences.preferences.getFloat("default_font_size", 0);
        if(savedSize != 0) {
            for (int i = 1; i < fontSizes.length; i++) {
                if(Float.parseFloat(fontSizes[i]) == savedSize) {
                    np.setValue(i);
                    break;
                }
            }
        } else {
            np.setValue(0);
        }
    }

    /**
     * Builds the font picker. Child 0 of the list is skipped, every other child previews and
     * offers one font asset, and a toggle switches to the system font.
     */
    public void showFontTypeDialog() {

        View v = getLayoutInflater().inflate(R.layout.select_font_type, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);
        fontTypeDialog = builder.create();

        Window window = fontTypeDialog.getWindow();
        // In portrait only, the same show-then-dismiss step fixes the window height at 360 dp;
        // landscape keeps the default height.
        if (!LyricsUtils.isLandscape(this)) {
            WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
            fontTypeDialog.show();
            wlp.copyFrom(window.getAttributes());
            wlp.height = LyricsUtils.dpToPx(this, 360);
            fontTypeDialog.getWindow().setAttributes(wlp);
            fontTypeDialog.dismiss();
        }

        v.findViewById(R.id.dialog_fonttype_selector_btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fontTypeDialog.dismiss();
            }
        });

        final LinearLayout linlay = v.findViewById(R.id.dialog_fonttype_selector_linlay);

        // fontTypeIndex 0 means no font is chosen, since child 0 is never an option. A tap on a
        // different option moves the selection, previews the font on the settings row and stores
        // its asset path as default_font_type.
        View.OnClickListener fontClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = linlay.indexOfChild(v);
                if(index != fontTypeIndex) {
                    linlay.getChildAt(fontTypeIndex).setSelected(false);
                    v.setSelected(true);
                    fontTypeIndex = index;
                    fontTypeView.setTypeface(Typeface.createFromAsset(getAssets(), (String) v.getTag()));

                    editor.putString("default_font_type", (String) v.getTag());
                    editor.apply();
                }
            }
        };

        // Child i gets fonts[i] under the fonts/ folder, starting at 1, so the list may hold at
        // most 11 children. The tag holds the full asset path; that path is stored and later found
        // again with findViewWithTag.
        String[] fonts = new String[] {"", "f1.ttf", "f3.otf", "f5.ttf", "f6.ttf", "f12.ttf", "f13.ttf", "f14.ttf", "f19.ttf", "f20.ttf", "f21.ttf"};

        for (int i = 1; i < linlay.getChildCount(); i++) {
            TextView tv = (TextView) linlay.getChildAt(i);
            tv.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + fonts[i]));
            tv.setTag("fonts/" + fonts[i]);
            tv.setOnClickListener(fontClick);
        }

        final ToggleButton systemFont = v.findViewById(R.id.dialog_fonttype_selector_btn_system);
        // Checked: every font option is disabled, the settings row falls back to the default
        // typeface and font_type_system is stored. Unchecked: the options are enabled again, and
        // the last chosen font, if any, is restored and stored. With no font chosen, the stored
        // value stays font_type_system until a font is tapped.
        systemFont.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(systemFont.isChecked()) {
                    for (int i = 1; i < linlay.getChildCount(); i++) {
                        linlay.getChildAt(i).setEnabled(false);
                    }
                    fontTypeView.setTypeface(null);

                    editor.putString("default_font_type", "font_type_system");
                    editor.apply();
                } else {
                    for (int i = 1; i < linlay.getChildCount(); i++) {
                        linlay.getChildAt(i).setEnabled(true);
                    }
                    if(fontTypeIndex != 0) {
                        String tag = (String) linlay.getChildAt(fontTypeIndex).getTag();
                        fontTypeView.setTypeface(Typeface.createFromAsset(
                                getAssets(), tag
                        ));

                        editor.putString("default_font_type", tag);
                        editor.apply();
                    }
                }
            }
        });

        // A saved path must equal one of the tags set above for its button to be found and
        // pre-selected.
        String savedFont = LyricsPreferences.preferences.getString("default_font_type", "font_type_system");
        if(savedFont.equals("font_type_system")) {
            for (int i = 1; i < linlay.getChildCount(); i++) {
                linlay.getChildAt(i).setEnabled(false);
            }
            fontTypeIndex = 0;
            systemFont.setChecked(true);
        } else {
            View savedButton = linlay.findViewWithTag(savedFont);
            savedButton.setSelected(true);
            fontTypeIndex = linlay.indexOfChild(savedButton);
        }
    }

    /**
     * Offers widths 0.5 to 1.5 in steps of 0.1, one per child. Child i gets sizes[i] as a Float
     * tag, so the holder may have at most 11 children. Every tap, even on the selected option,
     * stores the width and shows it as a percentage; 1.5 gives 150%.
     */
    public void showFontWidthDialog() {
        View view = getLayoutInflater().inflate(R.layout.select_font_width, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        fontWidthDialog = builder.create();
        final LinearLayout holder = view.findViewById(R.id.dialog_font_width_holder);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.getChildAt(fontWidthIndex).setSelected(false);
                v.setSelected(true);
                fontWidthIndex = holder.indexOfChild(v);

                fontWidthView.setText(( (int) ((Float) v.getTag() * 100)) + "%");

                editor.putFloat("default_font_width", (Float) v.getTag());
                editor.apply();
            }
        };

        float savedSize = LyricsPreferences.preferences.getFloat("default_font_width", 1);
        float[] sizes = new float[] {0.5f, 0.6f, 0.7f, 0.8f, 0.9f, 1f, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f};

        for (int i = 0; i < holder.getChildCount(); i++) {
            View button = holder.getChildAt(i);
            button.setTag(sizes[i]);
            button.setOnClickListener(listener);

            // Exact float comparison works because stored values come from this same array; the
            // default 1 matches 1f.
            if(savedSize == sizes[i]) {
                button.setSelected(true);
                fontWidthIndex = i;
            }
        }
    }

    /**
     * Page colours come in sets from ColorPalette.paletteColors. A tap looks up the key whose
     * value equals the tapped colour; the Integer is unboxed, so values compare numerically. It
     * then stores that colour and the entries under key + 2 and key + 3 as the three default page
     * colours. A colour with no key shows an error toast and changes nothing.
     */
    public void showPageColorDialog() {
        View view = getLayoutInflater().inflate(R.layout.select_page_color, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        pageColorDialog = builder.create();

        final LinearLayout grid = view.findViewById(R.id.color_selector_gridlay);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int color = ((ColorDrawable) v.getBackground()).getColor();

                String key = null;

                for (Map.Entry<String, Integer> entry : ColorPalette.paletteColors.entrySet()) {
                    if (entry.getValue() == color) {
                        key = entry.getKey();
                        break;
                    }
                }
                if(key != null) {
                    grid.getChildAt(pageColorIndex).setSelected(false);
                    v.setSelected(true);
                    pageColorIndex = grid.indexOfChild(v);
                    pageColorIcon.setImageDrawable(new ColorDrawable(color));
                    editor.putInt("default_page_color_1", color);
                    editor.putInt("default_page_color_2", ColorPalette.paletteColors.get(key + "2"));
                    editor.putInt("default_page_color_3", ColorPalette.paletteColors.get(key + "3"));
                    editor.apply();
                } else {
                    Toast.makeText(NoteBaseActivity.this, R.string.color_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // The saved default is 0. The loop does not stop at a match, so the last matching child's
        // index is the one kept.
        int savedColor = LyricsPreferences.preferences.getInt("default_page_color_1", 0);

        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageButton button = (ImageButton) grid.getChildAt(i);
            int color = ((ColorDrawable) button.getBackground()).getColor();
            if (color == savedColor) {
                button.setSelected(true);
                pageColorIndex = i;
            }
            button.setOnClickListener(listener);
        }

    }

    /**
     * Three buttons store a Gravity constant (LEFT, CENTER_HORIZONTAL or RIGHT) as
     * default_text_align and set the matching icon on the settings row. Every tap stores, even on
     * the selected button.
     */
    public void showTextAlignDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LinearLayout view = (LinearLayout) getLayoutInflater().inflate(R.layout.select_text_alignment, null);
        builder.setView(view);
        textAlignDialog = builder.create();
        final ImageButton leftButton = view.findViewById(R.id.image_button_align_left);
        final ImageButton centerButton = view.findViewById(R.id.image_button_align_center);
        final ImageButton rightButton = view.findViewById(R.id.image_button_align_right);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftButton.setSelected(false);
                centerButton.setSelected(false);
                rightButton.setSelected(false);
                v.setSelected(true);
                int alignment = 0;
                int id = R.drawable.ic_format_align_left_48dp;
                switch(v.getId()) {
                    case R.id.image_button_align_left:
                        alignment = Gravity.LEFT;
                        break;
                    case R.id.image_button_align_center:
                        id = R.drawable.ic_format_align_center_48dp;
                        alignment = Gravity.CENTER_HORIZONTAL;
                        break;
                    case R.id.image_button_align_right:
                        id = R.drawable.ic_format_align_right_48dp;
                        alignment = Gravity.RIGHT;
                        break;
                }

                textAlignIcon.setImageResource(id);

                editor.putInt("default_text_align", alignment);
                editor.apply();
            }
        };

        leftButton.setOnClickListener(listener);
        centerButton.setOnClickListener(listener);
        rightButton.setOnClickListener(listener);

        // A missing value reads as 0 and matches no case, so no button is pre-selected.
        int savedAlignment = LyricsPreferences.preferences.getInt("default_text_align", 0);
        switch(savedAlignment) {
            case Gravity.LEFT:
                leftButton.setSelected(true);
                break;
            case Gravity.CENTER_HORIZONTAL:
                centerButton.setSelected(true);
                break;
            case Gravity.RIGHT:
                rightButton.setSelected(true);
                break;
        }
    }

    /**
     * Builds an info dialog with a folder layout or an album layout and returns it unshown.
     * dataIds holds the edit toggles, matchIds the fields and keys the columns, aligned by index
     * with the comment last; the dismiss listener relies on that order. Values come from
     * infoCursor when shown, edits collect in contentValues, and Save writes them to the
     * current_id row.
     */
    public AlertDialog showInfoDialog(final Context context, final boolean forFolder) {

        final ContentValues contentValues = new ContentValues();
        final View v;
        Integer[] matchIds, dataIds;
        String[] keys;

        if(forFolder) {
            dataIds = new Integer[] {
                    R.id.hall_folder_info_title_edit,
                    R.id.hall_folder_info_comment_edit
            };
            matchIds = new Integer[] {
                    R.id.hall_folder_info_title,
                    R.id.hall_folder_info_comment
            };
            keys = new String[] {
                    "title",
                    "comment"
            };
            v = LayoutInflater.from(context).inflate(R.layout.info_folder, null);
        } else {
            dataIds = new Integer[] {
                    R.id.hall_album_info_title_edit,
                    R.id.hall_album_info_artist_edit,
                    R.id.hall_album_info_genre_edit,
                    R.id.hall_album_info_album_year_edit,
                    R.id.hall_album_info_comment_edit
            };
            matchIds = new Integer[] {
                    R.id.hall_album_info_title,
                    R.id.hall_album_info_artist,
                    R.id.hall_album_info_genre,
                    R.id.hall_album_info_album_year,
                    R.id.hall_album_info_comment
            };
            keys = new String[] {
                    "title",
                    "artist",
                    "genre",
                    "album_year",
                    "comment"
            };
            v = LayoutInflater.from(context).inflate(R.layout.info_album, null);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        final EditText title, artist, genre, albumYear, comment;
        final TextView albums, pages, createdDate, createdTime, modifiedDate, modifiedTime;

        if(forFolder) {
            title = v.findViewById(R.id.hall_folder_info_title);
            comment = v.findViewById(R.id.hall_folder_info_comment);
            albums = v.findViewById(R.id.hall_folder_info_albums);
            pages = v.findViewById(R.id.hall_folder_info_pages);
            createdDate = v.findViewById(R.id.hall_folder_info_created_date);
            createdTime = v.findViewById(R.id.hall_folder_info_created_time);
            modifiedDate = v.findViewById(R.id.hall_folder_info_modified_date);
            modifiedTime = v.findViewById(R.id.hall_folder_info_modified_time);
            artist = null;
            genre = null;
            albumYear = null;

        } else {
            title = v.findViewById(R.id.hall_album_info_title);
            artist = v.findViewById(R.id.hall_album_info_artist);
            genre = v.findViewById(R.id.hall_album_info_genre);
            albumYear = v.findViewById(R.id.hall_album_info_album_year);
            comment = v.findViewById(R.id.hall_album_info_comment);
            pages = v.findViewById(R.id.hall_album_info_pages);
            createdDate = v.findViewById(R.id.hall_album_info_created_date);
            createdTime = v.findViewById(R.id.hall_album_info_created_time);
            modifiedDate = v.findViewById(R.id.hall_album_info_modified_date);
            modifiedTime = v.findViewById(R.id.hall_album_info_modified_time);
            albums = null;
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // An open infoCursor fills every field from its first row. Once a dismiss has
                // closed it, only the counts are refreshed, by walking adapter.cursor from its
                // first row and counting album and page rows; type 1473 is ignored.
                if(!infoCursor.isClosed()) {
                    infoCursor.moveToFirst();
                    if(forFolder) albums.setText("" + infoCursor.getInt(infoCursor.getColumnIndex("album_count")));

                    pages.setText("" + infoCursor.getInt(infoCursor.getColumnIndex("page_count")));
                    title.setText(infoCursor.getString(infoCursor.getColumnIndex("title")));
                    if (!forFolder) {
                        artist.setText(infoCursor.getString(infoCursor.getColumnIndex("artist")));
                        genre.setText(infoCursor.getString(infoCursor.getColumnIndex("genre")));
                        albumYear.setText(infoCursor.getString(infoCursor.getColumnIndex("album_year")));
                    }
                    comment.setText(infoCursor.getString(infoCursor.getColumnIndex("comment")));
                    createdDate.setText(infoCursor.getString(infoCursor.getColumnIndex("created_date")));
                    createdTime.setText(infoCursor.getString(infoCursor.getColumnIndex("created_time")));
                    modifiedDate.setText(infoCursor.getString(infoCursor.getColumnIndex("modified_date")));
                    modifiedTime.setText(infoCursor.getString(infoCursor.getColumnIndex("modified_time")));
                } else {

                    int albumCount = 0, pageCount = 0;
                    int typeColumn = adapter.cursor.getColumnIndex("type");
                    adapter.cursor.moveToFirst();
                    while(!adapter.cursor.isAfterLast()) {
                        switch(adapter.cursor.getInt(typeColumn)) {
                            case 1473:
                                break;
                            case LyricsContract.TYPE_ALBUM:
                                albumCount++;
                                break;
                            case LyricsContract.TYPE_PAGE:
                                pageCount++;
                                break;
                        }

                        adapter.cursor.moveToNext();
                    }
                    if(forFolder) albums.setText(albumCount + "");
                    pages.setText(pageCount + "");
                }
            }
        });

        final Button save = v.findViewById(R.id.hall_info_save);
        final Button done = v.findViewById(R.id.hall_info_done);

        //  paddings in dp: normal, editing, comment normal, comment editing; the last slot is the read position
        final int[] paddings = new int[] {4, 0, 2, 0, 6, 6, 6, 6, 5, 5, 5, 5, 8, 8, 8, 8, 0};

        for (int i = 0; i < dataIds.length; i++) {
            final EditText ed = v.findViewById(matchIds[i]);
            final int index = i;
            final View button = v.findViewById(dataIds[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The toggle's selected state is the edit mode. Leaving edit mode enables Save
                    // and records the field under its column key, so only fields that have left
                    // edit mode get saved.
                    boolean enterMode = !view.isSelected();

                    // paddings[16] picks which group of four values to read: 0 normal, 4 editing,
                    // 8 comment normal, 12 comment editing. Comment toggles start at 8, entering
                    // edit mode adds 4, and the post-increments read four consecutive slots.
                    // Example: entering edit on the comment gives 12, so all sides get 8 dp;
                    // leaving edit on the title reads slots 0 to 3, giving 4, 0, 2, 0. The slot is
                    // reset to 0 after each tap.
                    if(view.getId() == R.id.hall_album_info_comment_edit || view.getId() == R.id.hall_folder_info_comment_edit) paddings[16] = 8;

                    if(enterMode) {
                        ed.requestFocus();
                        paddings[16] += 4;
                    } else {
                        save.setEnabled(true);
                        contentValues.put(keys[index], ed.getText().toString());
                    }
                    ed.setPadding(
                            LyricsUtils.dpToPx(context, paddings[paddings[16]++]),
                            LyricsUtils.dpToPx(context, paddings[paddings[16]++]),
                            LyricsUtils.dpToPx(context, paddings[paddings[16]++]),
                            LyricsUtils.dpToPx(context, paddings[paddings[16]])
                    );

                    // The field is focusable only while editing, so it cannot be typed into
                    // otherwise.
                    ed.setFocusable(enterMode);
                    ed.setFocusableInTouchMode(enterMode);
                    ed.setSelected(enterMode);
                    view.setSelected(enterMode);

                    paddings[16] = 0;
                }
            });
        }

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The modification time and date are added to the recorded fields, which are then
                // written to the row with id current_id. A positive row count updates the labels,
                // updates the toolbar title if the title changed, raises do_refresh_hall and
                // closes the dialog. Zero rows shows a failure toast and keeps the edits.
                contentValues.put("modified_time", LyricsUtils.currentTime());
                contentValues.put("modified_date", LyricsUtils.getDateField("modified_day_name"));

                int count = context.getContentResolver().update(
                        LyricsContract.CONTENT_URI,
                        contentValues,
                        "_id=" + LyricsPreferences.preferences.getInt("current_id", 0),
                        null);

                if(count > 0) {
                    save.setEnabled(false);
                    modifiedTime.setText(contentValues.getAsString("modified_time"));
                    modifiedDate.setText(contentValues.getAsString("modified_date"));

                    String newTitle = contentValues.getAsString("title");
                    if(newTitle != null) {
                        titleView.setText(newTitle);
                    }

                    editor.putBoolean("do_refresh_hall", true);
                    editor.apply();
                    dialog.dismiss();
                } else {
                    Toast.makeText(context, R.string.couldnt_save, Toast.LENGTH_SHORT).show();
                }
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal drops unsaved edits, closes infoCursor and returns every field to read
                // mode with its normal padding. The last field, the comment, gets 5 dp on all
                // sides and the others 4, 0, 2, 0, matching the padding table.
                contentValues.clear();
                infoCursor.close();
                for (int i = 0; i < dataIds.length; i++) {
                    ImageView iv = v.findViewById(dataIds[i]);
                    EditText ed = v.findViewById(matchIds[i]);
                    if (i == dataIds.length - 1) {
                        ed.setPadding(
                                LyricsUtils.dpToPx(context, 5),
                                LyricsUtils.dpToPx(context, 5),
                                LyricsUtils.dpToPx(context, 5),
                                LyricsUtils.dpToPx(context, 5)
                        );
                    } else {
                        ed.setPadding(
                                LyricsUtils.dpToPx(context, 4),
                                LyricsUtils.dpToPx(context, 0),
                                LyricsUtils.dpToPx(context, 2),
                                LyricsUtils.dpToPx(context, 0)
                        );
                    }
                    ed.setFocusable(false);
                    ed.setFocusableInTouchMode(false);
                    ed.setSelected(false);
                    iv.setSelected(false);
                }
                save.setEnabled(false);
            }
        });
        return dialog;
    }

    /**
     * Builds both password dialogs with one builder; calling setView before the second create()
     * gives the change dialog its own view. The password is kept in preferences under the key
     * password. Setting it needs a non-empty value typed the same twice. Changing it also needs
     * the old value to equal the stored one.
     */
    public void setupPasswordDialogs() {

        View passSetView = getLayoutInflater().inflate(R.layout.password_set, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(passSetView);
        passwordSetDialog = builder.create();

        final EditText passwordInput = passSetView.findViewById(R.id.password_set_edittext);
        final EditText confirmInput = passSetView.findViewById(R.id.password_set_edittext_confirm);
        Button ok = passSetView.findViewById(R.id.password_set_btn_set);
        Button cancel = passSetView.findViewById(R.id.password_set_btn_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();
                String confirm = confirmInput.getText().toString();

                if(password.length() == 0) {
                    Toast.makeText(NoteBaseActivity.this, R.string.password_cant_be_empty, Toast.LENGTH_SHORT).show();
                } else if(password.equals(confirm)) {
                    editor.putString("password", password);
                    editor.apply();
                    passwordSetDialog.dismiss();
                    Toast.makeText(NoteBaseActivity.this, R.string.password_set, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(NoteBaseActivity.this, R.string.password_dont_match, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordSetDialog.dismiss();
            }
        });

        // Each dismiss, whether by button or after success, clears the typed fields so they do not
        // reappear on the next show.
        passwordSetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                passwordInput.setText(null);
                confirmInput.setText(null);
            }
        });

        View passChangeView = getLayoutInflater().inflate(R.layout.password_change, null);
        builder.setView(passChangeView);
        passwordChangeDialog = builder.create();

        final EditText oldPasswordInput = passChangeView.findViewById(R.id.password_change_old_password);
        final EditText newPasswordInput = passChangeView.findViewById(R.id.password_change_new_password);
        final EditText confirmNewInput = passChangeView.findViewById(R.id.password_change_new_password_confirm);
        Button change = passChangeView.findViewById(R.id.password_change_btn_change);
        Button cancelChange = passChangeView.findViewById(R.id.password_change_btn_cancel);

        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldPasswordInput.getText().toString();
                String newPassword = newPasswordInput.getText().toString();
                String confirmation = confirmNewInput.getText().toString();

                if(oldPassword.equals(LyricsPreferences.preferences.getString("password", ""))) {
                    if(newPassword.length() == 0) {
                        Toast.makeText(NoteBaseActivity.this, R.string.password_cant_be_empty, Toast.LENGTH_SHORT).show();
                    } else if(confirmation.equals(newPassword)) {
                        editor.putString("password", newPassword);
                        editor.apply();
                        passwordChangeDialog.dismiss();
                        Toast.makeText(NoteBaseActivity.this, R.string.password_changed, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NoteBaseActivity.this, R.string.password_dont_match, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(NoteBaseActivity.this, R.string.old_password_is_incorrect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancelChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordChangeDialog.dismiss();
            }
        });

        passwordChangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                oldPasswordInput.setText(null);
                newPasswordInput.setText(null);
                confirmNewInput.setText(null);
            }
        });
    }

    /**
     * Builds the unlock prompt. The right password just dismisses it. Cancel sets locked and calls
     * onBackPressed, which unwinds the overlays and leaves the screen. The back key and outside
     * touches cannot close it, so only these two buttons can. With no stored password, the
     * comparison with null is never true and only Cancel closes it.
     */
    public void showLockDialog() {
        View passLockView = getLayoutInflater().inflate(R.layout.password_lock, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(passLockView);
        passwordLockDialog = builder.create();

        final EditText password = passLockView.findViewById(R.id.password_input);
        Button lock = passLockView.findViewById(R.id.password_btn_lock);
        Button cancel = passLockView.findViewById(R.id.password_btn_cancel);
        lock.setText(getResources().getString(R.string.enter));

        lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(password.getText().toString().equals(LyricsPreferences.preferences.getString("password", null))) {
                    passwordLockDialog.dismiss();
                } else {
                    Toast.makeText(NoteBaseActivity.this, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        passwordLockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                password.setText(null);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordLockDialog.dismiss();
                locked = true; //  tells the following onBackPressed that the unlock was cancelled
                onBackPressed();
            }
        });
        passwordLockDialog.setCancelable(false);
        passwordLockDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * Builds the settings dialog and assigns the icons and labels that the colour, alignment, font
     * and width dialogs later update, so it must run before any of those is used. Each row shows
     * the saved default, falling back to a white page, left alignment, a black font, red chords,
     * the system font, the system size and 100% width.
     */
    public void showSettingsDialog() {
        View view = getLayoutInflater().inflate(R.layout.settings, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        settingsDialog = builder.create();

        pageColorIcon = view.findViewById(R.id.setting_page_color);
        textAlignIcon = view.findViewById(R.id.setting_text_align);
        fontColorIcon = view.findViewById(R.id.setting_font_color);
        chordColorIcon = view.findViewById(R.id.setting_chord_color);
        fontTypeView = view.findViewById(R.id.setting_font_type);
        fontSizeView = view.findViewById(R.id.setting_font_size);
        fontWidthView = view.findViewById(R.id.setting_font_width);

        pageColorIcon.setImageDrawable(new ColorDrawable(LyricsPreferences.preferences.getInt("default_page_color_1", TextColors.WHITE)));

        int alignment = LyricsPreferences.preferences.getInt("default_text_align", Gravity.LEFT);
        int id;
        switch(alignment) {
            case Gravity.CENTER_HORIZONTAL:
                id = R.drawable.ic_format_align_center_48dp;
                break;
            case Gravity.RIGHT:
                id = R.drawable.ic_format_align_right_48dp;
                break;
            default:
                id = R.drawable.ic_format_align_left_48dp;
        }
        textAlignIcon.setImageResource(id);

        fontColorIcon.setImageDrawable(new ColorDrawable(
                LyricsPreferences.preferences.getInt("default_font_color", TextColors.FONT_BLACK)
        ));
        chordColorIcon.setImageDrawable(new ColorDrawable(
                LyricsPreferences.preferences.getInt("default_chord_color", TextColors.FONT_RED)
        ));

        String fontType = LyricsPreferences.preferences.getString("default_font_type", "font_type_system");
        if(!fontType.equals("font_type_system")) fontTypeView.setTypeface(Typeface.createFromAsset(
                getAssets(), fontType
        ));

        // Size 0 means the system size: the label then shows it in dp, measured from the page
        // editor's field. Other sizes are shown truncated to an int.
        int fontSize = (int) LyricsPreferences.preferences.getFloat("default_font_size", 0);
        if(fontSize == 0) {
            EditText test = getLayoutInflater().inflate(R.layout.pagelyric_edittext, null).findViewById(R.id.lined_edittext);
            fontSizeView.setText(LyricsUtils.pxToDp(this, test.getTextSize()) + "");
        } else {
            fontSizeView.setText(fontSize + "");
        }

        int fontWidth = (int) (LyricsPreferences.preferences.getFloat("default_font_width", 1) * 100);
        fontWidthView.setText(fontWidth + "%");

        view.findViewById(R.id.setting_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsDialog.dismiss();
            }
        });
    }

    /**
     * Inserts a new album row at current_address with creation and modification stamps; an empty
     * title becomes the album label followed by the time and date. lastTapTime gets the creation
     * time, do_not_load is raised and loader 20 restarts; its result inserts the item into the
     * list.
     */
    public void showAlbumDialog() {
        View view = getLayoutInflater().inflate(R.layout.create_album, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        albumDialog = builder.create();

        final EditText title = view.findViewById(R.id.create_album_title);
        final EditText artist = view.findViewById(R.id.create_album_artist);
        final EditText genre = view.findViewById(R.id.create_album_genre);
        final EditText year = view.findViewById(R.id.create_album_album_year);
        final EditText comment = view.findViewById(R.id.create_album_comment);

        albumDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                title.requestFocus();
            }
        });

        view.findViewById(R.id.create_album_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContentValues contentValues = new ContentValues();

                contentValues.put("created", System.currentTimeMillis());
                contentValues.put("created_time", LyricsUtils.currentTime());
                contentValues.put("created_date", LyricsUtils.getDateField("created_day_name"));
                String title_ = title.getText().toString();
                contentValues.put("title", title_.isEmpty() ? (getString(R.string.album) + " " + LyricsUtils.currentTime() + " " + LyricsUtils.getDateField("created_date")) : title_);
                contentValues.put("genre", genre.getText().toString());
                contentValues.put("artist", artist.getText().toString());
                contentValues.put("album_year", year.getText().toString());
                contentValues.put("comment", comment.getText().toString());
                contentValues.put("type", LyricsContract.TYPE_ALBUM);
                contentValues.put("address", LyricsPreferences.preferences.getString("current_address", "/"));
                contentValues.put("modified_date", LyricsUtils.getDateField("modified_day_name"));
                contentValues.put("modified_time", LyricsUtils.currentTime());
                contentValues.put("modified", System.currentTimeMillis());


                NoteBaseActivity.this.getContentResolver().insert(
                        LyricsContract.CONTENT_URI,
                        contentValues
                );

                PageListAdapter2.lastTapTime = contentValues.getAsLong("created");

                editor.putBoolean("do_not_load", true);
                editor.apply();
                LoaderManager.getInstance(NoteBaseActivity.this).restartLoader(20, null, NoteBaseActivity.this);

                if(!LyricsPreferences.preferences.getString("current_address", "/").equals("/")) {
                    //  ask the provider to update the info of the current folder
                    contentValues.clear();
                    // This runs only away from the root: the custom update URI receives
                    // update_info_address set to the current address.
                    contentValues.put(
                            "update_info_address",
                            LyricsPreferences.preferences.getString("current_address", "/")
                    );
                    NoteBaseActivity.this.getContentResolver().update(
                            LyricsContract.CUSTOM_UPDATE_URI,
                            contentValues,
                            null,
                            null
                    );
                }

                albumDialog.dismiss();
            }
        });

        view.findViewById(R.id.create_album_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                albumDialog.dismiss();
            }
        });

        // The fields are cleared on every dismiss so the next album form starts empty.
        albumDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                title.setText(null);
                artist.setText(null);
                genre.setText(null);
                year.setText(null);
                comment.setText(null);
            }
        });
    }

    /**
     * Same flow as the album dialog, for a type 1473 row with only a title and a comment. It
     * restarts loader 19 and sends no info update.
     */
    public void showFolderDialog() {
        View view = getLayoutInflater().inflate(R.layout.create_folder, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(view);
        folderDialog = builder.create();

        final EditText title = view.findViewById(R.id.create_folder_title);
        final EditText comment = view.findViewById(R.id.create_folder_comment);

        folderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                title.requestFocus();
            }
        });

        view.findViewById(R.id.create_folder_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContentValues contentValues = new ContentValues();

                contentValues.put("created", System.currentTimeMillis());
                contentValues.put("created_time", LyricsUtils.currentTime());
                contentValues.put("created_date", LyricsUtils.getDateField("created_day_name"));
                String title_ = title.getText().toString();
                contentValues.put("title", title_.isEmpty() ? (getString(R.string.folder) + " " + LyricsUtils.currentTime() + " " + LyricsUtils.getDateField("created_date")) : title_);
                contentValues.put("comment", comment.getText().toString());
                contentValues.put("type", 1473);
                contentValues.put("address", LyricsPreferences.preferences.getString("current_address", "/"));
                contentValues.put("modified_date", LyricsUtils.getDateField("modified_day_name"));
                contentValues.put("modified_time", LyricsUtils.currentTime());
                contentValues.put("modified", System.currentTimeMillis());

                NoteBaseActivity.this.getContentResolver().insert(
                        LyricsContract.CONTENT_URI,
                        contentValues
                );

                PageListAdapter2.lastTapTime = contentValues.getAsLong("created");

                editor.putBoolean("do_not_load", true);
                editor.apply();
                LoaderManager.getInstance(NoteBaseActivity.this).restartLoader(19, null, NoteBaseActivity.this);

                folderDialog.dismiss();
            }
        });

        view.findViewById(R.id.create_folder_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                folderDialog.dismiss();
            }
        });

        folderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                title.setText(null);
                comment.setText(null);
            }
        });
    }

    /**
     * Relaunches the app. The package's launch intent, with clear-top, is wrapped in a
     * PendingIntent under request code 1001 that replaces any earlier one. An RTC alarm fires it
     * 100 ms later, and System.exit(0) ends the process right away. A null context, package
     * manager or launch intent, or any exception, is only logged, and the process keeps running.
     */
    public static void restartApp(Context context) {
        try
        {
            if (context != null)
            {
                PackageManager pm = context.getPackageManager();
                if (pm != null)
                {
                    final Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
                    if (intent != null)
                    {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        PendingIntent mPendingIntent = PendingIntent.getActivity(context, 1001, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                        System.exit(0);
                    }
                    else
                    {
                        Log.e("- - - - - - -restart- -", "Was not able to restart application, mStartActivity null");
                    }
                }
                else
                {
                    Log.e("- - - - - - -restart - ", "Was not able to restart application, PackageManager null");
                }
            }
            else
            {
                Log.e("- - - - - - -restart -", "Was not able to restart application, Context null");
            }
        }
        catch (Exception ex)
        {
            Log.e("- - - - - - -restart -", "Was not able to restart application");
        }
    }

    /**
     * menuHidden flips at once, not at the end of the animation, so touches and back presses
     * during the slide already see the new state. Showing makes the holder visible before the
     * slide starts; hiding leaves it visible until the end listener sets it gone.
     */
    public void toggleMenu() {
        if(menuHidden) {
            menuHolder.setVisibility(View.VISIBLE);
            menuAnimator.start();
            menuHidden = false;
        } else {
            menuAnimator.reverse();
            menuHidden = true;
        }
    }

    /**
     * Builds a generic single-choice dialog and returns it unshown. Child i gets values[i] as its
     * tag, so values needs one entry per child. A tap on a new option stores its tag under
     * prefKey, then restarts loader loaderId with callbacks. With restart false it calls
     * initLoader instead, which reuses an existing loader of that id and its data. The saved
     * value, defaulting to values[0], is pre-selected.
     */
    public AlertDialog createSelectorDialog(final NoteBaseActivity callbacks, int layoutId, int holderId, final String prefKey, String[] values, final int loaderId, final boolean restart) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(layoutId, null);
        //  a holder id of 0 means the inflated view itself holds the options
        final ViewGroup holder;
        if(holderId == 0) {
            holder = (ViewGroup) view;
        } else {
            holder = view.findViewById(holderId);
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // A one-slot array lets the anonymous listener update the selected index; it stays 0 when
        // no child matches the saved value.
        final int[] selected = new int[1];

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.indexOfChild(v);
                if(index != selected[0]) {
                    holder.getChildAt(selected[0]).setSelected(false);
                    selected[0] = index;
                    v.setSelected(true);
                    editor.putString(prefKey, v.getTag().toString());
                    editor.apply();
                    if(restart) {
                        LoaderManager.getInstance(NoteBaseActivity.this).restartLoader(loaderId, null, callbacks);
                    } else {
                        LoaderManager.getInstance(NoteBaseActivity.this).initLoader(loaderId, null, callbacks);
                    }
                }
            }
        };

        String savedValue = LyricsPreferences.preferences.getString(prefKey, values[0]);
        for (int i = 0; i < holder.getChildCount(); i++) {
            View child = holder.getChildAt(i);
            child.setTag(values[i]);
            child.setOnClickListener(listener);
            if(values[i].equals(savedValue)) {
                child.setSelected(true);
                selected[0] = i;
            }
        }
        return dialog;
    }

}
