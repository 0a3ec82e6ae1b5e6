/*
 * Parses a SHOUTcast status page into immutable stats, or returns null when the page does not have
 * that shape. empty() returns a single shared instance that callers compare by identity to mean no
 * stats.
 */
package com.mivorio.dev601399.app707611;

/**
 * The stats of a live stream's SHOUTcast server, as its status page /7.html gives them: current
 * listeners, stream status, peak, max and unique listeners, bitrate and the song now playing.
 */
final class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the source is connected, 0 when the stream is down. */
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no stats"; the screens recognise it by identity. */
    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: the text inside its body (or the whole text when it has no body tag)
     * holds seven comma-separated fields, the last one the song title, which may itself hold
     * commas. Null when the page is not in that form.
     */
    static StreamInfo parse(String page) {
        String text = page;
        String lower = page.toLowerCase();
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body) + 1;
            // A missing closing tag takes the text up to the end of the page.
            int end = lower.indexOf("</body>", start);
            text = page.substring(start, end >= 0 ? end : page.length());
        }
        // The limit of 7 leaves any further commas in the title field, e.g.
        // "12,1,40,100,30,128,Artist - Song, Live" gives the title "Artist - Song, Live".
        String[] fields = text.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        // The first six fields must all be integers after trimming; one that is not, e.g. an empty
        // field from ",,", rejects the page.
        int[] counts = new int[6];
        try {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamInfo(counts[0], counts[1], counts[2], counts[3], counts[4], counts[5],
                fields[6].trim());
    }
}
