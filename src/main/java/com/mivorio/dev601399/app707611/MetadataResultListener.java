/*
 * Receives the outcome of an OnlineMetadataTask for one AudioItem. Stream info is passed, with the
 * item, to the audio object's showTrackInfo; for the two failure codes below, the failing uri is
 * stored in its lastBadStreamUri field.
 */
package com.mivorio.dev601399.app707611;

final class MetadataResultListener implements OnlineMetadataTask.ResultListener {
    final Audio226880 audio;

    final AudioItem item;

    MetadataResultListener(Audio226880 audio,
            AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onFailure(String uri, int failure) {
        // Only these two failures keep the stream's uri; all others are dropped.
        switch (failure) {
            case OnlineMetadataTask.BAD_STATUS_PAGE:
            case OnlineMetadataTask.NO_STATUS_PAGE:
                audio.lastBadStreamUri = uri;
                break;
            default:
                break;
        }
    }
}
