import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The board that the game jobs run on, through small Z80 programs. */
public class GameLogicTest {

  static MsPacman.GameCanvas canvas;

  @BeforeClass
  public static void host() throws Exception {
    Host.toGame();  // a canvas whose keys reach getKeyMask
    canvas = Host.canvas;
  }

  static GameLogic board(int... program) {
    GameLogic logic = new GameLogic(canvas);
    for (int i = 0; i < program.length; i++) logic.memory[i] = (byte)program[i];
    logic.resetPhase();
    logic.initGame();
    return logic;
  }

  static void step(GameLogic logic) {
    logic.runFrame();
    logic.runCommandLoop();
  }

  @Test
  public void interruptGoesThroughTheVectorOnlyWhileEnabled() {
    GameLogic logic = board(0x31, 0x00, 0x4F,   // ld sp,4F00h
                            0x3E, 0x01, 0xED, 0x47,   // ld a,1; ld i,a
                            0x3E, 0x10, 0xD3, 0x00,   // ld a,10h; out (0),a
                            0xED, 0x5E, 0xFB,   // im 2; ei
                            0x3A, 0x01, 0x4C,   // loop: ld a,(4C01h)
                            0x32, 0x00, 0x50,   // ld (5000h),a
                            0x18, 0xF8);   // jr loop
    logic.memory[0x110] = 0x00;  // vector 0110h -> 0200h
    logic.memory[0x111] = 0x02;
    int[] isr = { 0x21, 0x00, 0x4C, 0x34, 0xFB, 0xED, 0x4D };  // inc (4C00h); ei; reti
    for (int i = 0; i < isr.length; i++) logic.memory[0x200 + i] = (byte)isr[i];
    assertTrue(GameLogic.resetRequested);

    for (int i = 0; i < 3; i++) step(logic);
    assertEquals(0, logic.memory[0x4C00]);
    logic.memory[0x4C01] = 1;  // the program sets the enable latch
    step(logic);
    for (int i = 0; i < 3; i++) step(logic);
    assertEquals(3, logic.memory[0x4C00]);

    logic.initGame();  // power-on: the latch is off again
    logic.resetPhase();
    for (int i = 0; i < 3; i++) step(logic);
    assertEquals(0, logic.memory[0x4C00]);
  }

  @Test
  public void keysStartButtonAndDipSwitchesReachTheProgramAndRomIsReadOnly() {
    GameLogic logic = board(0x3A, 0x00, 0x50, 0x32, 0x00, 0x4C,   // keys -> 4C00h
                            0x3A, 0x40, 0x50, 0x32, 0x01, 0x4C,   // IN1 -> 4C01h
                            0x3A, 0x80, 0x50, 0x32, 0x02, 0x4C,   // DIP -> 4C02h
                            0x32, 0x00, 0x01,   // ld (0100h),a: ROM
                            0x76);   // halt
    canvas.keyPressed(Host.LEFT);
    logic.demoMode = true;
    step(logic);
    canvas.keyReleased(Host.LEFT);
    assertEquals((byte)0xFD, logic.memory[0x4C00]);
    assertEquals(0, logic.memory[0x4C01] & 0x20);
    assertEquals(1, logic.memory[0x4C02] & 3);  // not free play at power-on
    assertEquals(0, logic.memory[0x100]);

    logic.resetPhase();
    logic.demoMode = false;
    logic.dipSwitchUpdateRequested = true;
    step(logic);
    assertEquals((byte)0xFF, logic.memory[0x4C00]);
    assertEquals(0x20, logic.memory[0x4C01] & 0x20);
    assertEquals(0, logic.memory[0x4C02] & 3);  // free play
  }

  @Test
  public void tileAndColourChangesMarkDirtyTilesHoweverMade() {
    GameLogic logic = board(0x3E, 0x41, 0x32, 0x23, 0x41,   // tile 123h
                            0x3E, 0x05, 0x32, 0x56, 0x44,   // colour of tile 56h
                            0x76);
    step(logic);
    for (int i = 0; i < 1024; i++)
      assertEquals("tile " + i, i == 0x123 || i == 0x56, logic.dirtyTiles[i]);

    java.util.Arrays.fill(logic.dirtyTiles, false);
    logic.memory[0x43F7] = 3;  // as the canvas writes score tiles
    step(logic);
    assertTrue(logic.dirtyTiles[0x3F7]);
    assertFalse(logic.dirtyTiles[0x123]);
  }

  @Test
  public void requestBitsTriggerSoundsAndLoopsAreReleased() {
    GameLogic logic = board(0x76);
    logic.memory[0x4EBC] = 0x08;  // sound 2
    logic.memory[0x4EBD] = 0x08;  // sound 10, a loop
    step(logic);
    assertTrue(logic.soundTriggers[2]);
    assertTrue(logic.soundTriggers[10]);
    logic.soundTriggers[2] = logic.soundTriggers[10] = false;
    step(logic);  // still on: no new trigger
    assertFalse(logic.soundTriggers[2] || logic.soundTriggers[10]);

    logic.memory[0x4EBC] = logic.memory[0x4EBD] = 0;
    step(logic);
    assertTrue(logic.soundReleases[10]);
    assertFalse(logic.soundReleases[2]);
  }
}
