/*
 * Checks the text and sound rules with no game running. Localization picks a file by locale, and
 * wrapLines breaks text to a pixel width with its inline markers. SoundPlayer validates its
 * tables, builds its players one call at a time and stops them on disable or suspend.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the texts and the sound player that the jobs rest on. */
public class PartsTest {

  @BeforeClass
  public static void host() throws Exception {
    // Fonts and media players need a running host, so one is started before any test.
    Host.start(240, 320);  // fonts and media need the host
  }

  @Test
  public void localeFallsBackFromCountryToLanguageToDefaultFile() {
    // "es-ES" falls back to the Spanish file, while "fr" and null both end at the default file.
    assertEquals("Pausa", new Localization("es-ES").pauseLabel);
    assertEquals("Pause", new Localization("fr").pauseLabel);
    assertEquals("Pause", new Localization(null).pauseLabel);
  }

  @Test
  public void wrapKeepsCentreMarkerHyphenatesAndRejectsWordsTooWide() {
    Localization strings = new Localization("en");
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // One pixel over the width of "aaaa bbbb-", so two words and a hyphen fit but a third word
    // does not.
    int width = font.stringWidth("aaaa bbbb-") + 1;
    // The centre marker opens each wrapped line, and the first line keeps its trailing space.
    assertArrayEquals(new String[] { "%C%aaaa bbbb ", "%C%cccc" },
                      strings.wrapLines(font, width, new String[] { "%C%aaaa bbbb cccc" }));
    // At a %-% marker a break shows a hyphen; when no break is needed, the marker vanishes and the
    // words join.
    assertArrayEquals(new String[] { "aaaa bbbb-", "cccc" },
                      strings.wrapLines(font, width, new String[] { "aaaa bbbb%-%cccc" }));
    assertArrayEquals(new String[] { "aaaa bbbbcccc" },
                      strings.wrapLines(font, 1000, new String[] { "aaaa bbbb%-%cccc" }));
    // A single word wider than the line cannot wrap, so the result is null.
    assertNull(strings.wrapLines(font, width, new String[] { "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa" }));
    // Only leading %I% markers turn into two spaces each; a later one stays as text.
    assertArrayEquals(new String[] { "  ab %I%cd" },  // only leading markers indent
                      strings.wrapLines(font, 1000, new String[] { "%I%%I%ab %I%cd" }));
  }

  @Test
  public void soundSettingsRejectMismatchedTablesAndMixedAssignment() throws Exception {
    SoundPlayer player = new SoundPlayer();
    String[] files = { "/s0.mid", "/s1.mid" };
    try {
      // One type for two files is rejected, as is mixing -1 with 0.
      player.initSoundSettings(files, new int[] { 0 }, null, null, null);
      fail();
    } catch (IllegalArgumentException e) { }
    try {
      player.initSoundSettings(files, new int[] { 0, -1 }, null, null, null);
      fail();
    } catch (IllegalArgumentException e) { }
    player.initSoundSettings(files, new int[] { 2, 1 }, null, new int[] { 1, 0 }, null);
    assertNull(files[0]);  // a type other than 0, 1 or -1 has no player
    // With types 2 and 1, three initNextSound calls return 1, 1, then 0; type 2 leaves files[0]
    // and players[0] null.
    assertEquals(1, player.initNextSound());
    assertEquals(1, player.initNextSound());
    assertEquals(0, player.initNextSound());
    assertNull(((javax.microedition.media.Player[])Host.get(player, "players"))[0]);
  }

  @Test
  public void withoutLoopCountsAPlayingSoundStopsOnDisableAndSuspend() throws Exception {
    SoundPlayer player = new SoundPlayer();
    player.initSoundSettings(new String[] { "/s0.mid" }, null, null, null, null);
    // Null tables are accepted; the loop runs until initNextSound returns 0.
    while (player.initNextSound() != 0) { }
    Player midi = ((Player[])Host.get(player, "players"))[0];
    player.setSoundsEnabled(true, null);
    player.updatePlayback(0, true);
    assertEquals(0, Host.get(player, "currentIndex"));
    player.resume();
    // Disabling sounds sets currentIndex back to -1 and leaves the MIDI player not STARTED;
    // suspend does the same.
    player.setSoundsEnabled(false, null);
    assertEquals(-1, Host.get(player, "currentIndex"));
    assertNotEquals(Player.STARTED, midi.getState());

    player.setSoundsEnabled(true, null);
    player.updatePlayback(0, true);
    assertEquals(0, Host.get(player, "currentIndex"));
    player.suspend();
    assertEquals(-1, Host.get(player, "currentIndex"));
    assertNotEquals(Player.STARTED, midi.getState());
  }
}
