package com.mivorio.dev601399.app707611;

import android.widget.Toast;

/** Shows an error toast when the track info cannot be retrieved. */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio226881 audio;

    TrackInfoErrorRunnable(Audio226881 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so it does not stay open once the lookup has failed.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
