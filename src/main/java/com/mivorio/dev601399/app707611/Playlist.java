/*
 * Holds an ordered list of AudioItem tracks and a current index, and moves that index through a
 * sequential or shuffled play order under the repeat mode. PlaylistBuilder makes a Playlist from
 * parallel resource arrays and fetches FEED entries over HTTP as JSON; other threads can cancel it
 * through its volatile flags. PlaylistFile saves a Playlist as JSON in the app's private files and
 * reads it back, keeping the step it has reached in a volatile state. itemToJson and itemFromJson
 * share one field layout, and readText turns a stream into UTF-8 text for feeds, files and
 * OnlineMetadataTask.
 */
package com.mivorio.dev601399.app707611;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, the order and repeat mode it plays in and the
 * describing texts of the playlist.
 */
public class Playlist {

    /**
     * MANUAL is a skip asked for by the user; AUTOMATIC is the move when a track has ended.
     */
    public enum AdvanceType {
        MANUAL,
        AUTOMATIC
    }

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistLoadMode {
        AUTOMATIC
    }

    /**
     * A single Random serves the shuffles of every playlist.
     */
    private static final Random random = new Random();

    /**
     * The key the playlist was built under; the part before its last '/' is the asset folder.
     */
    public final String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String imageUrl;
    /**
     * The folder under the app's assets that the ASSET tracks' uris are relative to.
     */
    public String assetFolder;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String ownerClassName;

    private final List<AudioItem> items;
    /**
     * Set without a range check by setCurrentIndex and by fromJson, so it may lie outside the
     * list. getCurrentItem then gives null, and advance starts from the first track of the order.
     */
    private int currentIndex;
    // Item indexes in the order SHUFFLE plays them; made by shuffle()
    private int[] shuffledOrder;

    Playlist(String id, List<AudioItem> items) {
        this.id = id;
        this.items = items;
        // An empty list starts at -1, so getCurrentItem gives null and shuffle has no current item
        // to put first.
        this.currentIndex = (items.isEmpty() ? -1 : 0);
    }

    /**
     * Answers from the track types array whether an entry is a feed, which only the playlist
     * manager can expand.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter of the two arrays. For example, with 3 types and 2 files only
        // entries 0 and 1 are checked. A FEED entry with an empty file does not count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromCode(types[i]) == AudioItem.TrackType.FEED && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a loaded playlist is compared with the service's. Playlists compare by their
     * items alone, so there is nothing to prepare.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The index of an item equal to the given one in every field, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            String itemUri = items.get(i).uri;
            // Null-aware compare: a null uri matches an item whose uri is null.
            if (itemUri == null ? uri == null : itemUri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when the other playlist has this one's id and the same tracks in the same places.
     */
    public boolean matches(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        // The ids are compared with null-awareness, and a size mismatch returns before the loop,
        // so get(i) on the other list always stays in range.
        if (!(id == null ? other.id == null : id.equals(other.id)) || items.size() != other.items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Tracks are compared position by position with AudioItem.isSameTrack, not with
            // equals.
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for the same instance only.
     */
    public boolean sameAs(Playlist other) {
        return other == this;
    }

    /**
     * True when the other playlist holds the same tracks and plays them in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        // The shuffled orders are compared only in SHUFFLE; Arrays.equals also counts two null
        // orders as equal.
        return other == this || (other != null && order == other.order && matches(other)
                && (order != PlaylistOrder.SHUFFLE || Arrays.equals(shuffledOrder, other.shuffledOrder)));
    }

    /**
     * Makes a new shuffled order of all the items, starting at the current one, so that each item
     * plays once before the order ends.
     */
    public void shuffle() {
        // For example, with 4 items and currentIndex 2, rest becomes [0,1,3]. After shuffling, say
        // into [3,0,1], newOrder is [2,3,0,1].
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, random);
        int[] newOrder = new int[items.size()];
        int position = 0;
        // When currentIndex is not valid, for example -1, rest already holds every index, so the
        // new array is still filled completely.
        if (isValidIndex(currentIndex)) {
            newOrder[position++] = currentIndex;
        }
        for (int index : rest) {
            newOrder[position++] = index;
        }
        shuffledOrder = newOrder;
    }

    /**
     * Moves the current index to the next item of the play order. An AUTOMATIC move in ONE_TRACK
     * mode stays on the same item. Past the last item ALL_TRACKS starts again from the first;
     * otherwise the index stays and false is returned: there is nothing more to play.
     */
    public boolean advance(AdvanceType type) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only for AUTOMATIC moves; a MANUAL skip still goes on to the next item.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // For example, sequential order with 3 items and currentIndex 2 gives position 3, which is
        // past the end: ALL_TRACKS wraps to index 0, and any other mode returns false. A
        // currentIndex missing from the order gives -1 + 1 = 0, so the first item of the order
        // plays.
        int position = positionOf(currentIndex, playOrder) + 1;
        if (position >= playOrder.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder[position];
        return true;
    }

    /**
     * Moves the current index to the item before it in the play order. Before the first item
     * ALL_TRACKS goes to the last one; otherwise the index stays and false is returned.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int[] playOrder = playOrder();
        // A currentIndex missing from the order gives -2 here, which also counts as before the
        // first item.
        int position = positionOf(currentIndex, playOrder) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
        return true;
    }

    private int[] playOrder() {
        if (order == PlaylistOrder.SHUFFLE) {
            // A new order is made when none exists yet or when its length no longer matches the
            // item count.
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        // The sequential order is built afresh on each call and never stored.
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    private static int positionOf(int index, int[] playOrder) {
        for (int position = 0; position < playOrder.length; position++) {
            if (playOrder[position] == index) {
                return position;
            }
        }
        // Returns -1 when the index is not in the order.
        return -1;
    }

    private static JSONObject itemToJson(AudioItem item) throws JSONException {
        JSONObject json = new JSONObject();
        // org.json's put drops a key whose value is null, and itemFromJson's optString reads that
        // missing key back as null.
        json.put("uri", item.uri);
        json.put("title", item.title);
        json.put("description", item.description);
        json.put("artist", item.artist);
        json.put("album", item.album);
        json.put("year", item.year);
        json.put("type", item.trackType.code);
        return json;
    }

    private static AudioItem itemFromJson(JSONObject json) throws JSONException {
        // uri and type are read with getString, so an entry missing either throws JSONException;
        // the other fields are optional.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), AudioItem.TrackType.fromCode(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    /**
     * Reads the stream to its end but does not close it; the callers close it themselves.
     */
    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a playlist from the four parallel resource arrays: track files (uris), titles,
     * descriptions and track types (AudioItem.TrackType codes). A FEED entry is fetched over http
     * and replaced by the tracks it lists, a JSON object {"tracks": [item, ...]} whose items have
     * the fields uri, type (a code), title, description, artist, album and year.
     */
    public static class PlaylistBuilder {
        public String key;
        public String title;
        public String description;
        public String category;
        public String author;
        public String imageUrl;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * These flags are volatile because cancel and the status checks may run on a thread other
         * than the one inside addTracks.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        /**
         * The playlist takes the title of the screen that builds it.
         */
        public PlaylistBuilder(Context context) {
            // A context that is not an Activity leaves the title null.
            if (context instanceof Activity) {
                title = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String key, String title) {
            this.key = key;
            this.title = title;
        }

        /**
         * The four arrays are parallel: the entry at each index of files takes its title,
         * description and type from the same index of the others.
         */
        public PlaylistBuilder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds an item per entry, the listed tracks for a feed. A cancel stops it before the next
         * entry; a feed that can't be read fails the build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                // The cancel flag is read before each entry, and the items added so far stay.
                // titles, descriptions and types must be at least as long as files.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromCode(types[i]);
                    if (type == AudioItem.TrackType.FEED) {
                        items.addAll(readFeed(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A failure keeps the items read so far, but build then returns null. running is
                // cleared in finally on every path.
                failed = true;
            } catch (JSONException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                running = false;
            }
            return this;
        }

        private List<AudioItem> readFeed(String feedUrl) throws IOException, JSONException {
            List<AudioItem> feedItems = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Both connect and read wait at most 15 seconds.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    // A non-200 answer is turned into an IOException, so addTracks marks the build
                    // as failed.
                    throw new IOException("HTTP " + code + " for " + feedUrl);
                }
                String body;
                InputStream in = connection.getInputStream();
                try {
                    body = readText(in);
                } finally {
                    in.close();
                }
                JSONArray tracks = new JSONObject(body).getJSONArray("tracks");
                // A cancel in the middle of a feed returns the tracks read up to that point.
                for (int i = 0; i < tracks.length() && !cancelled; i++) {
                    feedItems.add(itemFromJson(tracks.getJSONObject(i)));
                }
            } finally {
                connection.disconnect();
            }
            return feedItems;
        }

        /**
         * The playlist, or null when a feed could not be read.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            // The items are copied, so a later addTracks call doesn't change a playlist that was
            // already built.
            Playlist playlist = new Playlist(key, new ArrayList<AudioItem>(items));
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            // For example, the key "podcasts/news/list" has its last '/' at 13, so assetFolder
            // becomes "podcasts/news". A key with no '/' or with a '/' only at index 0 gives null.
            int slash = (key != null ? key.lastIndexOf('/') : -1);
            playlist.assetFolder = (slash > 0 ? key.substring(0, slash) : null);
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // Pending means addTracks has not begun and no cancel has been made.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist kept as JSON in a file of the app's private files folder. A cancel sets state to
     * CANCELLED; a read then gives no playlist.
     */
    public static class PlaylistFile {
        public enum PlaylistFileState {
            PENDING,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * state is public and volatile, so another thread can set CANCELLED and a running read
         * will see it.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * The time the opened file was last written, in milliseconds since the epoch.
         */
        public long lastModified;

        private final Playlist playlist;
        private String name;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void open(Context context, String name) throws FileNotFoundException {
            // getFileStreamPath resolves the name inside the app's private files folder; a missing
            // name or a directory fails the isFile check.
            File file = context.getFileStreamPath(name);
            if (!file.isFile()) {
                state = PlaylistFileState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // open must succeed before readPlaylist, since the read uses the name stored here.
            this.name = name;
            lastModified = file.lastModified();
        }

        public Playlist readPlaylist(Context context) throws IOException {
            // CANCELLED is checked both before and after parsing, so a cancel during the read
            // discards the result and leaves the state at CANCELLED.
            if (state == PlaylistFileState.CANCELLED) {
                return null;
            }
            state = PlaylistFileState.LOADING;
            try {
                String text;
                // A file removed since open throws FileNotFoundException here, which is an
                // IOException, so the state becomes FAILED.
                InputStream in = context.openFileInput(name);
                try {
                    text = readText(in);
                } finally {
                    in.close();
                }
                Playlist result = fromJson(new JSONObject(text));
                if (state == PlaylistFileState.CANCELLED) {
                    return null;
                }
                state = PlaylistFileState.LOADED;
                return result;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                // JSON errors are wrapped in IOException, so callers need to catch only one type.
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        public void write(Context context, String name) throws IOException {
            // write does not need open first; it stores the name afterwards, so a later read goes
            // to the same file.
            state = PlaylistFileState.SAVING;
            try {
                byte[] text = toJson(playlist).toString().getBytes(StandardCharsets.UTF_8);
                // MODE_PRIVATE replaces any existing file of that name.
                OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    out.write(text);
                } finally {
                    out.close();
                }
                this.name = name;
                // SAVED is set only after the stream has been closed.
                state = PlaylistFileState.SAVED;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        public boolean isPending() {
            return state == PlaylistFileState.PENDING;
        }

        /**
         * True while a read or a write has not finished.
         */
        public boolean isRunning() {
            return state == PlaylistFileState.LOADING || state == PlaylistFileState.SAVING;
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("folder", playlist.assetFolder);
            json.put("order", playlist.order.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // The current index is saved so that a reload resumes on the same track. The shuffled
            // order is not saved, so a reloaded SHUFFLE playlist draws a new one on its first
            // move.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                items.put(itemToJson(item));
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                items.add(itemFromJson(array.getJSONObject(i)));
            }
            Playlist playlist = new Playlist(json.optString("id", null), items);
            playlist.title = json.optString("title", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            playlist.author = json.optString("author", null);
            playlist.imageUrl = json.optString("imageUrl", null);
            playlist.assetFolder = json.optString("folder", null);
            // order and repeatMode are stored with name() and read back with valueOf, so these
            // enum constant names must stay in step with saved files.
            playlist.order = PlaylistOrder.valueOf(json.getString("order"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // The saved index is taken as it is, without checking it against the item count.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }
}
