/*
 * Shows a cursor's pages in a RecyclerView split into groups, each a header row, its page rows
 * sorted by a chosen key, and a blank spacer row before the next header. onAttachedToRecyclerView
 * reads the whole cursor once into the items list, which then backs the item count, the view types
 * and binding. Each page item keeps the cursor row it came from, so binding can reread the row id.
 * refreshVisibleItems removes the selected rows, drops groups left empty, renumbers the pages and
 * remaps their cursor rows. insertNewItem finds where the page created at lastTapTime belongs,
 * scrolls there, and adds its rows only once the scroll goes idle or a timer runs out. Grouping,
 * sort key and order come from the shared preferences, and view types 3013, 3015 and 3016 mark
 * page, header and spacer rows.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsPreferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Takes the cursor, context, view style, theme flag, selections, lastTapTime, scrollStarted and
 * mainHandler from PageListAdapter2, and keeps its own row list in which header and spacer rows
 * sit between the pages.
 */
public class PageListAdapter extends PageListAdapter2 {

    /**
     * Holder for a group header row; title is the text view of the album_group_by_header layout,
     * which onBindViewHolder fills with the group title.
     */
    private class HeaderHolder extends RecyclerView.ViewHolder {
        TextView title;

        public HeaderHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.album_group_by_header);
        }
    }

    /**
     * One row of the list, whose viewType decides which fields matter. Headers use only groupTitle
     * and spacers use none. Page rows carry the display number, the cursor row they came from, and
     * everything read from that row for binding, so binding needs the cursor only for the row id.
     */
    private class PageItem {
        int viewType;
        /**
         * Position shown for a page, as text. Pages are numbered from 1 across all groups in list
         * order, and refreshVisibleItems and insertNewItem rewrite it when rows before it come or
         * go.
         */
        String number;
        String groupTitle;
        Drawable icon;
        int iconSmallId;
        int iconLargeId;
        String iconSmallPath;
        String iconLargePath;
        Spannable pageTitle;
        Spannable detailText;
        /**
         * Colours 2 and 3 are read only when nightTheme is false and stay 0 otherwise; binding
         * applies them under the same condition.
         */
        int pageColor1;
        int pageColor2;
        int pageColor3;
        int fontColor;
        int chordColor;
        Typeface typeface;
        boolean locked;
        /**
         * Numeric sort key, used when sorting by created, modified or letters count; sortName
         * holds the title when sorting by name. Both matter only while a group is being ordered.
         */
        long sortValue;
        String sortName;
        /**
         * Row of this page in the cursor. onBindViewHolder moves the cursor here to read the id,
         * so the value must be remapped whenever rows before it are deleted or inserted.
         */
        int cursorPosition;
        /**
         * Filled only by insertNewItem, to recognise the page whose created time equals
         * lastTapTime.
         */
        long createdTime;
    }

    /**
     * Rows in adapter order; every position the adapter reports or binds is an index into this
     * list.
     */
    private ArrayList<PageItem> items = null;
    /**
     * Cursor column of the row id, set in onAttachedToRecyclerView only when the cursor has rows,
     * and read each time a page is bound.
     */
    int idColumn;
    /**
     * Column count of the grid, read when a GridLayoutManager is attached; headers and spacers
     * span all of these columns.
     */
    int spanCount;

    public PageListAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        items = new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        // Counts header, spacer and page rows alike, so it stays 0 until onAttachedToRecyclerView
        // has filled the list from a cursor with rows.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A position past the end is reported as a spacer, so the span lookup and holder creation
        // still get a known type.
        return position >= items.size() ? 3016 : items.get(position).viewType;
    }

    @Override
    public void refreshVisibleItems() {
        // Highest selection first, so removing a row never shifts the index of a selection still
        // waiting. At least one selected position is expected, because get(0) follows.
        Collections.sort(selectedAdapterPositions, Collections.reverseOrder());
        // The sorted copy outlives the first loop, which empties selectedAdapterPositions, and
        // drives the removal of emptied groups.
        ArrayList<Integer> selectedAdapterPositionsClone = new ArrayList<>();
        selectedAdapterPositionsClone.addAll(selectedAdapterPositions);
        int i = items.size()-1;
        int position = selectedAdapterPositions.get(0);
        int number = selectedAdapterPositions.size();
        // Walks the list from the end. A selected row is removed when reached, and every other
        // page has its number lowered by the count of selections still below it. Example: rows
        // header, 1, 2, 3 with positions 1 and 2 selected leave header and a page now numbered 1.
        // Rows before the lowest selection keep their numbers, hence the break once none are left.
        for (; i >= 0; i--) {
            if (i == position) {
                items.remove(i);
                selectedAdapterPositions.remove(0);
                number = selectedAdapterPositions.size();
                if (number == 0) break;
                position = selectedAdapterPositions.get(0);
            } else if (items.get(i).viewType == 3013) {
                items.get(i).number = (Integer.valueOf(items.get(i).number) - number)+"";
            }
        }
        // number again counts all selections and drops by one per pass. positions starts with the
        // removed selections so they are announced first, and the removed group rows are appended
        // after them.
        number = selectedAdapterPositionsClone.size();
        ArrayList<Integer> positions = new ArrayList<>(selectedAdapterPositionsClone);
        while (selectedAdapterPositionsClone.size() > 0) {
            // number is the count of selections from this one down, so this subtracts the lower
            // removed rows and one more. That gives the index, in the shortened list, of the last
            // row kept before the removed one. Example: with selections 6 and 2, for 6 it gives 4,
            // where the row first at 5 now sits.
            position = selectedAdapterPositionsClone.get(0)-number--;
            // A header that now ends the list has lost all its pages, so it goes together with the
            // spacer before it. When that header sits at index 0 or 1, only the row at index 0 is
            // removed and the loop ends.
            if (position == items.size()-1 && items.get(position).viewType == 3015) {
                if (position > 1) {
                    items.remove(position);
                    items.remove(position-1);
                    positions.add(position);
                    positions.add(position-1);
                } else {
                    items.remove(0);
                    positions.add(0);
                    break;
                }
            } else if (items.get(position).viewType == 3015 && items.get(position+1).viewType == 3016) {
                // A header followed by a spacer has also lost all its pages, so both go.
                // Selections are handled from the highest down, so these removals never move the
                // index computed for a lower selection.
                items.remove(position+1);
                items.remove(position);
                positions.add(position+1);
                positions.add(position);
            }
            selectedAdapterPositionsClone.remove(0);
        }

        // Sized as the cursor's row count plus the selected cursor rows, so each remaining page's
        // old cursorPosition can serve as an index.
        int count = cursor.getCount()+selectedPositions.size();
        PageItem[] pageItems = new PageItem[count];
        for (PageItem item : items) {
            if (item.viewType == 3013) {
                pageItems[item.cursorPosition] = item;
            }
        }
        // Compacts cursor rows: from the lowest selected row on, each remaining page takes the
        // next free row in order. Example: with rows 0 to 4 and rows 1 and 3 selected, the page at
        // 2 moves to 1 and the page at 4 to 2. At least one selected cursor row is expected.
        Collections.sort(selectedPositions);
        int nextFreePosition = selectedPositions.get(0);
        for (int pos = nextFreePosition+1; pos < count; pos++) {
            if (pageItems[pos] != null) {
                pageItems[pos].cursorPosition = nextFreePosition;
                nextFreePosition++;
            }
        }

        // Notified in the order the rows left the item list, so each index is the row's place at
        // its turn: the selections from the highest down, then each emptied group's rows.
        for (Integer pos : positions) {
            notifyItemRemoved(pos);
        }
        // The base class's refresh runs after this list has been changed and its removals
        // announced.
        super.refreshVisibleItems();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // Only a layout manager whose class is named exactly GridLayoutManager gets the span
        // lookup. Headers and spacers then fill a whole row, and each page takes one column.
        if (recyclerView.getLayoutManager().getClass().getSimpleName().equals("GridLayoutManager")) {
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            spanCount = layoutManager.getSpanCount();
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(final int position) {
                    switch (getItemViewType(position)) {
                        case 3015:
                        case 3016:
                            return spanCount;
                        default:
                            return 1;
                    }
                }
            });
        }
        // With no cursor or no rows, the list stays empty and idColumn keeps its earlier value.
        if (cursor != null && cursor.getCount() > 0) {
            idColumn = cursor.getColumnIndex("_id");
            int titleColumn = cursor.getColumnIndex("title");
            int detailColumn = cursor.getColumnIndex("detail");
            int lockColumn = cursor.getColumnIndex("lock_state");
            int color1Column = cursor.getColumnIndex("page_color_1");
            int color2Column = cursor.getColumnIndex("page_color_2");
            int color3Column = cursor.getColumnIndex("page_color_3");
            int fontColorColumn = cursor.getColumnIndex("font_color");
            int fontTypeColumn = cursor.getColumnIndex("font_type");
            int chordBeginColumn = cursor.getColumnIndex("chord_begin_indicator");
            int chordEndColumn = cursor.getColumnIndex("chord_end_indicator");
            int chordColorColumn = cursor.getColumnIndex("chord_color");
            int iconSmallColumn = cursor.getColumnIndex("icon_id_small");
            int iconLargeColumn = cursor.getColumnIndex("icon_id_large");
            int iconSmallPathColumn = cursor.getColumnIndex("icon_path_small");
            int iconLargePathColumn = cursor.getColumnIndex("icon_path_large");
            // groupByColumn holds the value compared between rows to split groups.
            // groupByGroupColumn holds the header text, which is a separate name column for months
            // and days. Any other preference value groups by first_char.
            int groupByColumn;
            int groupByGroupColumn;
            switch (LyricsPreferences.preferences.getString("album_group_by", "album_group_by_first_letter")) {
                case "album_group_by_color":
                    groupByColumn = cursor.getColumnIndex("page_color_name");
                    groupByGroupColumn = cursor.getColumnIndex("page_color_name");
                    break;
                case "album_group_by_modified_year":
                    groupByColumn = cursor.getColumnIndex("modified_year");
                    groupByGroupColumn = cursor.getColumnIndex("modified_year");
                    break;
                case "album_group_by_modified_month":
                    groupByColumn = cursor.getColumnIndex("modified_month");
                    groupByGroupColumn = cursor.getColumnIndex("modified_month_name");
                    break;
                case "album_group_by_modified_day":
                    groupByColumn = cursor.getColumnIndex("modified_day");
                    groupByGroupColumn = cursor.getColumnIndex("modified_day_name");
                    break;
                case "album_group_by_created_year":
                    groupByColumn = cursor.getColumnIndex("created_year");
                    groupByGroupColumn = cursor.getColumnIndex("created_year");
                    break;
                case "album_group_by_created_month":
                    groupByColumn = cursor.getColumnIndex("created_month");
                    groupByGroupColumn = cursor.getColumnIndex("created_month_name");
                    break;
                case "album_group_by_created_day":
                    groupByColumn = cursor.getColumnIndex("created_day");
                    groupByGroupColumn = cursor.getColumnIndex("created_day_name");
                    break;
                default:
                    groupByColumn = cursor.getColumnIndex("first_char");
                    groupByGroupColumn = cursor.getColumnIndex("first_char");
            }
            // Sorting by title compares strings, while the other keys read a long; any unknown
            // preference value sorts by title.
            boolean sortIsNumeric = true;
            int sortColumn;
            switch (LyricsPreferences.preferences.getString("album_sort_by", "album_sort_by_name")) {
                case "album_sort_by_created":
                    sortColumn = cursor.getColumnIndex("created");
                    break;
                case "album_sort_by_modified":
                    sortColumn = cursor.getColumnIndex("modified");
                    break;
                case "album_sort_by_letters_count":
                    sortColumn = cursor.getColumnIndex("letters_count");
                    break;
                default:
                    sortIsNumeric = false;
                    sortColumn = cursor.getColumnIndex("title");
            }
            // Detail text is built only when viewStyle is not 0.
            boolean showDetails = viewStyle != 0;
            boolean isAscending = LyricsPreferences.preferences.getString("album_sort_order", "asc").equals("asc");
            Resources res = context.getResources();
            AssetManager assets = context.getAssets();
            // Sort keys and page items of the current group, collected until the group ends and
            // then emptied for the next group.
            ArrayList<Long> integers = new ArrayList<>();
            ArrayList<String> strings = new ArrayList<>();
            ArrayList<PageItem> pageItems = new ArrayList<>();
            // The first row's group gets its header before any page, so a filled list always
            // starts with a header.
            cursor.moveToFirst();
            PageItem headerItem = new PageItem();
            headerItem.viewType = 3015;
            headerItem.groupTitle = cursor.getString(groupByGroupColumn);
            items.add(headerItem);
            // Display number, carried across groups so that pages are numbered 1 to N over the
            // whole list.
            int number = 0;
            boolean inGroup = true;
            // Each pass reads one cursor row, then advances. A group ends when the next row's
            // groupByColumn value differs, so groups are runs of consecutive rows, and a value
            // seen again later starts another group with its own header.
            while (inGroup) {
                PageItem pageItem = new PageItem();
                pageItem.viewType = 3013;
                pageItem.cursorPosition = cursor.getPosition();
                pageItem.locked = cursor.getInt(lockColumn) == 1;
                pageItem.iconSmallId = cursor.getInt(iconSmallColumn);
                pageItem.iconLargeId = cursor.getInt(iconLargeColumn);
                pageItem.iconSmallPath = cursor.getString(iconSmallPathColumn);
                pageItem.iconLargePath = cursor.getString(iconLargePathColumn);
                pageItem.pageColor1 = cursor.getInt(color1Column);
                if (!nightTheme) {
                    pageItem.pageColor2 = cursor.getInt(color2Column);
                    pageItem.pageColor3 = cursor.getInt(color3Column);
                }
                pageItem.fontColor = cursor.getInt(fontColorColumn);
                pageItem.chordColor = cursor.getInt(chordColorColumn);
                String chordBeginIndicator = cursor.getString(chordBeginColumn);
                String chordEndIndicator = cursor.getString(chordEndColumn);

                // The simple style (2) shows no icon or typeface, so neither is loaded for it. A
                // resource id is used before a file path, and a font_type value is taken as an
                // asset path for Typeface.createFromAsset.
                if (viewStyle != 2) {
                    if (pageItem.iconSmallId != 0) {
                        pageItem.icon = ResourcesCompat.getDrawable(res, pageItem.iconSmallId, null);
                    } else {
                        String iconPath = cursor.getString(iconSmallPathColumn);
                        if (iconPath != null) {
                            pageItem.icon = Drawable.createFromPath(iconPath);
                        }
                    }
                    String typefaceName = cursor.getString(fontTypeColumn);
                    if (typefaceName != null) {
                        pageItem.typeface = Typeface.createFromAsset(assets, typefaceName);
                    }
                }
                // Both texts go through the base class's highlightSearchText; the detail passes
                // the page's chord colour and searchWithinPage.
                pageItem.pageTitle = highlightSearchText(cursor.getString(titleColumn), 0, true);
                if (showDetails) {
                    pageItem.detailText = highlightSearchText(cursor.getString(detailColumn), pageItem.chordColor, searchWithinPage);
                }

                if (sortIsNumeric) {
                    pageItem.sortValue = cursor.getLong(sortColumn);
                    integers.add(pageItem.sortValue);
                } else {
                    pageItem.sortName = cursor.getString(sortColumn);
                    strings.add(pageItem.sortName);
                }
                pageItems.add(pageItem);
                // Read before moveToNext, so it can be compared with the next row's group value.
                String group = cursor.getString(groupByColumn);
                cursor.moveToNext();
                if (cursor.isAfterLast()) {
                    inGroup = false;
                } else if (!group.equals(cursor.getString(groupByColumn))) {
                    // The group's keys are sorted, and each key takes the first page not yet
                    // placed that has an equal key, so pages with equal keys keep their cursor
                    // order. Each page placed gets the next number and is appended. Example: keys
                    // 30, 10, 20 sorted ascending are placed as 10, 20, 30, numbered on from the
                    // previous group.
                    if (sortIsNumeric) {
                        if (isAscending) {
                            Collections.sort(integers);
                        } else {
                            Collections.sort(integers, Collections.reverseOrder());
                        }
                        for (long sortValue : integers) {
                            for (PageItem item : pageItems) {
                                if (sortValue == item.sortValue) {
                                    item.number = ++number+"";
                                    items.add(item);
                                    pageItems.remove(item);
                                    break;
                                }
                            }
                        }
                    } else {
                        if (isAscending) {
                            Collections.sort(strings);
                        } else {
                            Collections.sort(strings, Collections.reverseOrder());
                        }
                        for (String sortName : strings) {
                            for (PageItem item : pageItems) {
                                if (sortName.equals(item.sortName)) {
                                    item.number = ++number+"";
                                    items.add(item);
                                    pageItems.remove(item);
                                    break;
                                }
                            }
                        }
                    }
                    pageItems.clear();
                    integers.clear();
                    strings.clear();
                    // A spacer closes the finished group. The header for the new group follows,
                    // with its title read from the row the cursor now stands on.
                    PageItem blankItem = new PageItem();
                    blankItem.viewType = 3016;
                    items.add(blankItem);
                    PageItem groupItem = new PageItem();
                    groupItem.viewType = 3015;
                    groupItem.groupTitle = cursor.getString(groupByGroupColumn);
                    items.add(groupItem);
                }
                // After the last row, the final group is sorted and placed the same way, with no
                // spacer after it.
                if (!inGroup) {
                    if (sortIsNumeric) {
                        if (isAscending) {
                            Collections.sort(integers);
                        } else {
                            Collections.sort(integers, Collections.reverseOrder());
                        }
                        for (long sortValue : integers) {
                            for (PageItem item : pageItems) {
                                if (sortValue == item.sortValue) {
                                    item.number = ++number+"";
                                    items.add(item);
                                    pageItems.remove(item);
                                    break;
                                }
                            }
                        }
                        integers.clear();
                    } else {
                        if (isAscending) {
                            Collections.sort(strings);
                        } else {
                            Collections.sort(strings, Collections.reverseOrder());
                        }
                        for (String sortName : strings) {
                            for (PageItem item : pageItems) {
                                if (sortName.equals(item.sortName)) {
                                    item.number = ++number+"";
                                    items.add(item);
                                    pageItems.remove(item);
                                    break;
                                }
                            }
                        }
                        strings.clear();
                    }
                    pageItems.clear();
                }
            }
        }
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 3013: {
                PageListAdapter.PageHolder pageHolder = (PageHolder)holder;
                PageItem item = items.get(position);
                // Moves the shared cursor to this page's row. Only the row id is read from it
                // here; everything else comes from the item.
                cursor.moveToPosition(item.cursorPosition);

                // Style 2 uses the simple layout, which is bound without icon frame, icon view or
                // typeface.
                if (viewStyle == 2) {
                    pageHolder.itemId = cursor.getInt(idColumn);
                    pageHolder.cursorPosition = item.cursorPosition;
                    pageHolder.locked = item.locked;
                    pageHolder.lockView.setSelected(pageHolder.locked);
                    pageHolder.positionText.setText(item.number);
                    pageHolder.titleText.setText(item.pageTitle);
                    pageHolder.detailText.setText(item.detailText);
                    // A font colour of 0 shows the layout's text colour, which the position number
                    // keeps.
                    ColorStateList fontColors = item.fontColor != 0 ? ColorStateList.valueOf(item.fontColor) : pageHolder.positionText.getTextColors();
                    pageHolder.titleText.setTextColor(fontColors);
                    pageHolder.detailText.setTextColor(fontColors);
                    pageHolder.positionText.setBackgroundColor(item.pageColor1);
                    if (!nightTheme) {
                        pageHolder.itemBackground.setBackgroundColor(item.pageColor2);
                        pageHolder.detailText.setBackgroundColor(item.pageColor3);
                    }
                    // Holders are recycled, so a page without an icon file takes no earlier page's
                    // paths.
                    pageHolder.imagePath = pageHolder.iconPath = null;
                    if (item.iconSmallPath != null) {
                        pageHolder.imagePath = item.iconSmallPath;
                        pageHolder.iconPath = item.iconLargePath;
                    }
                } else {
                    pageHolder.itemId = cursor.getInt(idColumn);
                    pageHolder.cursorPosition = item.cursorPosition;
                    pageHolder.locked = item.locked;
                    pageHolder.lockView.setSelected(pageHolder.locked);
                    pageHolder.positionText.setText(item.number);
                    // Colour 1 fills both the icon frame and the number's background.
                    pageHolder.iconFrame.setBackgroundColor(item.pageColor1);
                    pageHolder.positionText.setBackgroundColor(item.pageColor1);
                    if (!nightTheme) {
                        pageHolder.itemBackground.setBackgroundColor(item.pageColor2);
                    }
                    pageHolder.titleText.setText(item.pageTitle);
                    if (viewStyle != 0) {
                        pageHolder.detailText.setText(item.detailText);
                        if (!nightTheme) {
                            pageHolder.detailText.setBackgroundColor(item.pageColor3);
                        }
                    }
                    // A font colour of 0 shows the layout's text colour, which the position number
                    // keeps, and not a recycled holder's last one.
                    ColorStateList fontColors = item.fontColor != 0 ? ColorStateList.valueOf(item.fontColor) : pageHolder.positionText.getTextColors();
                    pageHolder.titleText.setTextColor(fontColors);
                    if (viewStyle != 0) {
                        pageHolder.detailText.setTextColor(fontColors);
                    }
                    // Holders are recycled, so the previous page's icon, its id and paths are
                    // cleared before a new one is set.
                    pageHolder.iconView.setImageDrawable(null);
                    pageHolder.iconRes = 0;
                    pageHolder.imagePath = pageHolder.iconPath = null;
                    if (item.icon != null) {
                        pageHolder.iconView.setImageDrawable(item.icon);
                        // A resource icon passes on its large resource id, and a file icon passes
                        // on both its paths.
                        if (item.iconSmallId != 0) {
                            pageHolder.iconRes = item.iconLargeId;
                        } else {
                            pageHolder.imagePath = item.iconSmallPath;
                            pageHolder.iconPath = item.iconLargePath;
                        }
                    }
                    // A page without a font shows the layout's typeface, which the position number
                    // keeps.
                    Typeface typeface = item.typeface != null ? item.typeface : pageHolder.positionText.getTypeface();
                    pageHolder.titleText.setTypeface(typeface);
                    if (viewStyle != 0) {
                        pageHolder.detailText.setTypeface(typeface);
                    }
                }
                // The base class sets the selection look on the filled holder.
                updateSelectionState(pageHolder);
                break;
            }
            case 3015: {
                HeaderHolder headerHolder = (HeaderHolder)holder;
                // Header rows take their title from the item built with the list, not from the
                // cursor.
                headerHolder.title.setText(items.get(position).groupTitle);
                break;
            }
            // Spacer rows have nothing to bind.
            case 3016:
                break;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        // The page layout depends only on viewStyle: 3 grid, 2 simple, 1 detail, anything else the
        // list layout.
        int layout;
        switch (viewStyle) {
            case 3: layout = R.layout.rcv_page_grid; break;
            case 2: layout = R.layout.rcv_page_simple; break;
            case 1: layout = R.layout.rcv_page_detail; break;
            default: layout = R.layout.rcv_page_list; break;
        }
        View view;
        switch (type) {
            // Any type other than header or spacer gets a page holder.
            default: {
                view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
                return new PageHolder(view);
            }
            case 3015: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_group_by_header, parent, false);
                return new HeaderHolder(view);
            }
            case 3016: {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.album_group_by_blank, parent, false);
                return new PlainHolder(view);
            }
        }
    }

    /**
     * Adds the row of the page whose created time equals lastTapTime, which is expected to be in
     * the cursor already. A first pass computes its list index and display number from the cursor
     * alone. The rows are added to items later, when the scroll toward that index ends.
     */
    @Override
    public void insertNewItem(final int type) {
        // Uses the same grouping and sort choice as onAttachedToRecyclerView, so the computed
        // index matches how the list was built.
        int groupByColumn, groupByGroupColumn;
        switch (LyricsPreferences.preferences.getString("album_group_by", "album_group_by_first_letter")) {
            case "album_group_by_color":
                groupByColumn = cursor.getColumnIndex("page_color_name");
                groupByGroupColumn = cursor.getColumnIndex("page_color_name");
                break;
            case "album_group_by_modified_year":
                groupByColumn = cursor.getColumnIndex("modified_year");
                groupByGroupColumn = cursor.getColumnIndex("modified_year");
                break;
            case "album_group_by_modified_month":
                groupByColumn = cursor.getColumnIndex("modified_month");
                groupByGroupColumn = cursor.getColumnIndex("modified_month_name");
                break;
            case "album_group_by_modified_day":
                groupByColumn = cursor.getColumnIndex("modified_day");
                groupByGroupColumn = cursor.getColumnIndex("modified_day_name");
                break;
            case "album_group_by_created_year":
                groupByColumn = cursor.getColumnIndex("created_year");
                groupByGroupColumn = cursor.getColumnIndex("created_year");
                break;
            case "album_group_by_created_month":
                groupByColumn = cursor.getColumnIndex("created_month");
                groupByGroupColumn = cursor.getColumnIndex("created_month_name");
                break;
            case "album_group_by_created_day":
                groupByColumn = cursor.getColumnIndex("created_day");
                groupByGroupColumn = cursor.getColumnIndex("created_day_name");
                break;
            default:
                groupByColumn = cursor.getColumnIndex("first_char");
                groupByGroupColumn = cursor.getColumnIndex("first_char");
        }
        boolean sortIsNumeric = true, startsNewGroup = false;
        int sortColumn;
        switch (LyricsPreferences.preferences.getString("album_sort_by", "album_sort_by_name")) {
            case "album_sort_by_created":
                sortColumn = cursor.getColumnIndex("created");
                break;
            case "album_sort_by_modified":
                sortColumn = cursor.getColumnIndex("modified");
                break;
            case "album_sort_by_letters_count":
                sortColumn = cursor.getColumnIndex("letters_count");
                break;
            default:
                sortIsNumeric = false;
                sortColumn = cursor.getColumnIndex("title");
        }
        int createdColumn = cursor.getColumnIndex("created");
        boolean isAscending = LyricsPreferences.preferences.getString("album_sort_order", "asc").equals("asc");
        ArrayList<Long> integers = new ArrayList<>();
        ArrayList<String> strings = new ArrayList<>();
        ArrayList<PageItem> pageItems = new ArrayList<>();
        cursor.moveToFirst();

        // Finds the list position of the page created at lastTapTime and whether it starts a new group
        boolean found = false;
        // number tracks the list index: 1 is the first page of the first group, and each group
        // passed adds its size plus 2 for its spacer and the next header. count tracks the pages
        // before the new one, which is its display number minus one.
        int newCursorPosition=0, count=0, number=1; long sortValue=0;
        String sortName="";
        while (!cursor.isAfterLast()) {
            PageItem pageItem = new PageItem();
            pageItem.createdTime = cursor.getLong(createdColumn);
            if (sortIsNumeric) {
                pageItem.sortValue = cursor.getLong(sortColumn);
                integers.add(pageItem.sortValue);
            } else {
                pageItem.sortName = cursor.getString(sortColumn);
                strings.add(pageItem.sortName);
            }
            if (pageItem.createdTime == lastTapTime) {
                found = true;
                newCursorPosition = cursor.getPosition();
                if (sortIsNumeric) sortValue = pageItem.sortValue;
                else sortName = pageItem.sortName;
            }
            pageItems.add(pageItem);
            String group = cursor.getString(groupByColumn);
            cursor.moveToNext();
            if (cursor.isAfterLast()) {
                if (found) {
                    // The new page is alone in the last group, so a new group is appended. number
                    // falls back to the current end of the list, or to 0 when the list has no
                    // rows, and remaining is emptied. Example: one earlier group of 3 pages gives
                    // number 1+3+2=6, and less 2 that is 4, the list's size.
                    if (pageItems.size() == 1) {
                        if (number != 1) {
                            number -= 2;
                        } else {
                            number = 0;
                        }
                        pageItems.clear();
                        startsNewGroup = true;
                    } else {
                        // In a group with other pages, the keys are sorted and walked up to the
                        // new page's key, and each key before it adds one to count and number.
                        // Among pages whose key equals the new page's key, those ahead of it are
                        // removed from pageItems and counted too, so the new page lands after
                        // them.
                        boolean reachedNewPage = false;
                        if (sortIsNumeric) {
                            if (isAscending) {
                                Collections.sort(integers);
                            } else {
                                Collections.sort(integers, Collections.reverseOrder());
                            }
                            for (long sortValue2 : integers) {
                                if (sortValue == sortValue2) {
                                    for (PageItem item : pageItems) {
                                        if (sortValue2 == item.sortValue) {
                                            if (item.createdTime == lastTapTime) {
                                                reachedNewPage = true;
                                                break;
                                            }
                                            pageItems.remove(item);
                                            break;
                                        }
                                    }
                                }
                                if (reachedNewPage) break;
                                count++;
                                number++;
                            }
                        } else {
                            if (isAscending) {
                                Collections.sort(strings);
                            } else {
                                Collections.sort(strings, Collections.reverseOrder());
                            }
                            for (String sortName2 : strings) {
                                if (sortName == sortName2) {
                                    for (PageItem item : pageItems) {
                                        if (sortName2 == item.sortName) {
                                            if (item.createdTime == lastTapTime) {
                                                reachedNewPage = true;
                                                break;
                                            }
                                            pageItems.remove(item);
                                            break;
                                        }
                                    }
                                }
                                if (reachedNewPage) break;
                                count++;
                                number++;
                            }
                        }
                    }
                }
                // The cursor is past its last row, so the search stops whether or not the page was
                // found.
                break;
            } else if (!group.equals(cursor.getString(groupByColumn))) {
                if (found) {
                    // The new page is alone in its group and more groups follow. number steps back
                    // from where its first page would be to the index of the next group's header,
                    // where the new header, page and spacer go. remaining keeps its one entry,
                    // which selects that order.
                    if (pageItems.size() == 1) {
                        number--;
                        startsNewGroup = true;
                        break;
                    }
                    boolean reachedNewPage = false;
                    if (sortIsNumeric) {
                        if (isAscending) {
                            Collections.sort(integers);
                        } else {
                            Collections.sort(integers, Collections.reverseOrder());
                        }
                        for (long sortValue2 : integers) {
                            if (sortValue == sortValue2) {
                                for (PageItem item : pageItems) {
                                    if (sortValue2 == item.sortValue) {
                                        if (item.createdTime == lastTapTime) {
                                            reachedNewPage = true;
                                            break;
                                        }
                                        pageItems.remove(item);
                                        break;
                                    }
                                }
                            }
                            if (reachedNewPage) break;
                            count++;
                            number++;
                        }
                    } else {
                        if (isAscending) {
                            Collections.sort(strings);
                        } else {
                            Collections.sort(strings, Collections.reverseOrder());
                        }
                        for (String sortName2 : strings) {
                            if (sortName == sortName2) {
                                for (PageItem item : pageItems) {
                                    if (sortName2 == item.sortName) {
                                        if (item.createdTime == lastTapTime) {
                                            reachedNewPage = true;
                                            break;
                                        }
                                        pageItems.remove(item);
                                        break;
                                    }
                                }
                            }
                            if (reachedNewPage) break;
                            count++;
                            number++;
                        }
                    }
                    // Leaves the loop with number at the new page's index inside its group.
                    if (reachedNewPage) break;
                }
                // A group without the new page: number skips its pages, its spacer and the next
                // header, while count gains only its pages.
                number += pageItems.size()+2;
                count += pageItems.size();
                pageItems.clear();
                integers.clear();
                strings.clear();
            }
        }

        int color1Column = cursor.getColumnIndex("page_color_1");
        int color2Column = cursor.getColumnIndex("page_color_2");
        int color3Column = cursor.getColumnIndex("page_color_3");
        int fontColorColumn = cursor.getColumnIndex("font_color");
        int fontTypeColumn = cursor.getColumnIndex("font_type");
        int chordBeginColumn = cursor.getColumnIndex("chord_begin_indicator");
        int chordEndColumn = cursor.getColumnIndex("chord_end_indicator");
        int chordColorColumn = cursor.getColumnIndex("chord_color");
        int titleColumn = cursor.getColumnIndex("title");
        int detailColumn = cursor.getColumnIndex("detail");
        int lockColumn = cursor.getColumnIndex("lock_state");
        int iconSmallColumn = cursor.getColumnIndex("icon_id_small");
        int iconLargeColumn = cursor.getColumnIndex("icon_id_large");
        int iconSmallPathColumn = cursor.getColumnIndex("icon_path_small");
        int iconLargePathColumn = cursor.getColumnIndex("icon_path_large");
        // Reads the new page's row as onAttachedToRecyclerView does, except that the title is a
        // plain SpannableString and the detail is highlighted with false.
        cursor.moveToPosition(newCursorPosition);
        PageItem pageItem = new PageItem();
        pageItem.viewType = 3013;
        pageItem.cursorPosition = newCursorPosition;
        // One more than the pages before it.
        pageItem.number = ""+ ++count;
        pageItem.locked = cursor.getInt(lockColumn) == 1;
        pageItem.iconSmallId = cursor.getInt(iconSmallColumn);
        pageItem.iconLargeId = cursor.getInt(iconLargeColumn);
        pageItem.iconSmallPath = cursor.getString(iconSmallPathColumn);
        pageItem.iconLargePath = cursor.getString(iconLargePathColumn);
        pageItem.pageColor1 = cursor.getInt(color1Column);
        if (!nightTheme) {
            pageItem.pageColor2 = cursor.getInt(color2Column);
            pageItem.pageColor3 = cursor.getInt(color3Column);
        }
        pageItem.fontColor = cursor.getInt(fontColorColumn);
        pageItem.chordColor = cursor.getInt(chordColorColumn);
        String chordBeginIndicator = cursor.getString(chordBeginColumn);
        String chordEndIndicator = cursor.getString(chordEndColumn);

        if (viewStyle != 2) {
            Log.e("grouped insert", "icon_small_path="+pageItem.iconSmallPath);
            if (pageItem.iconSmallId != 0) {
                pageItem.icon = ResourcesCompat.getDrawable(context.getResources(), pageItem.iconSmallId, null);
            } else {
                String iconPath = pageItem.iconSmallPath;
                if (iconPath != null) {
                    pageItem.icon = Drawable.createFromPath(iconPath);
                }
            }
            String typefaceName = cursor.getString(fontTypeColumn);
            if (typefaceName != null) {
                pageItem.typeface = Typeface.createFromAsset(context.getAssets(), typefaceName);
            }
        }
        pageItem.pageTitle = new SpannableString(cursor.getString(titleColumn));
        if (viewStyle != 0) {
            pageItem.detailText = highlightSearchText(cursor.getString(detailColumn), cursor.getInt(chordColorColumn), false);
        }
        final PageItem insertItem = pageItem;
        final PageItem blankItem = new PageItem();
        final PageItem groupItem = new PageItem();
        blankItem.viewType = 3016;
        // The header text comes from the new row's group name column.
        final boolean insertGroup = startsNewGroup;
        if (insertGroup) {
            cursor.moveToPosition(newCursorPosition);
            groupItem.viewType = 3015;
            groupItem.groupTitle = cursor.getString(groupByGroupColumn);
        }

        // items does not hold the new rows yet, so index number is the first row that will follow
        // them. From there on, each page is renumbered consecutively after the new one.
        for (int i=number; i < items.size(); i++) {
            if (items.get(i).viewType == 3013) {
                items.get(i).number = ++count+"";
            }
        }
        // The new row takes newCursorPosition in the cursor, so existing pages at or after it move one row
        // down.
        for (PageItem item : items) {
            if (item.viewType == 3013 && item.cursorPosition >= newCursorPosition) {
                item.cursorPosition++;
            }
        }

        // Final copies for the listener and the timer. remaining is the search's pageItems, and
        // its size tells the insertion which order of rows to use.
        final int insertPosition = number;
        final ArrayList<PageItem> remaining = pageItems;
        final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Any movement marks the scroll as started, which keeps the timer below from
                // inserting as well.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    scrollStarted = true;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (insertGroup) {
                        // Items are added at one index in reverse order. With one leftover entry
                        // the result is header, page, spacer. Otherwise it is spacer, header,
                        // page, with no spacer at the top of the list. Only the rows added are
                        // announced.
                        if (remaining.size() == 1) {
                            items.add(insertPosition, blankItem);
                            items.add(insertPosition, insertItem);
                            items.add(insertPosition, groupItem);
                        } else {
                            items.add(insertPosition, insertItem);
                            items.add(insertPosition, groupItem);
                            if (insertPosition != 0) items.add(insertPosition, blankItem);
                        }
                        notifyItemRangeInserted(insertPosition, insertPosition != 0 || remaining.size() == 1 ? 3 : 2);
                    } else {
                        items.add(insertPosition, insertItem);
                        notifyItemInserted(insertPosition);
                    }
                    // Scrolls to the new rows when they went to the top, when a new group was
                    // appended at the end, or when the page is now the last row.
                    if (insertPosition == 0) {
                        recyclerView.scrollToPosition(0);
                    } else if ((insertGroup && remaining.size() == 0) || insertPosition == items.size()-1) {
                        recyclerView.scrollToPosition(insertPosition);
                    }
                    // GridLayoutManager extends LinearLayoutManager, so this cast also holds for
                    // the grid layout.
                    int position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // Rebinds the rows after the inserted ones, through two past the last visible
                    // one, so their shifted page numbers are shown. The second argument is a count.
                    notifyItemRangeChanged(insertPosition+(insertGroup ? 2 : 1), position+3-insertPosition-(insertGroup ? 2 : 1));
                    // The listener removes itself so that later scrolls do not insert again.
                    recyclerView.removeOnScrollListener(this);
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
        };
        recyclerView.addOnScrollListener(listener);
        // The target is an index of the list before the new rows are added; for a new group it is
        // one past the insertion index.
        recyclerView.smoothScrollToPosition(insertGroup ? insertPosition+1 : insertPosition);
        // Fallback when the smooth scroll never reports a scroll state change
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs the listener's insertion once 300 ms have passed with no scroll movement.
                // It then removes the listener so that a later idle state cannot insert the rows a
                // second time.
                if (!scrollStarted) {
                    scrollStarted = true;
                    if (insertGroup) {
                        if (remaining.size() == 1) {
                            items.add(insertPosition, blankItem);
                            items.add(insertPosition, insertItem);
                            items.add(insertPosition, groupItem);
                        } else {
                            items.add(insertPosition, insertItem);
                            items.add(insertPosition, groupItem);
                            if (insertPosition != 0) items.add(insertPosition, blankItem);
                        }
                        notifyItemRangeInserted(insertPosition, insertPosition != 0 || remaining.size() == 1 ? 3 : 2);
                    } else {
                        items.add(insertPosition, insertItem);
                        notifyItemInserted(insertPosition);
                    }
                    if (insertPosition == 0) {
                        recyclerView.scrollToPosition(0);
                    } else if ((insertGroup && remaining.size() == 0) || insertPosition == items.size()-1) {
                        recyclerView.scrollToPosition(insertPosition);
                    }
                    int position = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    notifyItemRangeChanged(insertPosition+(insertGroup ? 2 : 1), position+3-insertPosition-(insertGroup ? 2 : 1));
                    recyclerView.removeOnScrollListener(listener);
                }
            }
        }, 300);
    }
}
