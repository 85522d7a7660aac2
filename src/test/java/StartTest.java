/*
 * Each test starts the MIDlet through Host.start at a set screen size and waits for state 3, the
 * language list. It follows the loading bar, splash and title by polling canvas fields read by
 * reflection. It checks painted colours, the language choice, the layout chosen for each height
 * and the title's centring.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 1 and 2 (start, language), the layouts of job 4 and the early exit of job 9. */
public class StartTest {

  @Test
  public void loadingBarSplashThenTitle() throws Exception {
    Host.start(240, 320);
    Host.waitFor(() -> (Integer)Host.get("state") == 3);
    Host.press(Host.FIRE);
    // While loading, loadProgress is above 0 and the bar is painted white; it becomes -1 when
    // loading is done.
    Host.waitFor(() -> (Integer)Host.get("loadProgress") > 0);
    assertTrue(Host.shows(0xFFFFFF));  // the bar
    Host.waitFor(() -> (Integer)Host.get("loadProgress") == -1);
    // The splash comes between loading and the title, so gameStarted is still false at first.
    assertFalse((Boolean)Host.get("gameStarted"));
    Host.waitFor(() -> (Boolean)Host.get("gameStarted"));
    assertTrue((Long)Host.get("timeRemaining") > 0);
    // The red text blinks, so a single paint may miss it; waitFor repaints until it shows.
    Host.waitFor(() -> Host.shows(0xFF0000));  // the blinking "press start"
    Localization strings = (Localization)Host.get("strings");
    assertEquals("Press start", strings.pressStartText);
  }

  @Test
  public void languageListWrapsPicksAndIsRememberedNextTime() throws Exception {
    Host.start(240, 320);
    Host.waitFor(() -> (Integer)Host.get("state") == 3);
    assertArrayEquals(new String[] { "English", "Espa\u00f1ol" },
                      (String[])Host.get("languageNames"));
    // UP from 0 wraps to 1; two DOWN presses go 1 to 0 to 1.
    Host.press(Host.UP);  // wraps from the first to the last
    assertEquals(1, Host.get("menuIndex"));
    Host.press(Host.DOWN);
    Host.press(Host.DOWN);
    assertEquals(1, Host.get("menuIndex"));
    Host.press(Host.FIRE);
    Host.waitFor(() -> Host.get("strings") != null);
    assertEquals("Pausa", ((Localization)Host.get("strings")).pauseLabel);
    // Save byte 8 holds the chosen language index.
    assertEquals(1, ((byte[])Host.get("saveData"))[8]);

    // Host keeps one home folder per JVM, so the second start reads the saved index and preselects
    // item 1.
    Host.start(240, 320);
    Host.waitFor(() -> (Integer)Host.get("state") == 3);
    assertEquals(1, Host.get("menuIndex"));
  }

  @Test
  public void exitBeforeTheTitleEndsAtOnce() throws Exception {
    Host.start(240, 320);
    Host.waitFor(() -> (Integer)Host.get("state") == 3);
    Host.press(Host.FIRE);
    Host.waitFor(() -> (Integer)Host.get("loadProgress") == -1);
    // LEFT_SOFT after loading but before the title ends the MIDlet at once, with no prompt.
    Host.press(Host.LEFT_SOFT);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MsPacman);
  }

  @Test
  public void screenHeightPicksTheLayout() throws Exception {
    // Heights 320, 300 and 270 at width 240 give layoutMode 0, 1 and 2.
    int[] heights = { 320, 300, 270 };
    for (int layout = 0; layout < 3; layout++) {
      Host.start(240, heights[layout]);
      Host.waitFor(() -> (Integer)Host.get("state") == 3);
      Host.press(Host.FIRE);
      Host.waitFor(() -> (Integer)Host.get("loadProgress") == -1);
      assertEquals(layout, Host.get("layoutMode"));
    }
  }

  @Test
  public void titleIsCentredOnAWiderScreen() throws Exception {
    Host.start(280, 320);
    Host.waitFor(() -> (Integer)Host.get("state") == 3);
    Host.press(Host.FIRE);
    Host.waitFor(() -> (Boolean)Host.get("gameStarted") && Host.shows(0xFF0000));
    int[] rgb = Host.screen();
    // Left starts at the width and right at 0, so each red pixel narrows them; i % 280 is the
    // pixel's column.
    int left = 280, right = 0;
    for (int i = 0; i < rgb.length; i++)
      if ((rgb[i] & 0xFFFFFF) == 0xFF0000) {  // the "press start" line
        left = Math.min(left, i % 280);
        right = Math.max(right, i % 280);
      }
    // The midpoint of the red line must fall within 2 pixels of column 140, half of 280.
    assertEquals(140, (left + right) / 2, 2);
  }
}
