/*
 * Lets the user crop an image, received as a URI extra, to a square and turn it in 90-degree
 * steps, then saves the crop as two JPEG icons and returns their file paths. onCreate sets up the
 * square cutter and calls loadImage, which decodes a downsampled bitmap when the stored image
 * dimensions exceed a size limit. rotate animates the cutter view's own rotation, and done reads
 * that rotation back, so the view's rotation is the state the two steps share.
 */
package com.evdevik.note.lyrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.adamstyrc.cookiecutter.CookieCutterImageView;
import com.adamstyrc.cookiecutter.CookieCutterShape;
import com.evdevik.note.lyrics.database.LyricsPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropForIcon extends AppCompatActivity {

    /**
     * Compared against the size limit in loadImage; this class reads these but never assigns them.
     */
    public static int imageHeight;
    public static int imageWidth;
    /**
     * bitmapKey carries the source image URI in; the two path keys carry the saved icon paths back
     * in the result.
     */
    public static String bitmapKey = "bitmap_to_crop";
    public static String smallBitmapPathKey = "temp_small_bitmap_path";
    public static String largeBitmapPathKey = "temp_large_bitmap_path";
    ImageButton rotateLeftButton;
    ImageButton rotateRightButton;
    ImageButton doneButton;
    CookieCutterImageView cropView;

    private void loadImage(ImageView imageView, Uri uri) {
        // The stored limit is capped at 2000 pixels: a stored 1500 stays 1500, a stored 4096
        // becomes 2000.
        int maxImageSize = LyricsPreferences.preferences.getInt("max_bitmap_size", 0);
        maxImageSize = maxImageSize < 2000 ? LyricsPreferences.preferences.getInt("max_bitmap_size", 0) : 2000;
        if (imageWidth > maxImageSize || imageHeight > maxImageSize) {
            int longerSide = imageWidth > imageHeight ? imageWidth : imageHeight;
            int inSampleSize = 1;
            // For a 3000-pixel side and a 2000 limit, 3000/1 is not below 2000, so the factor
            // doubles to 2 and 3000/2 = 1500 ends the loop, decoding at half size.
            while (longerSide / inSampleSize >= maxImageSize)
                inSampleSize *= 2;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            // decodeFile returns null when the URI path is not a readable file, which sends
            // decoding through the stream below with the same sample size.
            Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
            if (bitmap == null) {
                // Not a plain file path, read through the content resolver instead
                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    Bitmap smallerBitmap = BitmapFactory.decodeStream(inputStream, new Rect(), options);
                    imageView.setImageBitmap(smallerBitmap);
                } catch (FileNotFoundException fileNotFoundException) {
                    fileNotFoundException.printStackTrace();
                    // Nothing to crop: the screen closes with no result.
                    finish();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            } else
                imageView.setImageBitmap(bitmap);
        } else
            imageView.setImageURI(uri);

    }

    public void done(View view) {
        FileOutputStream smallOutputStream = null;
        FileOutputStream largeOutputStream = null;

        // The cutter is square, so the height serves as both sides of the source region below.
        Bitmap croppedBitmap = cropView.getCroppedBitmap();
        int width = croppedBitmap.getHeight();
        final int smallDimen = getResources().getDimensionPixelSize(R.dimen.recycler_detail_icon_dimen);
        final int largeDimen = getResources().getDimensionPixelSize(R.dimen.icon_large_dimen);
        // The sum of the ±90 turns made in rotate, so the saved icons match the angle the user
        // saw.
        final float rotation = cropView.getRotation();

        Matrix smallM = new Matrix();
        // Only scales down: a 600-pixel crop with a 120-pixel target gets scale 0.2 and comes out
        // at 120; a smaller crop keeps its size.
        if (width > smallDimen) {
            float scale = (float) smallDimen / width;
            smallM.postScale(scale, scale);
        }
        // Rotation is applied whether or not the crop is scaled down to the target.
        smallM.postRotate(rotation);
        // Must be cut before croppedBitmap is replaced below, since the width-by-width region
        // needs a source at least that large.
        Bitmap smallerBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, width, width, smallM, true);

        Matrix largeM = new Matrix();
        if (width > largeDimen) {
            float scale = (float) largeDimen / width;
            largeM.postScale(scale, scale);
        }
        largeM.postRotate(rotation);
        croppedBitmap = Bitmap.createBitmap(croppedBitmap, 0, 0, width, width, largeM, true);

        final File smallBitmapFile = FileHelper.getTempSmallFile(this);
        final File largeBitmapFile = FileHelper.getTempLargeFile(this);

        try {
            smallOutputStream = new FileOutputStream(smallBitmapFile);
            smallerBitmap.compress(Bitmap.CompressFormat.JPEG, 80, smallOutputStream);
            smallOutputStream.flush();
            largeOutputStream = new FileOutputStream(largeBitmapFile);
            croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, largeOutputStream);
            largeOutputStream.flush();
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            // A missing or partial icon file is no result; the streams still close below.
            finish();
            return;
        } catch (IOException ioException) {
            ioException.printStackTrace();
            finish();
            return;
        } finally {
            try {
                if (smallOutputStream != null) smallOutputStream.close();
                if (largeOutputStream != null) largeOutputStream.close();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }

        // The result holds file paths rather than bitmaps, so the caller reads the icons back from
        // the temporary files.
        Intent intent = new Intent();
        intent.putExtra(smallBitmapPathKey, smallBitmapFile.getAbsolutePath());
        intent.putExtra(largeBitmapPathKey, largeBitmapFile.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cropforicon);

        rotateLeftButton = findViewById(R.id.btn_rotate_left);
        rotateRightButton = findViewById(R.id.btn_rotate_right);
        doneButton = findViewById(R.id.btn_done);

        cropView = findViewById(R.id.cookie_img);
        // The square shape keeps the crop's sides equal, which done relies on.
        cropView.getParams().setShape(CookieCutterShape.SQUARE);
        cropView.getParams().setMaxZoom(4.0f);
        final Uri uri = getIntent().getParcelableExtra(bitmapKey);
        loadImage(cropView, uri);
    }

    public void rotate(View view) {
        // The buttons stay disabled until the turn ends, so done never reads a rotation partway
        // through an animation.
        rotateLeftButton.setEnabled(false);
        rotateRightButton.setEnabled(false);
        doneButton.setEnabled(false);
        if (view.getId() == R.id.btn_rotate_left) {
            // rotationBy is relative: each press adds -90 degrees over one second, slowing toward
            // the end, and the listener re-enables the buttons.
            cropView.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rotateLeftButton.setEnabled(true);
                    rotateRightButton.setEnabled(true);
                    doneButton.setEnabled(true);
                    super.onAnimationEnd(animation);
                }
            }).rotationBy(-90).setInterpolator(new DecelerateInterpolator()).setDuration(1000);
        } else {
            cropView.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    rotateLeftButton.setEnabled(true);
                    rotateRightButton.setEnabled(true);
                    doneButton.setEnabled(true);
                    super.onAnimationEnd(animation);
                }
            }).rotationBy(90).setInterpolator(new DecelerateInterpolator()).setDuration(1000);
        }
    }
}
