/*
 * Shows a cursor of pages in a RecyclerView by building one PageItem per cursor row up front. Each
 * item holds its display number, highlighted title and detail, icon and typeface, and is bound to
 * a holder whose layout depends on viewStyle. Binding moves the cursor to the row saved in the
 * item and reads ids, lock state and colors from that row live, so each item's saved row must
 * match the current cursor. Deletion and insertion therefore update both the list order and these
 * saved rows. A new page is added only once the smooth scroll toward it settles, or after 300 ms
 * if no scroll has started.
 */
package com.evdevik.note.lyrics;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

public class PageAdapter extends PageListAdapter2 {
    /**
     * Holds one entry per visible page in adapter order; its size is the item count, and its
     * order, not the cursor's, decides which row each position binds.
     */
    private ArrayList<PageItem> pageItems = new ArrayList<>();

    // cached cursor column indices
    private int idColumn;
    private int lockStateColumn;
    private int titleColumn;
    private int detailColumn;
    private int pageColor1Column;
    private int pageColor2Column;
    private int pageColor3Column;

    private int fontColorColumn;
    private int fontTypeColumn;
    private int chordBeginColumn;
    private int chordEndColumn;
    private int chordColorColumn;

    private int iconIdSmallColumn;
    private int iconIdLargeColumn;
    private int iconPathSmallColumn;
    private int iconPathLargeColumn;

    public PageAdapter(Context context, Cursor cursor) {
        // If the cursor is null or empty, no indices are resolved and pageItems stays empty, so
        // nothing is shown until insertNewItem resolves the indices itself.
        super(context, cursor);
        // at this stage views are not bound
        if (this.cursor != null && this.cursor.getCount() > 0) {
            // initialize column indices
            idColumn = this.cursor.getColumnIndex("_id");
            lockStateColumn = this.cursor.getColumnIndex("lock_state");
            titleColumn = this.cursor.getColumnIndex("title");
            detailColumn = this.cursor.getColumnIndex("detail");
            pageColor1Column = this.cursor.getColumnIndex("page_color_1");
            pageColor2Column = this.cursor.getColumnIndex("page_color_2");
            pageColor3Column = this.cursor.getColumnIndex("page_color_3");
            detailColumn = this.cursor.getColumnIndex("detail");

            fontColorColumn = this.cursor.getColumnIndex("font_color");
            fontTypeColumn = this.cursor.getColumnIndex("font_type");
            // chord data
            chordBeginColumn = this.cursor.getColumnIndex("chord_begin_indicator");
            chordEndColumn = this.cursor.getColumnIndex("chord_end_indicator");
            chordColorColumn = this.cursor.getColumnIndex("chord_color");

            iconIdSmallColumn = this.cursor.getColumnIndex("icon_id_small");
            iconIdLargeColumn = this.cursor.getColumnIndex("icon_id_large");
            iconPathSmallColumn = this.cursor.getColumnIndex("icon_path_small");
            iconPathLargeColumn = this.cursor.getColumnIndex("icon_path_large");
            // get context resources for icon parsing
            Resources resources = this.context.getResources();
            AssetManager assets = this.context.getAssets();

            // create page items
            int chordColor;
            // Walks every row once; each item records the row it came from, which binding later
            // uses to move the cursor back.
            this.cursor.moveToFirst();
            while (!this.cursor.isAfterLast()) {
                // Items are numbered from 1 by cursor row, so the row at position 4 is shown as 5.
                PageItem pageItem = new PageItem();
                // save position of item in the cursor
                pageItem.position = this.cursor.getPosition();
                this.cursor.getInt(idColumn);
                // number
                pageItem.number = "" + (pageItem.position + 1);
                // icon, typeStyle
                if (viewStyle != 2) {
                    // Icons and typefaces are prepared only for styles other than 2, whose binding
                    // uses neither. A nonzero small icon id is loaded as a resource; otherwise the
                    // small icon path, when present, is decoded from a file.
                    int iconId = this.cursor.getInt(iconIdSmallColumn);
                    if (iconId != 0) {
                        pageItem.icon = ResourcesCompat.getDrawable(resources, iconId, null);
                    } else {
                        String imagePath = this.cursor.getString(iconPathSmallColumn);
                        if (imagePath != null) {
                            pageItem.icon = Drawable.createFromPath(imagePath);
                        }
                    }
                    String typefaceFile = this.cursor.getString(fontTypeColumn);
                    if (typefaceFile != null) {
                        // unlike fonts retrieved from res folder, these fonts are not cached and have to be fetched whenever needed
                        pageItem.typeface = Typeface.createFromAsset(assets, typefaceFile);
                    }
                }
                // The chord color is read for every row but is only passed to the detail
                // highlighting, which runs for styles other than 0.
                chordColor = this.cursor.getInt(chordColorColumn);
                this.cursor.getString(chordBeginColumn);
                this.cursor.getString(chordEndColumn);
                // highlight text for search
                // title
                pageItem.title = highlightSearchText(this.cursor.getString(titleColumn), 0, true);
                // detail
                if (viewStyle != 0) {
                    // The title is highlighted with color 0 and the search flag set, while the
                    // detail uses the row's chord color and searchWithinPage.
                    pageItem.detail = highlightSearchText(this.cursor.getString(detailColumn), chordColor, searchWithinPage);
                }
                // collect items
                pageItems.add(pageItem);
                // Advancing only after the item is stored keeps its saved position equal to the
                // row just read.
                this.cursor.moveToNext();
            }
        }
    }

    @Override
    public int getItemCount() {
        return pageItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // View types come from the items, and onAttachedToRecyclerView sizes grid spans by them.
        return pageItems.get(position).viewType;
    }

    /**
     * Removes the selected items from pageItems, renumbers the survivors, compacts their saved
     * cursor rows and notifies the removals. It expects at least one selected item, and a cursor
     * that already lacks the deleted rows.
     */
    @Override
    public void refreshVisibleItems() {
        // Sort selected positions descending and keep a copy for notification.
        Collections.sort(selectedAdapterPositions, Collections.reverseOrder());
        // A copy is kept because the loop below empties selectedAdapterPositions one removal at a
        // time.
        ArrayList<Integer> newSelectedAdapterPositions = new ArrayList<>();
        newSelectedAdapterPositions.addAll(selectedAdapterPositions);
        int size = pageItems.size() - 1;
        int nextRemoved = selectedAdapterPositions.get(0);
        // Example: five items numbered 1 to 5 with positions 1 and 3 selected, sorted to [3, 1].
        // At i = 4 two removals lie below, so 5 becomes 3; i = 3 is removed, leaving one below; at
        // i = 2, 3 becomes 2; i = 1 is removed and the loop stops, leaving 1, 2, 3. Items before
        // the lowest removal keep their numbers.
        int removalsBelow = selectedAdapterPositions.size();
        // Walking from the end keeps the indices of unvisited items valid after remove(i). With
        // positions sorted descending, removalsBelow is the count of selected items still below i.
        for (int i = size; i >= 0; i--) {
            if (i == nextRemoved) {
                pageItems.remove(i);
                selectedAdapterPositions.remove(0);
                removalsBelow = selectedAdapterPositions.size();
                if (removalsBelow == 0) {
                    break;
                }
                nextRemoved = selectedAdapterPositions.get(0);
            } else {
                // Numbers are stored as decimal strings and parsed back here, so they must stay
                // plain integers.
                pageItems.get(i).number = "" + (Integer.valueOf(pageItems.get(i).number) - removalsBelow);
            }
        }
        // Alter real item positions, this can only be done after all deleted items have been removed
        int oldRowCount = cursor.getCount() + selectedPositions.size();
        PageItem[] pageItemPositions = new PageItem[oldRowCount];

        for (PageItem pageItem : pageItems) {
            pageItemPositions[pageItem.position] = pageItem;
        }

        // Sorting ascending puts the lowest removed row first; the rows before it keep their
        // positions.
        Collections.sort(selectedPositions);
        int index = selectedPositions.get(0);
        // adjust positions of items left behind
        for (int i = index + 1; i < oldRowCount; i++) {
            if (pageItemPositions[i] != null) {
                pageItemPositions[i].position = index;
                index++;
            }
        }

        // notify removed positions in descending order, so each index is still the row's place at
        // its turn
        for (Integer p : newSelectedAdapterPositions) {
            notifyItemRemoved(p);
        }
        super.refreshVisibleItems();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // info items span the whole row of a grid
        if (recyclerView.getLayoutManager().getClass().getSimpleName().equals("GridLayoutManager")) {
            // The check compares the class's simple name, so a manager whose class has another
            // simple name, such as a subclass, gets no span lookup and goes straight to the base
            // class.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            final int spanCount = layoutManager.getSpanCount();
            // The span count is captured once, at attach time; items of view type 3017 take all of
            // those columns and every other type takes one.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch(getItemViewType(position)) {
                        case 3017:
                            return spanCount; //number of columns of the grid
                        default:
                    }
                    return 1;
                }
            });
        }

        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Text, icon and typeface come from the prepared item, while ids, lock state and colors
        // are read from the cursor after moving it to the item's saved row.
        PageItem pageItem = pageItems.get(position);
        cursor.moveToPosition(pageItem.position);
        PageHolder pageHolder = (PageHolder) holder;
        // Style 2 binds the number, title, detail, colors and icon paths, but draws no icon and
        // leaves the typefaces untouched.
        if (viewStyle == 2) {
            pageHolder.itemId = cursor.getInt(idColumn);
            pageHolder.cursorPosition = pageItem.position;

            // A lock_state of 1 means locked; any other value means unlocked.
            pageHolder.locked = (cursor.getInt(lockStateColumn) == 1);
            pageHolder.lockView.setSelected(pageHolder.locked);
            // number
            pageHolder.positionText.setText(pageItem.number);
            // title
            pageHolder.titleText.setText(pageItem.title);
            // detail
            pageHolder.detailText.setText(pageItem.detail);
            // font color; 0 shows the layout's text color, which the position number keeps
            int fontColor = cursor.getInt(fontColorColumn);
            ColorStateList fontColors = fontColor != 0 ? ColorStateList.valueOf(fontColor) : pageHolder.positionText.getTextColors();
            pageHolder.titleText.setTextColor(fontColors);
            pageHolder.detailText.setTextColor(fontColors);

            // page color
            pageHolder.positionText.setBackgroundColor(cursor.getInt(pageColor1Column));
            // Outside night theme the second page color fills the item and the third fills the
            // detail; in night theme those backgrounds are not set here.
            if (!nightTheme) {
                pageHolder.itemBackground.setBackgroundColor(cursor.getInt(pageColor2Column));
                pageHolder.detailText.setBackgroundColor(cursor.getInt(pageColor3Column));
            }

            String imagePath = cursor.getString(iconPathSmallColumn);
            // A recycled holder keeps no earlier page's icon paths.
            pageHolder.imagePath = pageHolder.iconPath = null;
            // Paths are recorded only for a file-based small icon, and the large path is stored
            // alongside it.
            if (imagePath != null) {
                pageHolder.imagePath = imagePath;
                pageHolder.iconPath = cursor.getString(iconPathLargeColumn);
            }
        } else {
            // number
            pageHolder.positionText.setText(pageItem.number);
            pageHolder.itemId = cursor.getInt(idColumn);
            // The cursor position equals the item's saved row here because of the move above.
            pageHolder.cursorPosition = cursor.getPosition();

            pageHolder.locked = (cursor.getInt(lockStateColumn) == 1);
            pageHolder.lockView.setSelected(pageHolder.locked);
            // page color
            pageHolder.positionText.setBackgroundColor(cursor.getInt(pageColor1Column));
            // In these layouts the first page color fills both the number and the icon frame.
            pageHolder.iconFrame.setBackgroundColor(cursor.getInt(pageColor1Column));

            if (!nightTheme) {
                pageHolder.itemBackground.setBackgroundColor(cursor.getInt(pageColor2Column));
            }
            // Highlight searched text
            pageHolder.titleText.setText(pageItem.title);
            // Style 0 leaves the detail's text, background, color and typeface unbound, matching
            // items that were built without a detail.
            if (viewStyle != 0) {
                pageHolder.detailText.setText(pageItem.detail);
                if (!nightTheme) {
                    pageHolder.detailText.setBackgroundColor(cursor.getInt(pageColor3Column));
                }
            }
            int fontColor = cursor.getInt(fontColorColumn);
            // A font color of 0 means none is stored, and the layout's default text color, which
            // the position number keeps, is shown instead of a recycled holder's last one.
            ColorStateList fontColors = fontColor != 0 ? ColorStateList.valueOf(fontColor) : pageHolder.positionText.getTextColors();
            pageHolder.titleText.setTextColor(fontColors);
            if (viewStyle != 0) {
                pageHolder.detailText.setTextColor(fontColors);
            }
            // A page without a font shows the layout's typeface, which the position number keeps.
            Typeface typeface = pageItem.typeface != null ? pageItem.typeface : pageHolder.positionText.getTypeface();
            pageHolder.titleText.setTypeface(typeface);
            if (viewStyle != 0) {
                pageHolder.detailText.setTypeface(typeface);
            }

            // The icon, its id and paths are cleared first so a recycled holder does not keep the
            // previous item's icon.
            pageHolder.iconView.setImageDrawable(null);
            pageHolder.iconRes = 0;
            pageHolder.imagePath = pageHolder.iconPath = null;
            if (pageItem.icon != null) {
                pageHolder.iconView.setImageDrawable(pageItem.icon);
                // When the icon came from a resource id, the large resource id is kept; otherwise
                // the small and large file paths are kept.
                if (cursor.getInt(iconIdSmallColumn) != 0) {
                    pageHolder.iconRes = cursor.getInt(iconIdLargeColumn);
                } else {
                    pageHolder.imagePath = cursor.getString(iconPathSmallColumn);
                    pageHolder.iconPath = cursor.getString(iconPathLargeColumn);
                }
            }
        }

        // Selection state is applied last in both styles, once the holder's id and cursor row are
        // set.
        updateSelectionState(pageHolder);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The layout is chosen by viewStyle, not by viewType: 1 is detail, 2 simple, 3 grid, and
        // any other value, including 0, gets the list layout.
        switch (viewStyle) {
            case 1:
                view =  LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rcv_page_detail, parent, false);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rcv_page_simple, parent, false);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rcv_page_grid, parent, false);
                break;
            default:
                view =  LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rcv_page_list, parent, false);
        }

        return new PageHolder(view);
    }

    // bind a newly inserted page, found by its creation time, and animate its insertion
    @Override
    public void insertNewItem(int type) {
        // initialize column indices
        idColumn = cursor.getColumnIndex("_id");
        lockStateColumn = cursor.getColumnIndex("lock_state");
        titleColumn = cursor.getColumnIndex("title");
        detailColumn = cursor.getColumnIndex("detail");
        pageColor1Column = cursor.getColumnIndex("page_color_1");
        pageColor2Column = cursor.getColumnIndex("page_color_2");
        pageColor3Column = cursor.getColumnIndex("page_color_3");
        detailColumn = cursor.getColumnIndex("detail");

        fontColorColumn = cursor.getColumnIndex("font_color");
        fontTypeColumn = cursor.getColumnIndex("font_type");
        // chord data
        chordBeginColumn = cursor.getColumnIndex("chord_begin_indicator");
        chordEndColumn = cursor.getColumnIndex("chord_end_indicator");
        chordColorColumn = cursor.getColumnIndex("chord_color");

        iconIdSmallColumn = cursor.getColumnIndex("icon_id_small");
        iconIdLargeColumn = cursor.getColumnIndex("icon_id_large");
        iconPathSmallColumn = cursor.getColumnIndex("icon_path_small");
        iconPathLargeColumn = cursor.getColumnIndex("icon_path_large");

        // insertAt counts the rows before the match, so it ends as the new row's cursor index and
        // list index; if no row matches, it ends at the row count and newItem keeps its defaults.
        int insertAt = 0;
        int createdColumn = cursor.getColumnIndex("created");
        PageItem newItem = new PageItem();
        int chordColor;
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // The match is by exact equality with PageListAdapter2.lastTapTime, so the inserted
            // row's created value must hold that same number.
            if (cursor.getLong(createdColumn) == PageListAdapter2.lastTapTime) {
                newItem.position = cursor.getPosition();
                newItem.number = "" + (insertAt + 1);
                // The title is wrapped without search highlighting, and the detail below is
                // highlighted with the within-page flag off.
                newItem.title = new SpannableString(cursor.getString(titleColumn));
                // highlight text for search
                if (viewStyle != 0) {
                    chordColor = cursor.getInt(chordColorColumn);
                    newItem.detail = highlightSearchText(cursor.getString(detailColumn), chordColor, false);
                }

                if (viewStyle != 2) {
                    int iconId = cursor.getInt(iconIdSmallColumn);
                    if (iconId != 0) {
                        newItem.icon = ResourcesCompat.getDrawable(context.getResources(), iconId, null);
                    } else {
                        String imagePath = cursor.getString(iconPathSmallColumn);
                        if (imagePath != null) {
                            newItem.icon = Drawable.createFromPath(imagePath);
                        }
                    }
                    String typefaceFile = cursor.getString(fontTypeColumn);
                    if (typefaceFile != null) {
                        // unlike fonts retrieved from res folder, these fonts are not cached and have to be fetched whenever needed
                        newItem.typeface = Typeface.createFromAsset(context.getAssets(), typefaceFile);
                    }
                }

                break;
            }

            insertAt++;
            cursor.moveToNext();
        }

        // Items from insertAt on move one cursor row down and will sit one list index later, so
        // the item at index i is shown as i + 2; with insertAt 2, the item shown as 3 becomes 4.
        for (int i = insertAt; i < pageItems.size(); i++) {
            pageItems.get(i).position++;
            pageItems.get(i).number = "" + (i+2);
        }

        // Copied into an effectively final local because insertAt changes in the loop above, and
        // the anonymous classes below can only capture locals that never change.
        int insertPosition = insertAt;
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any drag or fling sets scrollStarted, which stops the delayed runnable from
                // inserting the item as well.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING
                        || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    scrollStarted = true;
                }

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // add new item
                    pageItems.add(insertPosition, newItem);
                    notifyItemInserted(insertPosition);
                    // scroll to the top or bottom if inserted at the first or last position
                    if (insertPosition == 0) {
                        recyclerView.scrollToPosition(0);
                    } else if (insertPosition == pageItems.size() - 1) {
                        recyclerView.scrollToPosition(insertPosition);
                    }
                    int refreshTail = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Rebinds the visible items after the new one, through the one past the last
                    // visible, so their shifted numbers are shown. The second argument is a count.
                    notifyItemRangeChanged(insertPosition + 1, refreshTail - insertPosition + 1);

                    // Removing itself keeps later scrolls from inserting the item again.
                    recyclerView.removeOnScrollListener(this);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.smoothScrollToPosition(insertAt);
        // insert directly if no scrolling started in the meantime
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no scroll started within 300 ms, this inserts the item and removes the
                // listener so that it cannot add the item a second time.
                if (!scrollStarted) {
                    // add new item
                    pageItems.add(insertPosition, newItem);
                    notifyItemInserted(insertPosition);
                    // scroll to the top or bottom if inserted at the first or last position
                    if (insertPosition == 0) {
                        recyclerView.scrollToPosition(0);
                    } else if (insertPosition == pageItems.size() - 1) {
                        recyclerView.scrollToPosition(insertPosition);
                    }
                    int refreshTail = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Example: inserting at 2 with last visible position 6 rebinds 5 items
                    // starting at 3, so positions 3 to 7.
                    notifyItemRangeChanged(insertPosition + 1, refreshTail - insertPosition + 1);

                    recyclerView.removeOnScrollListener(scrollListener);

                }
            }
        }, 300);

    }

    /**
     * Holds the display data for one page, prepared once so that binding does not rebuild spans,
     * icons or typefaces.
     */
    private class PageItem {
        // position of adapter item in the cursor
        int position;
        /**
         * The shown label, counted from 1; refreshVisibleItems parses it back as an integer.
         */
        String number;

        int viewType;
        // spannableStrings for text highlighting
        Spannable title;
        Spannable detail;
        Drawable icon;
        Typeface typeface;
    }
}
