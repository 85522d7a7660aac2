/*
 * Each test starts at the title through Host.toTitle and steers with key presses. It checks the
 * canvas's state, menuIndex and scrollPos fields, the save bytes and the record store. State 0 is
 * the title, 1 the menu, 2 an info page and 5 the exit prompt.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 5 (the sound toggle), 7 (menu and info pages) and 9 (exit prompt), from the title. */
public class MenuTest {

  @Before
  public void title() throws Exception {
    Host.toTitle();
  }

  @Test
  public void starTogglesTheSoundLineAndSavesIt() throws Exception {
    // A single star press sets save byte 1 and writes it to record 1 of "MP" at once; a second
    // press clears it.
    Host.press(MsPacman.GameCanvas.KEY_STAR);
    assertEquals(1, ((byte[])Host.get("saveData"))[1]);
    RecordStore rs = RecordStore.openRecordStore("MP", false);
    assertEquals(1, rs.getRecord(1)[1]);
    rs.closeRecordStore();
    Localization strings = (Localization)Host.get("strings");
    assertEquals("Sound off", strings.soundOffText);
    Host.press(MsPacman.GameCanvas.KEY_STAR);
    assertEquals(0, ((byte[])Host.get("saveData"))[1]);
  }

  @Test
  public void menuOpensInfoPagesThatScrollAndBackReturns() throws Exception {
    Host.press(Host.RIGHT_SOFT);
    Host.waitFor(() -> (Integer)Host.get("state") == 1);
    // UP from item 0 wraps to 6 and DOWN wraps back to 0, which proves seven items.
    Host.press(Host.UP);  // seven items, wrapping
    assertEquals(6, Host.get("menuIndex"));
    Host.press(Host.DOWN);
    assertEquals(0, Host.get("menuIndex"));
    Host.press(Host.FIRE);
    assertEquals(2, Host.get("state"));
    // Scrolling goes on only while DOWN is held; after the release scrollPos must stay put for 300
    // ms.
    Host.canvas.keyPressed(Host.DOWN);
    Host.waitFor(() -> (Integer)Host.get("scrollPos") > 20);
    Host.canvas.keyReleased(Host.DOWN);
    int pos = (Integer)Host.get("scrollPos");
    Thread.sleep(300);
    assertEquals(pos, Host.get("scrollPos"));
    Host.canvas.keyPressed(Host.UP);
    Host.waitFor(() -> (Integer)Host.get("scrollPos") == 0);
    Host.canvas.keyReleased(Host.UP);
    // LEFT_SOFT steps back one level each time, page to menu to title, and leaving the menu does
    // not leave the game paused.
    Host.press(Host.LEFT_SOFT);  // Back to the menu, then out of it
    assertEquals(1, Host.get("state"));
    Host.press(Host.LEFT_SOFT);
    assertEquals(0, Host.get("state"));
    assertFalse((Boolean)Host.get("paused"));
  }

  @Test
  public void exitPromptNoGoesBackYesEnds() throws Exception {
    Host.press(Host.RIGHT_SOFT);
    Host.waitFor(() -> (Integer)Host.get("state") == 1);
    // UP wraps to item 6, the exit item.
    Host.press(Host.UP);
    Host.press(Host.FIRE);  // item 6
    Host.waitFor(() -> (Integer)Host.get("state") == 5);
    Host.press(Host.DOWN);
    Host.press(Host.FIRE);  // No
    assertEquals(1, Host.get("state"));
    // The first press leaves the menu; at the title the same soft key opens the exit prompt.
    Host.press(Host.LEFT_SOFT);
    Host.press(Host.LEFT_SOFT);  // Exit soft key
    Host.waitFor(() -> (Integer)Host.get("state") == 5);
    Host.press(Host.FIRE);  // Yes
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MsPacman);
  }
}
