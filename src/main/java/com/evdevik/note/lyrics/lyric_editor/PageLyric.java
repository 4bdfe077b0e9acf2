/*
 * Shows, edits and saves one lyric note: its text with bracketed chords, page colors, font
 * styling, an icon image and an attached song. onCreate either starts a blank or shared-text page
 * from preference defaults, or applies the passed colors and starts a cursor loader whose first
 * result fills the page; a recreated activity rebuilds everything from its saved Bundle instead.
 * Menu clicks open lazily built dialogs that change shared fields such as fontType, fontSize,
 * textAlign and chordColor and reapply them at once. saveNote turns those fields into one
 * ContentValues row, updating or inserting it, and back navigation calls it.
 */
package com.evdevik.note.lyrics.lyric_editor;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.widget.PopupWindowCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.evdevik.note.lyrics.ColorPalette;
import com.evdevik.note.lyrics.CropForIcon;
import com.evdevik.note.lyrics.FileHelper;
import com.evdevik.note.lyrics.LyricsUtils;
import com.evdevik.note.lyrics.NoteBaseActivity;
import com.evdevik.note.lyrics.PageListAdapter2;
import com.evdevik.note.lyrics.R;
import com.evdevik.note.lyrics.ads.InterstitialAdActivity;
import com.evdevik.note.lyrics.database.LyricsContract;
import com.evdevik.note.lyrics.database.LyricsPreferences;
import com.evdevik.note.lyrics.database.TextColors;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.appbar.AppBarLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The LoaderCallbacks side runs one CursorLoader, id 1, for the row whose _id is noteId; the
 * editor state it fills is shared with the dialogs, the song controls and saveNote through the
 * fields below.
 */
public class PageLyric extends LyricEditorActivity
        implements LoaderManager.LoaderCallbacks<Cursor> {

    // Id of the current note.
    int noteId = 0;

    // Itemviews in the activity.
    private AppBarLayout appBarLayout;
    /**
     * Title field; saveNote fills it from the text's first line when it is left empty, and
     * setEditMode switches whether it can be edited.
     */
    private EditText titleEditText;


    /**
     * isSaved means a database row exists for noteId, so saveNote updates instead of inserting.
     * menuHidden tells whether the menu card is closed and is flipped when an animation starts,
     * not when it ends. needsCursorLoad lets onLoadFinished fill the page only once.
     */
    boolean isSaved, menuHidden = true, needsCursorLoad = true;

    // Current values
    int textAlign, pageColor1, pageColorIndex, chordColorIndex, fontColor, fontColorIndex, fontWidthIndex;
    /**
     * Id of the palette view last chosen in the page color dialog, 0 when none was chosen; it
     * survives recreation so selectPageColorById can reapply it.
     */
    int viewColorId;
    /**
     * Either the sentinel "font_type_system", meaning the layout's own typeface, or an asset path
     * such as "fonts/f1.ttf" passed straight to Typeface.createFromAsset. saveNote stores the
     * sentinel as a null column.
     */
    String fontType;

    /**
     * The typeface the editor had before any asset font was applied; the system toggle in the font
     * dialog goes back to it.
     */
    Typeface systemTypeface;
    /**
     * fontSize is in sp, with 0 meaning use defaultFontSize; fontWidth is a horizontal text scale
     * where 1 is unscaled.
     */
    float fontSize, defaultFontSize, fontWidth = 1;
    /**
     * Time of the last icon popup dismissal, compared against taps on the icons so a tap within
     * 300 ms of it is ignored.
     */
    long lastPopupDismissMillis;

    // Menu views and related
    FloatingActionButton commitButton;
    /**
     * Card holding the menu entries; menuAnimator slides it by changing its translationY.
     */
    FrameLayout menuCardView;
    ValueAnimator menuAnimator ;

    // Album art and another data
    int iconResId = 0;
    /**
     * pageIconView is the small icon on the page and popupIconView the large one inside the frame
     * popup; saveIconFiles reads the bitmaps back out of these two views.
     */
    ImageView pageIconView, popupIconView;

    /**
     * iconFramePopup shows the large icon when the page icon is tapped; iconSelectionPopup opens
     * from the large icon and offers the gallery and delete choices.
     */
    PopupWindow iconFramePopup, iconSelectionPopup ;
    /**
     * Built in setupIconPopups; onBackPressed checks it before dismissing the icon popups.
     */
    AlertDialog iconPresetsDialog ;

    /**
     * Icon file paths stored in the row when the note was loaded; saveIconFiles compares against
     * them to tell whether the image changed and deletes those files once new ones are written.
     */
    String entryIconSmallPath, entryIconLargePath;
    /**
     * Current icon file paths, pointing at temp files after a pick or crop and at the permanent
     * files after saveIconFiles.
     */
    String iconSmallPath, iconLargePath ;

    /**
     * Folder address of a new note, taken from the "current_address" preference; saveNote writes
     * it only when inserting.
     */
    private String noteAddress;
    /**
     * Read once in onCreate; in night theme applyPageColors makes the page and bar colors
     * translucent.
     */
    private boolean nightTheme;

    // Song vars
    final int GET_AUDIO_REQUEST_CODE = 139,
            GET_IMAGE_REQUEST_CODE = 177,
            CROP_IMAGE_REQUEST_CODE = 178 ;
    /**
     * Song controller views are looked up only in setupSongControls, on the first successful
     * loadSong, so they stay null until then.
     */
    RelativeLayout songControllerLayout;
    ImageView playButton, pauseButton, rewindButton, stopButton, fastForwardButton;
    SeekBar songSeekBar;
    TextView currentPosText, finalPosText;
    /**
     * Playback position in milliseconds, refreshed by progressUpdater and moved by the rewind and
     * fast forward buttons.
     */
    double playbackPosition;
    /**
     * Uri of the attached audio; it goes into the Bundle and the row as its string form.
     */
    Uri songUri; // contentUri
    /**
     * A new instance per loadSong; after stopSong it is released but the field is not cleared, so
     * songPrepared is what guards its use.
     */
    MediaPlayer mediaPlayer;
    /**
     * songPrepared is true between a successful prepare() and stopSong. songCompleted makes the
     * next play restart from 0. awaitingActivityResult lets the next onResume skip the password
     * prompt.
     */
    boolean songPrepared, songCompleted, awaitingActivityResult;

    // Dialogs
    AlertDialog chordColorDialog, chordTransposeDialog,                            // Chord menu elements
            fontTypeDialog, fontWidthDialog, fontSizeDialog,                        // Font menu elements
            fontColorDialog, pageColorDialog,                                       // Text style menu elements
            alignDialog, noPasswordMessageDialog, passwordDialog, lockDialog,       // Text alignment and lock dialogs
            stopSongDialog, replaceSongDialog, noSongDialog ;                       // Special dialogs related to mediaplayer

    /**
     * Created while the activity is constructed on the main thread, so progressUpdater runs there
     * too and may touch the views.
     */
    Handler progressHandler = new Handler();

    /**
     * Child index of the chosen font in the font dialog, 0 meaning the system typeface.
     */
    int fontTypeIndex;
    /**
     * locked mirrors the note's lock_state; controllersInitialized keeps setupSongControls from
     * running more than once.
     */
    boolean locked = false, controllersInitialized = false;
    /**
     * Two menu entries that swap visibility to show whether the note is locked; they are looked up
     * lazily wherever first needed.
     */
    LinearLayout lockMenu, unlockMenu;

    // Activity Lifecycle
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this flag to know the page is being recreated, so it neither applies
        // defaults nor starts the loader; the values below are reapplied by
        // onRestoreInstanceState.
        outState.putBoolean("is_state_restore", true);

        // Save icon path and baseColorId
        if (iconResId > 0) {
            // iconResId above 0 is a drawable resource; 0 or -1 means a picked image, whose four
            // paths are stored only when a small path exists.
            outState.putInt("icon_id", iconResId);
        } else{
            if(iconSmallPath != null){
                outState.putString("entry_icon_small_path", entryIconSmallPath);
                outState.putString("entry_icon_large_path", entryIconLargePath);
                outState.putString("icon_small_path", iconSmallPath);
                outState.putString("icon_large_path", iconLargePath);
            }
        }

        // 0 when no palette color was picked, which makes onRestoreInstanceState fall back to
        // default or passed colors.
        outState.putInt("view_color_id", viewColorId);

        // chordColor and spannableText are inherited editor fields.
        outState.putInt("chord_color", chordColor);
        if(songUri != null)
            outState.putString("song_uri", songUri.toString());

        outState.putString("title_text", titleEditText.getText().toString());
        // The editor's full text goes under "untrimmed_text"; on restore it is passed back through
        // setEditorContent.
        outState.putString("untrimmed_text", spannableText.toString());

        outState.putInt("font_color", fontColor);
        outState.putString("font_type", fontType);
        outState.putFloat("font_size", fontSize);
        outState.putFloat("font_width", fontWidth);
        outState.putInt("text_align", textAlign);
        outState.putBoolean("is_locked", locked);

        // setEditMode shows the commit button only in edit mode, so its visibility records the
        // mode.
        outState.putBoolean("is_edit_mode", commitButton.getVisibility() == View.VISIBLE);

        outState.putString("address", noteAddress);
    }

    /**
     * Runs after onCreate, which in this case skipped the defaults and the loader, so each value
     * is read back and applied to the views here. Missing keys read as 0 or null, which the checks
     * below treat as use the default.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        iconResId = savedInstanceState.getInt("icon_id");
        // The Bundle holds icon_id only when it was above 0, so a -1 never comes back and the
        // paths branch is taken instead.
        if ( iconResId != 0) {
            setIconResource(iconResId);
        }else{
            iconSmallPath = savedInstanceState.getString("icon_small_path");
            if(iconSmallPath != null) {
                iconLargePath = savedInstanceState.getString("icon_large_path");

                entryIconSmallPath = savedInstanceState.getString("entry_icon_small_path");
                entryIconLargePath = savedInstanceState.getString("entry_icon_large_path");

                // Icons are decoded from the stored files, temp or permanent, so a picked image
                // survives recreation without a save.
                pageIconView.setImageBitmap(BitmapFactory.decodeFile(iconSmallPath));
                popupIconView.setImageBitmap(BitmapFactory.decodeFile(iconLargePath));
            }

        }

        chordColor = savedInstanceState.getInt("chord_color");

        String title = savedInstanceState.getString("title_text"),
                text = savedInstanceState.getString("untrimmed_text");

        titleEditText.setText(title);
        // A null text becomes an empty editor.
        setEditorContent(text == null ? "" : text);

        viewColorId = savedInstanceState.getInt("view_color_id");
        // A palette pick is replayed by id; without one, an unsaved page takes the default colors,
        // while a saved note already got the passed colors in onCreate.
        if(viewColorId != 0)
            selectPageColorById(viewColorId);
        else if (!isSaved) {
            applyPageColors( pageColor1 = LyricsPreferences.preferences.getInt("default_page_color_1", TextColors.WHITE),
                    LyricsPreferences.preferences.getInt("default_page_color_2", TextColors.WHITE2),
                    LyricsPreferences.preferences.getInt("default_page_color_3", TextColors.WHITE3), true );
        }

        // The song Uri is only restored, not reloaded; playback starts again through the play menu
        // entry.
        String uriString = savedInstanceState.getString("song_uri");
        if(uriString != null)
            songUri = Uri.parse(uriString);

        fontColor = savedInstanceState.getInt("font_color");
        applyFontColor(fontColor);

        // Only an asset path is loaded; the system sentinel or null keeps the layout's typeface.
        fontType = savedInstanceState.getString("font_type");
        if(fontType != null && !fontType.equals("font_type_system")) {
            Typeface tf = Typeface.createFromAsset(getAssets(), fontType);
            titleEditText.setTypeface(tf);
            applyTypeface(tf);
        }

        fontSize = savedInstanceState.getFloat("font_size");
        // 0 means no size was picked, so the size measured from the layout in onCreate is used.
        if(fontSize == 0)
            applyTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
        else
            applyTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

        fontWidth = savedInstanceState.getFloat("font_width");
        applyTextScaleX(fontWidth);

        textAlign = savedInstanceState.getInt("text_align");
        applyTextAlign(textAlign);

        locked = savedInstanceState.getBoolean("is_locked");
        // Only the locked state needs a change here; unlocked leaves the lock entries as they are.
        if(locked) {
            if(lockMenu == null) {
                lockMenu = findViewById(R.id.page_menu_lock);
                unlockMenu = findViewById(R.id.page_menu_unlock);
            }
            unlockMenu.setVisibility(View.VISIBLE);
            lockMenu.setVisibility(View.GONE);
        }
        setEditMode(savedInstanceState.getBoolean("is_edit_mode"));

        // The address has to survive because saveNote writes it when the page is first inserted.
        noteAddress = savedInstanceState.getString("address");
    }

    /**
     * Order matters: the layout must be set before any view lookup, defaultFontSize is measured
     * before any size is applied, spannableText must exist before the first setEditorContent, and
     * setupMenuViews and setupIconPopups must run before any branch or onRestoreInstanceState
     * touches commitButton or the icon views.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.pagelyric_activity_main);

        setSupportActionBar(findViewById(R.id.page_toolbar));
        nightTheme = LyricsPreferences.preferences.getBoolean("is_night_theme_on", false);

        // The first onResume after creation sees this flag, clears it and skips the password
        // prompt.
        awaitingActivityResult = true;

        appBarLayout = findViewById(R.id.page_abl);
        titleEditText      = findViewById(R.id.page_title);
        linedEditText      = findViewById(R.id.lined_edittext);
        linedTextView      = findViewById(R.id.lined_textview);

        // The layout's text size converted with LyricsUtils.pxToDp serves as the size whenever
        // fontSize is 0.
        defaultFontSize = LyricsUtils.pxToDp( this, linedEditText.getTextSize() );

        spannableText    = new SpannableStringBuilder();

        setupMenuViews();
        setupIconPopups();

        Intent creatorIntent = getIntent();
        Bundle extras = creatorIntent.getExtras();

        // Recreation: content, colors and fonts come back in onRestoreInstanceState, so only the
        // note identity and passed colors are set here and the loader is not started.
        if (savedInstanceState != null && savedInstanceState.getBoolean("is_state_restore")) {
            // Read before any asset font is applied, since onRestoreInstanceState applies the
            // saved font only afterwards.
            systemTypeface = linedEditText.getTypeface();
            if (extras != null) {
                noteId = extras.getInt("page_extras_id");
                isSaved = true;
                // Passed colors are used only when no palette color was picked; otherwise
                // selectPageColorById wins on restore.
                if (savedInstanceState.getInt("view_color_id") == 0){
                    int[] colors = extras.getIntArray("page_extras_colors");
                    if(colors != null)
                        applyPageColors(colors[0], colors[1], colors[2], true);
                }
            }

            needsCursorLoad = false;
        }else{
            InterstitialAdActivity.cacheAdIfDue(this);

            String action = creatorIntent.getAction();
            String pathFromExtras = null ;

            // A blank page opens for an intent without extras and for every share or view intent,
            // even one carrying extras; only a plain intent with extras opens a stored note.
            if (extras == null || Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                // A new page starts with no chord positions left from the page opened before.
                setEditorContent("");

                if(Intent.ACTION_SEND.equals(action)){
                    // Shared plain text wins; a shared stream is used only when EXTRA_TEXT is
                    // absent.
                    String textSend = creatorIntent.getStringExtra(Intent.EXTRA_TEXT);
                    if (textSend != null) {
                        setEditorContent(textSend);
                    }else if(extras != null){
                        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                        if(uri != null){
                            if("content".equalsIgnoreCase(uri.getScheme())){
                                // For a content Uri the file path is looked up in the MediaStore
                                // DATA column; when the provider has no such column the path stays
                                // null. Any other scheme uses the Uri's own path.
                                Cursor uriCursor = getContentResolver().query(uri, null, null, null, null) ;
                                if (uriCursor != null) {
                                    if(uriCursor.moveToFirst()){
                                        int cols = uriCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                                        if(cols != -1)
                                            pathFromExtras = uriCursor.getString(cols);
                                    }
                                    uriCursor.close();
                                }
                            }else{
                                pathFromExtras = uri.getPath();
                            }
                        }
                    }

                }else if(Intent.ACTION_VIEW.equals(action)){
                    // A viewed file is taken from the data Uri's path.
                    if(creatorIntent.getData() != null){
                        pathFromExtras = creatorIntent.getData().getPath();
                    }
                }

                // A path inside the app's own data folders is dropped, so neither the file read
                // nor the Uri fallback below runs and the page opens empty.
                if(pathFromExtras != null && isInAppDataDir(new File(pathFromExtras))) {
                    pathFromExtras = null;
                }

                if(pathFromExtras != null) {
                    String docText = "";
                    // Lines are re-joined with "\n", so CRLF endings become LF and a nonempty file
                    // always ends with a newline. Read errors are only logged and leave docText
                    // empty.
                    try (BufferedReader reader = new BufferedReader(new FileReader(new File(pathFromExtras)))) {
                        StringBuilder txtBuilder = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            txtBuilder.append(line);
                            txtBuilder.append("\n");
                        }
                        docText = txtBuilder.toString();
                    } catch (FileNotFoundException fnfe) {
                        fnfe.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }

                    // When the file yields no text, the intent's Uri (the shared stream, or the
                    // viewed data) is read through the content resolver instead.
                    if(docText.isEmpty()){
                        docText = readUriText(Intent.ACTION_SEND.equals(action)
                                ? (Uri) extras.getParcelable(Intent.EXTRA_STREAM) : getIntent().getData());
                    }
                    setEditorContent(docText);

                }else{
                    // Without a document the editable view is shown so the new page can be typed
                    // at once.
                    linedEditText.setVisibility(View.VISIBLE);
                    linedTextView.setVisibility(View.GONE);
                }

                // Every style of a new page comes from the default preferences, and each is
                // applied to the views right after it is read.
                chordColor = LyricsPreferences.preferences.getInt("default_chord_color", TextColors.FONT_RED);

                fontColor = LyricsPreferences.preferences.getInt("default_font_color", TextColors.FONT_BLACK);
                applyFontColor(fontColor);

                // systemTypeface is captured before any asset font is applied to the editor.
                fontType = LyricsPreferences.preferences.getString("default_font_type", "font_type_system");
                systemTypeface = linedEditText.getTypeface();

                if(!fontType.equals("font_type_system")) {
                    Typeface tf = Typeface.createFromAsset(getAssets(), fontType);
                    titleEditText.setTypeface(tf);
                    applyTypeface(tf);
                }
                fontSize = LyricsPreferences.preferences.getFloat("default_font_size", 0);
                if(fontSize == 0)
                    applyTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
                else
                    applyTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

                fontWidth = LyricsPreferences.preferences.getFloat("default_font_width", 1);
                applyTextScaleX(fontWidth);

                textAlign = LyricsPreferences.preferences.getInt("default_text_align", Gravity.LEFT);
                applyTextAlign(textAlign);

                // The default colors are plain color ints, hence directColor true.
                pageColor1 = LyricsPreferences.preferences.getInt("default_page_color_1", TextColors.WHITE);
                applyPageColors(
                        pageColor1,
                        LyricsPreferences.preferences.getInt("default_page_color_2", TextColors.WHITE2),
                        LyricsPreferences.preferences.getInt("default_page_color_3", TextColors.WHITE3), true );

                // Root "/" is the fallback when no folder address is stored.
                noteAddress = LyricsPreferences.preferences.getString("current_address", "/");

                // No loader is started for a new page; the flag also keeps onLoadFinished from
                // ever filling it.
                needsCursorLoad = false;

            }else {
                // View or edit note
                setEditMode(false);
                // Stored note: view mode first, then the row is loaded asynchronously. isSaved
                // makes every later save an update of this _id.
                noteId = extras.getInt("page_extras_id");
                isSaved = true;

                // The three page colors come with the intent, so the background shows before the
                // query returns.
                int[] colors = extras.getIntArray("page_extras_colors");
                applyPageColors(colors[0], colors[1], colors[2], true);

                // noteId must be set before this call, because onCreateLoader builds its selection
                // from it.
                LoaderManager.getInstance(this).initLoader(1, null, this);

            }

        }

    }


    /**
     * menuAnimator moves the card from translationY 0 to page_menu_position over 450 ms; start()
     * runs it forward to open the card and reverse() back to close it. It is created here, so the
     * menu toggles elsewhere rely on the options menu having been created.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.page_lyric_menu, menu);

        menuAnimator = ValueAnimator.ofFloat(
                0, getResources().getDimensionPixelSize(R.dimen.page_menu_position)
        );
        menuAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                menuCardView.setTranslationY((float) valueAnimator.getAnimatedValue());
            }
        });
        menuAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd fires after both directions; menuHidden, set when reverse() is
                // called, marks the closing run, and only then is the card removed from layout.
                if(menuHidden) menuCardView.setVisibility(View.GONE);
                super.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // The card is made visible at the start of a run in case it was removed by an
                // earlier close.
                if(
                        menuCardView.getVisibility() == View.GONE ||
                        menuCardView.getVisibility() == View.INVISIBLE
                ) menuCardView.setVisibility(View.VISIBLE);
                super.onAnimationStart(animation);
            }
        });
        menuAnimator.setDuration(450);
        menuAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        return true;
    }

    /**
     * The edit item enters edit mode once and ignores repeats; every other item opens or closes
     * the menu card.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.edit){
            if(isEditing()) return true;
            setEditMode(true);
            Toast.makeText(this, getString(R.string.editing), Toast.LENGTH_SHORT).show() ;
        }else{
            if(menuHidden) {
                LyricsUtils.hideKeyboard(this, getWindow().getDecorView());
                menuCardView.setVisibility(View.VISIBLE);
                menuAnimator.start();
                menuHidden = false ;
            }else{
                menuAnimator.reverse();
                menuHidden = true ;
            }
        }
        return true;
    }

    /**
     * The hardware menu key toggles the card exactly like the toolbar item and consumes the key.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // get press event on menu key
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    if(menuHidden){
                        LyricsUtils.hideKeyboard(PageLyric.this, getWindow().getDecorView());
                        menuCardView.setVisibility(View.VISIBLE);
                        menuAnimator.start();
                        menuHidden = false ;
                    }else{
                        menuAnimator.reverse();
                        menuHidden = true ;
                    }
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * While the card is open, a finger landing outside it closes the card; returning false without
     * calling super keeps that touch from reaching the views underneath. Touches inside the card,
     * and all touches while it is closed, pass on normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if(!menuHidden){
            Rect menuBounds = new Rect();
            menuCardView.getGlobalVisibleRect(menuBounds);
            if(!menuBounds.contains((int)ev.getRawX(), (int)ev.getRawY())){
                switch (ev.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        menuAnimator.reverse();
                        menuHidden = true ;
                        return false;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * Playback is paused and progress updates stopped when the page leaves the foreground; nothing
     * is touched when no song is prepared.
     */
    @Override
    protected void onPause() {
        if(songPrepared) {
            if(mediaPlayer.isPlaying()){
                mediaPlayer.pause();
                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            progressHandler.removeCallbacks(progressUpdater);
        }
        super.onPause();
    }

    /**
     * Each return to the page asks for the password when the note is locked or the shared
     * NoteBaseActivity.restoreOnResume flag is set, except the one resume after creation or after
     * a picker result, marked by awaitingActivityResult. The dialog is built once and reused.
     */
    @Override
    protected void onResume() {
        if(awaitingActivityResult){
            awaitingActivityResult = false;
        }else{
            if(locked || NoteBaseActivity.restoreOnResume){
                if(passwordDialog == null)
                    showPasswordLock();
                passwordDialog.show();
            }
        }
        super.onResume();
    }

    /**
     * The player is released only when prepared, since stopSong already released any other; the
     * "is_fullscreen" preference is cleared on the way out.
     */
    @Override
    protected void onDestroy() {

        // Destroy any active mediaplayer instance
        if(songPrepared) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release() ;
        }

        LyricsPreferences.editor.putBoolean("is_fullscreen", false);
        LyricsPreferences.editor.apply();

        super.onDestroy();
    }

    /**
     * Back closes things in order: the menu card, then an icon popup when the presets dialog is
     * not showing, and only then saves and leaves. Each earlier step returns, so one press closes
     * one thing.
     */
    @Override
    public void onBackPressed() {
        // if menu is visible and back button tapped, animate-hide it
        if(!menuHidden){
            menuAnimator.reverse();
            menuHidden = true;
            return;
        }

        if(!iconPresetsDialog.isShowing()) {
            if(iconSelectionPopup.isShowing()) {
                iconSelectionPopup.dismiss();
                return;
            }
            if (iconFramePopup.isShowing()) {
                iconFramePopup.dismiss();
                return;
            }
        }

        // A stored note is always updated on leaving, even without changes; a new page is inserted
        // only when it has a title, text, a resource icon or a picked large image, so an empty
        // page leaves no row.
        if(isSaved){
            saveNote(); // Update existing note
        }else{
            if(!titleEditText.getText().toString().isEmpty()
                    || !linedEditText.getText().toString().isEmpty()
                    || iconResId != 0 || iconLargePath != null ){
                saveNote(); // Insert new note
            }
        }

        // Sets the shared NoteBaseActivity.skipResume flag before the activity finishes.
        NoteBaseActivity.skipResume = true ;

        super.onBackPressed();

    }

    /**
     * Passes the color to the inherited applyTextColor; callers store fontColor themselves.
     */
    public void applyFontColor(final int color){
        applyTextColor(color);
    }

    /**
     * The typed text is handed to setEditorContent before saveNote runs; the commit click calls
     * this right after leaving edit mode.
     */
    private void applyEditedText(){
        setEditorContent(linedEditText.getText().toString());
        saveNote();
    }

    /**
     * Menu entries dispatch here by view id. The card is closed first, then each dialog is built
     * on its first use and shown; later uses show the same instance, keeping the selections made
     * earlier.
     */
    public void handleMenuClick(View view){
        if(!menuHidden){
            menuAnimator.reverse();
            menuHidden = true;
        }

        switch (view.getId()){
            case R.id.page_fab_commit:
                // Leaving edit mode and saving go together, so the commit button always writes the
                // note.
                setEditMode(false);
                applyEditedText();
                break;

            case R.id.page_menu_chord_color:
                if(chordColorDialog == null)
                    showChordColorDialog();
                chordColorDialog.show();
                break;

            case R.id.page_menu_chord_transpose:
                if(chordTransposeDialog == null)
                    showChordTransposeDialog();
                chordTransposeDialog.show();
                break;

            case R.id.page_menu_delete:
                if(isSaved){
                    // The row is deleted by _id. A pending "do_refresh_insert" flag is cleared
                    // instead of flagging a list; otherwise the hall or album refresh flag is set
                    // depending on whether "current_type" equals 1473, also its default.
                    getContentResolver().delete(LyricsContract.CONTENT_URI, "_id=" + noteId, null);
                    if(LyricsPreferences.preferences.getBoolean("do_refresh_insert", false)){
                        LyricsPreferences.editor.putBoolean("do_refresh_insert", false);
                    }else{
                        if(LyricsPreferences.preferences.getInt("current_type", 1473) == 1473)
                            LyricsPreferences.editor.putBoolean("do_refresh_hall", true);
                        else
                            LyricsPreferences.editor.putBoolean("do_refresh_album", true);
                        LyricsPreferences.editor.putBoolean("do_refresh", false);
                    }
                    LyricsPreferences.editor.apply();
                }
                // An unsaved page has no row, so it just closes; the deleted toast shows in both
                // cases.
                finish();
                Toast.makeText(this, getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                break;

            case R.id.page_menu_find_chord:
                // markChords brackets the words it accepts as chords in the typed text, and the
                // result becomes the editor content.
                setEditorContent(markChords(linedEditText.getText().toString()));
                break;

            case R.id.page_menu_font_type:
                if(fontTypeDialog == null)
                    showFontTypeDialog();
                fontTypeDialog.show();
                break;

            case R.id.page_menu_font_width:
                if(fontWidthDialog == null)
                    showFontWidthDialog();
                fontWidthDialog.show();
                break;

            case R.id.page_menu_fontcolor:
                if(fontColorDialog == null)
                    showFontColorDialog();
                fontColorDialog.show();
                break;

            case R.id.page_menu_fontsize:
                if(fontSizeDialog == null)
                    showFontSizeDialog();
                fontSizeDialog.show();
                break;

            case R.id.page_menu_lock_state:
                // No password set yet, tell the user
                if(LyricsPreferences.preferences.getString("password", null) == null){
                    if(noPasswordMessageDialog == null){
                        AlertDialog.Builder db = new AlertDialog.Builder(this);
                        db.setMessage(R.string.no_password_message);
                        db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                noPasswordMessageDialog.dismiss();
                            }
                        });
                        noPasswordMessageDialog = db.create();
                    }
                    noPasswordMessageDialog.show();
                    break;
                }
                // With a password set, the lock dialog toggles the lock after checking it.
                if(lockDialog == null)
                    showLockDialog();
                lockDialog.show();
                break;

            case R.id.page_menu_page_color:
                if(pageColorDialog == null)
                    showPageColorDialog();
                pageColorDialog.show();
                break;

            case R.id.page_menu_play:
                playOrSelectSong();
                break;

            case R.id.page_menu_textalign:
                if(alignDialog == null)
                    showTextAlignDialog();
                alignDialog.show();
                break;
        }
    }

    // *************************************************************************** <UTILITIES>
    public void scaleAndSaveIcon(Intent imageReturnedIntent, int maxDimen, int imageWidth, int imageHeight, int resultDimen, ImageView imageView){
        // Read the Uri to get inputstream
        Uri uri = imageReturnedIntent.getData();
        // Called twice per picked image, once for the small and once for the large icon; each call
        // opens and decodes the full image again, shrinks it when needed, writes it as a JPEG temp
        // file and shows it in imageView.
        InputStream inputStream = null ;
        try {

            inputStream = getContentResolver().openInputStream(uri);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        android.graphics.Bitmap scaledBitmap = BitmapFactory.decodeStream(inputStream) ;
        if(inputStream != null) try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file that is no readable image leaves the icon as it was.
        if(scaledBitmap == null)
            return;

        // Scale the image down when it is larger than resultDimen
        Matrix matrix = new Matrix();
        // Scaling uses the longer side: maxDimen 1000 with resultDimen 200 gives scale 0.2, so a
        // 1000 x 600 image becomes 200 x 120. Images already within resultDimen keep their size.
        if(maxDimen > resultDimen) {
            float scale = (float) resultDimen / maxDimen;
            matrix.postScale(scale, scale);

            // recreate the new Bitmap and set it back
            scaledBitmap = android.graphics.Bitmap.createBitmap(scaledBitmap, 0, 0, imageWidth, imageHeight, matrix, true);
        }

        File tempFile ;
        // The target size picks the temp file: the small icon dimen means the small file, any
        // other size the large one. The large case sets iconResId to -1, which is not above 0, so
        // saving and state saving treat the icon as an image file.
        if(resultDimen == getResources().getDimensionPixelSize(R.dimen.recycler_detail_icon_dimen)){
            // Save small icon
            tempFile = FileHelper.getTempSmallFile(this);
            iconSmallPath = tempFile.getAbsolutePath();
        }else{
            // Save large icon
            tempFile = FileHelper.getTempLargeFile(this);
            iconLargePath = tempFile.getAbsolutePath() ;
            iconResId = -1;
        }

        FileOutputStream outputStream = null ;
        try{

            outputStream = new FileOutputStream(tempFile);
            // JPEG at quality 80; the view gets the bitmap only when writing did not throw.
            scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream);

            outputStream.flush();

            imageView.setImageBitmap(scaledBitmap);

        }catch (FileNotFoundException fnfe){
            fnfe.printStackTrace();

        }catch (IOException ioe){
            ioe.printStackTrace();

        }finally {
            // Close streams
            if(outputStream != null) try {
                outputStream.close(); // OutputStream
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Only successful results carrying data are handled; a cancelled picker changes nothing.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (resultCode == RESULT_OK) {
            if(imageReturnedIntent != null) {
                switch (requestCode) {
                    case GET_IMAGE_REQUEST_CODE:
                        // Read only the image bounds first to decide between cropping and scaling

                        BitmapFactory.Options optionsJustBounds = new BitmapFactory.Options();
                        // With inJustDecodeBounds only outWidth and outHeight are filled and no
                        // pixels are allocated.
                        optionsJustBounds.inJustDecodeBounds = true;

                        try (InputStream boundsStream = getContentResolver().openInputStream(imageReturnedIntent.getData())) {
                            BitmapFactory.decodeStream(boundsStream, null, optionsJustBounds);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        int resultDimen = getResources().getDimensionPixelSize(R.dimen.recycler_detail_icon_dimen) ;
                        int fullDimen = getResources().getDimensionPixelSize(R.dimen.icon_large_dimen) ;

                        int imageHeight = optionsJustBounds.outHeight ;
                        int imageWidth = optionsJustBounds.outWidth ;
                        int maxDimen, minDimen;
                        if(imageHeight > imageWidth){
                            maxDimen = imageHeight ;
                            minDimen = imageWidth ;
                        }else{
                            maxDimen = imageWidth ;
                            minDimen = imageHeight ;
                        }

                        optionsJustBounds.inJustDecodeBounds = false;

                        // Cropping is offered only when the shorter side can fill the large icon.
                        // If icon_large_dimen were 300 px, an 800 x 400 image goes to CropForIcon,
                        // while 800 x 250 is scaled straight into both icons.
                        if(minDimen >= fullDimen) {
                            Intent cropIntent = new Intent();
                            cropIntent.setClass(this, CropForIcon.class);
                            cropIntent.putExtra(CropForIcon.bitmapKey, imageReturnedIntent.getData());
                            startActivityForResult(cropIntent, CROP_IMAGE_REQUEST_CODE);
                            // The image size reaches CropForIcon through its static fields rather
                            // than through the intent.
                            CropForIcon.imageHeight = imageHeight;
                            CropForIcon.imageWidth = imageWidth;

                        }else {
                            // Small icon first, then large; each call reads the Uri again.
                            scaleAndSaveIcon(imageReturnedIntent, maxDimen, imageWidth, imageHeight,
                                    resultDimen, pageIconView);

                            scaleAndSaveIcon(imageReturnedIntent, maxDimen, imageWidth, imageHeight,
                                    fullDimen, popupIconView);


                        }
                        break;

                    case GET_AUDIO_REQUEST_CODE:
                        songUri = imageReturnedIntent.getData() ;
                        // The read grant is made persistable so the stored song Uri can still be
                        // opened when the note is reopened later; this works with the
                        // ACTION_OPEN_DOCUMENT pick in pickAudio.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            getContentResolver().takePersistableUriPermission(songUri, Intent.FLAG_GRANT_READ_URI_PERMISSION) ;

                        loadSong(songUri);
                        break;

                    case CROP_IMAGE_REQUEST_CODE:
                        // The crop activity is started without setting the flag, so it is set
                        // here, before the onResume that follows this result, to skip the password
                        // prompt.
                        awaitingActivityResult = true ;

                        iconSmallPath = imageReturnedIntent.getStringExtra(CropForIcon.smallBitmapPathKey);
                        iconLargePath = imageReturnedIntent.getStringExtra(CropForIcon.largeBitmapPathKey);
                        // Paths now point at the crop output and iconResId 0 marks an image icon;
                        // the next save writes permanent copies because the paths differ from the
                        // loaded ones.
                        iconResId = 0 ;

                        pageIconView.setImageBitmap( BitmapFactory.decodeFile(iconSmallPath) );
                        popupIconView.setImageBitmap( BitmapFactory.decodeFile(iconLargePath) );
                        break;
                }
            }
        }
    }

    /**
     * With no song the user is asked to pick one; with a song Uri but no prepared player it is
     * loaded; with a prepared player the user is asked whether to replace it. Picking always goes
     * through the storage permission check.
     */
    public void playOrSelectSong(){

        if(songUri != null) {
            if(!songPrepared){
                // Prepare mediaplayer and load controllers
                loadSong(songUri);
            }else{

                // Select New Song
                if(replaceSongDialog == null){
                    AlertDialog.Builder db = new AlertDialog.Builder(this);
                    db.setMessage(R.string.select_a_new_audio);
                    db.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            replaceSongDialog.dismiss();
                        }
                    });
                    db.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            replaceSongDialog.dismiss();

                            // Request code 1603 makes onRequestPermissionsResult call pickAudio
                            // once the permission is granted; when it is already granted pickAudio
                            // runs right away.
                            if (FileHelper.checkOrRequestPermission(
                                    PageLyric.this, Manifest.permission.READ_EXTERNAL_STORAGE, 1603
                            ) ) {
                                pickAudio();
                            }
                        }
                    });
                    replaceSongDialog = db.create();
                }
                replaceSongDialog.show();
            }
        }
        else{

            // Select Song
            if(noSongDialog == null) {
                AlertDialog.Builder db = new AlertDialog.Builder(this);
                db.setMessage(R.string.no_song_selected_till_now);
                db.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        noSongDialog.dismiss();
                    }
                });
                db.setPositiveButton(R.string.select_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        noSongDialog.dismiss();

                        if (FileHelper.checkOrRequestPermission(
                                PageLyric.this, Manifest.permission.READ_EXTERNAL_STORAGE, 1603
                        ) ) {
                            pickAudio();
                        }
                    }
                });
                noSongDialog = db.create();
            }
            noSongDialog.show();
        }

    }

    /**
     * Ends playback: the player is stopped and released, so songPrepared turns false and the next
     * play loads a fresh player. The controls return to their disabled, dimmed start state and the
     * controller bar is hidden.
     */
    private void stopSong() {
        // The updater is removed first so it cannot read the released player.
        progressHandler.removeCallbacks(progressUpdater);

        mediaPlayer.stop();
        mediaPlayer.reset();
        mediaPlayer.release();

        songPrepared = false;

        songSeekBar.setEnabled(false);
        rewindButton.setEnabled(false);
        stopButton.setEnabled(false);
        fastForwardButton.setEnabled(false);

        // setImageAlpha is used from Jelly Bean on and setAlpha on the view before it; 127 is
        // about half opacity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rewindButton.setImageAlpha(127);
            fastForwardButton.setImageAlpha(127);
            stopButton.setImageAlpha(127);
        } else {
            rewindButton.setAlpha(127);
            fastForwardButton.setAlpha(127);
            stopButton.setAlpha(127);
        }

        pauseButton.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        songControllerLayout.setVisibility(View.GONE);
    }

    /**
     * Reposts itself every 100 ms until removed, updating the time label and the seek bar. The
     * label has no zero padding: 125000 ms gives minutes 2 and seconds 125 - 120 = 5, shown as
     * "2:5".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            playbackPosition = mediaPlayer.getCurrentPosition();
            TimeUnit tu= TimeUnit.MILLISECONDS;
            long posMillis = (long)playbackPosition,
                    minutes = tu.toMinutes(posMillis),
                    seconds = tu.toSeconds(posMillis) - TimeUnit.MINUTES.toSeconds(minutes);
            currentPosText.setText(
                    String.format("%d:%d", minutes, seconds)
            );

            songSeekBar.setProgress((int)playbackPosition);
            progressHandler.postDelayed(this, 100);
        }
    };

    /**
     * 1602 belongs to the image picker and 1603 to the audio picker; only the first grant result
     * decides, and the action runs once per entry in permissions. Other request codes do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for(final String permission : permissions){
            switch (requestCode){
                case 1602:
                    switch (grantResults[0]){
                        case PackageManager.PERMISSION_GRANTED:
                            pickImage();
                            break;

                        default:
                            showPermissionDenied();
                            break;
                    }
                    break;

                case 1603:

                    switch (grantResults[0]){
                        case PackageManager.PERMISSION_GRANTED:
                            pickAudio();
                            break;

                        default:
                            showPermissionDenied();
                            break;
                    }

                    break;

            }
        }
    }

    // ********************************************************************************************* </UTILITIES>

    // *************************************************************************** <INTENT_TASKS>
    public void pickImage (){
        // Sets awaitingActivityResult before the chooser opens, so the resume that follows it does
        // not ask for the password.
        Intent imageIntent = new Intent();
        imageIntent.setAction(Intent.ACTION_GET_CONTENT);
        imageIntent.setType("image/*");
        awaitingActivityResult = true ;
        startActivityForResult(Intent.createChooser(imageIntent, "Select Image"), GET_IMAGE_REQUEST_CODE);
    }

    public void pickAudio(){
        Intent audioIntent = new Intent();
        // ACTION_OPEN_DOCUMENT returns a document Uri whose read grant can be made persistable in
        // onActivityResult.
        audioIntent.setAction(Intent.ACTION_OPEN_DOCUMENT);
        audioIntent.setType("audio/*");
        awaitingActivityResult = true ;
        startActivityForResult(Intent.createChooser(audioIntent, getString(R.string.select_song)), GET_AUDIO_REQUEST_CODE);
    }
    // **************************************************************************** </INTENT_TASKS>

    // *************************************************************************** <MENU_TASKS>
    public String markChords(String text) {

        // Empty text is returned unchanged without a toast.
        if (text.length() < 1)
            return text;

        // builder receives the brackets while text and the matcher keep the original indices;
        // chordsFound counts inserted characters, two per chord, and is added to an original index
        // to find the place in builder.
        final StringBuilder builder = new StringBuilder(text);
        int textLength = text.length(), start = textLength, chordsFound = 0 ;

        // Any character that is not a letter, digit or sharp or flat sign separates words, so
        // spaces, line breaks and existing brackets are all separators.
        Pattern pattern = Pattern.compile("[^a-zA-Z0-9#♭♯]");
        Matcher matcher = pattern.matcher(text);

        // start is the first separator, or the text length when there is none, which makes the
        // whole text the first word.
        if(matcher.find(0))
            start = matcher.start();

        // The first word has no separator before it, so -1 stands for its left edge.
        if(LyricsUtils.isValidChord(text, -1, start)) {
            // ']' goes in before '[' at the higher index, so the lower insertion point is not
            // shifted by it; the loop below inserts in the same order.
            builder.insert(start, ']');
            builder.insert(0, '[');
            chordsFound += 2 ;
        }

        // Each pass takes the separator at or after start as a word's left edge and the next
        // separator as its right edge, then moves start there, so each separator serves both
        // neighbours. For "G D" with both words accepted, the first word gives "[G] D" and
        // chordsFound 2; the loop finds the space at 1, no later separator, checks "D" and inserts
        // ']' at 3 + 2 and '[' at 1 + 1 + 2, giving "[G] [D]".
        while (matcher.find(start)) {
            // Check if chord ends or begins
            int tempStart = matcher.start();
            if (matcher.find()) { // chord ends
                start = matcher.start() ;

                if (LyricsUtils.isValidChord(text, tempStart, start)) {
                    // A word already enclosed in brackets in the original text is left alone, so
                    // running the search twice adds no brackets.
                    if (text.charAt(tempStart) != '[' || text.charAt(start) != ']') {
                        builder.insert(start + chordsFound, ']');
                        builder.insert(tempStart + 1 + chordsFound, '[');
                        chordsFound += 2 ;
                    }
                }
            } else { // chord is last word
                if(tempStart < textLength){
                    if (LyricsUtils.isValidChord(text, tempStart, textLength) ) {
                        builder.insert(textLength + chordsFound, ']');
                        builder.insert(tempStart + 1 + chordsFound, '[');
                        chordsFound += 2 ;
                    }
                }
                // The last word ends the search.
                break;
            }
        }

        // Display message
        Toast.makeText(this,
                chordsFound / 2 + getString(R.string.new_chords_found), Toast.LENGTH_SHORT).show() ;

        return builder.toString();

    }

    /**
     * Moves chordName by semitoneShift places within noteNames, wrapping once at either end.
     * chordName must be in the list, and the shift may be at most the list size. Example: with 12
     * names, index 10 shifted by +3 gives 13, wrapped to 1; index 1 shifted by -3 gives -2,
     * wrapped to 10.
     */
    public String shiftChord(String chordName, int semitoneShift, ArrayList<String> noteNames) {

        int index = noteNames.indexOf(chordName) ;
        index = index + semitoneShift ;
        // Wrap around the note list
        if(index < 0)
            index += noteNames.size() ;
        else if ( index >= noteNames.size() )
            index -= noteNames.size() ;

        return noteNames.get(index);
    }

    /**
     * Works in place: builder gets the new chord names, and chordIndices, read as opening and
     * closing bracket pairs, gets its positions moved by the running length change so later chords
     * are still found. The loop advances two entries per chord.
     */
    public SpannableStringBuilder transposeChords(int chordShift, SpannableStringBuilder builder, ArrayList<Integer> chordIndices){

        // NOTE: only call this method if there are chords to be transposed
        // chordIndices holds the '[' and ']' indices of every chord, in pairs

        StringBuilder chordBuilder = new StringBuilder();
        // Offset across chord modifications
        int offset = 0;

        for(int i = 0 ; i < chordIndices.size() ; i++){
            // Index of the chord's first character, right after '['
            int chordBegin = chordIndices.get(i) + 1 ;

            // The root is one character, optionally followed by an accidental; for a one-letter
            // chord like "[A]" the next character is ']', so the LyricsUtils accidentals entry at
            // position i chooses the name list instead.
            chordBuilder.append(builder.charAt(chordBegin));
            // Pick Up Second Char = Modifier/Accidental or Instrument
            char secondChar = builder.charAt(chordBegin + 1);
            // if it is a chord modifier, append it to Buffer
            if (secondChar == '#' || secondChar == '♯' || secondChar == 'b' || secondChar == '♭')
                chordBuilder.append(secondChar);
                // else use the stored accidental of this chord
            else secondChar = LyricsUtils.accidentals.get(i);

            ArrayList<String> noteNames;
            // The accidental keeps the chord in its notation: '#' and 'b' use the plain-text name
            // lists, '♯' and '♭' the symbol lists, and anything else the sharp list.
            switch (secondChar){
                case '#' :
                    noteNames = LyricsUtils.sharpNames; break;
                case '♯' :
                    noteNames = LyricsUtils.sharpSymbolNames; break;
                case 'b' :
                    noteNames = LyricsUtils.flatNames; break;
                case '♭' :
                    noteNames = LyricsUtils.flatSymbolNames; break;
                default:
                    noteNames = LyricsUtils.sharpNames; break;
            }
            String transposedChord = shiftChord(chordBuilder.toString(), chordShift, noteNames);

            // Replace original chord with the transposed one
            builder.replace(chordBegin, chordBegin + chordBuilder.length(), transposedChord);

            // Find offset diff for next bracket's index
            offset += transposedChord.length() - chordBuilder.length();

            // Cleared so the next chord starts a fresh name.
            chordBuilder.setLength(0);

            // Move to the closing bracket of this chord
            i++;
            // When a name changes length, the offset so far is added to this closing bracket and
            // to the next opening bracket, as both still hold positions from before. Inserting the
            // new value at an index and removing the old one, now one place later, replaces the
            // entry. If a one-letter name becomes two letters, both indices move up by 1.
            if(offset != 0) {
                // Update the closing bracket index
                chordIndices.add(i, chordIndices.get(i) + offset);
                chordIndices.remove(i + 1);

                // Update the opening bracket index of the next chord, if any
                int next = i + 1;
                if (next < chordIndices.size()) {
                    chordIndices.add(next, chordIndices.get(next) + offset);
                    chordIndices.remove(i + 2);
                }
            }

        }

        return builder;
    }
    // ************************************************************************* </MENU_TASKS>

    // **************************************************************************** <POPUPS>

    public void selectPageColorById(int viewColorId){
        // Stored so the choice survives recreation. Each known palette view id maps to three color
        // resources resolved by applyPageColors; an unknown id only stores the id.
        this.viewColorId = viewColorId ;
        switch (viewColorId){

            case R.id.color_selector_red :
                applyPageColors(R.color.red1, R.color.red2, R.color.red3, false); break;
            case R.id.color_selector_pink :
                applyPageColors(R.color.pink1, R.color.pink2, R.color.pink3, false); break;
            case R.id.color_selector_purple :
                applyPageColors(R.color.purple1, R.color.purple2, R.color.purple3, false); break;
            case R.id.color_selector_deep_purple :
                applyPageColors(R.color.deep_purple1, R.color.deep_purple2, R.color.deep_purple3, false); break;
            case R.id.color_selector_indigo :
                applyPageColors(R.color.indigo1, R.color.indigo2, R.color.indigo3, false); break;
            case R.id.color_selector_lightblue :
                applyPageColors(R.color.light_blue1, R.color.light_blue2, R.color.light_blue3, false); break;
            case R.id.color_selector_cyan :
                applyPageColors(R.color.cyan1, R.color.cyan2, R.color.cyan3, false); break;
            case R.id.color_selector_teal :
                applyPageColors(R.color.teal1, R.color.teal2, R.color.teal3, false); break;
            case R.id.color_selector_green :
                applyPageColors(R.color.green1, R.color.green2, R.color.green3, false); break;
            case R.id.color_selector_lightgreen :
                applyPageColors(R.color.light_green1, R.color.light_green2, R.color.light_green3, false); break;
            case R.id.color_selector_lime :
                applyPageColors(R.color.lime1, R.color.lime2, R.color.lime3, false); break;
            case R.id.color_selector_yellow :
                applyPageColors(R.color.yellow1, R.color.yellow2, R.color.yellow3, false); break;
            case R.id.color_selector_amber :
                applyPageColors(R.color.amber1, R.color.amber2, R.color.amber3, false); break;
            case R.id.color_selector_orange :
                applyPageColors(R.color.orange1, R.color.orange2, R.color.orange3, false); break;
            case R.id.color_selector_brown :
                applyPageColors(R.color.brown1, R.color.brown2, R.color.brown3, false); break;
            case R.id.color_selector_grey :
                applyPageColors(R.color.grey1, R.color.grey2, R.color.grey3, false); break;
            case R.id.color_selector_white :
                applyPageColors(R.color.white1, R.color.white2, R.color.white3, false); break;

        }
    }

    /**
     * Shows a drawable resource in both icon views and marks the icon as a resource, so saveNote
     * writes the id and clears the paths.
     */
    public void setIconResource(int resId){
        pageIconView.setImageResource(resId);
        popupIconView.setImageResource(resId);
        iconResId = resId ;
    }

    // Set view colors and save them to preferences
    public void applyPageColors(final int color1, int color2, int color3_res, final boolean directColor) {

        // directColor true takes color ints as given; false takes color resource ids and resolves
        // them.
        if(directColor){
            pageColor1 = color1;
            setPreviewPageColor3(color3_res);
        }else{
            pageColor1 = ContextCompat.getColor(this, color1);
            color2 = ContextCompat.getColor(this, color2);
            int color3 = ContextCompat.getColor(this, color3_res);
            // setPageColor3 receives the resource id, then color3_res is reassigned the resolved
            // color so the preference below always gets a color int.
            setPageColor3(color3_res);

            color3_res = color3;
        }

        // Night theme replaces the third color with the default resource and makes pageColor1
        // translucent, alpha 128 for the page and 190 for the bar: red 0xFFFF0000 becomes
        // 0x80FF0000 on the page and 0xBEFF0000 on the bar.
        int bgColor = pageColor1, screenColor = pageColor1 ;
        if(nightTheme){
            setPageColor3(R.color.default_page_color_3);
            bgColor = ColorUtils.setAlphaComponent(pageColor1, 128);
            screenColor = ColorUtils.setAlphaComponent(pageColor1, 190);
        }

        setPageBackground(bgColor);
        refreshPageTheme();

        appBarLayout.setBackgroundColor(screenColor);

        // These "unsaved" preferences carry the colors to saveNote, which prefers them over the
        // default page colors.
        LyricsPreferences.editor.putInt("unsaved_page_color_1", pageColor1);
        LyricsPreferences.editor.putInt("unsaved_page_color_2", color2);
        LyricsPreferences.editor.putInt("unsaved_page_color_3", color3_res);
        LyricsPreferences.editor.apply();

    }

    /**
     * Writes permanent icon files only when both current paths exist and the small path differs
     * from the one loaded with the note. Both files share a millisecond timestamp name, and their
     * pixels come from the two icon views rather than from the temp files. The result tells
     * saveNote whether to store iconSmallPath and iconLargePath; it is true whenever the opening
     * condition held.
     */
    public boolean saveIconFiles(){
        if(iconSmallPath != null && iconLargePath != null && ( (entryIconSmallPath == null) || ( !entryIconSmallPath.equals(iconSmallPath) ) ) ) {

            FileOutputStream smallFileOutputStream = null, largeFileOutputStream = null;
            try {
                String fileName = String.valueOf(System.currentTimeMillis());

                // save large icon to storage
                File largeIconFile = FileHelper.getIconLargeFile(this, fileName);
                largeFileOutputStream = new FileOutputStream(largeIconFile);
                android.graphics.Bitmap bitmap = ((BitmapDrawable) popupIconView.getDrawable()).getBitmap();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, largeFileOutputStream);
                largeFileOutputStream.flush();
                iconLargePath = largeIconFile.getAbsolutePath();

                // save small icon to storage
                File smallIconFile = FileHelper.getIconSmallFile(this, fileName);
                smallFileOutputStream = new FileOutputStream(smallIconFile);
                bitmap = ((BitmapDrawable) pageIconView.getDrawable()).getBitmap();
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, smallFileOutputStream);
                smallFileOutputStream.flush();
                iconSmallPath = smallIconFile.getAbsolutePath();
                // The previous files are deleted only after both new files have been written.
                if (entryIconSmallPath != null) {
                    File oldSmallIcon = new File(entryIconSmallPath);
                    if (oldSmallIcon.exists())
                        oldSmallIcon.delete();
                    File oldLargeIcon = new File(entryIconLargePath);
                    if (oldLargeIcon.exists())
                        oldLargeIcon.delete();
                }

            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Close streams
                if (largeFileOutputStream != null)
                    try {
                        largeFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                if (smallFileOutputStream != null)
                    try {
                        smallFileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
            return true;
        }
        return false;
    }

    // ***************************************************************************** </POPUPS>

    // **************************************************************************** <DIALOGS>
    public void showPermissionDenied(){
        // A one-button notice; closing it does nothing more.
        AlertDialog.Builder db = new AlertDialog.Builder(PageLyric.this);
        db.setMessage(R.string.permission_denied );
        db.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        db.show();
    }

    public void loadSong(Uri songUri){
        // The source is prepared synchronously, so duration and position can be read right after
        // prepare() returns. A song picked over a prepared one stops and releases its player first.
        if(songPrepared)
            stopSong();
        // A fresh player each time; a prepared one was released by stopSong just above.
        mediaPlayer = new MediaPlayer();

        // Audio attributes are set from Lollipop on and the stream type before it, both ahead of
        // prepare().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
            );
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        try {
            mediaPlayer.setDataSource( this, songUri );
            mediaPlayer.prepare();
            songPrepared = true ;
            // A new player starts unplayed, so its first play enables the controls stopSong disabled.
            songCompleted = false ;

            // Setup song control views
            if(!controllersInitialized)
                setupSongControls();

            // On completion the play button returns, updates stop and songCompleted makes the next
            // play start again from 0.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                    pauseButton.setVisibility(View.GONE);
                    progressHandler.removeCallbacks(progressUpdater);
                    songCompleted = true ;
                }
            });

            // Duration and position are milliseconds; 215000 ms shows as "3:35" and a fresh
            // position of 0 as "0:0".
            double finalTime = mediaPlayer.getDuration() ;
            playbackPosition =  mediaPlayer.getCurrentPosition();
            finalPosText.setText( String.format("%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes((long) finalTime)
                            )
            ));

            currentPosText.setText( String.format("%d:%d",
                    TimeUnit.MILLISECONDS.toMinutes((long) playbackPosition),
                    TimeUnit.MILLISECONDS.toSeconds((long) playbackPosition) -
                            TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.MILLISECONDS.toMinutes((long) playbackPosition)
                            )
            ));

            // The seek bar works in milliseconds, so its progress is the playback position itself.
            songSeekBar.setMax((int)finalTime);
            songSeekBar.setProgress((int)playbackPosition);
            songControllerLayout.setVisibility(View.VISIBLE);

        } catch (IOException e) {
            e.printStackTrace();

            // A source that fails to open offers to pick another song; songPrepared stays false.
            AlertDialog.Builder db = new AlertDialog.Builder(PageLyric.this);
            db.setMessage( R.string.song_path_error );
            db.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            db.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    if(FileHelper.checkOrRequestPermission(
                            PageLyric.this, Manifest.permission.READ_EXTERNAL_STORAGE, 1603
                    ) ) {

                        pickAudio();

                    }
                }
            });
            db.show();

        }

    }

    /**
     * Builds the dialog that locks or unlocks the note after the stored password is typed;
     * handleMenuClick opens it only when a password exists.
     */
    public void showLockDialog(){
        View dialogLayout = getLayoutInflater().inflate(R.layout.password_lock, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(dialogLayout);
        lockDialog = db.create();

        if(lockMenu == null) {
            lockMenu = findViewById(R.id.page_menu_lock);
            unlockMenu = findViewById(R.id.page_menu_unlock);
        }


        EditText passwordInput = dialogLayout.findViewById(R.id.password_input);
        Button lockButton =  dialogLayout.findViewById(R.id.password_btn_lock),
            cancelButton = dialogLayout.findViewById(R.id.password_btn_cancel);

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String enteredPassword =  passwordInput.getText().toString();
                String actualPassword = LyricsPreferences.preferences.getString("password", "");

                if(enteredPassword.equals(actualPassword)){
                    // The assignment flips locked and the branch follows the new value.
                    if(locked = !locked) { // note will be locked
                        unlockMenu.setVisibility(View.VISIBLE);
                        lockMenu.setVisibility(View.GONE);
                        lockButton.setText(getResources().getString(R.string.unlock));
                        // A stored note gets lock_state written at once; a new page keeps the flag
                        // in locked, and saveNote writes lock_state 1 when it inserts.
                        if(isSaved) {
                            // Update lock_state, save
                            ContentValues values = new ContentValues() ;
                            values.put("lock_state", 1);
                            PageLyric.this.getContentResolver().update(
                                    LyricsContract.CONTENT_URI,
                                    values,
                                    "_id=" + noteId,
                                    null
                            );
                            Toast.makeText(PageLyric.this, R.string.locked, Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(PageLyric.this,
                                    R.string.note_will_be_locked_when_saved, Toast.LENGTH_SHORT).show();
                        }
                    } else{ // note will be unlocked
                        lockMenu.setVisibility(View.VISIBLE);
                        unlockMenu.setVisibility(View.GONE);
                        lockButton.setText(getResources().getString(R.string.lock));
                        if(isSaved) {
                            // Update lock_state, save
                            ContentValues values = new ContentValues() ;
                            values.put("lock_state", 0);
                            PageLyric.this.getContentResolver().update(
                                    LyricsContract.CONTENT_URI,
                                    values,
                                    "_id=" + noteId,
                                    null
                            );
                            Toast.makeText(PageLyric.this,
                                    "Note is unlocked ", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(PageLyric.this,
                                    "Note will be unlocked when saved", Toast.LENGTH_SHORT).show();
                        }
                    }
                    lockDialog.dismiss();

                }else{
                    Toast.makeText(PageLyric.this, "Password Incorrect!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The button label starts as unlock when the note is already locked.
        if(locked){
            lockButton.setText(getResources().getString(R.string.unlock));
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lockDialog.dismiss();
            }
        });

        // The typed password is cleared whenever the dialog closes.
        lockDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                passwordInput.setText(null);
            }
        });

    }

    /**
     * Builds the gate shown on resume of a locked note. It cannot be cancelled by back or by
     * touching outside, so the page is reached only with the right password or left through the
     * cancel button.
     */
    public void showPasswordLock(){
        View dialogLayout = getLayoutInflater().inflate(R.layout.password_lock, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(dialogLayout);
        passwordDialog = db.create();

        EditText passwordInput = dialogLayout.findViewById(R.id.password_input);
        Button lockButton =  dialogLayout.findViewById(R.id.password_btn_lock),
                cancelButton = dialogLayout.findViewById(R.id.password_btn_cancel);

        lockButton.setText(getResources().getString(R.string.enter));
        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String enteredPassword =  passwordInput.getText().toString();
                String actualPassword = LyricsPreferences.preferences.getString("password", null);

                if(enteredPassword.equals(actualPassword)){
                    // Correct Password
                    passwordDialog.dismiss();

                } else{
                    // Incorrect Password
                    Toast.makeText(PageLyric.this, R.string.password_incorrect, Toast.LENGTH_SHORT).show();
                }
            }
        });

        passwordDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                passwordInput.setText(null);
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordDialog.dismiss();
                // Cancel closes the page directly, without the save done in onBackPressed.
                PageLyric.super.finish();
            }
        });

        passwordDialog.setCancelable(false);
        passwordDialog.setCanceledOnTouchOutside(false);

    }

    /**
     * One listener serves the three buttons: it clears all selections, marks the tapped one and
     * applies its gravity at once. The initial selection follows textAlign.
     */
    public void showTextAlignDialog(){

        LinearLayout linLayout =  (LinearLayout) getLayoutInflater().inflate(R.layout.select_text_alignment, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        alignDialog = db.create();
        Window window = alignDialog.getWindow() ;
        window.setDimAmount(0.3f);
        window.setGravity(Gravity.BOTTOM);

        final ImageButton alignLeft = linLayout.findViewById(R.id.image_button_align_left),
            alignCenter = linLayout.findViewById(R.id.image_button_align_center),
            alignRight = linLayout.findViewById(R.id.image_button_align_right);

        View.OnClickListener alignClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alignLeft.setSelected(false);
                alignCenter.setSelected(false);
                alignRight.setSelected(false);

                view.setSelected(true);
                switch (view.getId()){
                    case R.id.image_button_align_center:
                        textAlign = Gravity.CENTER_HORIZONTAL; break;

                    case R.id.image_button_align_left:
                        textAlign = Gravity.LEFT; break;
                    case R.id.image_button_align_right:
                        textAlign = Gravity.RIGHT; break;
                }

                applyTextAlign(textAlign);
            }
        };

        alignLeft.setOnClickListener(alignClickListener);
        alignCenter.setOnClickListener(alignClickListener);
        alignRight.setOnClickListener(alignClickListener);

        switch ( textAlign ){
            case Gravity.LEFT: alignLeft.setSelected(true); break;
            case Gravity.CENTER_HORIZONTAL: alignCenter.setSelected(true); break;
            case Gravity.RIGHT: alignRight.setSelected(true); break;
        }
    }

    /**
     * Child i of the holder gets fontWidths[i] as its tag, so the holder must have no more
     * children than the 11 widths. Index 5 is 1, the unscaled width; index 0 halves it.
     */
    public void showFontWidthDialog(){
        View linLayout = getLayoutInflater().inflate(R.layout.select_font_width, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        fontWidthDialog = db.create();
        Window window = fontWidthDialog.getWindow() ;
        window.setDimAmount(0.3f);
        window.setGravity(Gravity.BOTTOM);

        final LinearLayout linLay = linLayout.findViewById(R.id.dialog_font_width_holder);
        View.OnClickListener widthClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The previous selection is cleared by index before the tapped child takes over.
                linLay.getChildAt(fontWidthIndex).setSelected(false);
                view.setSelected(true);

                fontWidthIndex = linLay.indexOfChild(view);
                fontWidth = (float) view.getTag();
                applyTextScaleX(fontWidth);
            }
        };

        float[] fontWidths = new float[]{.5f, .6f, .7f, .8f, .9f, 1, 1.1f, 1.2f, 1.3f, 1.4f, 1.5f};
        for(int i = 0 ; i < linLay.getChildCount() ; i++){
            View fontWidthView = linLay.getChildAt(i) ;
            fontWidthView.setTag(fontWidths[i]);
            fontWidthView.setOnClickListener(widthClickListener);
            // Exact float comparison with the stored width; when nothing matches no child is
            // selected and fontWidthIndex keeps its earlier value.
            if(fontWidth == fontWidths[i]) {
                fontWidthView.setSelected(true);
                fontWidthIndex = i;
            }
        }
    }

    /**
     * Child 0 of the list stands for the system typeface, so fonts are assigned from index 1 and
     * fontPaths[0] is not used. Each other child shows its own font and carries its asset path
     * "fonts/..." as tag, which also becomes fontType.
     */
    public void showFontTypeDialog(){
        View linLayout = getLayoutInflater().inflate(R.layout.select_font_type, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        fontTypeDialog = db.create();
        Window window = fontTypeDialog.getWindow();
        window.setDimAmount(0.3f);
        window.setGravity(Gravity.BOTTOM);

        // In portrait the dialog is shown and dismissed once while a 360 dp height is set on its
        // window attributes.
        if(!LyricsUtils.isLandscape(this)){
            WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
            fontTypeDialog.show();
            wm.copyFrom(window.getAttributes());
            wm.height = LyricsUtils.dpToPx(this, 360) ;
            fontTypeDialog.getWindow().setAttributes(wm);
            fontTypeDialog.dismiss();
        }

        linLayout.findViewById(R.id.dialog_fonttype_selector_btn_done)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        fontTypeDialog.dismiss();
                    }
                });

        final LinearLayout linLay = linLayout.findViewById(R.id.dialog_fonttype_selector_linlay);
        final View.OnClickListener fontTypeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tempIndex = linLay.indexOfChild(view);
                // Tapping the selected font again does nothing.
                if(tempIndex != fontTypeIndex) {
                    linLay.getChildAt(fontTypeIndex)
                            .setSelected(false);
                    view.setSelected(true);
                    fontTypeIndex = tempIndex;

                    Typeface tf = Typeface.createFromAsset(
                            getAssets(),
                            (String) view.getTag()
                    );
                    titleEditText.setTypeface(tf);
                    applyTypeface(tf);

                    fontType = (String) view.getTag();
                }
            }
        } ;

        String[] fontPaths = new String[]{"", "f1.ttf", "f3.otf", "f5.ttf", "f6.ttf", "f12.ttf",
                "f13.ttf", "f14.ttf", "f19.ttf", "f20.ttf", "f21.ttf"} ;

        for(int i = 1 ; i < linLay.getChildCount() ; i++) {
            TextView fontTypeView = ((TextView) linLay.getChildAt((i)));
            fontTypeView.setTypeface(
                    Typeface.createFromAsset(
                            getAssets(),
                            "fonts/" + fontPaths[i])
            );
            fontTypeView.setTag("fonts/" + fontPaths[i]);
            fontTypeView.setOnClickListener(fontTypeClickListener);
        }

        final ToggleButton systemTypefaceToggle = linLayout.findViewById(
                R.id.dialog_fonttype_selector_btn_system
        );
        // Checking the toggle disables every font entry and applies the typeface kept in
        // systemTypeface; unchecking enables them again and reapplies the selected font, if one
        // was chosen.
        systemTypefaceToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (systemTypefaceToggle.isChecked()) {
                    for (int childId = 1; childId < linLay.getChildCount(); childId++)
                        linLay.getChildAt(childId).setEnabled(false);

                    titleEditText.setTypeface(systemTypeface);
                    applyTypeface(systemTypeface);

                    fontType = "font_type_system";
                } else {
                    for (int childId = 1; childId < linLay.getChildCount(); childId++)
                        linLay.getChildAt(childId).setEnabled(true);

                    if (fontTypeIndex != 0) {
                        fontType = (String) linLay.getChildAt(fontTypeIndex).getTag();
                        Typeface tf = Typeface.createFromAsset(getAssets(), fontType);
                        titleEditText.setTypeface(tf);
                        applyTypeface(tf);
                    }
                }
            }
        });
        // Initial state: the system sentinel checks the toggle and disables the list; otherwise
        // the entry whose tag equals fontType is selected and its font applied.
        if (fontType.equals("font_type_system")){
            for(int i = 1 ; i < linLay.getChildCount() ; i++)
                linLay.getChildAt(i).setEnabled(false);
            fontTypeIndex = 0 ;
            systemTypefaceToggle.setChecked(true);
        }else {
            View v = linLay.findViewWithTag(fontType);
            v.setSelected(true);
            fontTypeIndex = linLay.indexOfChild(v) ;
            Typeface tf = Typeface.createFromAsset(getAssets(), fontType);
            titleEditText.setTypeface(tf);
            applyTypeface(tf);
        }
    }

    /**
     * Picker value 0 is SYSTEM, and a value v from 1 to 31 means displayedValues[v] sp, 10 to 40:
     * value 5 gives "14", so fontSize becomes 14. The window is shown and dismissed once while its
     * width is set to 150 dp.
     */
    public void showFontSizeDialog(){
        View linLayout = getLayoutInflater().inflate(R.layout.select_fontsize, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        fontSizeDialog = db.create();

        Window window = fontSizeDialog.getWindow();
        window.setDimAmount(0.3f);
        window.setGravity(Gravity.BOTTOM);

        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
        fontSizeDialog.show();
        wlp.copyFrom(window.getAttributes());
        wlp.width = LyricsUtils.dpToPx(this, 150) ;
        fontSizeDialog.getWindow().setAttributes(wlp);
        fontSizeDialog.dismiss();

        final String [] displayedValues = new String[] {"SYSTEM", "10", "11", "12", "13", "14", "15","16","17","18",
                "19","20","21","22","23","24","25","26","27","28",
                "29","30","31","32","33","34","35","36","37","38",
                "39","40"};
        final NumberPicker numPick = linLayout.findViewById(R.id.dialog_fontsize_selector_picker);
        numPick.setMinValue(0);
        numPick.setMaxValue(31);
        numPick.setWrapSelectorWheel(false);
        numPick.setDisplayedValues(displayedValues);
        numPick.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
                // SYSTEM stores 0 and uses the size measured in onCreate.
                if (newVal != 0) {
                    fontSize = Float.parseFloat(displayedValues[newVal]);
                    applyTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
                } else {
                    fontSize = 0;
                    applyTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
                }
            }
        });

        // The picker starts on the stored size; a size not in the list leaves it on SYSTEM.
        if(fontSize != 0)
            for(int i = 1 ; i < displayedValues.length; i++) {
                if (Float.parseFloat(displayedValues[i]) == fontSize) {
                    numPick.setValue(i);
                    break;
                }
            }
        else
            numPick.setValue(0);

    }

    /**
     * Each child's label is a signed shift such as "+2" or "-3", and all children share one
     * listener.
     */
    public void showChordTransposeDialog(){
        View linLayout = getLayoutInflater().inflate(R.layout.select_chord_transposition, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        chordTransposeDialog = db.create();
        Window window = chordTransposeDialog.getWindow();
        window.setDimAmount(0.3f);
        window.setGravity(Gravity.BOTTOM);

        // Applies to all views
        LinearLayout linLay = linLayout.findViewById(R.id.select_chordtranspose_linlay);

        View.OnClickListener transposeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // While editing, the typed text is taken first, so the transposition keeps it.
                if(isEditing()) setEditorContent(linedEditText.getText().toString());
                // Chords are found through the shared LyricsUtils.bracketIndices list; when it is
                // empty there is nothing to shift.
                if(LyricsUtils.bracketIndices.size() == 0)
                    Toast.makeText(PageLyric.this, R.string.no_chords_to_transpose, Toast.LENGTH_SHORT).show();
                else {
                    String shiftString = ((TextView)view).getText().toString();
                    // Labels carry a sign, drop a leading '+'
                    int shift = Integer.parseInt((shiftString.charAt(0) == '-' ? shiftString : shiftString.substring(1)));

                    // transposeChords changes spannableText and the bracket indices in place, and
                    // refreshText then shows the new text.
                    transposeChords( shift, spannableText, LyricsUtils.bracketIndices );
                    refreshText(spannableText);
                }
            }
        } ;

        for(int i = 0 ; i < linLay.getChildCount() ; i++)
            linLay.getChildAt(i).setOnClickListener(transposeClickListener);
    }

    /**
     * Page colors show undimmed behind the dialog. The child whose ColorDrawable color equals
     * pageColor1 starts selected.
     */
    public void showPageColorDialog(){
        View linLayout = getLayoutInflater().inflate(R.layout.select_page_color, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        pageColorDialog = db.create();
        Window window = pageColorDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setDimAmount(0);

        final LinearLayout linLay = linLayout.findViewById(R.id.color_selector_gridlay);
        View.OnClickListener pageColorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // pageColorIndex is the child to clear on the next pick; selectPageColorById
                // applies the colors for the tapped view id.
                linLay.getChildAt(pageColorIndex).setSelected(false);
                view.setSelected(true);
                pageColorIndex = linLay.indexOfChild(view);
                selectPageColorById(view.getId());
            }
        };

        for(int i = 0 ; i < linLay.getChildCount() ; i++){
            View pageColorView = linLay.getChildAt(i) ;
            if(((ColorDrawable) pageColorView.getBackground()).getColor() == pageColor1) {
                pageColorView.setSelected(true);
                pageColorIndex = i;
            }
            pageColorView.setOnClickListener(pageColorClickListener);
        }
    }

    /**
     * Font colors are the background colors of the holder's children. The first child matching
     * fontColor starts selected; with no match fontColorIndex stays 0 while no child is marked.
     */
    public void showFontColorDialog(){

        View dialogLayout = getLayoutInflater().inflate(R.layout.select_font_color, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(dialogLayout);
        fontColorDialog = db.create();
        Window window = fontColorDialog.getWindow();

        if(nightTheme)
            window.setDimAmount(0.0f);
        else
            window.setDimAmount(0.0f);

        window.setGravity(Gravity.BOTTOM);

        final LinearLayout linLay = dialogLayout.findViewById(
                R.id.dialog_font_color_selector_holder);
        View.OnClickListener fontColorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int tempIndex = linLay.indexOfChild(view);

                if(tempIndex != fontColorIndex) {
                    // The color is read from the swatch itself, so after a pick fontColor equals a
                    // shown swatch.
                    fontColor = ((ColorDrawable)view.getBackground()).getColor();

                    linLay.getChildAt(fontColorIndex)
                            .setSelected(false);
                    view.setSelected(true);

                    fontColorIndex = tempIndex;

                    applyFontColor(fontColor);
                }

            }
        } ;

        for(int i = 0 ; i < linLay.getChildCount() ; i++)
            linLay.getChildAt(i).setOnClickListener(fontColorClickListener);

        fontColorIndex = 0 ;
        for(int i = 0 ; i < linLay.getChildCount() ; i++){
            View fontColorView = linLay.getChildAt((i));
            if(((ColorDrawable) fontColorView.getBackground()).getColor() == fontColor) {
                fontColorView.setSelected(true);
                fontColorIndex = i;
                break;
            }
        }

        applyFontColor(fontColor);

    }

    /**
     * Reuses the font color layout, so chord colors come from the same swatches. A pick restyles
     * the bracketed chords of spannableText through LyricsUtils.applyChordStyles.
     */
    public void showChordColorDialog(){
        View linLayout = getLayoutInflater().inflate(R.layout.select_font_color, null);
        // Apply it to Chords
        AlertDialog.Builder db = new AlertDialog.Builder(this);
        db.setView(linLayout);
        chordColorDialog = db.create();
        Window window = chordColorDialog.getWindow();
        if(nightTheme)
            window.setDimAmount(0.0f);
        else
            window.setDimAmount(0.3f);
        window.setGravity(Gravity.BOTTOM);

        final LinearLayout linLay = linLayout.findViewById(R.id.dialog_font_color_selector_holder);
        View.OnClickListener chordColorClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tempChordIndex = linLay.indexOfChild(view);
                if(tempChordIndex != chordColorIndex) {
                    chordColor = ((ColorDrawable) view.getBackground()).getColor();
                    linLay.getChildAt(chordColorIndex).setSelected(false);
                    view.setSelected(true);
                    chordColorIndex = tempChordIndex;
                    // While editing, the typed text is handed to setEditorContent before the
                    // chords are colored, as the transpose dialog also does.
                    if(isEditing()) setEditorContent(linedEditText.getText().toString());

                    // There are chords to be colored...
                    if(LyricsUtils.bracketIndices.size() != 0) {
                        LyricsUtils.applyChordStyles(spannableText, chordColor, LyricsUtils.bracketIndices);
                        refreshText(spannableText);
                    }

                }
            }
        } ;

        for(int j = 0 ; j < linLay.getChildCount() ; j++)
            linLay.getChildAt(j).setOnClickListener(chordColorClickListener);

        chordColorIndex = 0 ;
        for(int j = 0 ; j < linLay.getChildCount() ; j++){
            View chordColorView = linLay.getChildAt(j) ;
            if(((ColorDrawable) chordColorView.getBackground()).getColor() == chordColor) {
                chordColorView.setSelected(true);
                chordColorIndex = j;
                break;
            }
        }
    }

    // ***************************************************************************** </DIALOGS>

    // ***************************************************************************** </LOAD>
    private boolean isInAppDataDir(File file) {
        // Canonical paths resolve ".." and symbolic links before comparing, and adding the
        // separator to the base keeps a folder named "app2" from matching a data folder named
        // "app" beside it. Both the normal and the device-protected data folders count. A path
        // that cannot be resolved counts as inside, so it is not read.
        try {
            String path = file.getCanonicalPath();
            ArrayList<String> dataDirs = new ArrayList<>();
            dataDirs.add(getApplicationInfo().dataDir);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                dataDirs.add(getApplicationInfo().deviceProtectedDataDir);
            for (String dir : dataDirs) {
                if (dir == null) continue;
                String base = new File(dir).getCanonicalPath();
                if (path.equals(base) || path.startsWith(base + File.separator))
                    return true;
            }
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Reads the Uri's content as text line by line, re-joined with "\n". A Uri that cannot be
     * opened or read gives whatever was read so far, possibly an empty string.
     */
    protected String readUriText(Uri uri){
        InputStream is = null ;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            is = this.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if(is != null) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            try {
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return stringBuilder.toString() ;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The projection names the columns onLoadFinished reads by name; the selection limits the
        // query to the note's _id.
        return new CursorLoader(
                this,
                LyricsContract.CONTENT_URI,
                new String[]{ "title", "text",
                        "page_color_1", "page_color_2", "page_color_3",
                        "icon_path_small", "icon_id_small", "icon_path_small", "icon_path_large",
                        "font_type", "font_size", "font_width", "font_color",
                        "chord_begin_indicator", "chord_end_indicator", "chord_color", "song_uri",
                        "text_align", "lock_state", "address"
                },
                "_id=" + noteId,
                null,
                null
        );

    }

    /**
     * Fills the page only on the first delivery; needsCursorLoad is cleared at the end, so a later
     * reload cannot overwrite the page.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Restore the state(s) of the Activity
        if(needsCursorLoad){

            // The selection is one _id, so the first row is the note.
            data.moveToFirst();

            // Retrieves the stored chord color
            if( (chordColor = data.getInt(data.getColumnIndex("chord_color"))) == 0 )
                chordColor = LyricsPreferences.preferences.getInt("default_chord_color", TextColors.FONT_RED) ;

            // Set visible texts/images
            titleEditText.setText(
                    data.getString(data.getColumnIndex("title"))
            );

            setEditorContent(data.getString(data.getColumnIndex("text")));

            textAlign = data.getInt(data.getColumnIndex("text_align"));
            applyTextAlign(textAlign);

            // lock_state 1 locks the page; any other value leaves it unlocked.
            locked = data.getInt(data.getColumnIndex("lock_state")) == 1;
            if(locked){
                lockMenu = findViewById(R.id.page_menu_lock);
                unlockMenu = findViewById(R.id.page_menu_unlock);

                unlockMenu.setVisibility(View.VISIBLE);
                lockMenu.setVisibility(View.GONE);
            }

            fontSize = data.getFloat(data.getColumnIndex("font_size"));
            if(fontSize == 0)
                applyTextSize(TypedValue.COMPLEX_UNIT_SP, defaultFontSize);
            else
                applyTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);

            fontWidth = data.getFloat(data.getColumnIndex("font_width"));
            applyTextScaleX(fontWidth);

            fontColor = data.getInt(data.getColumnIndex("font_color"));
            applyFontColor(fontColor);

            // Load font type/name and apply it
            fontType = data.getString(data.getColumnIndex("font_type"));
            // Also retrieve system typeface for further edit
            systemTypeface = linedEditText.getTypeface();
            // A null font_type is how saveNote stores the system typeface, so it turns back into
            // the sentinel.
            if( fontType != null ){
                Typeface tf = Typeface.createFromAsset(getAssets(), fontType);
                titleEditText.setTypeface(tf);
                applyTypeface(tf);
            }
            else{
                fontType = "font_type_system";
            }

            // A nonzero icon_id_small is a resource icon; otherwise the stored paths are shown and
            // also kept as the entry paths, so saveIconFiles can tell a new image from the loaded
            // one.
            iconResId = data.getInt(data.getColumnIndex("icon_id_small"));
            if(iconResId != 0){
                pageIconView.setImageResource(iconResId);
                popupIconView.setImageResource(iconResId);
            }else{
                iconSmallPath = data.getString(data.getColumnIndex("icon_path_small"));
                if(iconSmallPath != null) {
                    iconLargePath = data.getString(data.getColumnIndex("icon_path_large"));
                    entryIconSmallPath = iconSmallPath;
                    entryIconLargePath = iconLargePath;

                    pageIconView.setImageDrawable( Drawable.createFromPath(iconSmallPath) );
                    popupIconView.setImageDrawable( Drawable.createFromPath(iconLargePath) );
                }
            }

            // Loading Song
            String songUriString = data.getString(data.getColumnIndex("song_uri"));
            if(songUriString != null)
                songUri = Uri.parse(songUriString);

            // After setting the texts and the views, mark the loading as complete
            needsCursorLoad = false;
        }

    }

    /**
     * onLoadFinished keeps no reference to the cursor, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    // *************************************************************************** <SAVE_NOTE>
    public void saveNote() {
        // Save and Hide Keyboard
        LyricsUtils.hideKeyboard(this, getWindow().getDecorView());

        // One ContentValues serves both the update and the insert.
        ContentValues values = new ContentValues() ;

        String title = titleEditText.getText().toString(), text ;
        // In edit mode the typed text is saved, otherwise the editor's stored text. With an empty
        // title the typed text is first handed to setEditorContent, ahead of deriving the title
        // from linedTextView.
        if(isEditing()) {
            text = linedEditText.getEditableText().toString();
            if(title.length() == 0){
                setEditorContent(text);
            }
        }else{
            text = spannableText.toString();
        }

        if (title.length() == 0) {
            // Build the title from the first line of the shown text
            int maxTitleLength = getResources().getInteger(R.integer.title_length) ;
            String viewText = linedTextView.getText().toString();
            char[] charBuffer = viewText.toCharArray() ;
            // Leading spaces and line breaks move begin and end together; after that, end grows
            // per character until a line break or maxTitleLength characters. For "  Hello\nWorld"
            // begin and end become 2, end grows to 7 at the line break, and the title is "Hello".
            int begin = 0, end = 0 ;
            for(char charItem : charBuffer){
                if(begin == end && ( charItem == ' ' || charItem == '\n' || charItem == '\r' ) ){
                    begin++;
                    end++;
                }else if(charItem == '\n' || charItem == '\r' || ++end >=  begin + maxTitleLength){
                    break;
                }
            }
            // Blank text leaves begin equal to end, so the title stays empty.
            if(begin != end){
                title = viewText.substring(begin, end);
            }
            values.put("title", title);
            titleEditText.setText(title);
        }
        else values.put("title", title) ;

        // The title's first character, or an empty string for an empty title.
        values.put("first_char", title.length() == 0 ? "" : String.valueOf(title.charAt(0)));

        int maxDetailLength = getResources().getInteger(R.integer.detail_length) ;

        // detail is a preview holding at most detail_length characters of the text.
        if(text.length() <= maxDetailLength)
            values.put("detail", text);
        else
            values.put("detail", text.substring(0, maxDetailLength));

        values.put("text", text);
        values.put("text_align", textAlign);

        // Save IconPath and PageColor data(Already stored records, updated or imported records
        if(iconResId > 0){ // Icon is from drawable
            // A resource icon writes its id to both id columns and clears both paths.
            values.put("icon_id_small", iconResId);
            values.put("icon_id_large", iconResId);

            values.putNull("icon_path_small");
            values.putNull("icon_path_large");
        }else{
            // An image icon stores the new file paths when saveIconFiles wrote files, else the
            // paths loaded with the note, which are null after a delete or for a note without an
            // image.
            if(saveIconFiles()){
                values.put("icon_path_small", iconSmallPath) ;
                values.put("icon_path_large", iconLargePath) ;
            }
            else{
                values.put("icon_path_small", entryIconSmallPath);
                values.put("icon_path_large", entryIconLargePath);
            }

            // Reset id field
            values.put("icon_id_small", 0);
            // Both id columns are reset, so a later load takes the paths branch.
            values.put("icon_id_large", 0);
        }

        // The colors applyPageColors left in preferences are used when set; 0 for the first means
        // none were stored, and the default page colors are written.
        if( LyricsPreferences.preferences.getInt("unsaved_page_color_1", 0) != 0){
            // Get stored values
            values.put("page_color_1", LyricsPreferences.preferences.getInt("unsaved_page_color_1", 0));
            values.put("page_color_2", LyricsPreferences.preferences.getInt("unsaved_page_color_2", 0));
            values.put("page_color_3", LyricsPreferences.preferences.getInt("unsaved_page_color_3", 0));
        }else{
            // System default value
            values.put("page_color_1", LyricsPreferences.preferences.getInt("default_page_color_1", 0));
            values.put("page_color_2", LyricsPreferences.preferences.getInt("default_page_color_2", 0));
            values.put("page_color_3", LyricsPreferences.preferences.getInt("default_page_color_3", 0));
        }

        String colorname = null;
        // page_color_name is the key in ColorPalette.paletteColors whose value equals page_color_1,
        // or null when none matches.
        for ( Map.Entry<String, Integer> entry : ColorPalette.paletteColors.entrySet()) {
            if ( entry.getValue().intValue() == values.getAsInteger( "page_color_1" ).intValue() ) {
                colorname = entry.getKey().toString() ;
                break;
            }
        }
        values.put("page_color_name", colorname);
        // The full length of the saved text.
        values.put("letters_count", text.length());

        // Font specs
        if(fontType.equals("font_type_system"))
            values.putNull("font_type") ;
        else
            values.put("font_type", fontType);
        values.put("font_size", fontSize);
        values.put("font_width", fontWidth);
        values.put("font_color", fontColor);
        // chord_color is written only when the editor holds chords, so a note without chords keeps
        // its stored value.
        if(LyricsUtils.bracketIndices.size() != 0)
            values.put("chord_color", chordColor);

        // Store Song Uri
        if(songUri != null) {
            if( LyricsUtils.isContentUri( songUri ) ) {
                values.put("song_uri", songUri.toString());
            }else{
                values.put("song_uri", songUri.toString());
            }
        }
        else
            values.putNull("song_uri") ;

        // Only the locked state is written here; unlocking a stored note is written by the lock
        // dialog.
        if(locked)
            values.put("lock_state", 1);

        // Address and creation fields are set once, on insert; the modified fields below are
        // refreshed on every save.
        if(!isSaved) {
            values.put("address", noteAddress);
            values.put("created", System.currentTimeMillis());
            values.put( "created_date", LyricsUtils.getDateField("created_date") );
            values.put( "created_day", LyricsUtils.getDateField("created_day") );
            values.put( "created_day_name", LyricsUtils.getDateField("created_day_name") );
            values.put( "created_month", LyricsUtils.getDateField("created_month") );
            values.put( "created_month_name", LyricsUtils.getDateField("created_month_name") );
            values.put( "created_year", LyricsUtils.getDateField("created_year") );
        }

        values.put("modified", System.currentTimeMillis());
        values.put( "modified_date", LyricsUtils.getDateField("modified_date") );
        values.put( "modified_day", LyricsUtils.getDateField("modified_day") );
        values.put( "modified_day_name", LyricsUtils.getDateField("modified_day_name") );
        values.put( "modified_month", LyricsUtils.getDateField("modified_month") );
        values.put( "modified_month_name", LyricsUtils.getDateField("modified_month_name") );
        values.put( "modified_year", LyricsUtils.getDateField("modified_year") );

        // The row for noteId is rewritten, and the hall or album list is flagged for refresh
        // depending on "current_type".
        if(isSaved) {
            // Update existing entry
            PageLyric.this.getContentResolver().update(
                    LyricsContract.CONTENT_URI,
                    values,
                    "_id=" + noteId,
                    null
            );

            if(LyricsPreferences.preferences.getInt("current_type", 1473) == 1473)
                LyricsPreferences.editor.putBoolean("do_refresh_hall", true);
            else
                LyricsPreferences.editor.putBoolean("do_refresh_album", true);

            LyricsPreferences.editor.putBoolean("do_refresh", false);
            LyricsPreferences.editor.apply();

        }else{
            // New entry is created
            Uri uri = PageLyric.this.getContentResolver().insert(LyricsContract.CONTENT_URI, values);
            // The new row's id is the last path segment of the returned Uri; with isSaved set,
            // later saves from this page update that row.
            noteId = Integer.valueOf(uri.getLastPathSegment()) ;
            isSaved = true;
            PageListAdapter2.lastTapTime = values.getAsLong("created");
            LyricsPreferences.editor.putBoolean("do_refresh_insert", true);
            LyricsPreferences.editor.apply();

            // Outside the root address, record the current address for the custom update
            if(!LyricsPreferences.preferences.getString("current_address", "/" ).equals("/")) {
                // values is reused for the separate custom update that records the non-root
                // address.
                values.clear();
                values.put("update_info_address", LyricsPreferences.preferences.getString("current_address", "/"));
                PageLyric.this.getContentResolver().update(
                        LyricsContract.CUSTOM_UPDATE_URI,
                        values,
                        null, null
                );
            }

            Toast.makeText(this, getString(R.string.new_lyric_created),
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Edit mode shows the commit button and the EditText and makes the title editable; view mode
     * hides them and shows the TextView. Only views change here, not the text.
     */
    public void setEditMode(boolean editMode){

        // Menu fab options
        if(editMode)
            commitButton.setVisibility(View.VISIBLE);
        else
            commitButton.setVisibility(View.GONE);

        // Text Capability
        // =======================================================================
        titleEditText.setClickable( editMode );
        titleEditText.setLongClickable( editMode );
        titleEditText.setFocusable( editMode );
        titleEditText.setFocusableInTouchMode( editMode );

        // Show the EditText while editing, the TextView otherwise
        if(editMode){

            linedEditText.setVisibility(View.VISIBLE);
            linedTextView.setVisibility(View.GONE);

        }else{

            linedEditText.setVisibility(View.GONE);
            linedTextView.setVisibility(View.VISIBLE);
        }

    }

    public void setupMenuViews(){
        commitButton = findViewById(R.id.page_fab_commit);
        menuCardView = findViewById(R.id.page_menu_cardview);

        // Adjust cardview size to max's minimum while device is landscape
        DisplayMetrics dm = new DisplayMetrics() ;
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // In landscape on a screen lower than 360 dp the card is made as wide as the screen is
        // high.
        if(LyricsUtils.isLandscape(this) && dm.heightPixels < LyricsUtils.dpToPx(this, 360))
            menuCardView.getLayoutParams().width = dm.heightPixels ;
    }

    /**
     * Builds both icon popups and the presets dialog and wires the icon views. Both popups record
     * their dismissal time in lastPopupDismissMillis.
     */
    public void setupIconPopups(){
        // Get popup parent and selection menu views
        View iconPopupFrame = getLayoutInflater().inflate(R.layout.icon_popup_frame, null),
                iconSelection = getLayoutInflater().inflate(R.layout.icon_popup_selection, null);

        // The frame popup is the large icon size plus 26 dp on each side.
        int iconSize = getResources().getDimensionPixelSize(R.dimen.icon_large_dimen) + LyricsUtils.dpToPx(this, 26) ;

        iconFramePopup = new PopupWindow(iconPopupFrame, iconSize, iconSize);
        iconFramePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iconFramePopup.setOutsideTouchable(true);
        iconFramePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lastPopupDismissMillis = System.currentTimeMillis() ;
            }
        });

        // Measured without limits so the selection popup takes the size of its content.
        iconSelection.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        iconSelectionPopup = new PopupWindow(iconSelection, iconSelection.getMeasuredWidth(), iconSelection.getMeasuredHeight());
        iconSelectionPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        iconSelectionPopup.setOutsideTouchable(true);
        iconSelectionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                lastPopupDismissMillis = System.currentTimeMillis() ;
            }
        });

        // Assign selection menu views
        pageIconView = findViewById(R.id.page_icon);
        popupIconView = iconPopupFrame.findViewById(R.id.icon_popup_img);

        // Frame popup offsets (x, y)
        final int frameYOffset = getResources().getDimensionPixelSize(R.dimen.page_icon_margin);
        final int frameXOffset = - getResources().getDimensionPixelSize(R.dimen.text_with_line_pad);

        // Taps within 300 millis after a popup dismissal are ignored
        pageIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Because the popups are outside-touchable, a tap on an icon that closes one can
                // also reach the icon's listener; the 300 ms window keeps that tap from opening it
                // again.
                if(System.currentTimeMillis() - lastPopupDismissMillis > 300){
                    LyricsUtils.hideKeyboard(PageLyric.this, getWindow().getDecorView());
                    PopupWindowCompat.showAsDropDown(iconFramePopup, pageIconView, frameXOffset, frameYOffset, Gravity.BOTTOM) ;
                }
            }
        });

        // Selection popup offsets (x, y)
        int selectionXOffset, selectionYOffset;
        // In portrait the selection popup sits below the frame popup, in landscape to its right,
        // both anchored on pageIconView.
        if (!LyricsUtils.isLandscape(this)){ // Portrait
            selectionYOffset = iconSize + getResources().getDimensionPixelSize(R.dimen.page_icon_margin) - LyricsUtils.dpToPx(this, 5) ;
            selectionXOffset = - getResources().getDimensionPixelSize(R.dimen.text_with_line_pad) ;
        }else{ // Landscape
            selectionYOffset = getResources().getDimensionPixelSize(R.dimen.page_icon_margin) ;
            selectionXOffset = iconSize - ( LyricsUtils.dpToPx(this, 5) + getResources().getDimensionPixelSize(R.dimen.text_with_line_pad) ) ;
        }

        popupIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(System.currentTimeMillis() - lastPopupDismissMillis > 300){
                    PopupWindowCompat.showAsDropDown(iconSelectionPopup, pageIconView, selectionXOffset, selectionYOffset, Gravity.NO_GRAVITY);
                }
            }
        });

        // IconPresetsDialog setup
        View dialogContent = getLayoutInflater().inflate(R.layout.pagelyric_dialog_icon_presets, null);

        AlertDialog.Builder db = new AlertDialog.Builder(this) ;
        db.setView(dialogContent);
        iconPresetsDialog = db.create();
        Window window = iconPresetsDialog.getWindow() ;
        window.setDimAmount(0.3f);

        // Bottom-anchored in portrait, right-anchored in landscape.
        if(!LyricsUtils.isLandscape(this))
            window.setGravity(Gravity.BOTTOM);
        else
            window.setGravity(Gravity.RIGHT);

        // Popup selection item listeners
        iconSelection.findViewById(R.id.icon_popup_selection_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                iconSelectionPopup.dismiss();

                // Request code 1602 makes onRequestPermissionsResult open the image picker once
                // the permission is granted.
                if(FileHelper.checkOrRequestPermission(
                        PageLyric.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        1602) ) {
                    pickImage();
                }

            }
        });

        iconSelection.findViewById(R.id.icon_popup_selection_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                iconSelectionPopup.dismiss();

                // Delete runs only after the write permission check passes; it removes the files
                // loaded with the note and clears every path and the resource id, so the next save
                // stores no icon.
                if( FileHelper.checkOrRequestPermission(
                        PageLyric.this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 0) ) {

                    pageIconView.setImageDrawable( ContextCompat.getDrawable(PageLyric.this, R.drawable.ic_add_48dp));
                    popupIconView.setImageDrawable(null);

                    if(entryIconSmallPath != null){
                        File file = new File(entryIconSmallPath);
                        if(file.exists())
                            file.delete();
                        file = new File(entryIconLargePath);
                        if(file.exists())
                            file.delete();
                    }

                    entryIconSmallPath = null;
                    entryIconLargePath = null;
                    iconSmallPath = null;
                    iconLargePath = null;
                    // A resource icon is deleted too, so the next save writes no icon.
                    iconResId = 0;

                    Toast.makeText(PageLyric.this, "Deleted", Toast.LENGTH_SHORT).show();
                }

            }
        });

    }

    /**
     * Looks up the controller views and wires them once, on the first successful loadSong; later
     * loads reuse the listeners, which act on whatever player the mediaPlayer field holds. Until
     * the first play, rewind, stop, fast forward and the seek bar stay disabled and dimmed.
     */
    public void setupSongControls(){
        // SONG CONTROLLER LISTENERS
        songControllerLayout = findViewById(R.id.song_controller_holder);
        songSeekBar = findViewById(R.id.song_seekbar);
        currentPosText = findViewById(R.id.current_pos);
        finalPosText = findViewById(R.id.final_pos);

        rewindButton = findViewById(R.id.song_controll_rewind);
        playButton = findViewById(R.id.song_controll_play);
        pauseButton = findViewById(R.id.song_controll_pause);
        stopButton = findViewById(R.id.song_controll_stop);
        fastForwardButton = findViewById(R.id.song_controll_fastforward);

        rewindButton.setEnabled(false);
        stopButton.setEnabled(false);
        fastForwardButton.setEnabled(false);
        songSeekBar.setEnabled(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rewindButton.setImageAlpha(127);
            fastForwardButton.setImageAlpha(127);
            stopButton.setImageAlpha(127);
        } else {
            rewindButton.setAlpha(127);
            fastForwardButton.setAlpha(127);
            stopButton.setAlpha(127);
        }

        songSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; progress set by the code is ignored here.
                if(fromUser){
                    TimeUnit tu= TimeUnit.MILLISECONDS;
                    long posMillis = progress,
                            minutes = tu.toMinutes(posMillis),
                            seconds = tu.toSeconds(posMillis) - TimeUnit.MINUTES.toSeconds(minutes);
                    currentPosText.setText(
                            String.format("%d:%d", minutes, seconds)
                    );
                    songSeekBar.setProgress(progress);
                    mediaPlayer.seekTo(progress);
                    // After a seek the track is no longer at its end, so the next play continues
                    // from the new position.
                    if(songCompleted)
                        songCompleted = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Updates pause during the drag so they do not move the thumb under the finger,
                // and resume 100 ms after it ends.
                progressHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressHandler.postDelayed(progressUpdater, 100);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Activate Controllers on first play
                if (playbackPosition == 0 && !songCompleted) {
                    // playbackPosition 0 with songCompleted false holds before the first play of a
                    // freshly loaded song, which is when the controls get enabled.
                    songSeekBar.setEnabled(true) ;
                    rewindButton.setEnabled(true);
                    stopButton.setEnabled(true);
                    fastForwardButton.setEnabled(true) ;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        rewindButton.setImageAlpha(255);
                        fastForwardButton.setImageAlpha(255);
                        stopButton.setImageAlpha(255);
                    } else {
                        rewindButton.setAlpha(255);
                        fastForwardButton.setAlpha(255);
                        stopButton.setAlpha(255);
                    }
                }else if(songCompleted){
                    // A finished song restarts from its beginning.
                    mediaPlayer.seekTo(0);
                    songCompleted = false;
                }

                progressHandler.postDelayed(progressUpdater, 100);

                mediaPlayer.start();
                pauseButton.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);

            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mediaPlayer.pause();
                progressHandler.removeCallbacks(progressUpdater);

                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.GONE);
            }
        });

        rewindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Five seconds back, clamped at 0; fast forward below adds five seconds.
                playbackPosition -= 5000;
                if (playbackPosition < 0) playbackPosition = 0;
                mediaPlayer.seekTo((int) playbackPosition);
                songSeekBar.setProgress((int) playbackPosition) ;
                TimeUnit tu= TimeUnit.MILLISECONDS;
                long pos = (long)playbackPosition,
                        minutes = tu.toMinutes(pos),
                        seconds = tu.toSeconds(pos) - TimeUnit.MINUTES.toSeconds(minutes);
                currentPosText.setText(
                        String.format("%d:%d", minutes, seconds)
                );
            }
        });

        fastForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playbackPosition += 5000;
                mediaPlayer.seekTo((int) playbackPosition);
                songSeekBar.setProgress((int) playbackPosition) ;
                TimeUnit tu= TimeUnit.MILLISECONDS;
                long pos = (long)playbackPosition,
                        minutes = tu.toMinutes(pos),
                        seconds = tu.toSeconds(pos) - TimeUnit.MINUTES.toSeconds(minutes);
                currentPosText.setText(
                        String.format("%d:%d", minutes, seconds)
                );
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(stopSongDialog == null) {
                    AlertDialog.Builder db = new AlertDialog.Builder(PageLyric.this);
                    db.setMessage(R.string.stop_the_song);
                    db.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stopSongDialog.dismiss();
                            // stopSong releases the player, so the play menu entry has to load the
                            // song again.
                            stopSong();
                        }
                    });
                    db.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            stopSongDialog.dismiss();
                        }
                    });
                    stopSongDialog = db.create();
                }
                stopSongDialog.show();
            }
        });

        findViewById(R.id.song_delete)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // show confirmation dialog
                        AlertDialog.Builder db = new AlertDialog.Builder(PageLyric.this);
                        db.setMessage(R.string.delete_this_song);
                        db.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // songUri is cleared before stopSong, so the next save writes a
                                // null song_uri and the play menu entry asks for a new song.
                                songUri = null ;
                                stopSong();
                                Toast.makeText(PageLyric.this, R.string.song_will_be_removed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        db.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        db.show();

                    }
                });

        // Marks the controllers as set up so loadSong does not wire them again.
        controllersInitialized = true;

    }

}
