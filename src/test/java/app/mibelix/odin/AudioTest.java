/*
 * Drives SelahNative's audio calls against Robolectric's fake MediaPlayer. Virtual time on the
 * main looper moves the clip through preparing, playing and ending. State is read back by
 * unpacking audioPoll's bytes, and the speed-recording shadow shows which rate actually reached
 * the player.
 */
package app.mibelix.odin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = AudioTest.SpeedPlayer.class)
public class AudioTest extends AppTest {
  /** Robolectric's player keeps no playback speed; this one records the last speed set. */
  @Implements(MediaPlayer.class)
  public static class SpeedPlayer extends ShadowMediaPlayer {
    /**
     * Static and never reset, so it holds the last speed given to any player in the run.
     */
    static float speed;

    @Implementation
    protected PlaybackParams getPlaybackParams() {
      // Gives a fresh PlaybackParams each time, so a speed set earlier is never read back from
      // here.
      return new PlaybackParams();
    }

    @Implementation
    protected void setPlaybackParams(PlaybackParams params) {
      speed = params.getSpeed();
    }
  }

  static final String URL = "http://localhost/talk.mp3";

  /** "generation state position duration error" of audioPoll. */
  static String poll() {
    // Layout of the bytes read below: an 8-byte generation, a 4-byte state, two 8-byte doubles for
    // position and duration, then UTF-8 error text starting at offset 28 (8+4+8+8).
    byte[] r = SelahNative.audioPoll();
    if (r == null) return null;
    ByteBuffer b = ByteBuffer.wrap(r);
    return b.getLong() + " " + b.getInt() + " " + b.getDouble() + " " + b.getDouble() + " "
      + new String(r, 28, r.length - 28, StandardCharsets.UTF_8);
  }

  static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  @Test
  public void loadPlayPauseSeekRateEndAndStop() {
    // Registers a 10000 ms clip with a 100 ms preparation delay for this URL, so the player is
    // ready only after advancing 100 ms.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(10000, 100));
    assertTrue(SelahNative.audioLoad(URL.getBytes(), 2, 3.0, true, 7));
    // Arguments are URL, start 2.0, rate 3.0, autoplay and generation 7. Before preparing, the
    // test expects state 1 at the start position with duration 0. After 100 ms it expects state 2
    // with a 10 s duration, and the rate of 3.0 appears as a speed of 2.5.
    assertEquals("7 1 2.0 0.0 ", poll());
    advance(100);
    assertEquals("7 2 2.0 10.0 ", poll());
    assertEquals(2.5f, SpeedPlayer.speed, 0);
    advance(1000);
    SelahNative.audioPause();
    // After 1000 ms of play the position is 3.0 (2.0 + 1.0), not 2.0 + 2.5: the shadow's clock
    // follows elapsed time and ignores speed.
    assertEquals("7 3 3.0 10.0 ", poll());
    SelahNative.audioSeek(9.5);
    SelahNative.audioSetRate(0.1);
    // A rate set while paused reaches the player only at the next play, where the 0.1 asked for
    // arrives as 0.5.
    assertEquals(2.5f, SpeedPlayer.speed, 0);
    advance(0);
    assertEquals("7 3 9.5 10.0 ", poll());
    SelahNative.audioPlay();
    assertEquals("7 2 9.5 10.0 ", poll());
    assertEquals(0.5f, SpeedPlayer.speed, 0);
    advance(600);
    // From 9.5 s, 0.5 s of the clip remain, and 600 ms pass, so playback ends: state 4 at the full
    // 10.0.
    assertEquals("7 4 10.0 10.0 ", poll());
    SelahNative.audioStop();
    // After stop there is no state left to report, so poll gives null.
    assertNull(poll());
  }

  @Test
  public void refusedOrUnknownMediaReportsTheErrorState() {
    assertFalse(SelahNative.audioLoad("https://example.com/a.mp3".getBytes(), 0, 1, true, 2));
    // The https URL is refused before any player is made, and poll reports state 5 with that
    // message. The unregistered localhost URL fails at the player, so only the prefix is checked.
    assertEquals("2 5 0.0 0.0 Unsupported audio URL.", poll());
    assertFalse(SelahNative.audioLoad("http://localhost/none.mp3".getBytes(), 0, 1, true, 3));
    assertTrue(poll().startsWith("3 5 0.0 0.0 "));
  }
}
