/*
 * Checks how PageLyric sets and removes a page's icon. Gallery picks are answered with a PNG
 * written to the cache. A small image is scaled straight into small and large icon files, while an
 * image over the size cap goes through CropForIcon first. Deleting an icon removes its files or
 * clears its preset ids. Each test reaches the image menu through tapIconMenu and saves by
 * pressing back twice, because the frame popup is still open after a pick.
 */
package com.evdevik.note.lyrics;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evdevik.note.lyrics.lyric_editor.PageLyric;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PageIconTest {

    /** A PNG in the app's cache. */
    private static Uri png(int width, int height) throws Exception {
        // Written with ImageIO on the JVM. The file name carries the width, so images of different
        // sizes don't overwrite each other.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + width + ".png");
        ImageIO.write(image, "png", file);
        return Uri.fromFile(file);
    }

    /**
     * Opens two popups in turn: tapping the icon opens the frame popup, and its image button opens
     * the menu holding gallery and delete. Each popup is fetched as the application's latest popup
     * window.
     */
    private static void tapIconMenu(PageLyric page, int itemId) {
        page.findViewById(R.id.page_icon).performClick();
        PopupWindow frame = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        frame.getContentView().findViewById(R.id.icon_popup_img).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(itemId).performClick();
    }

    private static PageLyric newPageWithPickedImage(Uri image) {
        // Storage permissions are granted up front, so the gallery item goes straight to the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PageLyric page = AppHost.start(PageLyric.class, new Intent()).get();
        ((EditText) page.findViewById(R.id.page_title)).setText("Iconic");
        tapIconMenu(page, R.id.icon_popup_selection_gallery);
        ShadowActivity.IntentForResult picker = shadowOf(page).getNextStartedActivityForResult();
        // The picker is a chooser wrapping ACTION_GET_CONTENT. It is answered with RESULT_OK and
        // the image URI.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) picker.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(page).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        return page;
    }

    /** The first back closes the icon frame popup still open after the pick. */
    private static void backTwice(PageLyric page) {
        page.onBackPressed();
        page.onBackPressed();
    }

    @Test
    public void smallGalleryImageIsScaledIntoIconFilesAndDeleted() throws Exception {
        AppHost.startProcess();
        PageLyric page = newPageWithPickedImage(png(100, 60));
        backTwice(page);
        List<String> row = AppHost.rows("title = 'Iconic'", "icon_path_small", "icon_path_large", "_id");
        String[] paths = row.get(0).split("\\|");
        assertTrue(paths[0].contains("Icons Small") && paths[1].contains("Icons Large"));
        // A 100 by 60 image is saved without cropping: the small icon is 48 px wide, and the large
        // one keeps the original 100 px width.
        assertEquals(48, BitmapFactory.decodeFile(paths[0]).getWidth());
        assertEquals(100, BitmapFactory.decodeFile(paths[1]).getWidth());

        int[] colors = {-1, -1, -1};
        // Reopens the saved page by its row id, together with a colors extra of three entries.
        page = AppHost.start(PageLyric.class, new Intent().putExtra("page_extras_id", Integer.parseInt(paths[2]))
                .putExtra("page_extras_colors", colors)).get();
        tapIconMenu(page, R.id.icon_popup_selection_delete);
        // Deleting from the menu removes both files at once, before the page is saved.
        assertFalse(new File(paths[0]).exists() || new File(paths[1]).exists());
        backTwice(page);
        // After saving, both paths are null and icon_id_small is 0.
        assertEquals("null|null|0", AppHost.rows("title = 'Iconic'", "icon_path_small", "icon_path_large", "icon_id_small").get(0));
    }

    @Test
    public void presetIconIsDeletedAndStaysDeleted() {
        AppHost.startProcess();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A page whose icons are preset drawable ids rather than files. insert returns the new row
        // id.
        int id = AppHost.insert("Preset", 1475, "/", 1L, "text", "", "icon_id_small", R.drawable.ic_folder,
                "icon_id_large", R.drawable.ic_folder);
        PageLyric page = AppHost.start(PageLyric.class, new Intent().putExtra("page_extras_id", id)
                .putExtra("page_extras_colors", new int[] {-1, -1, -1})).get();
        tapIconMenu(page, R.id.icon_popup_selection_delete);
        backTwice(page);
        // Deleting clears both ids to 0, and the stored values stay that way after saving.
        assertEquals("0|0|null", AppHost.rows("_id = " + id, "icon_id_small", "icon_id_large", "icon_path_small").get(0));
    }

    @Test
    public void bigGalleryImageIsCroppedSquareRotatedAndSaved() throws Exception {
        AppHost.startProcess();
        // Over the 2000 px cap, so CropForIcon decodes it sampled (ImageView.setImageURI needs ImageDecoder, absent here).
        Uri image = png(2400, 1800);
        PageLyric page = newPageWithPickedImage(image);
        // Over the cap, the page starts CropForIcon for a result and passes the picked URI under
        // bitmapKey.
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CropForIcon.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(image, crop.intent.getParcelableExtra(CropForIcon.bitmapKey));

        CropForIcon cropper = AppHost.start(CropForIcon.class, crop.intent).get();
        cropper.findViewById(R.id.btn_rotate_left).performClick();
        // Done is disabled while the rotation runs. Idling two seconds lets the rotation finish at
        // -90 degrees.
        assertFalse(cropper.findViewById(R.id.btn_done).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(-90f, cropper.findViewById(R.id.cookie_img).getRotation(), 0);
        cropper.findViewById(R.id.btn_done).performClick();
        Intent result = shadowOf(cropper).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        Bitmap small = BitmapFactory.decodeFile(result.getStringExtra(CropForIcon.smallBitmapPathKey));
        Bitmap large = BitmapFactory.decodeFile(result.getStringExtra(CropForIcon.largeBitmapPathKey));
        // Done returns paths to a square small icon of 48 px and a square large icon of 160 px.
        assertEquals("48x48 160x160", small.getWidth() + "x" + small.getHeight() + " " + large.getWidth() + "x" + large.getHeight());

        // Feeding the crop result back makes the page store those files, which are read back after
        // saving with the same heights.
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, result);
        backTwice(page);
        String[] paths = AppHost.rows("title = 'Iconic'", "icon_path_small", "icon_path_large").get(0).split("\\|");
        assertEquals(48, BitmapFactory.decodeFile(paths[0]).getHeight());
        assertEquals(160, BitmapFactory.decodeFile(paths[1]).getHeight());
    }
}
