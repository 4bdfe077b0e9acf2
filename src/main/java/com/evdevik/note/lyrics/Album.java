/*
 * Shows the pages of one album as a list or grid and lets the user change its view style, sort
 * order, sort field and grouping through dialogs. Group-by choices are written to the shared
 * preferences editor and followed by a loader restart. onCreateLoader reads these preferences to
 * choose the projected columns and the sort clause, and onLoadFinished reads them again to choose
 * the adapter and layout manager. Paste state arrives in the launching intent's extras and is
 * written back to preferences in handleBack. The do_not_load flag makes onLoadFinished pass a
 * result to the superclass instead of rebuilding the list.
 */
package com.evdevik.note.lyrics;

import static com.evdevik.note.lyrics.database.LyricsPreferences.editor;
import static com.evdevik.note.lyrics.database.LyricsPreferences.preferences;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.gridlayout.widget.GridLayout;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Activity for a single album's pages. It reads and replaces inherited fields such as adapter,
 * recyclerView, columns, sortOrder and the paste sets.
 */
public class Album extends NoteBaseActivity {

    /**
     * Assigned only in showGroupByDialog, so they stay null until that dialog has been built once.
     * onGroupByClick calls performClick on them to open the date-based choices.
     */
    SSpinner modifiedSpinner, createdSpinner;
    // Spinner selection callbacks that are still to be ignored
    int pendingSpinnerSkips = 2;
    /**
     * These dialogs are built on the first menu click and then cached, so later clicks only call
     * show().
     */
    AlertDialog viewStyleDialog;
    AlertDialog groupByDialog;
    AlertDialog sortOrderDialog;
    AlertDialog sortByDialog;
    /**
     * Scroll state of the outgoing layout manager. It is captured before the adapter is replaced
     * and restored onto the new one, so a reload keeps the list position.
     */
    Parcelable listState;
    /**
     * Extras of the launching intent. onCreate reads the title and the optional paste keys from
     * it.
     */
    Bundle intentExtras;

    /**
     * Rebuilds the list from a fresh cursor. When the cursor is null or do_not_load is set, the
     * superclass handles the result instead.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null && !preferences.getBoolean("do_not_load", false)) {
            if (this.adapter != null) {
                // Taken only when an adapter already exists, which means this is a reload. On the
                // first load there is no earlier position to keep.
                listState = recyclerView.getLayoutManager().onSaveInstanceState();
            }

            // Grouping on picks PageListAdapter and grouping off picks PageAdapter. A new adapter
            // is built on every load rather than the cursor being swapped.
            if (preferences.getBoolean("is_album_group_by_on", false)) {
                this.adapter = new PageListAdapter(this, data);
            } else {
                this.adapter = new PageAdapter(this, data);
            }

            // Paste selections are copied into the new adapter before it is attached, so they
            // survive every reload and not only the first.
            if (preferences.getBoolean("is_paste_on", false) && this.pasteIds.size() > 0) {
                adapter.selectionMode = true;
                adapter.selectedIds = this.pasteIds;
                adapter.selectedAddresses = this.pasteAddresses;
            }

            // A smallest width below 720dp counts as a small screen. For the detail style, 600dp
            // in landscape passes the 480dp landscape test and gets two columns, 600dp in portrait
            // gets one vertical list, and 800dp gets two columns in either orientation.
            boolean isSmallScreen = LyricsUtils.getSmallestScreenWidthDp(this) < 720;
            switch (preferences.getString("album_view_style", "")) {
                case "album_view_style_detail":
                    if (LyricsUtils.getSmallestScreenWidthDp(this) >= 480 && LyricsUtils.isLandscape(this)) {
                        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    } else if (!isSmallScreen) {
                        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                                LinearLayoutManager.VERTICAL, false));
                    }
                    break;
                case "album_view_style_grid":
                    // Both grid styles take their column counts from integer resources, so the
                    // counts can vary by resource qualifier.
                    recyclerView.setLayoutManager(new GridLayoutManager(this,
                            getResources().getInteger(R.integer.recyclerview_coloumn_count_least)));
                    break;
                case "album_view_style_grid_simple":
                    recyclerView.setLayoutManager(new GridLayoutManager(this,
                            getResources().getInteger(R.integer.recyclerview_coloumn_count_most)));
                    break;
                case "album_view_style_list":
                // An unknown or unset style falls through to the list layout. That layout becomes
                // a two-column grid only on a large screen in landscape.
                default:
                    if (!isSmallScreen && LyricsUtils.isLandscape(this)) {
                        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
                    } else {
                        recyclerView.setLayoutManager(new LinearLayoutManager(this,
                                LinearLayoutManager.VERTICAL, false));
                    }
                    break;
            }
            recyclerView.setAdapter(this.adapter);

            // enterPasteMode runs only after setAdapter, once the adapter is attached to the view.
            if (preferences.getBoolean("is_paste_on", false) && this.pasteIds.size() > 0) {
                this.adapter.enterPasteMode(this.pasteLabel);
            }

            // This must come after the new layout manager is set. Otherwise the saved state would
            // go to the manager being replaced.
            if (listState != null) {
                recyclerView.getLayoutManager().onRestoreInstanceState(listState);
            }
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentExtras = getIntent().getExtras();
        this.titlebarImage.setImageResource(R.drawable.icon_album);
        this.titleView.setText(intentExtras.getString("title"));

        // The paste payload is read only when paste_key_text is present. The id and address lists
        // are then copied into sets.
        if (intentExtras.getString("paste_key_text") != null) {
            this.pasteIds = new HashSet<>(intentExtras.getStringArrayList("paste_key_id"));
            this.pasteAddresses = new HashSet<>(intentExtras.getStringArrayList("paste_key_album_count"));
            this.pasteLabel = intentExtras.getString("paste_key_text");
        }

        // With no paste ids, stale selection and paste flags are cleared, so onLoadFinished does
        // not enter paste mode.
        if (this.pasteIds.size() == 0) {
            editor.putBoolean("is_selection_on", false);
            editor.putBoolean("is_paste_on", false);
        }
        // Search is always off here, so onCreateLoader takes the createLoader path.
        editor.putBoolean("is_search_on", false);
        editor.apply();

        // Two pages of menu content: the album actions and the settings layout.
        this.setFragments(new Fragment[]{
                LayoutFragment.newInstance(R.layout.album_menu_actions),
                LayoutFragment.newInstance(R.layout.hall_menu_settings)});

        // Id 1 is not among the ids that onCreateLoader passes straight to the superclass, so this
        // load builds the album query from preferences.
        LoaderManager.getInstance(this).initLoader(1, null, this);

        fabMenu.setVisibility(View.GONE);
        addPageFab.setVisibility(View.VISIBLE);

        // The add button opens the page editor without waiting for a result. onResume reloads only
        // when do_refresh_album has been set.
        addPageFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Album.this, PageLyric.class));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMenuItemClick(View view) {
        super.onMenuItemClick(view);
        switch (view.getId()) {
            case R.id.album_menu_action_info: {
                // The first click creates the info dialog and sets do_not_load, so the load from
                // restartLoader(13) goes to the superclass instead of replacing the page list. Id
                // 13 is also one of the ids onCreateLoader hands to the superclass. Later clicks
                // only reshow the cached dialog.
                if (this.nameDialog == null) {
                    this.nameDialog = showInfoDialog(this, false);

                    editor.putBoolean("do_not_load", true);
                    editor.apply();
                    LoaderManager.getInstance(this).restartLoader(13, null, this);
                } else {
                    this.nameDialog.show();
                }
                break;
            }

            case R.id.album_menu_action_select:
                addPageFab.setVisibility(View.GONE);
                break;

            case R.id.album_menu_action_viewstyle: {
                if (this.viewStyleDialog == null) {
                    // These strings are the values the dialog can store under album_view_style.
                    // onLoadFinished and onCreateLoader match on the same strings.
                    String viewStyles[] = {"album_view_style_list", "album_view_style_detail",
                            "album_view_style_grid_simple", "album_view_style_grid"};
                    this.viewStyleDialog = createSelectorDialog(this,
                            R.layout.album_dialog_view_style,
                            R.id.album_dialog_view_style_container,
                            "album_view_style",
                            viewStyles,
                            10, true);
                }
                this.viewStyleDialog.show();
                break;
            }
            case R.id.album_menu_action_groupby: {
                if (this.groupByDialog == null) {
                    // showGroupByDialog assigns groupByDialog, so show() below always has a dialog
                    // to show.
                    this.showGroupByDialog();
                }
                this.groupByDialog.show();
                break;
            }
            case R.id.album_menu_action_sortorder: {
                if (this.sortOrderDialog == null) {
                    // onCreateLoader appends asc or desc after a column name to form the sort
                    // clause.
                    String orders[] = {"asc", "desc"};
                    this.sortOrderDialog = createSelectorDialog(this, R.layout.hall_dialog_sort_order,
                            0,
                            "album_sort_order",
                            orders,
                            12, true);
                }
                this.sortOrderDialog.show();
                break;
            }
            case R.id.album_menu_action_sortby: {
                if (this.sortByDialog == null) {
                    // onCreateLoader maps these values to a sort column. With grouping on, only
                    // album_sort_by_letters_count changes the query, by adding the letters_count
                    // column.
                    String sortBy[] = {"album_sort_by_name", "album_sort_by_letters_count",
                            "album_sort_by_created", "album_sort_by_modified"};
                    this.sortByDialog = createSelectorDialog(this,
                            R.layout.album_dialog_sort_by,
                            R.id.album_dialog_sort_by_container,
                            "album_sort_by",
                            sortBy,
                            11, true);
                }
                this.sortByDialog.show();
                break;
            }
            default:

                break;
        }
    }

    @Override
    public boolean handleBack() {
        if (super.handleBack()) {
            return true;
        }
        // In paste mode the chosen ids, addresses and label text are stored as preferences,
        // because no intent carries them any longer.
        if (adapter.pasteMode) {
            editor.putStringSet("paste_key_id", adapter.selectedIds);
            editor.putStringSet("paste_key_album_count", this.adapter.selectedAddresses);
            editor.putString("paste_key_text", this.adapter.pasteText.getText().toString());
            editor.apply();
        }

        if (NoteBaseActivity.locked) {
            NoteBaseActivity.locked = false;
        }

        // Coming from search resets the address to the root instead of stepping up one level.
        if (preferences.getBoolean("entered_from_search", false)) {
            editor.putString("current_address", "/");
            editor.putBoolean("entered_from_search", false);
        } else {
            String currentAddress = preferences.getString("current_address", "/");

            if (!currentAddress.equals("/")) {
                // Steps up one level on a path that ends in '/'. For example, "/a/b/" becomes
                // "/a/b" after the first cut, then "/a/" by keeping everything up to and including
                // the last remaining slash.
                currentAddress = currentAddress.substring(0, currentAddress.lastIndexOf('/'));
                editor.putString("current_address",
                        currentAddress.substring(0, currentAddress.lastIndexOf('/') + 1));
            }
        }
        editor.putInt("current_type", 1473);
        editor.apply();
        return false;
    }

    @Override
    protected void onResume() {
        // The flag is cleared before the restart, so it causes only one reload.
        if (preferences.getBoolean("do_refresh_album", false)) {
            editor.putBoolean("do_refresh_album", false);
            editor.apply();
            LoaderManager.getInstance(this).restartLoader(18, null, this);
        }

        super.onResume();
    }

    /**
     * Color and first-letter choices are written directly. The date options only open their
     * spinner and return, and onGroupBySpinnerChanged writes the value through the spinner
     * callback.
     */
    public void onGroupByClick(View v, final ViewGroup root) {
        String groupBy = preferences.getString("album_group_by", "");
        switch (v.getId()) {
            case R.id.album_dialog_group_by_color:
                editor.putString("album_group_by", "album_group_by_color");
                editor.apply();
                break;
            case R.id.album_dialog_group_by_first_letter:
                editor.putString("album_group_by", "album_group_by_first_letter");
                editor.apply();
                break;
            case R.id.album_dialog_group_by_date_created:
                createdSpinner.performClick();
                return;
            case R.id.album_dialog_group_by_date_modified:
                modifiedSpinner.performClick();
                return;
        }

        // The option is highlighted and the list reloaded only when the stored value changed, so
        // tapping the option already selected does nothing. The old value is used as the fallback,
        // so an unset key also counts as unchanged.
        if (!groupBy.equals(preferences.getString("album_group_by", groupBy))) {
            this.selectOnly(v, root);
            LoaderManager.getInstance(this).restartLoader(6, null, this);
        }
    }

    /**
     * Positions 0, 1 and 2 map to day, month and year for the spinner that fired. Any other
     * position or spinner id leaves the stored value as it was, and the change test below then
     * skips the reload.
     */
    public void onGroupBySpinnerChanged(int id, int position, final View layout, final ViewGroup root) {
        String groupBy = preferences.getString("album_group_by", "");

        if (id == R.id.album_dialog_group_by_spinner_crt) {
            switch (position) {
                case 0:
                    editor.putString("album_group_by", "album_group_by_created_day");
                    break;
                case 1:
                    editor.putString("album_group_by", "album_group_by_created_month");
                    break;
                case 2:
                    editor.putString("album_group_by", "album_group_by_created_year");
                    break;
                default:
                    break;
            }
        } else if (id == R.id.album_dialog_group_by_spinner_mdf) {
            switch (position) {
                case 0:
                    editor.putString("album_group_by", "album_group_by_modified_day");
                    break;
                case 1:
                    editor.putString("album_group_by", "album_group_by_modified_month");
                    break;
                case 2:
                    editor.putString("album_group_by", "album_group_by_modified_year");
                    break;
                default:
                    break;
            }
        }
        editor.apply();
        if (!groupBy.equals(preferences.getString("album_group_by", groupBy))) {
            this.selectOnly(layout, root);
            LoaderManager.getInstance(this).restartLoader(6, null, this);
        }
    }

    /**
     * Builds the group-by dialog and wires up the switch, the four option layouts and the two date
     * spinners. It then sets those widgets to match the stored preferences.
     */
    public void showGroupByDialog() {
        View container = getLayoutInflater().inflate(R.layout.album_dialog_group_by, null);
        AlertDialog.Builder groupByBuilder = new AlertDialog.Builder(this);

        groupByBuilder.setView(container);
        this.groupByDialog = groupByBuilder.create();
        final GridLayout gridLayout = container.findViewById(R.id.album_dialog_group_by_gridlay);
        final FrameLayout overlay = container.findViewById(R.id.album_dialog_group_by_overlay);
        final SwitchCompat groupBySwitch = container.findViewById(R.id.album_dialog_group_by_switch);
        final LinearLayout firstLetterLayout = container.findViewById(R.id.album_dialog_group_by_first_letter);
        final LinearLayout colorLayout = container.findViewById(R.id.album_dialog_group_by_color);
        final LinearLayout createdLayout = container.findViewById(R.id.album_dialog_group_by_date_created);
        final LinearLayout modifiedLayout = container.findViewById(R.id.album_dialog_group_by_date_modified);

        groupBySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The overlay is visible while grouping is off. Each toggle stores the flag and
                // restarts loader 6, so onCreateLoader and onLoadFinished pick up the new mode.
                overlay.setVisibility((isChecked ? View.GONE : View.VISIBLE));
                editor.putBoolean("is_album_group_by_on", isChecked);
                editor.apply();
                LoaderManager.getInstance(Album.this).restartLoader(6, null, Album.this);
            }
        });

        View.OnClickListener layoutClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onGroupByClick(v, gridLayout);
            }
        };

        colorLayout.setOnClickListener(layoutClick);
        firstLetterLayout.setOnClickListener(layoutClick);
        createdLayout.setOnClickListener(layoutClick);
        modifiedLayout.setOnClickListener(layoutClick);

        this.modifiedSpinner = container.findViewById(R.id.album_dialog_group_by_spinner_mdf);
        this.createdSpinner = container.findViewById(R.id.album_dialog_group_by_spinner_crt);
        // One listener serves both spinners. The parent id tells which spinner fired, and the
        // matching option layout is passed on for highlighting. Callbacks are dropped while
        // pendingSpinnerSkips is positive, so those from setup do not count as user choices.
        AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (Album.this.pendingSpinnerSkips > 0) {
                    Album.this.pendingSpinnerSkips--;
                } else {
                    Album.this.onGroupBySpinnerChanged(parent.getId(), position, ((parent.getId() ==
                            Album.this.createdSpinner.getId()) ? createdLayout : modifiedLayout), gridLayout);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };
        this.modifiedSpinner.setOnItemSelectedListener(itemSelectedListener);
        this.createdSpinner.setOnItemSelectedListener(itemSelectedListener);

        // A single adapter is shared by both spinners, so they list the same entries.
        List<String> spinnerArray = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(R.array.group_by_spinner_list))
        );

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_tv, spinnerArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.modifiedSpinner.setAdapter(adapter);
        this.createdSpinner.setAdapter(adapter);

        boolean isAlbumGroupByOn = preferences.getBoolean("is_album_group_by_on", false);
        overlay.setVisibility(isAlbumGroupByOn ? View.GONE : View.VISIBLE);
        // If this changes the switch's state, the listener registered above fires and restarts
        // loader 6 as well.
        groupBySwitch.setChecked(isAlbumGroupByOn);

        // Maps the stored group-by value to the option layout to highlight and, for date
        // groupings, to a spinner position. For example, album_group_by_created_month gives layout
        // 2 and position 1, so the created option is highlighted and its spinner set to 1. An
        // unknown value leaves checkLayout at -1 and falls to the first-letter default.
        String groupByValue = preferences.getString("album_group_by", "album_group_by_first_letter");
        int spinnerPosition = -1;
        int checkLayout = -1;
        switch (groupByValue) {
            case "album_group_by_first_letter":
                checkLayout = 7;
                break;
            case "album_group_by_color":
                checkLayout = 0;
                break;
            case "album_group_by_created_day":
                checkLayout = 1;
                spinnerPosition = 0;
                break;
            case "album_group_by_modified_day":
                checkLayout = 4;
                spinnerPosition = 0;
                break;
            case "album_group_by_created_month":
                checkLayout = 2;
                spinnerPosition = 1;
                break;
            case "album_group_by_modified_month":
                checkLayout = 5;
                spinnerPosition = 1;
                break;
            case "album_group_by_created_year":
                checkLayout = 3;
                spinnerPosition = 2;
                break;
            case "album_group_by_modified_year":
                checkLayout = 6;
                spinnerPosition = 2;
                break;
        }

        switch (checkLayout) {
            case 0:
                this.selectOnly(colorLayout, gridLayout);
                break;
            case 1:
            case 2:
            case 3:
                this.selectOnly(createdLayout, gridLayout);
                // The spinner's one first-layout callback, counted in the initial two, reports this
                // position. Only a position already selected (0 after setAdapter) makes SSpinner fire
                // one more, so only then is the skip count raised before setSelection.
                if (spinnerPosition == this.createdSpinner.getSelectedItemPosition()) this.pendingSpinnerSkips++;
                this.createdSpinner.setSelection(spinnerPosition, true);
                break;
            case 4:
            case 5:
            case 6:
                this.selectOnly(modifiedLayout, gridLayout);
                if (spinnerPosition == this.modifiedSpinner.getSelectedItemPosition()) this.pendingSpinnerSkips++;
                this.modifiedSpinner.setSelection(spinnerPosition, true);
                break;
            case 7:
            default:
                this.selectOnly(firstLetterLayout, gridLayout);
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        switch (id) {
            case 22: case 13: case 16: case 17: case 23: case 24:
                return super.onCreateLoader(id, bundle);
        }

        // The return value is discarded here. The inherited columns, selection and selectionArgs
        // fields are what the code below reads and extends.
        super.onCreateLoader(id, bundle);
        sortOrder = preferences.getString("album_sort_order", "asc");

        // Every style except the list also loads the detail column
        if (!preferences.getString("album_view_style", "").equals("album_view_style_list")) {
            this.columns.add("detail");
        }

        // With grouping on, rows are ordered by the group column alone. For example,
        // album_group_by_created_month with desc adds created_month_name and created_month and
        // sets sortOrder to "created_month desc". An unknown value falls to first_char.
        if (preferences.getBoolean("is_album_group_by_on", false)) {
            int sortPosition = -1;
            switch (preferences.getString("album_group_by", "album_group_by_first_letter")) {
                case "album_group_by_first_letter":
                default:
                    this.columns.add("first_char");
                    sortOrder = "first_char " + sortOrder;
                    break;
                case "album_group_by_color":
                    this.columns.add("page_color_name");
                    sortOrder = "page_color_name " + sortOrder;
                    break;
                case "album_group_by_modified_year":
                    this.columns.add("modified_year");
                    sortOrder = "modified_year " + sortOrder;
                    break;
                case "album_group_by_created_year":
                    this.columns.add("created_year");
                    sortOrder = "created_year " + sortOrder;
                    break;
                case "album_group_by_modified_month":
                    this.columns.add("modified_month_name");
                    this.columns.add("modified_month");
                    sortOrder = "modified_month " + sortOrder;
                    break;
                case "album_group_by_created_month":
                    this.columns.add("created_month_name");
                    this.columns.add("created_month");
                    sortOrder = "created_month " + sortOrder;
                    break;
                case "album_group_by_modified_day":
                    this.columns.add("modified_day_name");
                    this.columns.add("modified_day");
                    sortOrder = "modified_day " + sortOrder;
                    break;
                case "album_group_by_created_day":
                    this.columns.add("created_day_name");
                    this.columns.add("created_day");
                    sortOrder = "created_day " + sortOrder;
                    break;
            }
            // Here the sort-by choice does not reach the sort clause. It only decides whether
            // letters_count is projected.
            switch (preferences.getString("album_sort_by", "album_sort_by_name")) {
                case "album_sort_by_name":
                    sortPosition = 3;
                    break;
                case "album_sort_by_created":
                    sortPosition = 1;
                    break;
                case "album_sort_by_modified":
                    sortPosition = 2;
                    break;
                case "album_sort_by_letters_count":
                    sortPosition = 0;
                    break;
            }

            if (sortPosition == 0) {
                this.columns.add("letters_count");
            }
        } else {
            int sortPosition = -1;
            switch (preferences.getString("album_sort_by", "album_sort_by_name")) {
                case "album_sort_by_name":
                    sortPosition = 3;
                    break;
                case "album_sort_by_created":
                    sortPosition = 1;
                    break;
                case "album_sort_by_modified":
                    sortPosition = 2;
                    break;
                case "album_sort_by_letters_count":
                    sortPosition = 0;
                    break;
            }
            // Position 0 sorts by letters_count, 1 by created, 2 by modified, and 3 or an unknown
            // value by title. For example, album_sort_by_modified with asc yields "modified asc".
            if (sortPosition != 0) {
                if (sortPosition != 1) {
                    if (sortPosition != 2) {
                        sortOrder = "title " + sortOrder;
                    } else {
                        sortOrder = "modified " + sortOrder;
                    }
                } else {
                    sortOrder = "created " + sortOrder;
                }
            } else {
                this.columns.add("letters_count");
                sortOrder = "letters_count " + sortOrder;
            }
        }

        // A search uses a plain CursorLoader. Otherwise the loader from createLoader is
        // started at once with forceLoad.
        if (preferences.getBoolean("is_search_on", false)) {
            return new CursorLoader(this, LyricsContract.CONTENT_URI,
                    this.columns.toArray(new String[this.columns.size()]),
                    this.selection, this.selectionArgs, sortOrder);
        } else {
            Loader<Cursor> album_page_loader = createLoader(this,
                    LyricsContract.CONTENT_URI,
                    this.columns.toArray(new String[this.columns.size()]),
                    this.selection, this.selectionArgs, sortOrder);

            album_page_loader.forceLoad();
            return album_page_loader;
        }
    }
}
