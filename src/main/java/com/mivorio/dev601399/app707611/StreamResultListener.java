package com.mivorio.dev601399.app707611;

/**
 * Receives the result of an online metadata lookup for an audio item.
 */
final class StreamResultListener implements OnlineMetadataTask.ResultListener {
    final Audio226881 outer;
    final AudioItem item;

    StreamResultListener(Audio226881 a, AudioItem i) {
        this.outer = a;
        this.item = i;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        outer.onTrackInfoReady(item, info);
    }

    @Override
    public final void onFailure(String message, int errorKind) {
        // Only error kinds -3 and -1 store the message in lastBadHtml. Every other kind is ignored
        // and leaves the previous value in place.
        switch (errorKind) {
            case -3:
            case -1:
                outer.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
