/*
 * Tests SurfaceMediaView's playback lifecycle on Robolectric's shadow player: starting at an
 * offset, pause and continue, stop, replay, and a surface destroyed then created again. The view's
 * player sits in a private mediaPlayer field, read by reflection after draining the main looper; a
 * released player shows as that field going null and the old player's shadow reaching END.
 */
package com.elvilia.l.dwv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SurfaceMediaViewTest {
    static final String URL = "http://127.0.0.1:1/clip.mp4";
    SurfaceMediaView view;

    @Before
    public void setUp() {
        view = new SurfaceMediaView(Robolectric.buildActivity(android.app.Activity.class).setup().get(), null);
        // Registering 60000 ms of media with no preparation delay is what lets the shadow player
        // play URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    MediaPlayer player() throws Exception {
        // Idling first lets posted callbacks run, so the field holds the settled player.
        shadowOf(Looper.getMainLooper()).idle();
        Field f = SurfaceMediaView.class.getDeclaredField("mediaPlayer");
        f.setAccessible(true);
        return (MediaPlayer) f.get(view);
    }

    @Test
    public void aLocalFilePlaysFromMsecAndAMissingFileMakesNoPlayer() throws Exception {
        // Nothing exists at this path, so play must leave the field null.
        view.play(0, "/no/such/clip.mp4");
        assertNull(player());

        File clip = Files.createTempFile("clip", ".mp4").toFile();
        // The temp file is empty; media info registered for its path is what makes it playable.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        view.play(1500, clip.getPath());
        assertTrue(player().isPlaying());
        assertEquals(1500, player().getCurrentPosition());
    }

    @Test
    public void anHttpUrlPlaysAndPausesContinuesAndStops() throws Exception {
        view.play(2000, URL);
        MediaPlayer player = player();
        assertTrue(player.isPlaying());
        assertEquals(2000, player.getCurrentPosition());

        view.pause();
        assertFalse(player.isPlaying());
        view.continuePlay();
        assertTrue(player.isPlaying());

        view.stop();
        assertNull(player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void replayStartsAgainFromZeroOnAFreshPlayer() throws Exception {
        view.play(3000, URL);
        MediaPlayer first = player();
        view.replay();
        assertNotSame(first, player());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertTrue(player().isPlaying());
        assertEquals(0, player().getCurrentPosition());

        MediaPlayer second = player();
        // A later play also releases the player that replay made before starting its own.
        view.play(0, URL);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
    }

    @Test
    public void aSurfaceCreatedAgainResumesWhereTheDestroyedOneWas() throws Exception {
        view.play(1000, URL);
        // Advancing the clock 500 ms moves the position from 1000 to at least 1500, so resuming at
        // the start offset would fail the check below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        int at = player().getCurrentPosition();
        assertTrue(at >= 1500);

        // Destroying the surface releases the player; a new surface gets a fresh one that seeks
        // back to the saved position.
        view.surfaceDestroyed(view.getHolder());
        assertNull(player());
        view.surfaceCreated(view.getHolder());
        assertTrue(player().isPlaying());
        assertEquals(at, player().getCurrentPosition());
    }
}
