/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev601399.app707611;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio226880 audio;

    TrackInfoErrorTask(Audio226880 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
