/*
 * Gives File handles under the app's external files directories for icon images, temporary images
 * and a temporary text file to send, and checks or requests runtime permissions. Icons are named
 * by uuid and kept if they already exist. Each temporary image has a fixed name and is deleted and
 * recreated on every call. createTempSendFile records its last path in LyricsPreferences so that
 * the next call can delete that file before making a new one.
 */
package com.evdevik.note.lyrics;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evdevik.note.lyrics.database.LyricsPreferences;

import java.io.File;
import java.io.IOException;

public final class FileHelper
{
    /**
     * The Context must be an Activity, or the cast throws ClassCastException. Both branches send
     * the same request, so the rationale check does not change what is asked.
     */
    private static void requestPermission(final Context context, String permisionName, int permissionID)
    {
        Activity activity = (Activity) context;
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permisionName))
        {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{permisionName},
                    permissionID);
        }
        else
        {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{permisionName},
                    permissionID);
        }
    }

    /**
     * createNewFile leaves an existing file untouched, so an icon already saved under this uuid
     * keeps its content. Any IOException is printed, and the handle is still returned.
     */
    public static File getIconLargeFile(Context context, String uuid)
    {
        File iconFile = new File(context.getExternalFilesDir("Icons Large"),
                uuid + ".jpg");
        try
        {
            iconFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return iconFile;
    }

    /**
     * Deleting first means each call starts from a newly created file at the same fixed name,
     * discarding whatever the previous caller wrote there.
     */
    public static File getTempLargeFile(Context context)
    {
        File tempFile = new File(context.getExternalFilesDir("temp"),
                "tempLarge.jpg");
        if (tempFile.exists()) tempFile.delete();
        try
        {
            tempFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * Same as getIconLargeFile, but under the Icons Small directory.
     */
    public static File getIconSmallFile(Context context, String uuid)
    {
        File iconFile = new File(context.getExternalFilesDir("Icons Small"),
                uuid + ".jpg");
        try
        {
            iconFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return iconFile;
    }

        public static File getTempSmallFile(Context context)
    {
        File tempFile = new File(context.getExternalFilesDir("temp"),
                "tempSmall.jpg");
        if (tempFile.exists()) tempFile.delete();
        try
        {
            tempFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return tempFile;
    }

    /**
     * A false result means only that a request was started; the user's answer arrives later,
     * tagged with permissionID.
     */
    public static boolean checkOrRequestPermission(Context context, String permisionName, int permissionID)
    {
        // Check if the OS is pre-Marshmallow, or if we have the needed permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permisionName)
                == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            requestPermission(context, permisionName, permissionID);
        }
        return false;
    }

    /**
     * LyricsPreferences.preferences and LyricsPreferences.editor must be set up before this runs.
     * The old file is deleted before its path is overwritten, because afterwards nothing would
     * record where it was.
     */
    public static File createTempSendFile(Context context)
    {
        File tempSendFile;
        String tempSendFileLocator = LyricsPreferences.preferences.getString("temp_send_file", null);

        if (tempSendFileLocator != null)
        {
            tempSendFile = new File(tempSendFileLocator);
            tempSendFile.delete();
        }

        // The millisecond timestamp gives each send file a different name from the one just
        // deleted.
        String finalLocation = context.getExternalFilesDir("temp") +
                "/lyrics_note_" + System.currentTimeMillis() +".txt";
        tempSendFile = new File(finalLocation);
        try
        {
            tempSendFile.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        LyricsPreferences.editor.putString("temp_send_file", finalLocation);
        LyricsPreferences.editor.apply();
        return tempSendFile;
    }
}
