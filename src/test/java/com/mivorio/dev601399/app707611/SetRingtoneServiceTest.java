/*
 * Runs SetRingtoneService.onHandleIntent directly with an asset AudioItem, its folder and a
 * RingtoneManager type. It then reads the outcome from the last broadcast's action and from the
 * system default sounds. A success must store the asset's bytes as a MediaStore entry under the
 * matching standard directory and make it the default for that type only. A failed copy must
 * broadcast an error and leave the default unset.
 */
package com.mivorio.dev601399.app707611;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ringtone service, sent the intent that the screens' setRingtone builds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Each extra name and broadcast action is this prefix plus a suffix such as AUDIO_ITEM or
     * RINGTONE_SET.
     */
    private static final String PREFIX = "com.mivorio.dev601399.app707611.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();

    private String setRingtone(String asset, int type) {
        AudioItem item = new AudioItem(asset, "Morning Chime", "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Audio226880");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // onHandleIntent is called on the test thread, so the work and its broadcast are finished
        // when it returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // Strips the prefix from the newest broadcast's action, giving RINGTONE_SET or ERROR; if
        // nothing was broadcast, get fails with an index error.
        return broadcasts.get(broadcasts.size() - 1).getAction().substring(PREFIX.length());
    }

    @Test
    public void assetTrackBecomesTheDefaultNotificationSound() throws Exception {
        assertEquals("RINGTONE_SET", setRingtone("morning_chime.wav", RingtoneManager.TYPE_NOTIFICATION));

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = app.getContentResolver().query(sound, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            row.moveToFirst();
            assertEquals(Environment.DIRECTORY_NOTIFICATIONS + "/", row.getString(0));
            assertEquals("morning_chime.wav", row.getString(1));
        }
        try (InputStream asset = app.getAssets().open("Audio226880/morning_chime.wav");
                InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
        // Only the requested type's default changes.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTrackThatCannotBeCopiedIsAnError() {
        // The assets folder holds no such file, so the copy fails.
        assertEquals("ERROR", setRingtone("missing.wav", RingtoneManager.TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
