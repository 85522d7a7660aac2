/*
 * One whole game is played with LEFT held, then the high score it set is checked in the canvas, in
 * record store "MP" and in the next game's memory.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 10 (high score) and 11 (after a game), through a whole game. */
public class HighScoreTest {

  @Test
  public void newHighScoreBlinksIsSavedShownAndWrittenBackIntoTheNextGame() throws Exception {
    GameLogic logic = Host.toGame();
    Host.canvas.keyPressed(Host.LEFT);
    Host.waitFor(() -> logic.memory[0x4E80] != 0);
    Host.canvas.keyReleased(Host.LEFT);
    Thread.sleep(200);
    int score = logic.memory[0x4E80] & 0xFF;  // BCD, two digits
    Host.waitFor(() -> !Host.canvas.inGame);
    assertTrue((Integer)Host.get("highScoreMs") > 0);
    Host.waitFor(() -> Host.shows(0xFFFF00) && (Integer)Host.get("highScoreMs") > 0);
    // Decodes the two BCD digits, so 0x25 gives 2 * 10 + 5 = 25, the value record 1 holds at byte
    // 2.
    int saved = (score >> 4) * 10 + (score & 15);
    RecordStore rs = RecordStore.openRecordStore("MP", false);
    assertEquals(saved, rs.getRecord(1)[2]);
    rs.closeRecordStore();

    Host.waitFor(() -> (Integer)Host.get("highScoreMs") <= 0);
    Host.press(Host.FIRE);  // after a game: the title again
    Host.waitFor(() -> (Long)Host.get("timeRemaining") > 0);
    assertEquals(saved, ((byte[])Host.get("saveData"))[2]);
    Host.press(Host.FIRE);
    Host.waitFor(() -> Host.canvas.inGame);
    // The next game gets the saved score back as the same BCD byte at 0x4E88.
    assertEquals(score, logic.memory[0x4E88] & 0xFF);
  }
}
