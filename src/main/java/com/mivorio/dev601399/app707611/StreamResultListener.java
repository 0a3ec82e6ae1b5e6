package com.mivorio.dev601399.app707611;

/**
 * Receives the result of an online metadata lookup for an audio item.
 */
final class StreamResultListener implements OnlineMetadataTask.ResultListener {
    final Audio226881 audio;
    final AudioItem item;

    StreamResultListener(Audio226881 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        audio.onTrackInfoReady(item, info);
    }

    @Override
    public final void onFailure(String uri, int failure) {
        // Only these two failures store the uri in lastBadStreamUri. Every other kind is
        // ignored and leaves the previous value in place.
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
