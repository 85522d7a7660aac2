/*
 * Each test starts from Host.toGame, which picks the language, starts a game from the title and
 * waits until the ready text has left tile 0x4252. The tests then drive the canvas with key events
 * or MIDlet calls. They check the board's memory, canvas fields read by reflection, and colours
 * found in a fresh paint of the canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Jobs 3 to 6 and 8, in a game started from the title. */
public class GameTest {

  GameLogic logic;

  @Before
  public void game() throws Exception {
    logic = Host.toGame();
  }

  /**
   * Low byte from 0x4E80 and high byte from 0x4E81, each masked so a byte above 0x7F does not
   * sign-extend; 0x20 and 0x01 give 0x0120.
   */
  int score() {
    return (logic.memory[0x4E80] & 0xFF) | (logic.memory[0x4E81] & 0xFF) << 8;
  }

  @Test
  public void fireOnTheTitleStartsAGame() {
    // Both bytes read 3 once play is under way; the restart test below expects 0x4E14 back at 0
    // after a reset.
    assertEquals(3, logic.memory[0x4E00]);
    assertEquals(3, logic.memory[0x4E14]);
    Localization strings = (Localization)Host.get("strings");
    assertEquals(strings.pauseLabel, ((Command)((java.util.Vector)Host.get("commandList"))
                                   .firstElement()).getLabel());  // Pause
  }

  @Test
  public void keysSteerThePlayerAndItsTilesAreDrawn() throws Exception {
    // Nothing is held yet, so after this pause the score must still be 0.
    Thread.sleep(300);
    assertEquals(0, score());
    Host.canvas.keyPressed(MsPacman.GameCanvas.KEY_NUM4);
    Host.waitFor(() -> score() >= 0x20);
    // After the release it waits 200 ms for the last moves to settle, then the score must not
    // change for 500 ms.
    Host.canvas.keyReleased(MsPacman.GameCanvas.KEY_NUM4);  // the player stops
    Thread.sleep(200);
    int score = score();
    Thread.sleep(500);
    assertEquals(score, score());
    assertTrue(Host.shows(0xFFFF00));  // the player
    assertTrue(Host.shows(0x00FFDE));  // the walls
  }

  @Test
  public void dotSoundPlaysThroughTheSoundPlayer() throws Exception {
    SoundPlayer sounds = (SoundPlayer)Host.get("soundPlayer");
    Host.canvas.keyPressed(Host.LEFT);
    // Sound 2 is bit 3 of 0x4EBC, so player 2 starting shows the request reached the sound player;
    // by then the bit reads clear.
    Host.waitFor(() -> ((Player[])Host.get(sounds, "players"))[2].getState() == Player.STARTED);
    Host.canvas.keyReleased(Host.LEFT);
    assertEquals(0, logic.memory[0x4EBC] & 0x08);
  }

  @Test
  public void pauseKeyHidingAndPauseAppPauseResumeGoesOn() throws Exception {
    Host.press(Host.LEFT_SOFT);  // Pause
    Host.waitFor(() -> (Boolean)Host.get("paused"));
    assertTrue(Host.shows(0xFFFFFF));  // the pause word
    Host.press(Host.LEFT_SOFT);  // Resume
    assertFalse((Boolean)Host.get("paused"));
    // Hiding the canvas pauses a running game, just as the Pause soft key does.
    Host.canvas.hideNotify();
    assertTrue((Boolean)Host.get("paused"));
    Host.press(Host.LEFT_SOFT);
    Host.midlet.pauseApp();
    assertTrue((Boolean)Host.get("paused"));
    Host.press(Host.LEFT_SOFT);
    // After a resume, startApp still leaves the game paused, which the wait confirms.
    Host.midlet.startApp();
    Host.waitFor(() -> (Boolean)Host.get("paused"));
  }

  @Test
  public void restartPromptNoReturnsYesResetsTheBoard() throws Exception {
    Host.press(Host.RIGHT_SOFT);
    Host.waitFor(() -> (Integer)Host.get("state") == 1);
    // Five DOWN presses from item 0 reach the restart item; FIRE opens its prompt, state 4.
    for (int i = 0; i < 5; i++) Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    assertEquals(4, Host.get("state"));
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);  // No
    assertEquals(1, Host.get("state"));
    for (int i = 0; i < 5; i++) Host.press(Host.DOWN);
    Host.press(Host.FIRE);
    Host.press(Host.FIRE);  // Yes
    // A running title shows as timeRemaining above 0, as in Host.toTitle.
    Host.waitFor(() -> (Long)Host.get("timeRemaining") > 0);
    assertFalse(Host.canvas.inGame);
    assertEquals(0, logic.memory[0x4E14]);
  }
}
