import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host with the project's JAD, as the README's
 * start command does, and reads the canvas's state. Record stores are files in a home folder of
 * the test JVM's own, so a second start sees what the first one saved.
 */
class Host {

  static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

  static MsPacman midlet;
  static MsPacman.GameCanvas canvas;

  static {
    try {
      System.setProperty("user.home", Files.createTempDirectory("home").toString());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  static MsPacman.GameCanvas start(int width, int height) throws Exception {
    Headless.main(new String[] { "--rms", "file", "--resizableDevice", "" + width, "" + height,
                                 "--appclassloader", "system", "--propertiesjad", "game.jad",
                                 "MsPacman" });
    waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MsPacman
            && MIDletBridge.getCurrentMIDlet() != midlet
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
    midlet = (MsPacman)MIDletBridge.getCurrentMIDlet();
    canvas = (MsPacman.GameCanvas)Display.getDisplay(midlet).getCurrent();
    return canvas;
  }

  /** Starts at 240x320, picks the preselected language and waits for the title. */
  static MsPacman.GameCanvas toTitle() throws Exception {
    start(240, 320);
    waitFor(() -> (Integer)get("state") == 3);
    press(FIRE);
    waitFor(() -> (Boolean)get("gameStarted") && (Long)get("timeRemaining") > 0);
    return canvas;
  }

  /** From the title, FIRE starts a game; waits until the ready text is gone. */
  static GameLogic toGame() throws Exception {
    toTitle();
    press(FIRE);
    GameLogic logic = logic();
    waitFor(() -> canvas.inGame && logic.memory[0x4252] != 'R');
    return logic;
  }

  static GameLogic logic() {
    return (GameLogic)get("logic");
  }

  static void press(int keyCode) {
    canvas.keyPressed(keyCode);
    canvas.keyReleased(keyCode);
  }

  static Object get(String name) {
    return get(canvas, name);
  }

  static Object get(Object o, String name) {
    try {
      Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  static void waitFor(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 1200; i++) {
      if (condition.getAsBoolean()) return;
      Thread.sleep(50);
    }
    throw new AssertionError("timed out");
  }

  /** What the canvas paints now, as RGB pixels. */
  static int[] screen() {
    Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
    canvas.paint(image.getGraphics());
    int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
    image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
    return rgb;
  }

  static boolean shows(int rgb) {
    for (int pixel : screen())
      if ((pixel & 0xFFFFFF) == rgb) return true;
    return false;
  }
}
