/*
 * Builds small asset playlists and checks how Playlist moves its current index: advance past the
 * end under each repeat mode and advance type, previous before the start, and one shuffled pass.
 * Each test sets the current index, then sets the public repeatMode or order field directly before
 * calling the move methods. A move method's boolean result tells whether there is a track to go on
 * to, which can be true with the index unchanged.
 */
package com.mivorio.dev601399.app707611;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules AudioService and the screens' buttons move through a playlist by. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Track i gets the file trackN.wav, the same text for both text arrays and type asset; for
     * example, size 3 gives track0.wav to track2.wav titled Track 0 to Track 2.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] texts = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
            texts[i] = "Track " + i;
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Audio226880/list", "List").addTracks(files, texts, texts, types).build();
    }

    @Test
    public void advancePastTheLastItemFollowsTheRepeatMode() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);

        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same track on an automatic advance, so true comes with index 2
        // unchanged.
        assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        // A skip by hand leaves the track even in ONE_TRACK mode, and stops at the end
        assertFalse(list.advance(Playlist.AdvanceType.MANUAL));

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Wraps around: index 2 of 3 goes to 0.
        assertTrue(list.advance(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void previousBeforeTheFirstItemWrapsOnlyForAllTracks() {
        Playlist list = playlist(3);
        list.setCurrentIndex(0);

        list.repeatMode = Playlist.RepeatMode.OFF;
        assertFalse(list.previous());
        assertEquals(0, list.getCurrentIndex());

        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryItemOnceFromTheCurrentOne() {
        Playlist list = playlist(6);
        list.setCurrentIndex(3);
        list.order = Playlist.PlaylistOrder.SHUFFLE;
        // Shuffled after the order and index 3 are set; the test expects the shuffled order to
        // start at the current item.
        list.shuffle();

        List<Integer> played = new ArrayList<Integer>(asList(list.getCurrentIndex()));
        // Ends only when advance returns false at the end of the shuffled order.
        while (list.advance(Playlist.AdvanceType.AUTOMATIC)) {
            played.add(list.getCurrentIndex());
        }
        assertEquals(3, (int) played.get(0));
        assertEquals(6, played.size());
        // A size of 6 and a set equal to 0 to 5 together mean no index was repeated and none was
        // skipped.
        assertEquals(new HashSet<Integer>(asList(0, 1, 2, 3, 4, 5)), new HashSet<Integer>(played));
    }
}
