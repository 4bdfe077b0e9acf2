/*
 * Backs a RecyclerView of page and album rows read from a database cursor, and runs
 * multi-selection, a long-press context popup, copy, move, delete, lock and password prompts
 * through the app's content provider. Row holders feed selectItem and deselectItem, which keep
 * several parallel selection collections. Menu actions read these collections when they run. Copy
 * and cut write their source to the paste_from_address preference. pasteSelection later reads it
 * back with current_address, so a paste depends on a copy or cut made before it.
 * enterSelectionMode binds the selection bar on first use, and the paste and exit code relies on
 * the views that binding stores.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.lyric_editor.PageLyric;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * None of RecyclerView.Adapter's abstract creating, binding or counting methods are implemented
 * here, so a subclass supplies them and calls the holder and selection helpers below.
 */
public abstract class PageListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Values stored in ItemHolder.pageType and compared only with holder fields; cursor rows are
     * compared with LyricsContract's type constants instead.
     */
    private static final int TYPE_PAGE = 3013;
    private static final int TYPE_ALBUM = 3012;

    /**
     * viewStyle values, chosen from the album_view_style preference; PageHolder uses them to
     * decide which optional views it looks up.
     */
    private static final int STYLE_LIST = 0;
    private static final int STYLE_DETAIL = 1;
    private static final int STYLE_GRID_SIMPLE = 2;
    private static final int STYLE_GRID = 3;

    Context context;
    Cursor cursor;

    boolean selectionMode;

    /**
     * Parallel records of the current selection, filled by selectItem and emptied by deselectItem
     * or clearSelection. selectedIds holds row ids as strings so it can be passed straight in as
     * SQL selection arguments.
     */
    HashSet<String> selectedIds = new HashSet<>();
    /**
     * selectedPositions are cursor positions, read back with moveToPosition by delete, cut and the
     * password handler. lockedIds holds the ids of selected locked rows, and its size compared
     * with selectedIds decides the lock and unlock actions.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>(), selectedAdapterPositions = new ArrayList<>(), lockedIds = new ArrayList<>();
    ArrayList<String> selectedFilePaths = new ArrayList<>();
    HashSet<View> selectedViews = new HashSet<>();
    /**
     * Created times of selected album rows: the key that copy and move match against the address
     * column to find an album's contents.
     */
    HashSet<String> selectedAddresses = new HashSet<>();

    CardView selectionBar;
    TextView selectionCount;
    LinearLayout selectionButtons;
    boolean pasteMode;
    TextView pasteText;
    ImageButton pasteButton;
    ImageButton copyButton;
    ImageButton cutButton;
    AlertDialog lockDialog, proceedDialog, noPasswordDialog, deleteDialog, iconDialog;
    ImageView iconPopupImage;
    FloatingActionButton addButton;
    FloatingActionsMenu addMenu;

    PopupWindow contextPopup, secondaryPopup;

    TextView titleText;
    ImageView popupIcon;
    TextView lockLabel;
    ImageView lockIcon;

    /**
     * Colours of the last tapped page, set by a page row's tap before it opens the editor or asks
     * for a password, and reset to null when the lock dialog is dismissed. A null value sends the
     * lock dialog's open branch down the album path.
     */
    int[] pageColors;

    int viewStyle;
    boolean searchOn;
    String searchQuery;
    int searchBgColor, searchFgColor;
    boolean searchWithinPage;
    boolean nightTheme;

    boolean scrollStarted;

    /**
     * lockAction is what the shared lock dialog does on a correct password; pendingMenuId is the
     * action replayed after the proceed dialog.
     */
    int albumPopupHeight, pendingMenuId, lockAction;
    int selectedFolderCount = 0;

    RecyclerView recyclerView;

    int folderPopupHeight;

    /**
     * Time the context popup last closed. A row tap within 200 ms after it is ignored, so the tap
     * that closes the popup does not also open a row.
     */
    long lastClosedTime;
    public static long lastTapTime;

    Handler mainHandler = new Handler();

    /**
     * Reads display and search settings from preferences here, once, and builds the reusable
     * long-press popup.
     */
    PageListAdapter2(Context context, Cursor cursor) {

        // A closed cursor cannot be read, so the activity's loader is restarted to deliver a new
        // one and the rest of setup is skipped. Loader 14 is used when current_type is 1473 and
        // current_address is not the root "/", loader 1 otherwise.
        if (cursor.isClosed()) {
            NoteBaseActivity activity = (NoteBaseActivity) context;
            int loaderId = 1;
            if (LyricsPreferences.preferences.getInt("current_type", 1473) == 1473 &&
                    !LyricsPreferences.preferences.getString("current_address", "/").equals("/")) {
                loaderId = 14;
            }
            LoaderManager.getInstance(activity).restartLoader(loaderId, null, activity);

            return;
        }

        this.context = context;
        this.cursor = cursor;

        // Unknown or missing style strings fall back to the list style.
        switch (LyricsPreferences.preferences.getString("album_view_style", "")) {
            case "album_view_style_detail":
                viewStyle = STYLE_DETAIL;
                break;
            case "album_view_style_grid":
                viewStyle = STYLE_GRID;
                break;
            case "album_view_style_grid_simple":
                viewStyle = STYLE_GRID_SIMPLE;
                break;
            case "album_view_style_list":
                viewStyle = STYLE_LIST;
                break;
            default:
                viewStyle = STYLE_LIST;
                break;
        }

        // The assignment stores the search flag and tests it in one step. When search is not case
        // sensitive the query is lower-cased here, to match the lower-casing of the text in
        // highlightSearchText.
        if (searchOn = LyricsPreferences.preferences.getBoolean("is_search_on", false)) {

            searchQuery = LyricsPreferences.preferences.getString("search_for", "");
            if (!LyricsPreferences.preferences.getBoolean("search_case_sens", false)) {
                searchQuery = searchQuery.toLowerCase();
            }
            searchBgColor = ContextCompat.getColor(this.context, R.color.search_span_bg);
            searchFgColor = ContextCompat.getColor(this.context, R.color.search_span_fg);
            searchWithinPage = LyricsPreferences.preferences.getBoolean("search_within_page", false);
            this.cursor.getCount();
        }

        nightTheme = LyricsPreferences.preferences.getBoolean("is_night_theme_on", false);

        // The lock entry's first two children are kept as label and icon, so a long-press can
        // switch them between lock and unlock.
        View view = LayoutInflater.from(this.context).inflate(R.layout.context_popup_page, null);
        LinearLayout linearLayout = view.findViewById(R.id.context_popup_lock);
        lockLabel = (TextView) linearLayout.getChildAt(0);
        lockIcon = (ImageView) linearLayout.getChildAt(1);

        linearLayout = view.findViewById(R.id.context_popup_linlay);
        // Every popup item routes to onItemMenuClick, which closes the popup and applies the
        // locked-item password check before the action runs.
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemMenuClick(view);
                }
            });
        }

        // Measuring with unspecified bounds gives the popup a fixed height. The long-press handler
        // adds that height to the row's bottom to see whether the popup would run past the list.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        contextPopup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, view.getMeasuredHeight());
        contextPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                lastClosedTime = System.currentTimeMillis();
            }
        });

        // A background plus outside touchability lets a touch outside the popup dismiss it, and
        // the dismiss listener then stamps lastClosedTime.
        contextPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        contextPopup.setOutsideTouchable(true);

    }

    /**
     * Records one holder in every selection collection; the caller sets the selected look. The
     * counter is updated only once the selection bar is bound, because a long-press selects an
     * item before the bar exists.
     */
    public void selectItem(ItemHolder holder) {

        selectedIds.add(String.valueOf(holder.itemId));
        selectedPositions.add(holder.cursorPosition);
        selectedAdapterPositions.add(holder.getAdapterPosition());
        selectedViews.add(holder.stateView);

        // Only album holders add an address key. For example, an album created at 42 adds "42",
        // which copyPages and movePages match against addresses.
        if (holder.pageType == TYPE_ALBUM) {
            selectedAddresses.add(String.valueOf(holder.createdTime));
        }

        // The paths are recorded only when an image path exists, and iconPath only when it is set,
        // as the delete makes a file of each. deselectItem removes both either way.
        if (holder.imagePath != null) {
            selectedFilePaths.add(holder.imagePath);
            if (holder.iconPath != null) selectedFilePaths.add(holder.iconPath);
        }

        // itemId is boxed into the list here; deselectItem removes it by value through
        // Integer.valueOf.
        if (holder.locked) {
            lockedIds.add(holder.itemId);
        }

        if (selectionCount != null) {
            selectionCount.setText(String.valueOf(selectedIds.size()));
        }
    }

    /**
     * Empties every selection record and also the activity's paste ids, addresses and label, so no
     * earlier copy or cut stays pending. Views keep their selected look; exitSelectionMode unsets
     * that before calling this.
     */
    public void clearSelection() {

        selectedIds.clear();
        selectedAddresses.clear();
        selectedFilePaths.clear();
        selectedViews.clear();
        selectedPositions.clear();
        selectedAdapterPositions.clear();

        lockedIds.clear();
        selectedFolderCount = 0;

        NoteBaseActivity activity = (NoteBaseActivity) context;
        activity.pasteIds.clear();
        activity.pasteAddresses.clear();
        activity.pasteLabel = null;
    }

    /**
     * Asks the provider to copy the selected rows and returns its count. The whole selection
     * travels as text inside ContentValues, not as selection arguments. At least one id must be
     * selected, or the first next() throws; in selection mode onItemMenuClick refuses an empty
     * selection.
     */
    public int copyPages() {

        ContentValues cv = new ContentValues();

        StringBuilder sb = new StringBuilder();
        Iterator<String> i = selectedIds.iterator();

        // Example: ids 5 and 9 give "_id = 5 OR _id = 9", in whatever order the set iterates.
        sb.append("_id").append(" = ").append(i.next());
        while (i.hasNext()) {
            sb.append(" OR ").append("_id").append(" = ").append(i.next());
        }
        cv.put("copy_ids_arg", sb.toString());

        // With albums selected, two more values go to the provider: one LIKE clause per album on
        // the address column, and the comma-joined created times. Albums 42 and 77 give "address
        // LIKE '%42%' OR address LIKE '%77%'" and "42,77" when iterated in that order.
        if (selectedAddresses.size() > 0) {
            StringBuilder addressArg = new StringBuilder(), createdValues = new StringBuilder();

            i = selectedAddresses.iterator();
            addressArg.append("address").append(" LIKE '%").append(i.next()).append("%'");
            while (i.hasNext()) {
                addressArg.append(" OR ").append("address").append(" LIKE '%").append(i.next()).append("%'");
            }

            // A second iterator over the same unchanged set lists the albums in the same order as
            // the clause.
            i = selectedAddresses.iterator();
            createdValues.append(i.next());
            while (i.hasNext()) {
                createdValues.append(",").append(i.next());
            }

            cv.put("copy_albums_arg", addressArg.toString());
            cv.put("copy_albums_created_values", createdValues.toString());
        }

        // The provider's update result becomes the count in pasteSelection's toast; 0 is reported
        // there as a failure.
        return context.getContentResolver().update(LyricsContract.COPY_ROWS_URI, cv, null, null);
    }

    /**
     * Asks the provider, through the custom update URI, to refresh its stored info for the album
     * at the given address. The root "/" is skipped, so a paste at the top level triggers no
     * update.
     */
    public void updateAlbumAddress(String address) {

        Activity activity = (NoteBaseActivity) context;

        if (!address.equals("/")) {

            ContentValues cv = new ContentValues();
            cv.put("update_info_address", address);
            activity.getContentResolver().update(LyricsContract.CUSTOM_UPDATE_URI, cv, null, null);
        }
    }

    /**
     * Moves the selection under current_address in one provider batch and returns the summed row
     * count of all its operations.
     */
    public int movePages() {

        ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
        ContentProviderResult[] results;

        String pasteFrom = LyricsPreferences.preferences.getString("paste_from_address", "");
        // More than one comma-separated source makes each operation record its target address. A
        // cut made from search results writes such a list, for example "/1/,/2/", which splits
        // into two.
        boolean isMultiple = pasteFrom.split(",").length > 1;

        // The id-based operation is always added first; each selected album then adds its
        // address-based operations.
        addPasteOperation(operationList, null, isMultiple);
        for (String address : selectedAddresses) {
            addPasteOperation(operationList, address, isMultiple);
        }

        int count = 0;

        try {
            // The batch goes to the app's provider authority, which applies the operations in list
            // order.
            results = context.getContentResolver().applyBatch("com.evdevik.note.lyrics.provider", operationList);
            // The counts of all operations are added up: the selected rows and every selected
            // album's contents. Any batch failure leaves the count at 0.
            for (ContentProviderResult result : results) {
                count += result.count;
            }

        } catch (OperationApplicationException e) {
            e.printStackTrace();

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Runs the pending copy or move into current_address and refreshes album info at the target,
     * and after a move at every source too. It then shows the count, leaves selection mode and
     * reloads loader 1.
     */
    public void pasteSelection() {

        NoteBaseActivity activity = (NoteBaseActivity) context;

        // The mode is read from the paste label that enterPasteMode set. Copy is chosen only when
        // the label equals the copy_to string; any other label moves.
        boolean copyActionSelected = pasteText.getText().toString().equals(activity.getString(R.string.copy_to));
        int result = copyActionSelected ? copyPages() : movePages();

        String pasteTo = LyricsPreferences.preferences.getString("current_address", "/");
        updateAlbumAddress(pasteTo);

        if (!copyActionSelected) {
            // paste_from_address is read after movePages has run. With several sources movePages
            // appends each target address to it, so those albums are refreshed as well.
            String pasteFrom = LyricsPreferences.preferences.getString("paste_from_address", "/");
            for (String address : pasteFrom.split(",")) {
                updateAlbumAddress(address);
            }
        }

        int message;
        if (result > 0) {
            message = copyActionSelected ? R.string.copy_successful : R.string.move_successful;
        } else {
            message = R.string.something_went_wrong;
        }
        // The count is shown even on failure, so a failed paste reads as "0" followed by the
        // failure text.
        Toast.makeText(activity, result + " " + activity.getString(message), Toast.LENGTH_SHORT).show();

        exitSelectionMode();

        LoaderManager.getInstance(activity).restartLoader(1, null, activity);
    }

    /**
     * Stores the requested action in lockAction and shows the password dialog, or a notice when no
     * password is saved. Both dialogs are built on first use and reused. Their listeners read
     * lockAction and the selection at click time, so the most recent request is the one that runs.
     */
    public void requestPasswordAction(int action) {

        lockAction = action;

        String savedPass = LyricsPreferences.preferences.getString("password", null);
        if (savedPass == null) {

            if (noPasswordDialog == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(R.string.no_password_message);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        noPasswordDialog.dismiss();
                    }
                });
                noPasswordDialog = builder.create();
            }
            noPasswordDialog.show();

        } else {

            if (lockDialog == null) {

                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                View v = inflater.inflate(R.layout.password_lock, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setView(v);

                lockDialog = builder.create();

                EditText passInputEditText = v.findViewById(R.id.password_input);
                Button lockButton = v.findViewById(R.id.password_btn_lock);
                Button cancelButton = v.findViewById(R.id.password_btn_cancel);

                lockButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The saved password is read again at click time, so a password set after
                        // the dialog was built is still the one checked.
                        boolean isCorrect = passInputEditText.getText().toString().equals(LyricsPreferences.preferences.getString("password", null));
                        if (isCorrect) {

                            switch (lockAction) {

                                case UNLOCK_ALL:
                                case LOCK_ALL:

                                    ContentValues cv = new ContentValues();
                                    // One update sets lock_state on all selected ids: 1 to lock, 0
                                    // to unlock. The first placeholder is written before the loop,
                                    // so three ids give "_id=? OR _id=? OR _id=?", matching the
                                    // three arguments.
                                    cv.put("lock_state", lockAction == LOCK_ALL ? 1 : 0);

                                    StringBuilder whereClause = new StringBuilder("_id" + "=?");

                                    for (int i = 1; i < selectedIds.size(); i++) {
                                        whereClause.append(" OR ").append("_id").append("=?");
                                    }

                                    int result = context.getContentResolver().update(LyricsContract.CONTENT_URI, cv, whereClause.toString(),
                                            selectedIds.toArray(new String[selectedIds.size()]));

                                    if (result > 0) {
                                        String resultMessage = (result != 1 ? result + " " : "1 ") + (lockAction == LOCK_ALL ? context.getString(R.string.locked) : context.getString(R.string.unlocked));
                                        Toast.makeText(context, resultMessage, Toast.LENGTH_SHORT).show();

                                        // During search, exitSelectionMode further down restarts
                                        // the search loader, so loader 18 is restarted only
                                        // outside search.
                                        if (!searchOn) {
                                            NoteBaseActivity activity = (NoteBaseActivity) context;
                                            LoaderManager.getInstance(activity).restartLoader(18, null, activity);
                                        }


                                    } else {
                                        Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                    }

                                    break;

                                case LOCK_OPEN_PAGES:

                                    // For an open request, the keyboard is hidden and the dialog
                                    // closed before leaving for the opened row.
                                    LyricsUtils.hideKeyboard(context, view);
                                    lockDialog.dismiss();

                                    // If search is on and its bar is still visible, search is
                                    // closed before the row opens. A TYPE_ALBUM row opened this
                                    // way also sets do_refresh_hall.
                                    if (LyricsPreferences.preferences.getBoolean("is_search_on", false)
                                            && ((NoteBaseActivity) context).searchBar.getVisibility() == View.VISIBLE) {

                                        if (pageColors == null) {
                                            cursor.moveToPosition(selectedPositions.get(0));
                                            // Opening a folder from search results needs the hall refreshed
                                            if (cursor.getInt(cursor.getColumnIndex("type")) == LyricsContract.TYPE_ALBUM) {
                                                LyricsPreferences.editor.putBoolean("do_refresh_hall", true);
                                                LyricsPreferences.editor.apply();
                                            }
                                        }
                                        ((NoteBaseActivity) context).closeSearch(null);
                                    }

                                    // Without pageColors, the first selected row is opened as a
                                    // container: its created time is appended to current_address
                                    // and current_id is set to its id.
                                    if (pageColors == null) {

                                        // The address before the first descent is saved only when
                                        // restoreOnResume is not already set. restoreOnResume is
                                        // then reset from the opened row's lock_state below.
                                        if (!NoteBaseActivity.restoreOnResume) {
                                            NoteBaseActivity.restoreOnResume = true;
                                            NoteBaseActivity.savedAddress = LyricsPreferences.preferences.getString("current_address", "");
                                        }

                                        cursor.moveToPosition(selectedPositions.get(0));
                                        Hall hall = (Hall) context;
                                        // Example: current "/" and created 42 give "/42/"; a later
                                        // descent into created 77 gives "/42/77/".
                                        LyricsPreferences.editor.putString("current_address", LyricsPreferences.preferences.getString("current_address", "/")
                                                + cursor.getLong(cursor.getColumnIndex("created")) + "/");
                                        LyricsPreferences.editor.putInt("current_id", cursor.getInt(cursor.getColumnIndex("_id")));

                                        // A type 1473 row opens in place: the folder title, fab
                                        // and dialog flag of the Hall activity are updated and
                                        // loader 14 reloads. Any other type starts the Album
                                        // activity with the row's title.
                                        if (cursor.getInt(cursor.getColumnIndex("type")) == 1473) {

                                            LyricsPreferences.editor.putInt("current_type", 1473);
                                            LyricsPreferences.editor.apply();

                                            Hall.folderTitle = cursor.getString(cursor.getColumnIndex("title"));
                                            NoteBaseActivity.restoreOnResume = cursor.getInt(cursor.getColumnIndex("lock_state")) == 1;
                                            hall.folderFab.setVisibility(View.GONE);
                                            hall.dialogNeedsReload = true;
                                            LoaderManager.getInstance(hall).restartLoader(14, null, hall);

                                        } else {

                                            LyricsPreferences.editor.putInt("current_type", LyricsContract.TYPE_ALBUM);
                                            LyricsPreferences.editor.apply();

                                            NoteBaseActivity.restoreOnResume = cursor.getInt(cursor.getColumnIndex("lock_state")) == 1;
                                            context.startActivity(new Intent(context, com.evdevik.note.lyrics.Album.class).putExtra("title", cursor.getString(cursor.getColumnIndex("title"))));
                                        }

                                    } else {

                                        // Otherwise a page was tapped. Its id, which the tap
                                        // handler put in selectedIds, is saved as last_visited_id
                                        // and sent to the editor together with its colours.
                                        LyricsPreferences.editor.putInt("last_visited_id", Integer.parseInt(selectedIds.iterator().next()));
                                        LyricsPreferences.editor.putBoolean("do_refresh", true);
                                        LyricsPreferences.editor.apply();
                                        context.startActivity(new Intent(context, PageLyric.class)
                                                .putExtra("page_extras_id", Integer.parseInt(selectedIds.iterator().next()))
                                                .putExtra("page_extras_colors", pageColors));
                                    }

                                    break;
                            }

                            // Whatever the action, a correct password ends selection mode, which
                            // also clears the selection holding the tapped id.
                            exitSelectionMode();
                            lockDialog.dismiss();

                        } else {
                            // A wrong password leaves the dialog open for another try.
                            Toast toast = Toast.makeText(context, R.string.password_incorrect, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        lockDialog.dismiss();
                    }
                });

                // The button label is set each time the dialog shows, since this one dialog serves
                // lock, unlock and open.
                lockDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        switch (lockAction) {
                            case LOCK_ALL:
                                lockButton.setText(context.getResources().getString(R.string.lock));
                                break;
                            case UNLOCK_ALL:
                                lockButton.setText(context.getResources().getString(R.string.unlock));
                                break;
                            case LOCK_OPEN_PAGES:
                                lockButton.setText(context.getResources().getString(R.string.enter));
                                break;
                        }
                    }
                });

                // Clearing on dismiss keeps a typed password from showing the next time the dialog
                // opens.
                lockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {

                        passInputEditText.setText(null);
                        pageColors = null;
                    }
                });
            }

            lockDialog.show();
        }
    }

    /**
     * Undoes enterSelectionMode and enterPasteMode when selection mode is on. In every case it
     * then reloads or re-pads the list and clears the selection, so it also serves as a plain
     * reset.
     */
    public void exitSelectionMode() {

        if (selectionMode) {

            for (View v : selectedViews) {
                v.setSelected(false);
            }

            // During search the add controls stay hidden. Otherwise the one matching current_type
            // comes back: the single add button for TYPE_ALBUM, the menu for any other type.
            if (!searchOn) {
                int type = LyricsPreferences.preferences.getInt("current_type", 1473);
                if (type == LyricsContract.TYPE_ALBUM) {
                    addButton.setVisibility(View.VISIBLE);
                } else {
                    addMenu.setVisibility(View.VISIBLE);
                }
            }
            selectionBar.setVisibility(View.GONE);
            selectionCount.setText("0");
            selectionButtons.setVisibility(View.VISIBLE);
            pasteText.setVisibility(View.GONE);
            pasteButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.VISIBLE);
            cutButton.setVisibility(View.VISIBLE);

            selectionMode = pasteMode = false;

            LyricsPreferences.editor.putBoolean("is_selection_on", false);
            LyricsPreferences.editor.putBoolean("is_paste_on", false);
            LyricsPreferences.editor.apply();
        }

        // During search the results reload through loader 5 when current_type is TYPE_ALBUM and
        // through loader 4 otherwise. Outside search only the bottom padding goes back to 5 dp.
        if (searchOn) {
            NoteBaseActivity activity = (NoteBaseActivity) context;
            int id = (LyricsPreferences.preferences.getInt("current_type", 1473) == LyricsContract.TYPE_ALBUM)
                    ? 5 : 4;
            LoaderManager.getInstance(activity).restartLoader(id, null, activity);

        } else {

            recyclerView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.appbarlayout_height), 0,
                    LyricsUtils.dpToPx(context, 5));
        }
        clearSelection();

    }

    /**
     * Performs one action from either the selection bar or the context popup; each pair of ids
     * shares a branch. No lock check happens here, since onItemMenuClick does it beforehand.
     */
    public void onMenuAction(int menuItemId) {

        switch (menuItemId) {
            case R.id.note_base_selection_copy:
            case R.id.context_popup_copy: {

                // A copy always records the current address as its only source.
                LyricsPreferences.editor.putString("paste_from_address", LyricsPreferences.preferences.getString("current_address", "/"));
                LyricsPreferences.editor.apply();
                enterPasteMode(context.getResources().getString(R.string.copy_to));

                break;
            }
            case R.id.note_base_selection_cut:
            case R.id.context_popup_cut: {
                // Search results can come from several albums, so a cut from search records each
                // distinct source address of the selected rows, comma-joined. Rows in "/1/" and
                // "/2/" give "/1/,/2/" in set order. The first next() needs at least one selected
                // position.
                if(searchOn) {
                    HashSet<String> addressesFrom = new HashSet<>();
                    int columnAddress = cursor.getColumnIndex("address");

                    for (int i : selectedPositions) {
                        cursor.moveToPosition(i);
                        addressesFrom.add(cursor.getString(columnAddress));
                    }

                    StringBuilder pasteFromBuilder = new StringBuilder();
                    Iterator<String> iterator = addressesFrom.iterator();

                    pasteFromBuilder.append(iterator.next());
                    while (iterator.hasNext()) {
                        pasteFromBuilder.append(",").append(iterator.next());
                    }
                    LyricsPreferences.editor.putString("paste_from_address", pasteFromBuilder.toString());
                }else{
                    LyricsPreferences.editor.putString("paste_from_address", LyricsPreferences.preferences.getString("current_address", "/"));
                }
                LyricsPreferences.editor.apply();
                enterPasteMode(context.getResources().getString(R.string.move_to));

                break;
            }
            case R.id.context_popup_delete:
            case R.id.note_base_selection_delete:
                // The delete dialog is built on first use and then reused.
                if (deleteDialog == null) {

                    showDeleteDialog();
                }
                deleteDialog.show();
                break;

            case R.id.note_base_selection_lock:
                // Locking is refused only when every selected item is already locked, and
                // unlocking only when none is.
                if (lockedIds.size() == selectedIds.size()) {
                    Toast.makeText(context, R.string.all_locked, Toast.LENGTH_SHORT).show();
                } else {
                    requestPasswordAction(LOCK_ALL);
                }

                break;
            case R.id.note_base_selection_unlock:
                if (lockedIds.size() == 0) {
                    Toast.makeText(context, R.string.all_unlocked, Toast.LENGTH_SHORT).show();
                } else {
                    requestPasswordAction(UNLOCK_ALL);
                }

                break;
            case R.id.context_popup_lock:
                // From the popup, the single long-pressed item toggles: any locked selection asks
                // to unlock, otherwise to lock.
                if (lockedIds.size() > 0) {
                    requestPasswordAction(UNLOCK_ALL);
                } else {
                    requestPasswordAction(LOCK_ALL);
                }

                break;
            case R.id.context_popup_send: {

                // Send and copy text are carried out by the activity's loaders 24 and 23, with
                // do_not_load set before the restart.
                LyricsPreferences.editor.putBoolean("do_not_load", true);
                LyricsPreferences.editor.apply();
                NoteBaseActivity activity = (NoteBaseActivity) context;
                LoaderManager.getInstance(activity).restartLoader(24, null, activity);

                break;
            }
            case R.id.note_base_selection_paste:
                pasteSelection();
                break;

            case R.id.context_popup_select:
                enterSelectionMode();
                break;
            case R.id.context_popup_copy_text: {

                LyricsPreferences.editor.putBoolean("do_not_load", true);
                LyricsPreferences.editor.apply();
                NoteBaseActivity activity = (NoteBaseActivity) context;
                LoaderManager.getInstance(activity).restartLoader(23, null, activity);
                break;
            }
        }

    }

    /**
     * Adds one update to the batch. A null addressFrom targets the selected ids and keeps the
     * current address. Otherwise it targets every row directly in album addressFrom and moves them
     * under it, and adds one update for each row of an album nested in it. For example, current
     * "/1/" and album 456 give "/1/456/", and a row in "/9/456/7/" goes to "/1/456/7/".
     */
    public void addPasteOperation(ArrayList<ContentProviderOperation> operationList, String addressFrom, boolean isMultiple) {

        ContentValues cv = new ContentValues();
        // Every operation targets current_address, extended below by the album's key when
        // addressFrom is given.
        StringBuilder addressTo = new StringBuilder(LyricsPreferences.preferences.getString("current_address", "/"));

        StringBuilder selection = new StringBuilder();

        if (addressFrom == null) {

            // One placeholder per selected id. The ids are bound as selection arguments when the
            // operation is built, so three ids give three "_id = ?" joined by OR.
            selection.append("_id").append(" = ? ");
            for (int i = 1; i < selectedIds.size(); i++) {
                selection.append(" OR ").append("_id").append(" = ? ");
            }

        } else {

            addressTo.append(addressFrom).append("/");
            // Matches rows whose address ends in the album key and a slash, that is, rows directly
            // inside it. "456" matches "/9/456/" but not "/9/456/7/", which the nested query
            // handles.
            selection.append("address").append(" LIKE '%").append(addressFrom).append("/'");
        }

        // With several sources the new address is appended to paste_from_address, so
        // pasteSelection refreshes it together with the sources. The id operation appends the
        // plain current_address.
        if (isMultiple) {
            LyricsPreferences.editor.putString("paste_from_address",
                    (LyricsPreferences.preferences.getString("paste_from_address", "/")) + "," + addressTo);
            LyricsPreferences.editor.apply();
        }

        cv.put("address", addressTo.toString());
        // All rows moved by this operation get the same modified time and date fields.
        cv.put("modified", System.currentTimeMillis());
        cv.put("modified_date", LyricsUtils.getDateField("modified_date"));
        cv.put("modified_day", LyricsUtils.getDateField("modified_day"));
        cv.put("modified_day_name", LyricsUtils.getDateField("modified_day_name"));
        cv.put("modified_month", LyricsUtils.getDateField("modified_month"));
        cv.put("modified_month_name", LyricsUtils.getDateField("modified_month_name"));
        cv.put("modified_year", LyricsUtils.getDateField("modified_year"));

        ContentProviderOperation operation = ContentProviderOperation.newUpdate(LyricsContract.CONTENT_URI)
                .withSelection(selection.toString(), addressFrom == null ? selectedIds.toArray(new String[selectedIds.size()]) : null)
                .withValues(cv)
                .build();

        operationList.add(operation);

        // Rows of albums nested in this one keep their path below it.
        if (addressFrom != null) {
            // The pattern needs at least one character after "/456/", so rows directly in the
            // album, whose address ends there, are left to the update above.
            Cursor nested = context.getContentResolver().query(LyricsContract.CONTENT_URI, new String[] {"address"},
                    "address LIKE ?", new String[] {"%/" + addressFrom + "/_%"}, null);
            while (nested.moveToNext()) {
                String address = nested.getString(0);
                // The part of the old address after "/addressFrom/" is kept. For "/9/456/7/" and
                // "456", indexOf gives 2; adding 3 for the key and 2 for the slashes gives 7,
                // which leaves "7/" to append to "/1/456/".
                operationList.add(ContentProviderOperation.newUpdate(LyricsContract.CONTENT_URI)
                        .withSelection("address = ?", new String[] {address})
                        .withValues(cv)
                        .withValue("address", addressTo + address.substring(address.indexOf("/" + addressFrom + "/") + addressFrom.length() + 2))
                        .build());
            }
            nested.close();
        }
    }

    /**
     * Builds the delete confirmation once. Its show, yes, no and dismiss listeners read the
     * selection at the moment they run.
     */
    public void showDeleteDialog() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_delete_confirm, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        deleteDialog = builder.create();

        TextView deleteAlbumTextView = view.findViewById(R.id.dialog_delete_album_tv);
        TextView deletePageTextView = view.findViewById(R.id.dialog_delete_page_tv);
        LinearLayout deleteAlbumLinearLayout = view.findViewById(R.id.dialog_delete_album_holder);
        LinearLayout deletePageLinearLayout = view.findViewById(R.id.dialog_delete_page_holder);

        deleteDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // Contained counts are shown only for a single selected non-page row, and the
                // album count only for type 1473. A count below 2 uses the singular string.
                if (selectedPositions.size() == 1) {

                    cursor.moveToPosition(selectedPositions.get(0));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));

                    if (type != LyricsContract.TYPE_PAGE) {

                        deletePageLinearLayout.setVisibility(View.VISIBLE);
                        int count = cursor.getInt(cursor.getColumnIndex("page_count"));
                        deletePageTextView.setText(count < 2 ? (count + " " + context.getString(R.string.page)) : (count + " " + context.getString(R.string.pages)));

                        if (type == 1473) {

                            deleteAlbumLinearLayout.setVisibility(View.VISIBLE);
                            count = cursor.getInt(cursor.getColumnIndex("album_count"));
                            deleteAlbumTextView.setText(count < 2 ? (count + " " + context.getString(R.string.album)) : (count + " " + context.getString(R.string.albums)));
                        }
                    }
                }
            }
        });

        view.findViewById(R.id.dialog_delete_confirm_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With nothing selected, the yes button does nothing.
                if (selectedPositions.size() == 0) {
                    return;
                }

                StringBuilder selection = new StringBuilder();

                int columnId = cursor.getColumnIndex("_id"),
                        columnType = cursor.getColumnIndex("type"),
                        columnCreated = cursor.getColumnIndex("created");

                // Each selected row adds its id; a non-page row also adds a match of its created
                // time in the address column to take its contents. Entries join with OR, so page 3
                // and album 7 created 42 give "_id = 3 OR _id = 7 OR address LIKE '%42%'".
                for (int i = 0; i < selectedPositions.size(); i++) {

                    cursor.moveToPosition(selectedPositions.get(i));

                    selection.append("_id").append(" = ").append(cursor.getInt(columnId));

                    if (cursor.getInt(columnType) != LyricsContract.TYPE_PAGE) {
                        selection.append(" OR ").append("address").append(" LIKE '%").append(cursor.getLong(columnCreated)).append("%'");
                    }

                    if (i != selectedPositions.size() - 1) {
                        selection.append(" OR ");
                    }
                }

                int result = context.getContentResolver().delete(LyricsContract.CONTENT_URI,
                        selection.toString(), null);

                if (result > 0) {
                    // Image and icon files of the selected rows are removed only after the
                    // provider reports deleted rows, and only those that exist.
                    if (selectedFilePaths.size() != 0) {
                        for (String key : selectedFilePaths) {
                            File file = new File(key);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }

                    // Outside search, loader 15 handles the reload with do_not_load set. During
                    // search, exitSelectionMode restarts the search loader.
                    if (!searchOn) {
                        LyricsPreferences.editor.putBoolean("do_not_load", true);
                        LyricsPreferences.editor.apply();
                        NoteBaseActivity activity = (NoteBaseActivity) context;
                        LoaderManager.getInstance(activity).restartLoader(15, null, activity);

                    } else {
                        exitSelectionMode();
                    }

                    Toast.makeText(context, result + " " + context.getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                } else {
                    Toast.makeText(context, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                }

                deleteDialog.dismiss();
            }
        });

        view.findViewById(R.id.dialog_delete_confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteDialog.dismiss();
            }
        });

        // Both count rows are hidden again, so the next show starts with them hidden for whatever
        // the selection is then.
        deleteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                deleteAlbumLinearLayout.setVisibility(View.GONE);
                deletePageLinearLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds the password gate used when an action touches locked items. A correct password
     * replays pendingMenuId through onMenuAction, which does not check locks again, so the action
     * runs once.
     */
    public void showProceedDialog() {

        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.password_proceed, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        proceedDialog = builder.create();
        TextView messageTextView = v.findViewById(R.id.password_proceed_tv);
        EditText passInputEditText = v.findViewById(R.id.password_proceed_input);
        Button proceedButton = v.findViewById(R.id.password_proceed_btn_go);
        Button cancelButton = v.findViewById(R.id.password_proceed_btn_cancel);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean isCorrect = passInputEditText.getText().toString().equals(LyricsPreferences.preferences.getString("password", null));
                if (isCorrect) {
                    proceedDialog.dismiss();
                    onMenuAction(pendingMenuId);
                } else {
                    Toast.makeText(context, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        proceedDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The message switches to the plural form when more than one item is selected.
                if (selectedIds.size() > 1) {
                    messageTextView.setText(context.getResources().getString(R.string.password_to_proceed_2));
                } else {
                    messageTextView.setText(context.getResources().getString(R.string.password_to_proceed));
                }
            }
        });

        proceedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                passInputEditText.setText(null);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                proceedDialog.dismiss();
            }
        });
    }

    /**
     * Looks up the selection bar and the activity's add controls and routes every bar button to
     * onItemMenuClick. enterSelectionMode calls it on first entry, and exitSelectionMode and
     * enterPasteMode use the views it stores.
     */
    public void bindSelectionBar(NoteBaseActivity activity) {

        selectionBar = activity.findViewById(R.id.note_base_selection_bar);
        selectionCount = selectionBar.findViewById(R.id.note_base_selection_count);
        addMenu = activity.fabMenu;
        addButton = activity.addPageFab;

        // Both the direct children of the bar's first row and the children of the button
        // container, a descendant of that row, are wired.
        LinearLayout linearLayout = (LinearLayout) selectionBar.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            linearLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemMenuClick(view);
                }
            });
        }

        selectionButtons = linearLayout.findViewById(R.id.note_base_selection_container);
        for (int i = 0; i < selectionButtons.getChildCount(); i++) {
            selectionButtons.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemMenuClick(view);
                }
            });
        }

        pasteText = linearLayout.findViewById(R.id.note_base_selection_paste_text);
        pasteButton = linearLayout.findViewById(R.id.note_base_selection_paste);
        copyButton = selectionButtons.findViewById(R.id.note_base_selection_copy);
        cutButton = selectionButtons.findViewById(R.id.note_base_selection_cut);
    }

    /**
     * Entry point for every button. It closes any open popup, handles the finish button and
     * refuses an empty selection. Some actions on locked items go through the password gate before
     * onMenuAction.
     */
    public void onItemMenuClick(View view) {

        if (contextPopup.isShowing()) {
            contextPopup.dismiss();
        } else if (secondaryPopup != null && secondaryPopup.isShowing()) {
            secondaryPopup.dismiss();
        }

        // Finish closes search first when it is on, then leaves selection mode.
        if (view.getId() == R.id.note_base_selection_finish) {
            if (searchOn) {
                ((NoteBaseActivity) context).closeSearch((NoteBaseActivity) context);
            }

            exitSelectionMode();
            return;
        }

        // Outside selection mode the long-press has already selected the popup's row, so this
        // check only stops the bar with nothing chosen.
        if (selectionMode && selectedIds.size() == 0) {
            Toast.makeText(context, R.string.no_items_selected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Copy text, delete and send need the password when any selected item is locked. Other
        // actions, such as copy, cut and lock, go straight through.
        if (lockedIds.size() > 0) {

            switch (view.getId()) {
                case R.id.context_popup_copy_text:
                case R.id.context_popup_delete:
                case R.id.context_popup_send:
                case R.id.note_base_selection_delete:
                    if (proceedDialog == null) {
                        showProceedDialog();
                    }
                    pendingMenuId = view.getId();
                    proceedDialog.show();
                    return;
            }
        }

        onMenuAction(view.getId());
    }

    public void refreshVisibleItems() {

        // Both positions come from a cast to LinearLayoutManager, so the list's layout manager
        // must be that class or a subclass of it.
        int firstPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
        // From five rows before the first visible one, or the top, through five after the last;
        // the second argument is a count.
        int firstChanged = Math.max(firstPosition - 5, 0);
        // Example: rows 20 to 30 visible give start 15 and count 21, positions 15 to 35; rows 2 to
        // 10 give start 0 and count 16.
        notifyItemRangeChanged(firstChanged, lastPosition + 5 - firstChanged + 1);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Kept for padding changes, popup placement and refreshVisibleItems; it stays null until
        // the adapter is attached.
        this.recyclerView = recyclerView;
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void insertNewItem(int type) {
        throw new NullPointerException();
    }

    /**
     * Reverses selectItem for one holder. Removing a value that was never added, such as an album
     * key for a page, changes nothing.
     */
    public void deselectItem(ItemHolder holder) {

        selectedIds.remove(String.valueOf(holder.itemId));
        selectedAddresses.remove(String.valueOf(holder.createdTime));
        selectedFilePaths.remove(holder.imagePath);
        selectedFilePaths.remove(holder.iconPath);
        selectedViews.remove(holder.stateView);
        // Integer.valueOf makes ArrayList remove the matching value; a plain int would be taken as
        // an index.
        selectedPositions.remove(Integer.valueOf(holder.cursorPosition));
        selectedAdapterPositions.remove(Integer.valueOf(holder.getAdapterPosition()));

        if (holder.locked) {
            lockedIds.remove(Integer.valueOf(holder.itemId));
        }

        selectionCount.setText(String.valueOf(selectedIds.size()));
    }

    /**
     * Shows the selection bar, hides the add controls and sets the list's padding. A bar that is
     * already visible makes it return at once, so enterPasteMode can call it during an ongoing
     * selection.
     */
    public void enterSelectionMode() {

        NoteBaseActivity activity = (NoteBaseActivity) context;

        // The bar is bound lazily on first entry.
        if (selectionBar == null) {

            bindSelectionBar(activity);

        } else {

            if (selectionBar.getVisibility() == View.VISIBLE) {
                return;
            }
        }

        selectionMode = true;
        LyricsPreferences.editor.putBoolean("is_selection_on", true);
        LyricsPreferences.editor.apply();

        // Copy and cut are hidden while selectedFolderCount is above 0.
        if (selectedFolderCount > 0) {
            copyButton.setVisibility(View.GONE);
            cutButton.setVisibility(View.GONE);
        }

        selectionCount.setText(String.valueOf(selectedIds.size()));

        // Marks one recorded view as selected, such as the row picked by a long-press before
        // entering.
        if (selectedViews.size() > 0) {

            View v = selectedViews.iterator().next();
            v.setSelected(true);
        }

        int type = LyricsPreferences.preferences.getInt("current_type", 1473);
        if (type != LyricsContract.TYPE_ALBUM) {
            addMenu.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
        }

        // Bottom padding is set to the search_linlay_height dimension while the bar shows;
        // exitSelectionMode sets it back to 5 dp.
        recyclerView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.appbarlayout_height), 0,
                context.getResources().getDimensionPixelSize(R.dimen.search_linlay_height));

        if (searchOn) {
            LyricsUtils.hideKeyboard(activity, activity.getWindow().getDecorView());
        }

        selectionBar.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the bar to paste: the label and paste button replace the action buttons, and row
     * taps are ignored while pasteMode is set. The label text later decides copy or move in
     * pasteSelection.
     */
    public void enterPasteMode(String text) {

        enterSelectionMode();

        pasteMode = true;
        LyricsPreferences.editor.putBoolean("is_paste_on", true);
        LyricsPreferences.editor.apply();
        pasteText.setText(text);
        selectionButtons.setVisibility(View.GONE);
        pasteText.setVisibility(View.VISIBLE);
        pasteButton.setVisibility(View.VISIBLE);

        if (searchOn) {
            NoteBaseActivity activity = (NoteBaseActivity) context;
            activity.closeSearch(activity);
        }
    }

    /**
     * Returns the text with chord styling when chordTheme is non-zero. For page lists during
     * search, it also puts a background and a foreground span over every match of the query. Null
     * text becomes empty.
     */
    public Spannable highlightSearchText(String string, int chordTheme, boolean isPageList) {

        string = string != null ? string : "";
        SpannableStringBuilder builder = new SpannableStringBuilder(string);
        if (chordTheme != 0) {
            LyricsUtils.highlightChords(builder, chordTheme, LyricsUtils.chordBounds);
            // Chord highlighting runs before the markers are removed at the bounds it recorded, so
            // matches below are found in the text that remains.
            LyricsUtils.removeAtIndices(builder, LyricsUtils.chordBounds);
        }

        if (searchOn && isPageList) {
            int length = searchQuery.length();
            // An empty query would be found at the same index forever, because the index would
            // never advance, so it is skipped.
            if(length > 0) {

                String searchIn = builder.toString();
                if (!LyricsPreferences.preferences.getBoolean("search_case_sens", false)) {
                    searchIn = searchIn.toLowerCase();
                }
                int queryIndex = 0;
                while (queryIndex < searchIn.length()) {

                    int foundAt = searchIn.indexOf(searchQuery, queryIndex);

                    if (foundAt == -1) {
                        break;
                    }

                    BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(searchBgColor);
                    ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(searchFgColor);
                    // The search resumes after each match, so matches never overlap: "aaa"
                    // searched for "aa" marks only 0 to 2.
                    queryIndex = foundAt + length;
                    builder.setSpan(backgroundColorSpan, foundAt, queryIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    builder.setSpan(foregroundColorSpan, foundAt, queryIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return builder;
    }

    // Re-applies the selected state to a rebound holder while selection mode is on
    public void updateSelectionState(ItemHolder holder) {

        if (selectionMode) {

            if (selectedIds.contains(String.valueOf(holder.itemId))) {
                holder.stateView.setSelected(true);
                // Recycled holders move between rows, so selectedViews follows what is on screen;
                // exitSelectionMode unsets only these views.
                selectedViews.add(holder.stateView);
            } else {
                holder.stateView.setSelected(false);
                selectedViews.remove(holder.stateView);
            }
        }
    }

    /**
     * Row data read by the selection and open handlers. itemId and cursorPosition locate the row,
     * createdTime is the album key, and the two paths name the files deleted with it.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        TextView titleText;
        View stateView;
        int itemId, pageType, cursorPosition;
        boolean locked;
        int iconRes;
        long createdTime;
        String iconPath, imagePath, itemAddress;

        ItemHolder(View v) {

            super(v);
        }
    }

    /**
     * Values of lockAction, choosing what a correct password does in the lock dialog.
     */
    static final int LOCK_ALL = 1010;
    static final int UNLOCK_ALL = 1011;
    static final int LOCK_OPEN_PAGES = 1012;

    /**
     * A row whose views depend on viewStyle: the simple grid has no icon and the list style no
     * detail line, so iconView and detailText can be null.
     */
    class PageHolder extends ItemHolder {

        LinearLayout itemBackground;
        View lockView;
        TextView positionText;
        ImageView iconView;
        FrameLayout iconFrame;
        TextView detailText;

        PageHolder(View v) {

            super(v);

            pageType = TYPE_PAGE;
            itemBackground = v.findViewById(R.id.recycler_item_bg);
            titleText = v.findViewById(R.id.recycler_item_title);
            stateView = v.findViewById(R.id.recycler_item_state_listener);
            lockView = v.findViewById(R.id.recycler_item_lock);
            positionText = v.findViewById(R.id.recycler_item_position);

            if (viewStyle != STYLE_GRID_SIMPLE) {

                iconView = v.findViewById(R.id.recycler_item_icon);
                iconFrame = v.findViewById(R.id.recycler_item_iconframe);
            }

            if (viewStyle != STYLE_LIST) {

                detailText = v.findViewById(R.id.recycler_item_detail);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    PageListAdapter2 a = outerAdapter();

                    // Taps are ignored while a paste destination is being chosen.
                    if (a.pasteMode) {
                        return;
                    }

                    // In selection mode, a tap toggles the row's look and its place in the
                    // selection.
                    if (a.selectionMode) {

                        if (stateView.isSelected()) {
                            stateView.setSelected(false);
                            outerAdapter().deselectItem(PageHolder.this);

                        } else {
                            stateView.setSelected(true);
                            outerAdapter().selectItem(PageHolder.this);
                        }

                    } else {

                        long current = System.currentTimeMillis();
                        a = outerAdapter();
                        // A tap within 200 ms of the popup closing is ignored, and rows with an id
                        // of 0 or less do nothing.
                        if (current - a.lastClosedTime > 200) {

                            if (itemId > 0) {

                                a.cursor.moveToPosition(cursorPosition);

                                // The three page colours go into the adapter's pageColors field,
                                // which the lock dialog's open branch reads or the intent carries.
                                pageColors = new int[]{cursor.getInt(cursor.getColumnIndex("page_color_1")),
                                        cursor.getInt(cursor.getColumnIndex("page_color_2")),
                                        cursor.getInt(cursor.getColumnIndex("page_color_3"))};

                                PageListAdapter2 pa = outerAdapter();
                                NoteBaseActivity activity = (NoteBaseActivity) pa.context;

                                // A locked page goes through the password dialog. That dialog
                                // finds the page id in selectedIds, where it is added here without
                                // selectItem.
                                if (locked) {
                                    pa.selectedIds.add(String.valueOf(itemId));
                                    requestPasswordAction(LOCK_OPEN_PAGES);
                                } else {
                                    LyricsPreferences.editor.putInt("last_visited_id", itemId);
                                    LyricsPreferences.editor.apply();

                                    // If the search bar is visible, it is closed and do_refresh is
                                    // set before the editor opens.
                                    if (LyricsPreferences.preferences.getBoolean("is_search_on", false)) {

                                        if (activity.searchBar.getVisibility() == View.VISIBLE) {

                                            activity.closeSearch(null);
                                            LyricsPreferences.editor.putBoolean("do_refresh", true);
                                            LyricsPreferences.editor.apply();
                                        }
                                    }

                                    context.startActivity(new Intent(context, PageLyric.class)
                                            .putExtra("page_extras_id", itemId).putExtra("page_extras_colors", pageColors));
                                }

                            }

                        }
                    }
                }
            });

            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Stores each touch's x position so the long-press can place the popup at the
                    // finger. Returning false lets click and long-click still fire.
                    view.setTag(motionEvent.getX());
                    return false;
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {

                    // While selecting or pasting, the long-press is not consumed and no popup
                    // opens.
                    if (selectionMode || pasteMode) {

                        return false;
                    }

                    // The popup acts on exactly this row, so any earlier selection and pending
                    // paste are cleared first.
                    clearSelection();

                    outerAdapter().selectItem(PageHolder.this);

                    if (locked) {
                        outerAdapter().lockIcon.setImageResource(R.drawable.ic_unlock);
                        lockLabel.setText(context.getResources().getString(R.string.unlock));
                    } else {
                        outerAdapter().lockIcon.setImageResource(R.drawable.ic_lock);
                        lockLabel.setText(context.getResources().getString(R.string.lock));
                    }

                    // If the popup would run past the list's bottom, it is shifted up by the
                    // overflow. A bottom of 900 with a 300 px popup in a 1000 px list gives an
                    // offset of -200.
                    int verticalOffset = 0;
                    int bottom = v.getBottom() + contextPopup.getHeight();
                    if (bottom > recyclerView.getHeight()) {
                        verticalOffset = recyclerView.getHeight() - bottom;
                    }
                    // The x offset is the touch position less the background's x, so the popup's
                    // left edge lines up with the touch.
                    PopupWindowCompat.showAsDropDown(outerAdapter().contextPopup, itemBackground, (int) ((float) view.getTag() - itemBackground.getX()), verticalOffset, Gravity.TOP);

                    return true;
                }
            });

            if (iconView != null) {

                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // On creation the dialog is shown and dismissed once, so its window has
                        // attributes to copy. These are then sized to the large icon dimension
                        // plus 26 dp.
                        if (iconDialog == null) {

                            View iconPopUpView = LayoutInflater.from(context).inflate(R.layout.icon_context_popup, null);
                            iconPopupImage = iconPopUpView.findViewById(R.id.icon_context_popup_img);

                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setView(iconPopUpView);

                            iconDialog = builder.create();

                            Window window = iconDialog.getWindow();

                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            window.setDimAmount(0.3f);
                            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                            iconDialog.show();
                            wmlp.copyFrom(window.getAttributes());

                            int iconDimension = context.getResources().getDimensionPixelSize(R.dimen.icon_large_dimen) + LyricsUtils.dpToPx(context, 26);

                            wmlp.width = iconDimension;
                            wmlp.height = iconDimension;

                            iconDialog.getWindow().setAttributes(wmlp);
                            iconDialog.dismiss();
                        }

                        // A resource icon takes precedence over a file icon; with neither, the tap
                        // shows nothing.
                        if (iconRes != 0) {

                            iconPopupImage.setImageDrawable(ResourcesCompat.getDrawable(outerAdapter().context.getResources(), iconRes, null));
                            iconDialog.show();

                        } else if (iconPath != null) {

                            iconPopupImage.setImageDrawable(Drawable.createFromPath(iconPath));
                            iconDialog.show();

                        }

                    }
                });
            }

        }

        /**
         * Gives the nested listeners an explicit reference to the enclosing adapter.
         */
        final PageListAdapter2 outerAdapter() {

            return PageListAdapter2.this;
        }
    }

    /**
     * Holds a view without any of ItemHolder's row data, so the selection methods cannot take it.
     */
    public class PlainHolder extends RecyclerView.ViewHolder {

        PlainHolder(View v) {

            super(v);
        }
    }
}
