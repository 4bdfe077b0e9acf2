/*
 * Drives the hall grid of a RecyclerView by turning one cursor of folder, album and page rows into
 * a flat list of HallItem entries. Entries are grouped by type, with optional full-width divider
 * entries between groups, and each is bound by moving the cursor to the row it recorded. The list
 * is filled in onAttachedToRecyclerView. After that, refreshVisibleItems and insertNewItem edit it
 * in place, renumbering display numbers and shifting stored cursor positions so they keep matching
 * the cursor rows. Long presses open one shared context popup and set folderMode, which picks the
 * folder or album info dialog built on first use. Taps open a folder by saving its address to
 * preferences and restarting a loader, or start the album screen.
 */
package com.evdevik.note.lyrics;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HallListAdapter extends PageListAdapter2 {

  /**
   * Running display number handed out by addSectionItems; it keeps counting from one group to the
   * next, so numbers continue past dividers instead of restarting per group.
   */
  int itemNumber = 0;
  /**
   * The adapter's rows in display order: one entry per cursor row of a handled type, plus divider
   * entries of view type 3014 that carry no number and no cursor position. getItemCount,
   * getItemViewType and binding all read only this list.
   */
  ArrayList<HallItem> items = new ArrayList<>();

  /**
   * Each is built on first use by onMenuAction and then kept; its show listener refills the fields
   * from the cursor every time it is shown.
   */
  AlertDialog folderInfoDialog, albumInfoDialog;
  /**
   * Column values changed in the open info dialog, written to the row by the save button and
   * cleared when the dialog is dismissed.
   */
  ContentValues editValues;

  int            spanCount;     // lets a hall section divider span the whole row
  boolean        folderMode;    // different info dialog for folders and albums (false when albums)

  private int idColumn;
  private int titleColumn;
  private int detailColumn;
  private int artistColumn;
  private int genreColumn;
  private int albumYearColumn;
  private int commentColumn;
  private int lockStateColumn;
  private int albumCountColumn;
  private int pageCountColumn;
  private int typeColumn;
  private int pageColor1Column;
  private int pageColor2Column;
  private int pageColor3Column;
  private int fontColorColumn;
  private int fontTypeColumn;
  private int chordColorColumn;
  private int iconIdSmallColumn;
  private int iconIdColumn;
  private int iconPathSmallColumn;
  private int iconPathLargeColumn;
  private int createdColumn;
  private int addressColumn;

  /**
   * Read once in the constructor and not re-read. It picks the detailed or simple layouts in
   * onCreateViewHolder and decides which columns loading and binding read, so a changed preference
   * applies only to a new adapter.
   */
  private boolean detailedView;

  public HallListAdapter( Context context, Cursor cursor ) {
    super( context, cursor );
    // A null cursor returns here, leaving every column index at 0 and building no context popup.
    if ( this.cursor == null )
      return;
    viewStyle = 3;

    // getColumnIndex returns -1 for a column the cursor lacks. These indexes are read again in
    // insertNewItem before new rows are inserted.
    idColumn           = this.cursor.getColumnIndex( "_id" );
    titleColumn        = this.cursor.getColumnIndex( "title" );
    detailColumn       = this.cursor.getColumnIndex( "detail" );
    artistColumn       = this.cursor.getColumnIndex( "artist" );
    genreColumn        = this.cursor.getColumnIndex( "genre" );
    albumYearColumn    = this.cursor.getColumnIndex( "album_year" );
    commentColumn      = this.cursor.getColumnIndex( "comment" );
    lockStateColumn    = this.cursor.getColumnIndex( "lock_state" );
    albumCountColumn   = this.cursor.getColumnIndex( "album_count" );
    pageCountColumn    = this.cursor.getColumnIndex( "page_count" );
    typeColumn         = this.cursor.getColumnIndex( "type" );
    pageColor1Column   = this.cursor.getColumnIndex( "page_color_1" );
    pageColor2Column   = this.cursor.getColumnIndex( "page_color_2" );
    pageColor3Column   = this.cursor.getColumnIndex( "page_color_3" );
    fontColorColumn    = this.cursor.getColumnIndex( "font_color" );
    fontTypeColumn     = this.cursor.getColumnIndex( "font_type" );
    chordColorColumn   = this.cursor.getColumnIndex( "chord_color" );
    iconIdSmallColumn  = this.cursor.getColumnIndex( "icon_id_small" );
    iconIdColumn       = this.cursor.getColumnIndex( "icon_id_small" );
    iconPathSmallColumn = this.cursor.getColumnIndex( "icon_path_small" );
    iconPathLargeColumn = this.cursor.getColumnIndex( "icon_path_large" );
    createdColumn      = this.cursor.getColumnIndex( "created" );
    addressColumn      = this.cursor.getColumnIndex( "address" );

    detailedView = LyricsPreferences.preferences.getBoolean( "is_hall_view_detailed", false );
    LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false );

    // One popup view serves both folders and albums; only its lock row text and icon and the copy
    // and cut entries change between them.
    View popupView = LayoutInflater.from(this.context).inflate(R.layout.context_popup_hall_or_album, null);

    LinearLayout popupLayout = popupView.findViewById( R.id.context_popup_lock );
    // These fields point at the lock row's first two children; the long-press handlers set them to
    // lock or unlock before showing the popup.
    titleText = (TextView) popupLayout.getChildAt(0);
    popupIcon = (ImageView) popupLayout.getChildAt(1);
    popupLayout = popupView.findViewById( R.id.context_popup_linlay );
    // Every child of the menu row forwards its click to onItemMenuClick, so adding a row child to
    // the layout makes it a menu entry.
    for (int i = 0; i < popupLayout.getChildCount(); i++)
      popupLayout.getChildAt(i).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onItemMenuClick(view);
        }
      });
    // Two heights are measured. albumPopupHeight has the copy and cut entries shown and is used by the
    // album long press. folderPopupHeight has them hidden and is used by the folder long press and as the
    // initial popup height.
    popupView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
    albumPopupHeight = popupView.getMeasuredHeight();
    popupView.findViewById(R.id.context_popup_copy).setVisibility(View.GONE);
    popupView.findViewById(R.id.context_popup_cut).setVisibility(View.GONE);
    popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED );
    folderPopupHeight = popupView.getMeasuredHeight();

    // Created with the folder height; each long press sets the height again before showing, so the
    // first height does not matter for albums.
    secondaryPopup = new PopupWindow( popupView, ViewGroup.LayoutParams.WRAP_CONTENT, folderPopupHeight );
    secondaryPopup.setOnDismissListener( new PopupWindow.OnDismissListener() {
      @Override
      public void onDismiss() {
        // The dismiss time is what the tap handlers compare against; they ignore taps within 200
        // ms of it, so the touch that closes the popup does not also open the item under it.
        lastClosedTime = System.currentTimeMillis();
      }
    });
    // A non-null background together with setOutsideTouchable lets a touch outside the popup
    // dismiss it.
    secondaryPopup.setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
    secondaryPopup.setOutsideTouchable( true );
  }

  // combine layout items from list
  public void addSectionItems( List<HallItem> adapterList, List<HallItem> subList ) {
    // An empty group adds nothing, not even a divider, so empty types leave no blank section.
    if (subList.size() != 0) {

      // The divider goes before the group only when items already holds something, so the first
      // group never starts with one. Example: two folders and three albums become 1, 2, divider,
      // 3, 4, 5.
      if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) && items.size() != 0 ) {
        HallItem hallItem = new HallItem();
        hallItem.viewType = 3014;
        adapterList.add( hallItem );
      }

      // Pre-increment starts numbering at 1 from an itemNumber of 0 and continues where the
      // previous group stopped.
      for (HallItem hItem : subList)
        hItem.number = "" + ++itemNumber;
      adapterList.addAll( subList );
    }
  }

  // info dialog for a folder or an album; contains an editing section
  public AlertDialog createInfoDialog() {

    // editButtons, properties and fields are parallel arrays: entry i of each names the edit
    // button, the text field and the column that field saves to. Every field stays read-only until
    // its button is toggled on.
    String[] fields;
    View hallInfo;
    Integer[] editButtons;
    Integer[] properties;

    // In both modes the comment entry is last; the dismiss listener relies on that to give the
    // last field the comment padding.
    if ( folderMode ) {
      editButtons = new Integer[] { R.id.hall_folder_info_title_edit, R.id.hall_folder_info_comment_edit };
      properties  = new Integer[] { R.id.hall_folder_info_title, R.id.hall_folder_info_comment };
      fields      = new String[] {
        "title", "comment" };

      hallInfo = LayoutInflater.from( context ).inflate( R.layout.info_folder, null );
    } else {
      editButtons = new Integer[] {
        R.id.hall_album_info_title_edit, R.id.hall_album_info_artist_edit,
        R.id.hall_album_info_genre_edit, R.id.hall_album_info_album_year_edit,
        R.id.hall_album_info_comment_edit };
      properties  = new Integer[] {
        R.id.hall_album_info_title, R.id.hall_album_info_artist,
        R.id.hall_album_info_genre, R.id.hall_album_info_album_year,
        R.id.hall_album_info_comment };
      fields      = new String[] {
        "title", "artist",
        "genre", "album_year",
        "comment" };

      hallInfo = LayoutInflater.from( context ).inflate( R.layout.info_album, null );
    }
    AlertDialog.Builder builder = new AlertDialog.Builder( context );
    builder.setView( hallInfo );
    final AlertDialog infoDialog = builder.create();

    // edited values to be saved
    editValues = new ContentValues();

    if ( folderMode ) {

      final EditText title       = hallInfo.findViewById( R.id.hall_folder_info_title );
      final EditText comment     = hallInfo.findViewById( R.id.hall_folder_info_comment );
      final TextView albumCount  = hallInfo.findViewById( R.id.hall_folder_info_albums );
      final TextView pageCount   = hallInfo.findViewById( R.id.hall_folder_info_pages );
      final TextView dateCreated = hallInfo.findViewById( R.id.hall_folder_info_created_date );
      final TextView timeCreated = hallInfo.findViewById( R.id.hall_folder_info_created_time );
      final TextView dateModified = hallInfo.findViewById( R.id.hall_folder_info_modified_date );
      final TextView timeModified = hallInfo.findViewById( R.id.hall_folder_info_modified_time );

      // These indexes are looked up on each call and captured by the show listener, unlike the
      // constructor's column fields.
      final int createdDateColumn     = cursor.getColumnIndex( "created_date" );
      final int createdTimeColumn     = cursor.getColumnIndex( "created_time" );
      final int modifiedDateColumn    = cursor.getColumnIndex( "modified_date" );
      final int modifiedTimeColumn    = cursor.getColumnIndex( "modified_time" );

      final int albumCountColumn      = cursor.getColumnIndex( "album_count" );
      final int pageCountColumn       = cursor.getColumnIndex( "page_count" );

      infoDialog.setOnShowListener( new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          // Refilled on every show from the first selected cursor position, so a cached dialog
          // shows the row selected now and drops text left over from a previous showing.
          cursor.moveToPosition( selectedPositions.get(0) );
          albumCount .setText( "" + cursor.getInt(albumCountColumn) );
          pageCount  .setText( "" + cursor.getInt(pageCountColumn) );
          title      .setText( cursor.getString( titleColumn ) );
          comment    .setText( cursor.getString( commentColumn ) );
          dateCreated.setText( cursor.getString( createdDateColumn ) );
          timeCreated.setText( cursor.getString( createdTimeColumn ) );
          dateModified.setText( cursor.getString( modifiedDateColumn ) );
          timeModified.setText( cursor.getString( modifiedTimeColumn ) );
        }
      });

    } else {

      final EditText title       = hallInfo.findViewById( R.id.hall_album_info_title );
      final EditText artist      = hallInfo.findViewById( R.id.hall_album_info_artist );
      final EditText genre       = hallInfo.findViewById( R.id.hall_album_info_genre );
      final EditText year        = hallInfo.findViewById( R.id.hall_album_info_album_year );
      final EditText comment     = hallInfo.findViewById( R.id.hall_album_info_comment );
      final TextView pageCount   = hallInfo.findViewById( R.id.hall_album_info_pages );
      final TextView dateCreated = hallInfo.findViewById( R.id.hall_album_info_created_date );
      final TextView timeCreated = hallInfo.findViewById( R.id.hall_album_info_created_time );
      final TextView dateModified = hallInfo.findViewById( R.id.hall_album_info_modified_date );
      final TextView timeModified = hallInfo.findViewById( R.id.hall_album_info_modified_time );

      final int createdDateColumn     = cursor.getColumnIndex( "created_date" );
      final int createdTimeColumn     = cursor.getColumnIndex( "created_time" );
      final int modifiedDateColumn    = cursor.getColumnIndex( "modified_date" );
      final int modifiedTimeColumn    = cursor.getColumnIndex( "modified_time" );

      final int pageCountColumn      = cursor.getColumnIndex( "page_count" );

      infoDialog.setOnShowListener( new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
          cursor.moveToPosition( selectedPositions.get(0) );
          pageCount  .setText( "" + cursor.getInt(pageCountColumn) );
          title      .setText( cursor.getString( titleColumn ) );
          artist     .setText( cursor.getString( artistColumn ) );
          genre      .setText( cursor.getString( genreColumn ) );
          year       .setText( cursor.getString( albumYearColumn ) );
          comment    .setText( cursor.getString( commentColumn ) );
          dateCreated.setText( cursor.getString( createdDateColumn ) );
          timeCreated.setText( cursor.getString( createdTimeColumn ) );
          dateModified.setText( cursor.getString( modifiedDateColumn ) );
          timeModified.setText( cursor.getString( modifiedTimeColumn ) );
        }
      });
    }

    final Button save = hallInfo.findViewById( R.id.hall_info_save );
    final Button done = hallInfo.findViewById( R.id.hall_info_done );

    // paddings in dp: normal off, normal on, comment off, comment on; last slot is the read index
    int[] editButtonPadding = new int[] { 4,0, 2,0, 6,6,6,6, 5,5,5,5, 8,8,8,8, 0 };
    for ( int i = 0; i < editButtons.length; i++ ) {
      final EditText valueEdit = hallInfo.findViewById( properties[i] );
      final View editButton = hallInfo.findViewById( editButtons[i] );
      final int[] padding = editButtonPadding;
      final String[] keys = fields;
      final int index = i;

      View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          // A button that is not selected means editing is being switched on by this click.
          boolean enableEditText = !view.isSelected();
          // Only the album comment button moves the read index to the comment slots; every other
          // button starts reading at slot 0.
          if ( view.getId() == R.id.hall_album_info_comment_edit )
            padding[16] = 8;

          // Switching on moves the read index four slots forward, from the off paddings to the
          // matching on paddings.
          if ( enableEditText ) {
            valueEdit.requestFocus();
            padding[16] += 4;
          } else {
            // A value enters editValues only here, when its editing is switched off, so text still
            // being edited when save is pressed is not included.
            save.setEnabled(true);
            // put the current edit value
            editValues.put( keys[index], valueEdit.getText().toString() );
          }
          // Each post-increment reads the next slot, giving left, top, right and bottom in that
          // order from four consecutive entries.
          valueEdit.setPadding(
              LyricsUtils.dpToPx( context, padding[padding[16]++] ), LyricsUtils.dpToPx( context, padding[padding[16]++] ),
              LyricsUtils.dpToPx( context, padding[padding[16]++] ), LyricsUtils.dpToPx( context, padding[padding[16]] ));
          valueEdit.setFocusable( enableEditText );
          valueEdit.setFocusableInTouchMode( enableEditText );
          valueEdit.setSelected( enableEditText );
          view.setSelected( enableEditText );
          // The index lives in slot 16 of the one array all the edit buttons share, so it is reset
          // to 0 for the next click.
          padding[16] = 0;
        }
      };
      editButton.setOnClickListener( listener );
    }

    save.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        // Every save also stamps the modified time and modified date columns, even when editValues
        // holds nothing else.
        editValues.put( "modified_time", LyricsUtils.currentTime() );
        editValues.put( "modified_date", LyricsUtils.getDateField( "modified_day_name" ) );

        // Only the row whose _id is the first entry of selectedIds is updated.
        int updatedRows = context.getContentResolver().update(
            LyricsContract.CONTENT_URI, editValues, "_id=" + selectedIds.iterator().next(), null );
        if ( updatedRows > 0 ) {
          Toast.makeText( context, R.string.saved, Toast.LENGTH_SHORT ).show();
          save.setEnabled(false);

          Hall hall = (Hall) context;
          // Restarting loader 18 with the Hall activity as callbacks reloads the list; the cast
          // requires context to be a Hall.
          LoaderManager.getInstance( hall ).restartLoader( 18, null, hall );

          infoDialog.dismiss();
        } else {
          Toast.makeText( context, R.string.could_not_save, Toast.LENGTH_SHORT ).show();
        }
      }
    });

    done.setOnClickListener( new View.OnClickListener() {
      @Override
      public void onClick( View view ) {
        infoDialog.dismiss();
      }
    });
    infoDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss( DialogInterface dialog ) {
        // Save and done both lead here: pending edits are cleared, selection mode ends, and every
        // field returns to read-only with its resting padding, 5 dp all round for the comment and
        // 4,0,2,0 otherwise, the same as the off slots of editButtonPadding.
        editValues.clear();
        exitSelectionMode();

        for ( int i = 0; i < editButtons.length; i++ ) {
          ImageView editButton = hallInfo.findViewById( editButtons[i] );
          EditText valueEdit = hallInfo.findViewById( properties[i] );

          if ( i == editButtons.length - 1 ) // last i.e. comment
            valueEdit.setPadding( LyricsUtils.dpToPx(context, 5), LyricsUtils.dpToPx(context, 5),
                              LyricsUtils.dpToPx(context, 5), LyricsUtils.dpToPx(context, 5) );
          else
            valueEdit.setPadding( LyricsUtils.dpToPx(context, 4), LyricsUtils.dpToPx(context,0),
                              LyricsUtils.dpToPx(context, 2), LyricsUtils.dpToPx(context,0) );

          valueEdit.setFocusable( false );
          valueEdit.setFocusableInTouchMode( false );
          valueEdit.setSelected( false );
          editButton.setSelected(false);
        }
        save.setEnabled( false );
      }
    });
    return infoDialog;
  }

  /**
   * Dividers count too, since they are rows of items.
   */
  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * A position past the end of items reports the divider type instead of failing.
   */
  @Override
  public int getItemViewType( int position ) {
    return position >= items.size() ? 3014 : items.get(position).viewType;
  }

  /**
   * Only the properties entry is handled here: it shows the folder or album dialog chosen by
   * folderMode, building it on first use. Every other entry goes to the superclass.
   */
  @Override
  public void onMenuAction( int selected ) {
    switch ( selected ) {
      case R.id.context_popup_properties:
        if ( folderMode ) {
          if ( folderInfoDialog == null )
            folderInfoDialog = createInfoDialog();
          folderInfoDialog.show();
        } else {
          if ( albumInfoDialog == null )
            albumInfoDialog = createInfoDialog();
          albumInfoDialog.show();
        }
        break;
      default:
        super.onMenuAction( selected );
    }
  }

  /**
   * Drops the selected rows from items in four steps: renumber while removing, compact stored
   * cursor positions, drop a divider left without items, then notify the RecyclerView. Both
   * selectedAdapterPositions and selectedPositions must be non-empty, since get(0) is called on
   * each.
   */
  @Override
  public void refreshVisibleItems() {
    // remove from the highest position down so lower positions stay valid
    Collections.sort( selectedAdapterPositions, Collections.reverseOrder() );

    // backup the selectedAdapterPositions
    ArrayList<Integer> selectedAdapterPositions_backup = new ArrayList<>();
    // The sorted positions are copied because step 1 empties selectedAdapterPositions as it
    // removes.
    selectedAdapterPositions_backup.addAll(selectedAdapterPositions);

    //------------------------------------------------------------
    // 1. remove selected items and renumber the remaining ones
    //------------------------------------------------------------
    HallItem hallItem;
    // Walks items from the end. pendingRemovals holds how many removals are still pending at or below the
    // current position, which is how far a surviving item's number drops. Example: numbers 1 to 5
    // at positions 0 to 4, with positions 3 and 1 removed. Position 4 becomes 3 and position 2
    // becomes 2. The walk stops after position 1, so position 0 is untouched.
    int adapterPosition = items.size() - 1;
    int rmPosition = selectedAdapterPositions.get(0);
    int pendingRemovals = selectedAdapterPositions.size();
    while ( adapterPosition >= 0 ) {

      // update section text numbering
      if ( adapterPosition == rmPosition ) {
        // Removing at the current position leaves every lower position unchanged, so the walk can
        // keep going downward.
        items.remove(adapterPosition);
        selectedAdapterPositions.remove(0);
        // The walk stops once no removal is pending, because rows below the lowest removal keep
        // their numbers.
        if ( ( pendingRemovals = selectedAdapterPositions.size() ) == 0 )
          break;

        rmPosition = selectedAdapterPositions.get( 0 );
      } else {
        hallItem = items.get(adapterPosition);
        // Dividers carry no number and are skipped.
        if ( hallItem.viewType != 3014 )
          hallItem.number = "" + ( Integer.valueOf(hallItem.number) - pendingRemovals );
      }

      adapterPosition--;
    }

    //------------------------------------------------------------
    // 2. update cursorPosition within items containing greater cursorPosition than selectedPositions[0]
    //------------------------------------------------------------
    int size = cursor.getCount() + selectedPositions.size();

    // Indexed by old cursor position; the size is the current cursor count plus the removed count,
    // so the cursor is expected to no longer hold the removed rows. Removed items are already gone
    // from items, so their slots stay null.
    HallItem[] hallItems = new HallItem[ size ];
    for ( HallItem item : items )
      if ( item.viewType != 3014 )
        hallItems[ item.position ] = item;

    int firstPosition;
    // Sorted ascending so get(0) is the lowest removed cursor position; rows below it keep their
    // positions.
    Collections.sort( selectedPositions );
    firstPosition = selectedPositions.get( 0 );
    int i = firstPosition;
    // Each surviving item past that point takes the next free position in order, closing the gaps.
    // Example: positions 0 to 5 with 1 and 3 removed gives firstPosition 1, and the items at 2, 4
    // and 5 become 1, 2 and 3.
    while ( ++i < size ) {
      if ( hallItems[i] != null )
        hallItems[i].position = firstPosition++;
    }

    //------------------------------------------------------------
    // 3. if sectioned, remove a section divider left without items
    //------------------------------------------------------------
    if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) ) {
      // A list of one item is left as it is.
      if ( items.size() > 1 ) {
        // The backup's first entry is the highest removed adapter position; the other removals all
        // lay below it, so in the shortened list that place is removedAt. Three cases leave an
        // empty section: a divider is now first, a divider is now last, or two dividers now meet
        // at that place. In each case the extra divider is removed and its position in the
        // shortened list queued for notification, after the removed rows.
        int removedAt = selectedAdapterPositions_backup.get(0) - ( selectedAdapterPositions_backup.size() - 1 );
        if ( removedAt == 0 && items.get(0).viewType == 3014 ) {
          selectedAdapterPositions_backup.add( 0 );
          items.remove(0);
        } else if ( removedAt == items.size() && items.get(items.size()-1).viewType == 3014 ) {
          selectedAdapterPositions_backup.add( items.size()-1 );
          items.remove( items.size()-1 );
        } else if ( removedAt != 0 && removedAt != items.size() &&
                    items.get( removedAt-1 ).viewType == 3014 && items.get( removedAt ).viewType == 3014 ) {
          selectedAdapterPositions_backup.add( removedAt-1 );
          items.remove( removedAt-1 );
        }
      }
    }
    // The backup holds the removed positions in descending order, so each is still right after the
    // ones notified before it, and then any divider position, taken in the shortened list.
    for ( Integer position : selectedAdapterPositions_backup ) {
      notifyItemRemoved(position);
    }

    // The superclass refresh runs only after items, numbers and positions are consistent again.
    super.refreshVisibleItems();
  }

  /**
   * Requires a GridLayoutManager, since the cast fails otherwise. One pass sorts cursor rows into
   * folder, album and page lists by their type column. The sort preference then appends the groups
   * folder-first or page-first, with albums in the middle either way.
   */
  @Override
  public void onAttachedToRecyclerView( RecyclerView recyclerView ) {
    GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
    // spanCount is read here once; the lookup below makes divider rows span the full row with it.
    spanCount = gridLayoutManager.getSpanCount();
    gridLayoutManager.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup() {
      @Override
      public int getSpanSize(int position) {
        // section dividers take the whole row
        return getItemViewType(position) != 3014 ? 1 : spanCount;
      }
    } );

    // initial loop to put the necessary items
    if ( cursor != null && cursor.getCount() > 0 ) {

      // temp list for items..
      ArrayList<HallItem> folderList = new ArrayList<>();
      ArrayList<HallItem> albumList  = new ArrayList<>();
      ArrayList<HallItem> pageList   = new ArrayList<>();

      Resources resources = context.getResources();
      AssetManager assets = context.getAssets();
      HallItem hallItem;
      int id;
      String path;

      // The loop ends when moveToNext fails, so every row is visited once; rows of any other type
      // produce no item.
      cursor.moveToFirst();
      while ( true ) {
        hallItem = new HallItem();

        // The cursor row is stored so binding can move back to it; refreshVisibleItems and
        // insertNewItem keep it current as rows come and go.
        hallItem.position = cursor.getPosition();
        hallItem.created  = cursor.getLong( createdColumn );
        hallItem.address  = cursor.getString( addressColumn );

        // filter for search
        hallItem.title = highlightSearchText(
            cursor.getString( titleColumn ), 0, true );

        cursor.getInt( lockStateColumn );

        switch ( cursor.getInt( typeColumn ) ) {

          // Type 1473 rows become items of view type 3011, bound by FolderViewHolder, with no icon
          // loaded.
          case 1473:

            hallItem.viewType = 3011;
            folderList.add( hallItem );
            break;

          case LyricsContract.TYPE_ALBUM:

            hallItem.viewType = 3012;
            // A non-zero resource id wins over the small icon path. With neither, icon stays null
            // and binding keeps the default album image.
            if ( ( id = cursor.getInt( iconIdSmallColumn ) ) != 0 ) {
              hallItem.icon = ResourcesCompat.getDrawable( resources, id, null );
            } else {
              if ( ( path = cursor.getString( iconPathSmallColumn ) ) != null )
                hallItem.icon = Drawable.createFromPath( path );
            }
            albumList.add( hallItem );
            break;

          case LyricsContract.TYPE_PAGE:

            hallItem.viewType = 3013;

            // The chord color value is passed to highlightSearchText with the detail text and
            // searchWithinPage.
            int chordFlag = cursor.getInt( chordColorColumn );
            hallItem.detail = highlightSearchText(
                cursor.getString( detailColumn ), chordFlag, searchWithinPage );

            // Icon and typeface are loaded only for the detailed layout; binding in the simple
            // layout uses neither.
            if ( detailedView ) {

              if ( ( id = cursor.getInt( iconIdSmallColumn ) ) != 0 ) {
                hallItem.icon = ResourcesCompat.getDrawable( resources, id, null );
              } else {
                if ( ( path = cursor.getString( iconPathSmallColumn ) ) != null )
                  hallItem.icon = Drawable.createFromPath( path );
              }

              if ( (path = cursor.getString(fontTypeColumn)) != null )
                hallItem.typeface = Typeface.createFromAsset( assets, path );
            }
            pageList.add( hallItem );
            break;
        }
        if ( cursor.moveToNext() )
          continue;
        break;
      }

      // --------------------------------------------
      // sort per criteria, preference
      if ( LyricsPreferences.preferences.getString( "hall_layout_sort", "hall_layout_sort_folder" ).equals( "hall_layout_sort_folder" ) ) {
        addSectionItems( items, folderList );
        addSectionItems( items, albumList );
        addSectionItems( items, pageList );
      } else {
        addSectionItems( items, pageList );
        addSectionItems( items, albumList );
        addSectionItems( items, folderList );
      }
    }
    super.onAttachedToRecyclerView( recyclerView );
  }

  /**
   * Every item case moves the cursor to the item's stored position and reads columns there, so
   * those positions must match the current cursor rows.
   */
  @Override
  public void onBindViewHolder( RecyclerView.ViewHolder viewHolder, int i ) {
    HallItem hallItem = items.get( i );
    cursor.moveToPosition( hallItem.position );

    switch ( hallItem.viewType ) {

      case 3011:

        FolderViewHolder folderViewHolder = (FolderViewHolder) viewHolder;
        folderViewHolder.snView.setText( hallItem.number );
        folderViewHolder.titleText.setText( hallItem.title );
        // A lock_state of 1 marks the item locked; the holder keeps the flag so a tap asks for the
        // password instead of opening it.
        folderViewHolder.locked = ( cursor.getInt( lockStateColumn ) == 1 );
        folderViewHolder.lockView.setSelected( folderViewHolder.locked );

        // The id, created time, address and cursor position are copied to the holder for its click
        // handlers, which open the folder from them.
        folderViewHolder.itemId = cursor.getInt( idColumn );
        folderViewHolder.createdTime = hallItem.created;
        folderViewHolder.itemAddress = hallItem.address;
        folderViewHolder.cursorPosition = hallItem.position;

        // The count views are found only in the detailed layout, so they are set only then.
        if ( detailedView ) {
          folderViewHolder.albumCountView.setText( "" + cursor.getInt( albumCountColumn ) );
          folderViewHolder.pageCountView .setText( "" + cursor.getInt( pageCountColumn ) );
        }
        break;

      case 3012:

        AlbumViewHolder albumViewHolder = (AlbumViewHolder) viewHolder;
        albumViewHolder.snView.setText( hallItem.number );
        albumViewHolder.titleText.setText( hallItem.title );
        albumViewHolder.locked = ( cursor.getInt( lockStateColumn ) == 1 );
        albumViewHolder.lockView.setSelected( albumViewHolder.locked );

        albumViewHolder.itemId = cursor.getInt( idColumn );
        albumViewHolder.createdTime = hallItem.created;
        albumViewHolder.itemAddress = hallItem.address;
        albumViewHolder.cursorPosition = hallItem.position;
        // Reset first so a recycled holder keeps neither the previous album's icon nor its id or
        // paths, which a delete of this album would take as its icon files.
        albumViewHolder.imageView.setImageResource( R.drawable.icon_album );
        albumViewHolder.iconRes = 0;
        albumViewHolder.imagePath = albumViewHolder.iconPath = null;
        if ( hallItem.icon != null ) {
          albumViewHolder.imageView.setImageDrawable( hallItem.icon );
          // The icon source is recorded on the holder: a resource id, or else both the small and
          // large icon paths.
          int iconRes = cursor.getInt( iconIdColumn );
          if ( iconRes != 0 ) {
            albumViewHolder.iconRes = iconRes;
          } else {
            albumViewHolder.imagePath = cursor.getString( iconPathSmallColumn );
            albumViewHolder.iconPath  = cursor.getString( iconPathLargeColumn );
          }
        }
        if ( detailedView ) {
          albumViewHolder.pageCountView.setText( "" + cursor.getInt( pageCountColumn ) );
          albumViewHolder.artistView   .setText( cursor.getString( artistColumn ) );
        }
        break;

      case 3013:

        PageHolder pageHolder = (PageHolder) viewHolder;
        if ( detailedView ) {
          // Detailed layout: the holder gets the page's colors, font color, typeface and icon in
          // addition to the id, lock state and texts.
          pageHolder.itemId = cursor.getInt( idColumn );
          pageHolder.cursorPosition = hallItem.position;
          pageHolder.locked = ( cursor.getInt( lockStateColumn ) == 1 );
          pageHolder.lockView.setSelected( pageHolder.locked );

          // mock up half tile
          pageHolder.iconFrame.setBackgroundColor( cursor.getInt( pageColor1Column ) );
          pageHolder.positionText.setBackgroundColor( cursor.getInt( pageColor1Column ) );
          // Under the night theme the row and detail backgrounds keep their layout colors; only
          // the position strip takes the page color.
          if ( !nightTheme ) {
            pageHolder.itemBackground.setBackgroundColor( cursor.getInt( pageColor2Column ) );
            pageHolder.detailText.setBackgroundColor( cursor.getInt( pageColor3Column ) );
          }
          pageHolder.positionText.setText( hallItem.number );
          pageHolder.titleText.setText( hallItem.title );
          pageHolder.detailText.setText( hallItem.detail );

          int   fontColor = cursor.getInt( fontColorColumn );
          // A font color of 0 shows the layout's text color, which the position number keeps, and
          // not a recycled holder's last one.
          ColorStateList fontColors = fontColor != 0 ? ColorStateList.valueOf( fontColor ) : pageHolder.positionText.getTextColors();
          pageHolder.titleText .setTextColor( fontColors );
          pageHolder.detailText.setTextColor( fontColors );
          // A page without a font gets the default typeface back from a null one.
          pageHolder.titleText .setTypeface( hallItem.typeface );
          pageHolder.detailText.setTypeface( hallItem.typeface );
          // Cleared first so a recycled holder does not keep the previous item's icon, id or paths.
          pageHolder.iconView.setImageDrawable( null );
          pageHolder.iconRes = 0;
          pageHolder.imagePath = pageHolder.iconPath = null;
          if ( hallItem.icon != null ) {
            pageHolder.iconView.setImageDrawable( hallItem.icon );
            if ( ( pageHolder.iconRes = cursor.getInt( iconIdColumn ) ) == 0 ) {
              pageHolder.imagePath = cursor.getString( iconPathSmallColumn );
              pageHolder.iconPath  = cursor.getString( iconPathLargeColumn );
            }
          }
        } else {
          // The simple layout shows no icon or typeface, but still records icon paths from the
          // small path column on its own.
          pageHolder.itemId = cursor.getInt( idColumn );
          pageHolder.locked = ( cursor.getInt( lockStateColumn ) == 1 );
          pageHolder.cursorPosition = hallItem.position;
          pageHolder.lockView.setSelected( pageHolder.locked );
          pageHolder.positionText.setText( hallItem.number );
          pageHolder.titleText.setText( hallItem.title );
          pageHolder.detailText.setText( hallItem.detail );
          pageHolder.positionText.setBackgroundColor( cursor.getInt( pageColor1Column ) );
          if ( !nightTheme ) {
            pageHolder.itemBackground.setBackgroundColor( cursor.getInt( pageColor2Column ) );
            pageHolder.detailText.setBackgroundColor( cursor.getInt( pageColor3Column ) );
          }
          int fontColor = cursor.getInt( fontColorColumn );
          ColorStateList fontColors = fontColor != 0 ? ColorStateList.valueOf( fontColor ) : pageHolder.positionText.getTextColors();
          pageHolder.titleText.setTextColor( fontColors );
          pageHolder.detailText.setTextColor( fontColors );
          String path;
          pageHolder.imagePath = pageHolder.iconPath = null;
          if ( ( path = cursor.getString( iconPathSmallColumn ) ) != null ) {
            pageHolder.imagePath = path;
            pageHolder.iconPath = cursor.getString( iconPathLargeColumn );
          }
        }
        break;
    }
    // Divider rows skip the selection state update.
    if ( hallItem.viewType != 3014 )
      updateSelectionState( (ItemHolder) viewHolder );
  }

  /**
   * Any view type other than the three item types, including the divider type 3014, gets the blank
   * divider layout.
   */
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
    RecyclerView.ViewHolder viewHolder;
    // Folders and albums have a detailed and a simple layout; pages use the grid layout when
    // detailed and the simple one otherwise.
    View view;

    switch (viewType) {
      case 3011:
        view = detailedView
                ? LayoutInflater.from(context).inflate(R.layout.rcv_folder_detailed, parent, false)
                : LayoutInflater.from(context).inflate(R.layout.rcv_folder_simple, parent, false);
        viewHolder = new FolderViewHolder(view);
        break;
      case 3012:
        view = detailedView
                ? LayoutInflater.from(context).inflate(R.layout.rcv_album_detailed, parent, false)
                : LayoutInflater.from(context).inflate(R.layout.rcv_album_simple, parent, false);
        viewHolder = new AlbumViewHolder(view);
        break;
      case 3013:
        if (detailedView) {
          view = LayoutInflater.from(context).inflate(R.layout.rcv_page_grid, parent, false);
          viewHolder = new PageHolder(view);
        } else {
          view = LayoutInflater.from(context).inflate(R.layout.rcv_page_simple, parent, false);
          viewHolder = new PageHolder(view);
        }
        break;
      default:
        view = LayoutInflater.from(context).inflate(R.layout.hall_sectioned_blank_layout, parent, false);
        viewHolder = new PlainHolder(view);
        break;
    }
    return viewHolder;
  }

  @Override
  public void insertNewItem( int viewType ) {

    // refresh column indexes for the current cursor
    idColumn           = cursor.getColumnIndex( "_id" );
    titleColumn        = cursor.getColumnIndex( "title" );
    detailColumn       = cursor.getColumnIndex( "detail" );
    artistColumn       = cursor.getColumnIndex( "artist" );
    genreColumn        = cursor.getColumnIndex( "genre" );
    albumYearColumn    = cursor.getColumnIndex( "album_year" );
    commentColumn      = cursor.getColumnIndex( "comment" );
    lockStateColumn    = cursor.getColumnIndex( "lock_state" );
    albumCountColumn   = cursor.getColumnIndex( "album_count" );
    pageCountColumn    = cursor.getColumnIndex( "page_count" );
    typeColumn         = cursor.getColumnIndex( "type" );
    pageColor1Column   = cursor.getColumnIndex( "page_color_1" );
    pageColor2Column   = cursor.getColumnIndex( "page_color_2" );
    pageColor3Column   = cursor.getColumnIndex( "page_color_3" );
    fontColorColumn    = cursor.getColumnIndex( "font_color" );
    fontTypeColumn     = cursor.getColumnIndex( "font_type" );
    chordColorColumn   = cursor.getColumnIndex( "chord_color" );
    iconIdSmallColumn  = cursor.getColumnIndex( "icon_id_small" );
    iconIdColumn       = cursor.getColumnIndex( "icon_id_small" );
    iconPathSmallColumn = cursor.getColumnIndex( "icon_path_small" );
    iconPathLargeColumn = cursor.getColumnIndex( "icon_path_large" );
    createdColumn      = cursor.getColumnIndex( "created" );
    addressColumn      = cursor.getColumnIndex( "address" );

    // Adds the row created at lastTapTime to items without rebuilding the list. It works out the
    // row's adapter position and display number from the sort and section preferences. It adds a
    // divider when the row is the first of its type, renumbers and shifts what follows, then adds
    // the row once a smooth scroll to the spot settles. The cursor must already contain the new
    // row.
    final HallItem hallItem = new HallItem();
    // Overwritten with the row's own created value once the matching row is found.
    hallItem.created = lastTapTime;

    // newRowIndex ends as the new row's index among rows of this type, or -1 if none matched.
    // position_ct ends as the count of this type, the new row included.
    int newRowIndex = -1;
    int position_ct = 0;

    cursor.moveToFirst();
    while ( !cursor.isAfterLast() ) {

      // Rows of other types are skipped entirely, so both counters count only rows of the sought
      // type.
      if ( cursor.getInt(typeColumn) == viewType ) {

      // the item created at lastTapTime is the one to insert
      if ( newRowIndex == -1 && cursor.getLong( createdColumn ) == lastTapTime ) {

        switch ( cursor.getInt( typeColumn ) ) {

          case 1473:

            hallItem.viewType = 3011;
            hallItem.position = cursor.getPosition();
            hallItem.created  = cursor.getLong( createdColumn );
            hallItem.address  = cursor.getString( addressColumn );

            hallItem.title = new SpannableString( cursor.getString( titleColumn ) );
            break;

          case LyricsContract.TYPE_ALBUM:

            hallItem.viewType = 3012;
            hallItem.position = cursor.getPosition();
            hallItem.created  = cursor.getLong( createdColumn );
            hallItem.address  = cursor.getString( addressColumn );

            hallItem.title = new SpannableString( cursor.getString(titleColumn) );

            int id;
            String path;
            if ( ( id = cursor.getInt( iconIdSmallColumn ) ) != 0 ) {
              hallItem.icon = ResourcesCompat.getDrawable( context.getResources(), id, null );
            } else {
              if ( ( path = cursor.getString( iconPathSmallColumn ) ) != null )
                hallItem.icon = Drawable.createFromPath( path );
            }
            break;

          case LyricsContract.TYPE_PAGE:

            hallItem.viewType = 3013;
            hallItem.position = cursor.getPosition();
            hallItem.created = cursor.getLong( createdColumn );

            int chordFlag = cursor.getInt( chordColorColumn );
            hallItem.title  = new SpannableString( cursor.getString( titleColumn ) );
            hallItem.detail = highlightSearchText(
                    cursor.getString( detailColumn ), chordFlag, false );

            if ( detailedView ) {

              if ( ( id = cursor.getInt( iconIdSmallColumn ) ) != 0 ) {
                hallItem.icon = ResourcesCompat.getDrawable( context.getResources(), id, null );
              } else {
                if ( ( path = cursor.getString( iconPathSmallColumn ) ) != null )
                  hallItem.icon = Drawable.createFromPath( path );
              }

              if ( (path = cursor.getString(fontTypeColumn)) != null )
                hallItem.typeface = Typeface.createFromAsset( context.getAssets(), path );
            }
            break;
        }
        // Index among rows of this type in cursor order. Groups in items follow cursor order
        // within a type, so this is also the offset inside the group.
        newRowIndex = position_ct;
      }

      // count the items of the sought type
      position_ct++;

      }
      cursor.moveToNext();
    }
    boolean useSortFolder = LyricsPreferences.preferences.getString( "hall_layout_sort", "hall_layout_sort_folder" ).equals( "hall_layout_sort_folder" );
    int positionTrack = -1;
    int startPosition = 0;

    // figure location and item number for the sought viewType group; consider the distinctly situated newRowIndex
    switch ( viewType ) {

      case LyricsContract.TYPE_PAGE:
        if ( useSortFolder ) {
          // items does not hold the new row yet, while position_ct counts it, so items.size() + 1
          // - position_ct is the number of items before the page group. Example: [f1, f2, D, p1,
          // p2] with the new page second of three gives 5 + 1 - 3 + 1 = 4, between p1 and p2, and
          // number 5 - 3 + 1 + 1 = 4.
          positionTrack = items.size()+1 - position_ct + newRowIndex; // +1 for section divider
          hallItem.number = "" + ( cursor.getCount() - position_ct + 1 + newRowIndex );
          // A divider is added only for the first page when rows of other types exist, placed
          // where the page would go; startPosition 1 then puts the page after it.
          if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) && position_ct == 1 && cursor.getCount() > position_ct ) {
            HallItem divider = new HallItem();
            divider.viewType = 3014;
            items.add( positionTrack, divider );
            startPosition = 1;
          }
        } else {
          // Pages come first in this order, so the number is just the index plus 1.
          hallItem.number = "" + ( newRowIndex + 1 );
          if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) && position_ct == 1 && cursor.getCount() > position_ct ) {
            HallItem divider = new HallItem();
            divider.viewType = 3014;
            // In page-first order the divider belongs after the first page; both use index 0, and
            // the page is later added in front of the divider.
            items.add( newRowIndex, divider );
          }
          positionTrack = newRowIndex;
        }
        break;

      case LyricsContract.TYPE_ALBUM:

        // At the root, albums sit after the group that precedes them: folders in folder-first
        // order, pages otherwise. folderSize counts that group's rows in the cursor.
        if ( LyricsPreferences.preferences.getString( "current_address", "/" ).equals("/") ) {
          int folderSize = 0;
          int folderType = useSortFolder ? 1473 : LyricsContract.TYPE_PAGE;
          cursor.moveToFirst();
          while ( !cursor.isAfterLast() ) {
            if ( cursor.getInt(typeColumn) == folderType )
              folderSize++;
            cursor.moveToNext();
          }
          if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) ) {
            if ( folderSize != 0 ) {
              // The divider for the first album goes right after the preceding group.
              if ( position_ct == 1 ) {
                HallItem divider = new HallItem();
                divider.viewType = 3014;
                items.add( folderSize, divider );
              }
              // The +1 skips the divider after the preceding group; that divider has no number, so
              // the same value is the 1-based number. Example: two folders and a new second album
              // give 1 + 2 + 1 = 4.
              positionTrack = newRowIndex + folderSize + 1;
              hallItem.number = "" + positionTrack;
            } else {
              // With no preceding group the albums open the list, so the divider follows the first
              // album.
              if ( position_ct == 1 && cursor.getCount() > position_ct ) {
                HallItem divider = new HallItem();
                divider.viewType = 3014;
                items.add( 0, divider );
              }
              positionTrack = newRowIndex;
              hallItem.number = "" + ( positionTrack + 1 );
            }
          } else { // not sectioned
            positionTrack = newRowIndex + folderSize;
            hallItem.number = "" + ( positionTrack + 1 );

          }
        } else {
          // Away from the root these branches put albums first in folder-first order and after
          // every other item otherwise.
          if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) ) {
            if ( useSortFolder ) {
              if ( position_ct == 1 && cursor.getCount() > position_ct ) {
                HallItem divider = new HallItem();
                divider.viewType = 3014;
                items.add( 0, divider );
              }
              positionTrack = newRowIndex;
              hallItem.number = "" + ( positionTrack + 1 );
            } else {
              positionTrack = items.size() + 1 - position_ct + newRowIndex; // +1 for section divider
              hallItem.number = "" + ( cursor.getCount() - position_ct + newRowIndex + 1 );
              if ( position_ct == 1 && cursor.getCount() > position_ct ) {
                HallItem divider = new HallItem();
                divider.viewType = 3014;
                items.add( positionTrack, divider );
                startPosition = 1;
              }
            }
          } else { // not sectioned
            if ( useSortFolder ) {
              positionTrack = newRowIndex;
              hallItem.number = "" + ( positionTrack + 1 );
            } else {
              positionTrack = items.size() +1 - position_ct + newRowIndex; // +1 for section divider
              hallItem.number = "" + ( cursor.getCount() - position_ct + newRowIndex + 1 );
            }
          }
        }
        break;

      // Folders lead in folder-first order and come after every other item otherwise, using the
      // same arithmetic as the page and album cases.
      case 1473:

        if ( LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) ) {
          if ( useSortFolder ) {
            positionTrack = newRowIndex;
            hallItem.number = "" + ( positionTrack + 1 );
            if ( position_ct == 1 && cursor.getCount() > position_ct ) {
              HallItem divider = new HallItem();
              divider.viewType = 3014;
              items.add( newRowIndex, divider );
            }
          } else {
            positionTrack = items.size()+1 - position_ct + newRowIndex; // +1 for section divider
            hallItem.number = "" + ( cursor.getCount() - position_ct + newRowIndex + 1 );
            if ( position_ct == 1 && cursor.getCount() > position_ct ) {
              HallItem divider = new HallItem();
              divider.viewType = 3014;
              items.add( positionTrack, divider );
              startPosition = 1;
            }
          }
        } else { // not sectioned
          if ( useSortFolder ) {
            positionTrack = newRowIndex;
            hallItem.number = "" + ( positionTrack + 1);
          } else {
            positionTrack = items.size()+1 - position_ct + newRowIndex; // +1 for section divider
            hallItem.number = "" + ( cursor.getCount() - position_ct + newRowIndex + 1 );
          }
        }
        break;
    }

    final int insertion_position = positionTrack;
    final int dividerOffset = startPosition;
    // Two rows are announced when a divider was added with the item; the test repeats the one the
    // divider branches use.
    final int insertedRows = (
        LyricsPreferences.preferences.getBoolean( "is_hall_layout_sectioned", false ) && position_ct == 1 && cursor.getCount() > position_ct )
            ? 2 : 1;

    //--------------------------------
    // 1. update item number if necessary
    //--------------------------------
    int number = Integer.parseInt( hallItem.number );
    // From the insertion point on, each numbered item gets the next number after the new one, so
    // the row after it becomes its number plus 1. A divider just added at that point is skipped
    // like any other.
    for ( int i = insertion_position; i < items.size(); i++ ) {
      if ( items.get(i).viewType == 3014 )
        continue;
      number++;
      items.get(i).number = "" + number;
    }

    //--------------------------------
    // 2. shift cursorPosition of items at or after the inserted item's cursorPosition
    //--------------------------------
    for ( HallItem item: items ) {
      // The new item is not in items yet, so only the others shift. An equal position moves too,
      // because the new row now has that cursor index.
      if ( item.viewType != 3014 && item.position >= hallItem.position )
        item.position += 1;
    }

    // Insertion waits until the smooth scroll to the spot goes idle, so the insert animation
    // happens in view; the listener removes itself once it has inserted.
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // scrollStarted tells the delayed fallback that this listener will do the insert.
        if ( newState == RecyclerView.SCROLL_STATE_SETTLING || newState == RecyclerView.SCROLL_STATE_DRAGGING )
          scrollStarted = true;
        if ( newState == RecyclerView.SCROLL_STATE_IDLE ) {
          items.add( insertion_position + dividerOffset, hallItem );
          notifyItemRangeInserted( insertion_position, insertedRows );
          // Scrolling to the first or last position keeps a row inserted at either end visible.
          if ( insertion_position == 0 )
            recyclerView.scrollToPosition( 0 );
          else if ( insertion_position == items.size() - 1 )
            recyclerView.scrollToPosition( insertion_position );
          int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
          // Items after the inserted one are rebound so their new numbers show.
          notifyItemRangeChanged( insertion_position + dividerOffset +1, lastVisibleItem + insertedRows );
          recyclerView.removeOnScrollListener( this );
        }
        super.onScrollStateChanged( recyclerView, newState );
      }
    };
    recyclerView.addOnScrollListener( scrollListener );
    recyclerView.smoothScrollToPosition( positionTrack );
    // insert anyway if no scrolling has started after a while
    mainHandler.postDelayed( new Runnable() {
      @Override
      public void run() {
        // With no scroll begun within 300 ms, the item is inserted here instead; setting
        // scrollStarted and removing the listener makes the insert happen once.
        if ( !scrollStarted ) {
          scrollStarted = true;
          items.add( insertion_position + dividerOffset, hallItem );
          notifyItemRangeInserted( insertion_position, insertedRows );
          if ( insertion_position == 0 )
            recyclerView.scrollToPosition( 0 );
          else if ( insertion_position == items.size() - 1 )
            recyclerView.scrollToPosition( insertion_position );
          int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
          notifyItemRangeChanged( insertion_position + dividerOffset +1, lastVisibleItem + insertedRows );
          recyclerView.removeOnScrollListener( scrollListener );
        }
      }
    }, 300 );
  }

  /**
   * After the superclass enters paste mode, the selected ids and addresses are handed to the
   * activity as the same list objects, with content as the label. An album tap in paste mode
   * copies them into the Album intent.
   */
  @Override
  public void enterPasteMode( String content ) {
    super.enterPasteMode( content );

    NoteBaseActivity activity = (NoteBaseActivity) context;
    activity.pasteIds = selectedIds;
    activity.pasteAddresses = selectedAddresses;
    activity.pasteLabel = content;
  }

  /**
   * One row of items. number is the display number as text, position the cursor row, and viewType
   * is 3011, 3012 or 3013 for folder, album and page rows, or 3014 for a divider, which leaves the
   * other fields unset.
   */
  public class HallItem {
    String number;
    int    position;
    long   created;
    String address;
    int viewType;
    Drawable icon;
    Typeface typeface;
    Spannable title, detail;
  }

  /**
   * Holder for folder rows. In selection mode a tap toggles selection; otherwise a tap opens the
   * folder. A long press starts selection with this folder and shows the context popup without
   * copy and cut.
   */
  private class FolderViewHolder extends ItemHolder {

    TextView snView;
    TextView pageCountView;
    TextView albumCountView;
    View     lockView;

    FolderViewHolder( View view ) {

      super( view );
      pageType = 3011;

      snView    = view.findViewById( R.id.hall_folder_sn );
      titleText = view.findViewById( R.id.hall_folder_title );

      stateView = view.findViewById( R.id.recycler_item_state_listener );
      lockView  = view.findViewById( R.id.recycler_item_lock );

      if ( detailedView ) {
        albumCountView = view.findViewById( R.id.hall_folder_count_album );
        pageCountView  = view.findViewById( R.id.hall_folder_count_page );
      }
      // non paste mode: select-deselect action
      view.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          PageListAdapter2 adapter = getHallAdapter();
          // Selection is toggled only in selection mode outside paste mode; every other case falls
          // through to opening the folder.
          if ( adapter.selectionMode && !adapter.pasteMode ) {
            if ( stateView.isSelected() ) {
              stateView.setSelected(false);
              getHallAdapter().deselectItem( FolderViewHolder.this );
              // selectedFolderCount counts selected folders. Copy and cut are hidden while any folder is
              // selected and shown again once none is.
              if ( --adapter.selectedFolderCount <= 0 ) {
                adapter.copyButton.setVisibility(View.VISIBLE);
                cutButton.setVisibility(View.VISIBLE);
              }
            } else {
              adapter.selectedFolderCount++;
              adapter.copyButton.setVisibility(View.GONE);
              cutButton.setVisibility(View.GONE);
              stateView.setSelected(true);
              getHallAdapter().selectItem( FolderViewHolder.this );
            }
          } else {
            long spentMillis = System.currentTimeMillis() - adapter.lastClosedTime;
            // Taps within 200 ms of the popup closing, or on a holder whose itemId is not
            // positive, do nothing.
            if ( spentMillis > 200 && itemId > 0 ) {
              Hall hall = (Hall) adapter.context;
              if ( locked ) {
                // A locked folder is queued by cursor position and opened only through the
                // password request.
                adapter.selectedPositions.add( cursorPosition );
                requestPasswordAction( LOCK_OPEN_PAGES );
              } else {
                // The folder's own address is its parent address plus its created time and a
                // slash; it is saved as current_address before loader 14 restarts with the Hall as
                // callbacks.
                LyricsPreferences.editor.putString("current_address", itemAddress + createdTime + "/");
                LyricsPreferences.editor.putInt   ( "current_id", itemId );
                LyricsPreferences.editor.putInt   ( "current_type", 1473 );
                LyricsPreferences.editor.apply();

                Hall.folderTitle = titleText.getText().toString();
                hall.dialogNeedsReload = true;
                hall.folderFab.setVisibility(View.GONE);
                // When search is on, a visible search bar is closed before the reload.
                if ( LyricsPreferences.preferences.getBoolean( "is_search_on", false ) ) {
                  if ( hall.searchBar.getVisibility() == View.VISIBLE )
                    hall.closeSearch( null );
                }
                LoaderManager.getInstance( hall ).restartLoader( 14, null, hall );
              }
            }
          }
        }
      } );
      view.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch( View view, MotionEvent event ) {
          // horizontal location
          view.setTag( event.getX() );
          return false;
        }
      } );
      // non paste mode: enters selection mode
      view.setOnLongClickListener( new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          HallListAdapter adapter = getHallAdapter();
          // A long press starts selection only when neither selection nor paste mode is active;
          // otherwise it is not consumed.
          if ( !adapter.selectionMode && !adapter.pasteMode ) {
            adapter.folderMode = true;
            adapter.clearSelection();
            getHallAdapter().selectItem( FolderViewHolder.this );

            // Selection starts with exactly this one folder, which keeps copy and cut hidden until
            // it is deselected.
            FolderViewHolder.this.getHallAdapter().selectedFolderCount = 1;
            if ( locked ) {
              getHallAdapter().popupIcon.setImageResource( R.drawable.ic_unlock );
              getHallAdapter().titleText.setText( context.getResources().getString( R.string.unlock ) );
            } else {
              getHallAdapter().popupIcon.setImageResource( R.drawable.ic_lock );
              getHallAdapter().titleText.setText(  context.getResources().getString( R.string.lock ) );
            }
            // move the popup up when it would reach past the list bottom, by the height it is
            // given below
            int popupBottom = itemView.getBottom() + folderPopupHeight;
            // over is the overflow as a negative offset, shifting the popup up. Example: item
            // bottom 900, height 300 and list height 1000 give popupBottom 1200 and over -200.
            int over  = popupBottom > recyclerView.getHeight() ? recyclerView.getHeight() - popupBottom : 0;

            secondaryPopup.getContentView().findViewById(R.id.context_popup_copy).setVisibility(View.GONE);
            secondaryPopup.getContentView().findViewById(R.id.context_popup_cut) .setVisibility(View.GONE);

            secondaryPopup.setHeight(folderPopupHeight);
            // The x offset is the touch x minus the title's x, placing the popup under the finger
            // relative to the title anchor.
            PopupWindowCompat.showAsDropDown(getHallAdapter().secondaryPopup,
                    FolderViewHolder.this.titleText, (int) ((Float) view.getTag() - titleText.getX()), over, Gravity.TOP);
            return true;
          }
          return false;
        }
      } );
    }
    final HallListAdapter getHallAdapter() {return HallListAdapter.this; }
  }

  /**
   * Holder for album rows. In selection mode a tap toggles selection; otherwise a tap starts the
   * Album activity for this album. A long press starts selection and shows the popup with copy and
   * cut.
   */
  private class AlbumViewHolder extends ItemHolder {

    TextView snView;
    ImageView imageView;
    TextView pageCountView;
    TextView artistView;
    View     lockView;

    AlbumViewHolder( View view ) {

      super( view );
      pageType = 3012;

      snView    = view.findViewById( R.id.hall_album_sn );
      imageView = view.findViewById( R.id.hall_album_img );
      titleText = view.findViewById( R.id.hall_album_title );

      stateView = view.findViewById( R.id.recycler_item_state_listener );
      lockView  = view.findViewById( R.id.recycler_item_lock );

      if ( detailedView ) {
        pageCountView = view.findViewById( R.id.hall_album_count_page );
        artistView    = view.findViewById( R.id.hall_album_artist );
      }
      // non paste mode: select-deselect action
      view.setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View view ) {
          HallListAdapter adapter = getHallAdapter();
          // In paste mode with addresses pending, album taps are refused with a toast.
          if ( adapter.pasteMode && adapter.selectedAddresses.size() > 0 ) {
            Toast.makeText( context, R.string.not_allowed, Toast.LENGTH_SHORT ).show();
          } else {
            if ( adapter.selectionMode && !adapter.pasteMode ) {
              if ( stateView.isSelected() ) {
                stateView.setSelected(false);
                getHallAdapter().deselectItem( AlbumViewHolder.this );
              } else {
                stateView.setSelected(true);
                getHallAdapter().selectItem( AlbumViewHolder.this );
              }
            } else {
              long spentMillis = System.currentTimeMillis() - adapter.lastClosedTime;
              if ( spentMillis > 200 && itemId > 0 ) { // ignore taps right after the popup was closed
                Hall hall = (Hall) adapter.context;
                if ( locked ) {
                  adapter.selectedPositions.add( cursorPosition );
                  requestPasswordAction( LOCK_OPEN_PAGES );
                } else {
                  // The address before the change is kept to tell whether the album was entered
                  // from the root.
                  String address = LyricsPreferences.preferences.getString( "current_address", "/" );
                  LyricsPreferences.editor.putString ("current_address", itemAddress + createdTime + "/");
                  LyricsPreferences.editor.putInt    ("current_type", LyricsContract.TYPE_ALBUM );
                  LyricsPreferences.editor.putInt    ( "current_id", itemId );
                  LyricsPreferences.editor.apply();

                  // entering from a search session: flag it so the search is refreshed on return
                  if ( searchOn ) {
                    // The entered-from-search flag is set only when going from the root into an
                    // album whose own address is not the root.
                    if ( address.equals( "/" ) && !itemAddress.equals( "/" ) )
                      LyricsPreferences.editor.putBoolean( "entered_from_search", true );

                    // searching - set flag to refresh search after returning to Hall
                    LyricsPreferences.editor.putBoolean( "do_refresh_hall", true );
                    LyricsPreferences.editor.apply();

                    hall.closeSearch( null );
                  }
                  Intent intent = new Intent( context, Album.class );
                  intent.putExtra( "title", titleText.getText().toString() );
                  // If an Album activity is already in the task, CLEAR_TOP finishes the activities
                  // above it instead of stacking another one.
                  intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
                  // entering a paste mode with pending content from hall options menu - retain paste info
                  if ( pasteMode ) {
                    // Copies of the activity's paste lists travel with the intent, so paste mode
                    // continues inside the album.
                    intent.putStringArrayListExtra("paste_key_id",  new ArrayList<String>(hall.pasteIds));
                    intent.putStringArrayListExtra("paste_key_album_count",  new ArrayList<String>(hall.pasteAddresses) );
                    intent.putExtra("paste_key_text", hall.pasteLabel);
                  }
                  context.startActivity( intent );
                }
              }
            }
          }
        }
      } );
      view.setOnTouchListener( new View.OnTouchListener() {
        @Override
        public boolean onTouch( View view, MotionEvent event ) {
          // horizontal location
          view.setTag( event.getX() );
          return false;
        }
      } );
      // non paste mode: enters selection mode
      view.setOnLongClickListener( new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
          HallListAdapter adapter = getHallAdapter();
          if ( !adapter.selectionMode && !adapter.pasteMode ) {
            // folderMode false makes the properties entry open the album dialog.
            adapter.folderMode = false;
            adapter.clearSelection();
            getHallAdapter().selectItem( AlbumViewHolder.this );
            if ( locked ) {
              getHallAdapter().popupIcon.setImageResource( R.drawable.ic_unlock );
              getHallAdapter().titleText.setText( context.getResources().getString( R.string.unlock ) );
            } else {
              getHallAdapter().popupIcon.setImageResource( R.drawable.ic_lock );
              getHallAdapter().titleText.setText( context.getResources().getString( R.string.lock ) );
            }
            // move the popup up when it would reach past the list bottom, by the height it is
            // given below
            int popupBottom = itemView.getBottom() + albumPopupHeight;
            int over  = popupBottom > recyclerView.getHeight() ? recyclerView.getHeight() - popupBottom : 0;

            // Album popups show copy and cut and use the taller measured height.
            secondaryPopup.getContentView().findViewById(R.id.context_popup_copy).setVisibility(View.VISIBLE);
            secondaryPopup.getContentView().findViewById(R.id.context_popup_cut) .setVisibility(View.VISIBLE);

            secondaryPopup.setHeight(albumPopupHeight);
            PopupWindowCompat.showAsDropDown(getHallAdapter().secondaryPopup,
                     AlbumViewHolder.this.imageView, (int) ((Float) view.getTag() - imageView.getX()), over, Gravity.TOP);
            return true;
          }
          return false;
        }
      } );
    }
    final HallListAdapter getHallAdapter() {return HallListAdapter.this; }
  }
}
