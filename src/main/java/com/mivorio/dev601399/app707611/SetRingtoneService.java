/*
 * Runs on the IntentService worker thread, one intent at a time, and ends each intent with exactly
 * one broadcast carrying CATEGORY_DEFAULT. The ringtone type is mapped to a public folder, the
 * source track is opened, and a media store row is described for it. The file is then written
 * either through that row (Android Q and later) or directly on disk before the row is inserted.
 * The resulting content URI becomes the system default for the type. Any IO or runtime failure
 * along the way turns the broadcast into ERROR with the exception's message.
 */
package com.mivorio.dev601399.app707611;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the AUDIO_ITEM track to the public folder of its sound type through the media store and
 * makes it the default sound of RINGTONE_TYPE (a RingtoneManager type). Answers RINGTONE_SET, or
 * ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev601399.app707611.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev601399.app707611.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_TYPE";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev601399.app707611.SetRingtoneService.ERROR_MESSAGE";

    public static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev601399.app707611.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR = "com.mivorio.dev601399.app707611.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The default 0 is none of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, so a missing
        // type yields no directory and fails the check below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);

        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            String directory = getPublicDirectory(type);
            if (item == null || directory == null) {
                throw new IllegalArgumentException(getString(R.string.error_invalid_parameters));
            }
            // The source is opened before any media store row exists, so an unreadable track fails
            // without inserting anything; copy closes it.
            InputStream track = openTrack(item, folder);
            // The copy keeps the source's file name, e.g. uri "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the three sound flags is true, matching the type that picked the
            // folder.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri soundUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the file in the public folder and takes the copy.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH needs the trailing slash to name a folder, e.g. "Ringtones/".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(track, getContentResolver().openOutputStream(soundUri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                // The mkdirs result is not checked; an existing folder is fine, and a failed one
                // surfaces as an IOException from the FileOutputStream.
                dir.mkdirs();
                File file = new File(dir, name);
                copy(track, new FileOutputStream(file));
                // Before Q the media store learns where the file is through DATA, so the file must
                // be written before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
            // The success action is set only after the default sound is changed, so any throw
            // above leaves the broadcast as ERROR.
            broadcastIntent.setAction(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            broadcastIntent.setAction(BROADCAST_ERROR);
            // The message can be null for exceptions created without one.
            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        sendBroadcast(broadcastIntent);
    }

    private static String getPublicDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
        }
        // Any other type, such as TYPE_ALL, has no single public folder and gets null.
        return null;
    }

    /**
     * An asset is opened under the playlist folder when one is set, a track on the web over http,
     * any other track as a local file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                // E.g. folder "podcast" and uri "a.mp3" open the asset "podcast/a.mp3".
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        } else if (item.isDownloadable()) {
            return HttpDownloader.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
        }
        // Anything neither asset nor downloadable is taken to be a local file path held in uri.
        return new FileInputStream(item.uri);
    }

    private static void copy(InputStream source, OutputStream target) throws IOException {
        // try-with-resources closes both streams even when a read or write fails, and closing the
        // output completes the written file.
        try (InputStream in = source; OutputStream out = target) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}
