/*
 * Shows the app's top-level list of stored items, either at the root address "/" or inside one
 * folder, and lets the user change how that list is sorted, viewed and laid out. Navigation state
 * lives in LyricsPreferences under current_address and current_id, and that state decides which
 * loader id is restarted and which labels appear. Menu clicks open dialogs that are built once,
 * then reused. Those dialogs write preferences and restart loaders. onLoadFinished rebuilds the
 * adapter and layout manager on each delivery and restores a separate scroll position for the root
 * and for a folder, unless the do_not_load flag marks the delivery as data for a dialog.
 * handleBack leaves a folder by resetting the address to "/" and reloading the root list.
 */
package com.evdevik.note.lyrics;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.fcm.FCMHandlingActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;

/**
 * Builds on NoteBaseActivity and uses its adapter, recyclerView, columns, selection, paste sets,
 * title views and fabs, so loader ids and preference flags here must match what that base class
 * expects.
 */
public class Hall extends NoteBaseActivity {
    /**
     * Each dialog stays null until its menu item is first clicked, then it is created once and
     * reused for later clicks.
     */
    AlertDialog viewDialog, sortByDialog, sortOrderDialog, layoutOrderDialog, layoutDialog;
    /**
     * restoringFolder is true only from onCreate's folder restore until the first cursor in
     * onLoadFinished.
     * dialogNeedsReload, when true, makes the next folder info click reload 13 instead of
     * reshowing nameDialog.
     */
    boolean restoringFolder, dialogNeedsReload;
    /**
     * Static, so the value outlives an activity recreation; onCreate's folder restore and the
     * loader 14 branch of onLoadFinished both read it to set the title.
     */
    static String folderTitle;
    /**
     * The root and the folder keep separate states, so returning to the root puts the list back
     * where it was rather than where the folder list was.
     */
    Parcelable rootScrollState, folderScrollState;

    /**
     * The six listed ids are returned straight from the base class. Any other id runs the base
     * call first, then appends the detail and date columns to the shared columns list and builds
     * its own loader with this class's sort order.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // these loaders are created by the base class alone
        switch (id) {
            case 22:
            case 13:
            case 16:
            case 17:
            case 23:
            case 24:
                return super.onCreateLoader(id, args);
        }

        // The base loader returned here is discarded; only the call's effect on the shared fields
        // is used.
        super.onCreateLoader(id, args);

        columns.add("detail");
        columns.add("created_time");
        columns.add("created_date");
        columns.add("modified_time");
        columns.add("modified_date");

        // Builds "<column> <direction>", e.g. hall_sort_order "desc" with hall_sort_by
        // "hall_sort_by_modified" gives "modified desc". An empty or unknown sort key falls back
        // to title, so with no saved preferences the result is "title asc".
        sortOrder = LyricsPreferences.preferences.getString("hall_sort_order", "asc");
        switch (LyricsPreferences.preferences.getString("hall_sort_by", "")) {
            case "hall_sort_by_created":
                sortOrder = "created " + sortOrder;
                break;
            case "hall_sort_by_modified":
                sortOrder = "modified " + sortOrder;
                break;
            default:
                sortOrder = "title " + sortOrder;
                break;
        }

        Loader<Cursor> cursorLoader = createLoader(this, LyricsContract.CONTENT_URI,
                columns.toArray(new String[columns.size()]), selection, selectionArgs, sortOrder);
        // forceLoad starts the query at once instead of waiting for the loader manager to start
        // it.
        cursorLoader.forceLoad();

        return cursorLoader;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // An intent carrying exit=true finishes this activity.
        if (intent.getBooleanExtra("exit", false)) {
            finish();
        }

        // Two menu pages are installed, one for actions and one for settings; their views are the
        // ones onMenuItemClick receives.
        setFragments(new Fragment[] {
                LayoutFragment.newInstance(R.layout.hall_menu_actions),
                LayoutFragment.newInstance(R.layout.hall_menu_settings) });

        // set defaults
        LyricsPreferences.editor.putBoolean("is_search_on", false);
        LyricsPreferences.editor.putBoolean("is_selection_on", false);
        LyricsPreferences.editor.putBoolean("is_paste_on", false);
        LyricsPreferences.editor.putBoolean("do_not_load", false);
        LyricsPreferences.editor.putBoolean("do_refresh_hall", false);
        LyricsPreferences.editor.putBoolean("do_refresh_album", false);
        LyricsPreferences.editor.putBoolean("do_refresh_insert", false);
        // Every mode flag above is reset on each creation, so a search, selection or paste state
        // from an earlier instance never carries over.
        LyricsPreferences.editor.putInt("current_type", 1473);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the reads further down already see these values.
        LyricsPreferences.editor.apply();

        // restore last location
        if (savedInstanceState != null && !LyricsPreferences.preferences.getString("current_address",
                "/").equals("/")) {
            // A folder is reloaded only on recreation with a non-root address. The title comes
            // from the static folderTitle, and restoringFolder tells onLoadFinished to skip the
            // root scroll restore once.
            LoaderManager.getInstance(this).initLoader(14, null, this);
            titlebarImage.setImageResource(R.drawable.icon_folder);
            titleView.setText(folderTitle);
            restoringFolder = true;
        } else {
            // On a first start, or when the saved address is the root, the location is reset to
            // "/" with id 0 and the root list is loaded through loader 1.
            LyricsPreferences.editor.putString("current_address", "/");
            LyricsPreferences.editor.putInt("current_id", 0);
            LyricsPreferences.editor.apply();
            LoaderManager.getInstance(this).initLoader(1, null, this);
        }

        // testing fcm
        FirebaseMessaging.getInstance().subscribeToTopic("fcm_topic_test");
        final Bundle fcmBundle = getIntent().getExtras();
        // When the launch extras carry is_fcm equal to "fcm_yes", all of the extras are forwarded
        // unchanged to FCMHandlingActivity, which is started on top of this one.
        if (fcmBundle != null) {
            String whoStarted = fcmBundle.getString("is_fcm");
            if (whoStarted != null && whoStarted.equals("fcm_yes")) {
                Intent fcmIntent = new Intent(this, FCMHandlingActivity.class);
                fcmIntent.putExtras(fcmBundle);
                startActivity(fcmIntent);
            }
        }
        // The instance id request only logs whether it succeeded; the result itself is not kept.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            Log.e("iiiiiiiiiiiiiiiiiiiii", "getInstanceId failed" + task.getException());
                            return;
                        }

                        Log.e("iiiiiiiiiiiiiiiiiiiii", "getInstanceId successful");
                    }
                });
    }

    @Override
    public void onMenuItemClick(View menuItemView) {
        // The base class handles the click first, and the switch below adds only the hall-specific
        // items.
        super.onMenuItemClick(menuItemView);

        switch (menuItemView.getId()) {
            case R.id.hall_menu_action_layout:
                if (layoutDialog == null) {
                    createLayoutDialog();
                }

                layoutDialog.show();
                break;
            case R.id.hall_menu_action_view:
                if (viewDialog == null) {
                    createViewDialog();
                }

                viewDialog.show();
                break;
            case R.id.hall_menu_action_sort_by:
                if (sortByDialog == null) {
                    // The key hall_sort_by and its three values are the same ones onCreateLoader
                    // switches on to pick the sort column.
                    sortByDialog = createSelectorDialog(this, R.layout.hall_dialog_sort_by, 0,
                            "hall_sort_by", new String[]{"hall_sort_by_name",
                                    "hall_sort_by_created", "hall_sort_by_modified"},
                            3, true);
                }

                sortByDialog.show();
                break;
            case R.id.hall_menu_action_sort_order:
                if (sortOrderDialog == null) {
                    // The stored "asc" or "desc" is appended as-is after the column name in
                    // onCreateLoader.
                    sortOrderDialog = createSelectorDialog(this, R.layout.hall_dialog_sort_order, 0,
                            "hall_sort_order", new String[] {"asc", "desc"}, 8, true);
                }

                sortOrderDialog.show();
                break;

            case R.id.hall_menu_action_layout_order:
                if (layoutOrderDialog == null) {
                    layoutOrderDialog = createSelectorDialog(this, R.layout.hall_dialog_layout_order, 0,
                            "hall_layout_sort", new String[] {
                            "hall_layout_sort_folder", "hall_layout_sort_page" }, 7, true);
                    // update labels on account of current address
                    layoutOrderDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            if (LyricsPreferences.preferences.getString("current_address",
                                    "/").equals("/")) {
                                // The dialog passed to onShow is the AlertDialog built by
                                // createSelectorDialog, so this cast holds.
                                AppCompatDialog orderDialog = (AlertDialog) dialog;
                                ((ImageView) orderDialog.findViewById(R.id.hall_dialog_layout_order_img_folder))
                                        .setImageResource(R.drawable.ic_folder);
                                ((TextView)
                                        orderDialog.findViewById(R.id.hall_dialog_layout_order_tv_folder))
                                        .setText(getResources().getString(R.string.folder_first));
                            } else {
                                AppCompatDialog orderDialog = (AlertDialog) dialog;
                                ((ImageView) orderDialog.findViewById(R.id.hall_dialog_layout_order_img_folder))
                                        .setImageResource(R.drawable.ic_album);
                                ((TextView)
                                        orderDialog.findViewById(R.id.hall_dialog_layout_order_tv_folder))
                                        .setText(getResources().getString(R.string.album_first));
                            }
                        }
                    });
                }

                layoutOrderDialog.show();
                break;

            case R.id.hall_menu_action_info:
                // At the root, the info dialog's counts come from loader 22; inside a folder,
                // nameDialog is filled from loader 13.
                if (LyricsPreferences.preferences.getString("current_address",
                        "/").equals("/")) {
                    // createInfoDialog assigns homeInfoDialog, so it is built once and reused.
                    if (homeInfoDialog == null) {
                        createInfoDialog();
                    }
                    // do_not_load is set before loading 22, so the delivered cursor skips the list
                    // rebuild in onLoadFinished.
                    LyricsPreferences.editor.putBoolean("do_not_load", true);
                    LyricsPreferences.editor.apply();
                    // The dialog itself is not shown here; this only triggers the reload whose
                    // cursor goes to the base class.
                    LoaderManager.getInstance(this).restartLoader(22, null, this);
                } else {
                    // The first click inside a folder builds nameDialog and loads its data. Later
                    // clicks only reshow it, unless dialogNeedsReload asks for one fresh load,
                    // which is cleared before restarting.
                    if (nameDialog == null) {
                        nameDialog = showInfoDialog(this, true);
                        LyricsPreferences.editor.putBoolean("do_not_load", true);
                        LyricsPreferences.editor.apply();
                        LoaderManager.getInstance(this).restartLoader(13, null, this);
                    } else {
                        if (dialogNeedsReload) {
                            dialogNeedsReload = false;
                            LyricsPreferences.editor.putBoolean("do_not_load", true);
                            LyricsPreferences.editor.apply();
                            LoaderManager.getInstance(this).restartLoader(13, null, this);
                        } else {
                            nameDialog.show();
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor, or one requested for a dialog while do_not_load is set, goes to the base
        // class and leaves the visible list untouched.
        if (data == null  || LyricsPreferences.preferences.getBoolean("do_not_load", false)) {
            super.onLoadFinished(loader, data);
            return;
        }

        // Save the scroll position of the list about to be replaced. Nothing is saved when there
        // is no adapter yet, or right after handleBack set skipScrollSave, so the folder's
        // position is never stored as the root position.
        if (adapter == null || skipScrollSave) {
            skipScrollSave = false;
        } else if (folderShown) {
            // folder scroll pos
            folderScrollState = recyclerView.getLayoutManager().onSaveInstanceState();
        } else {
            // root scroll pos
            rootScrollState = recyclerView.getLayoutManager().onSaveInstanceState();
        }

        // A new adapter is created for every delivered cursor instead of swapping the cursor into
        // the old one.
        adapter = new HallListAdapter(this, data);

        // In paste mode the adapter shares the activity's pasteIds and pasteAddresses sets, set
        // before setAdapter so the first bind already shows the chosen items as selected.
        if (LyricsPreferences.preferences.getBoolean("is_paste_on", false) &&
                pasteIds.size() > 0) {
            adapter.selectionMode = true;
            adapter.selectedIds = pasteIds;
            adapter.selectedAddresses = pasteAddresses;
        }

        // A new layout manager is installed on each delivery, which starts at the top, so the
        // saved states are what carry the scroll position across reloads.
        recyclerView.setLayoutManager(new CustomGLM(
                this, getResources().getInteger(R.integer.recyclerview_coloumn_count_most)));
        recyclerView.setAdapter(adapter);

        if (LyricsPreferences.preferences.getBoolean("is_paste_on", false) &&
                pasteIds.size() > 0) {
            // Paste mode is entered only after the adapter is attached to the RecyclerView.
            adapter.enterPasteMode(pasteLabel);
        }
        // The root list restores its saved position unless a folder is being restored. Inside a
        // folder, the first delivery only sets folderShown and starts at the top; later reloads
        // restore folderScrollState.
        if (LyricsPreferences.preferences.getString("current_address",
                "/").equals("/")) {
            if (!restoringFolder) {
                recyclerView.getLayoutManager().onRestoreInstanceState(rootScrollState);
            }
        } else {
            if (folderShown) {
                recyclerView.getLayoutManager().onRestoreInstanceState(folderScrollState);
            } else {
                folderShown = true;
            }
        }

        // A folder restore consumes restoringFolder on its first delivery. Otherwise a cursor from
        // loader 14 sets the folder icon and folderTitle in the title bar, while other ids leave
        // the title as it is.
        if (restoringFolder) {
            restoringFolder = false;
        } else if (loader.getId() == 14) {
            titlebarImage.setImageResource(R.drawable.icon_folder);
            titleView.setText(folderTitle);
        }
    }

    /**
     * Builds a two-option dialog where exactly one option is selected. Clicking the unselected
     * option swaps the selection, stores is_hall_view_detailed and restarts loader 2. Clicking the
     * option that is already selected does nothing.
     */
    public void createViewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.hall_dialog_view, null);
        builder.setView(dialogView);
        viewDialog  = builder.create();

        final View simple = dialogView.findViewById(R.id.dialog_hall_view_simple);
        final View detailed = dialogView.findViewById(R.id.dialog_hall_view_detailed);

        simple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    detailed.setSelected(false);
                    LyricsPreferences.editor.putBoolean("is_hall_view_detailed",
                            false);
                    LyricsPreferences.editor.apply();
                    LoaderManager.getInstance(Hall.this).restartLoader(2, null, Hall.this);
                }
            }
        });

        detailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    simple.setSelected(false);
                    LyricsPreferences.editor.putBoolean("is_hall_view_detailed",
                            true);
                    LyricsPreferences.editor.apply();
                    LoaderManager.getInstance(Hall.this).restartLoader(2, null, Hall.this);
                }
            }
        });

        // The starting selection mirrors the stored value; with nothing stored, the simple view is
        // selected.
        boolean isDetailed = LyricsPreferences.preferences.getBoolean(
                "is_hall_view_detailed", false);

        detailed.setSelected(isDetailed);
        simple.setSelected(!isDetailed);
    }

    /**
     * Works the same way as createViewDialog, but stores is_hall_layout_sectioned and restarts
     * loader 9. With nothing stored, the regular layout starts selected.
     */
    public void createLayoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.hall_dialog_layout, null);
        builder.setView(dialogView);
        layoutDialog  = builder.create();

        final View section = dialogView.findViewById(R.id.dialog_hall_section_regular);
        final View sectioned = dialogView.findViewById(R.id.dialog_hall_section_sectioned);

        section.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    sectioned.setSelected(false);
                    LyricsPreferences.editor.putBoolean("is_hall_layout_sectioned",
                            false);
                    LyricsPreferences.editor.apply();
                    LoaderManager.getInstance(Hall.this).restartLoader(9, null, Hall.this);
                }
            }
        });

        sectioned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!v.isSelected()) {
                    v.setSelected(true);
                    section.setSelected(false);
                    LyricsPreferences.editor.putBoolean("is_hall_layout_sectioned",
                            true);
                    LyricsPreferences.editor.apply();
                    LoaderManager.getInstance(Hall.this).restartLoader(9, null, Hall.this);
                }
            }
        });

        boolean isSectioned = LyricsPreferences.preferences.getBoolean(
                "is_hall_layout_sectioned", false);

        sectioned.setSelected(isSectioned);
        section.setSelected(!isSectioned);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    @Override
    protected void onResume() {
        // set current type at top level
        LyricsPreferences.editor.putInt("current_type", 1473);
        LyricsPreferences.editor.apply();

        // When paste mode is on but no selection bar is showing, the adapter's selected sets and
        // the paste label are reloaded from the paste_key_* preferences. The label defaults to the
        // copy_to string.
        if (LyricsPreferences.preferences.getBoolean("is_paste_on", false) &&
                adapter != null && (adapter.selectionBar == null ||
                adapter.selectionBar.getVisibility() == View.GONE)) {
                    // make sure selection state of adapter is in sync with paste mode
                    adapter.selectedIds = (HashSet<String>) LyricsPreferences.preferences.getStringSet(
                            "paste_key_id", new HashSet<String>());
                    adapter.selectedAddresses =
                            (HashSet<String>) LyricsPreferences.preferences.getStringSet(
                                    "paste_key_album_count",
                                    new HashSet<String>());
                    adapter.enterPasteMode(LyricsPreferences.preferences.getString(
                            "paste_key_text", getString(R.string.copy_to)));
        } else if (adapter != null && adapter.selectionBar != null &&
                adapter.selectionBar.getVisibility() == View.VISIBLE &&
                !LyricsPreferences.preferences.getBoolean("is_paste_on", false) &&
                !LyricsPreferences.preferences.getBoolean("is_selection_on", false)) {
            // A selection bar that is still visible while neither paste nor selection is on gets
            // closed, and the root list is reloaded through loader 1.
            adapter.exitSelectionMode();
            LoaderManager.getInstance(this).restartLoader(1, null, this);
        } else if (!LyricsPreferences.preferences.getBoolean("is_search_on", false) &&
                !LyricsPreferences.preferences.getBoolean("is_selection_on", false) &&
                !LyricsPreferences.preferences.getBoolean("is_paste_on", false)) {
            // With no mode active, the page button is hidden and the fab menu is shown.
            addPageFab.setVisibility(View.GONE);
            fabMenu.setVisibility(View.VISIBLE);
        }

        // do_refresh_hall is read once and cleared before the reload, so the next resume does not
        // reload again. The root reloads through loader 1 and a folder through loader 18.
        if (LyricsPreferences.preferences.getBoolean("do_refresh_hall", false)) {
            LyricsPreferences.editor.putBoolean("do_refresh_hall", false);
            LyricsPreferences.editor.apply();

            if (LyricsPreferences.preferences.getString("current_address",
                    "/").equals("/")) {
                LoaderManager.getInstance(this).restartLoader(1, null, this);
            } else {
                LoaderManager.getInstance(this).restartLoader(18, null, this);
            }
        }

        // The base onResume runs last, after the preferences and views above are updated.
        super.onResume();
    }

    @Override
    public boolean handleBack() {
        // The base class gets the back press first. Only when it declines and the current address
        // is not the root does this leave the folder.
        if (super.handleBack()) {
            return true;
        } else {
            if (!LyricsPreferences.preferences.getString("current_address",
                    "/").equals("/")) {
                LyricsPreferences.editor.putString("current_address",
                        "/");
                LyricsPreferences.editor.putInt("current_id", 0);
                LyricsPreferences.editor.apply();

                // folderShown=false makes the next folder opened start at the top. skipScrollSave
                // stops the next delivery from saving the folder's position as rootScrollState.
                folderShown = false;
                skipScrollSave = true;
                titlebarImage.setImageResource(R.mipmap.launcher_icon);
                titleView.setText(getResources().getString(R.string.app_name));
                folderFab.setVisibility(View.VISIBLE);
                LoaderManager.getInstance(this).restartLoader(1, null, this);
                // The return value is true unless locked is set. At the root the method returns
                // false.
                return !locked;
            }
        }
        return false;
    }

    /**
     * Builds the root info dialog into homeInfoDialog. Counts are taken from infoCursor each time it
     * is shown.
     */
    public void createInfoDialog() {
        View dialogView = getLayoutInflater().inflate(R.layout.info_home, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        homeInfoDialog = builder.create();

        final TextView numOfFolder = dialogView.findViewById(R.id.home_info_folders);
        final TextView numOfAlbum = dialogView.findViewById(R.id.home_info_albums);
        final TextView numOfPage = dialogView.findViewById(R.id.home_info_pages);
        final TextView createdDate = dialogView.findViewById(R.id.home_info_created_date);
        final TextView createdTime = dialogView.findViewById(R.id.home_info_created_time);
        final EditText message = dialogView.findViewById(R.id.home_info_message);
        final ImageView messageEdit = dialogView.findViewById(R.id.home_info_message_edit);
        final Button messageSave = dialogView.findViewById(R.id.home_info_save);

        homeInfoDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Counts are rebuilt on every show by walking the whole cursor from its first row.
                // Rows of any other type are ignored, e.g. two rows of type 1473 and one TYPE_PAGE
                // row show 2, 0 and 1. A closed cursor leaves the views as they were.
                if (!infoCursor.isClosed()) {
                    int type;
                    int folderCount = 0, albumCount = 0, pageCount = 0;
                    int typeIdx = infoCursor.getColumnIndex("type");

                    infoCursor.moveToFirst();

                    while (!infoCursor.isAfterLast()) {
                        type = infoCursor.getInt(typeIdx);

                        switch (type) {
                            case 1473:
                                folderCount++;
                                break;
                            case LyricsContract.TYPE_ALBUM:
                                albumCount++;
                                break;
                            case LyricsContract.TYPE_PAGE:
                                pageCount++;
                                break;
                        }

                        infoCursor.moveToNext();
                    }

                    // Concatenating with "" turns the count into text, so setText takes the string
                    // overload rather than the resource-id one.
                    numOfFolder.setText("" + folderCount);
                    numOfAlbum.setText("" + albumCount);
                    numOfPage.setText("" + pageCount);
                    createdDate.setText(LyricsPreferences.preferences.getString(
                            "home_info_created_date", ""));
                    createdTime.setText(LyricsPreferences.preferences.getString(
                            "home_info_created_time", ""));
                    message.setText(LyricsPreferences.preferences.getString(
                            "home_info_message", ""));
                }
            }
        });

        messageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit icon's selected state is a toggle. Entering edit widens the padding and
                // gives the text focus. Leaving edit narrows it back and enables save, so save is
                // only possible after an edit has been finished.
                boolean isToEdit = !v.isSelected();

                if (isToEdit) {
                    message.setPadding(LyricsUtils.dpToPx(Hall.this, 8.0F),
                            LyricsUtils.dpToPx(Hall.this, 8.0F),
                            LyricsUtils.dpToPx(Hall.this, 8.0F),
                            LyricsUtils.dpToPx(Hall.this, 8.0F));
                    message.requestFocus();
                } else {
                    message.setPadding(LyricsUtils.dpToPx(Hall.this, 5.0F),
                            LyricsUtils.dpToPx(Hall.this, 5.0F),
                            LyricsUtils.dpToPx(Hall.this, 5.0F),
                            LyricsUtils.dpToPx(Hall.this, 5.0F));

                    messageSave.setEnabled(true);
                }

                // Focus is allowed only in edit mode, so outside it the message cannot be typed
                // into.
                message.setFocusable(isToEdit);
                message.setFocusableInTouchMode(isToEdit);
                message.setSelected(isToEdit);

                v.setSelected(isToEdit);
            }
        });

        messageSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is saved to preferences, and onShow reads it back the next time the
                // dialog opens.
                LyricsPreferences.editor.putString("home_info_message",
                        message.getText().toString());
                LyricsPreferences.editor.apply();

                // to avoid multiple saves
                messageSave.setEnabled(false);

                homeInfoDialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.home_info_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                homeInfoDialog.dismiss();
            }
        });

        homeInfoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Every dismissal, whether through save, done or outside the dialog, returns the
                // message to view mode with save disabled, so the next show starts the same way.
                message.setPadding(LyricsUtils.dpToPx(Hall.this, 5.0F),
                        LyricsUtils.dpToPx(Hall.this, 5.0F),
                        LyricsUtils.dpToPx(Hall.this, 5.0F),
                        LyricsUtils.dpToPx(Hall.this, 5.0F));
                message.setFocusable(false);
                message.setFocusableInTouchMode(false);
                message.setSelected(false);

                messageEdit.setSelected(false);

                // to avoid multiple saves
                messageSave.setEnabled(false);
            }
        });
    }
}
