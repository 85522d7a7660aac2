import com.codingrodent.microprocessor.IBaseDevice;
import com.codingrodent.microprocessor.IMemory;
import com.codingrodent.microprocessor.Z80.CPUConstants.RegisterNames;
import com.codingrodent.microprocessor.Z80.Z80Core;

/**
 * The arcade board the game runs on: a Z80 at 3.072 MHz, IM 2 interrupts and one VBLANK a frame
 * at 60 Hz.
 *
 * Memory map, all of it kept in memory:
 *   0x0000-0x3FFF  ROM (rom0.bin), read-only to the CPU
 *   0x4000-0x43FF  tile codes
 *   0x4400-0x47FF  tile colours
 *   0x4800-0x4FFF  RAM, with the actor code/colour pairs at 0x4FF2-0x4FFF
 *   0x5000         read: IN0, the key byte from getKeyMask (active low: bit 0 up, 1 left,
 *                  2 right, 3 down); write: bit 0 is the interrupt enable latch
 *   0x5040         read: IN1, bit 5 the start button (active low)
 *   0x5062-0x506F  actor x/y pairs
 *   0x5080         read: DIP switches, bits 0-1 the coinage (0 free play, 1 one coin one credit)
 *   0x8000-0x9FFF  ROM (rom1.bin), read-only to the CPU
 * I/O port 0 takes the IM 2 vector byte (OUT (0),A).
 *
 * Sound requests: sound n is bit (n + 1) & 7 of 0x4EBC + ((n + 1) >> 3), so sound 2 is bit 3 of
 * 0x4EBC and the loops 10-16 are bits 3-7 of 0x4EBD and bits 0-1 of 0x4EBE.
 */
public class GameLogic implements IMemory, IBaseDevice {

  /** Board frames one runFrame/runCommandLoop step covers */
  public static int frameSkip = 1;
  /** Set by resetPhase; the canvas shows the title and clears it */
  public static boolean resetRequested = false;

  public byte[] memory = new byte[0x10000];
  public boolean[] dirtyTiles = new boolean[1024];
  public boolean[] soundTriggers = new boolean[17];
  public boolean[] soundReleases = new boolean[17];
  /** Holds the start button */
  public boolean demoMode = false;
  /** Sets the DIP switches to free play at the next frame */
  public boolean dipSwitchUpdateRequested = false;

  private static final int CYCLES_PER_FRAME = 3072000 / 60;
  private static final int DIP_POWER_ON = 0xFD;  // one coin one credit
  private static final int DIP_FREE_PLAY = 0xFC;

  private final MsPacman.GameCanvas canvas;
  private final Z80Core cpu;

  private int keys = 0xFF;  // inputs latched at the start of a frame
  private int start = 0xFF;
  private int dipSwitches = DIP_POWER_ON;
  private int interruptEnable = 0;
  private int vector = 0;
  private int soundBits = 0;  // request bits seen at the last scan
  private final byte[] shownTiles = new byte[0x800];  // tiles and colours at the last scan


  public GameLogic(MsPacman.GameCanvas canvas) {
    this.canvas = canvas;
    cpu = new Z80Core(this, this);
  }


  public int readByte(int address) {
    switch (address) {
      case 0x5000: return keys;
      case 0x5040: return start;
      case 0x5080: return dipSwitches;
      default: return memory[address & 0xFFFF] & 0xFF;
    }
  }

  public int readWord(int address) {
    return readByte(address) | (readByte((address + 1) & 0xFFFF) << 8);
  }

  public void writeByte(int address, int data) {
    address &= 0xFFFF;
    if (address < 0x4000 || (address >= 0x8000 && address < 0xA000)) return;  // ROM
    if (address == 0x5000) interruptEnable = data & 1;
    else memory[address] = (byte)data;
  }

  public void writeWord(int address, int data) {
    writeByte(address, data);
    writeByte(address + 1, data >> 8);
  }

  public void IOWrite(int address, int data) {
    if ((address & 0xFF) == 0) vector = data & 0xFF;
  }


  /**
   * Latches the inputs, delivers the VBLANK interrupt of each frame the step covers and runs its
   * routine until it returns, then scans the sound requests.
   */
  public void runFrame() {
    if (dipSwitchUpdateRequested) {
      dipSwitches = DIP_FREE_PLAY;
      dipSwitchUpdateRequested = false;
    }
    keys = canvas.getKeyMask();
    start = demoMode ? 0xDF : 0xFF;

    cpu.resetTStates();
    long limit = (long)frameSkip * CYCLES_PER_FRAME;
    for (int i = 0; i < frameSkip && interruptEnable != 0; i++) {
      int sp = (cpu.getSP() - 2) & 0xFFFF;
      int pc = cpu.getProgramCounter() + (cpu.getHalt() ? 1 : 0);
      writeWord(sp, pc);
      cpu.setRegisterValue(RegisterNames.SP, sp);
      cpu.setProgramCounter(readWord((cpu.getRegisterValue(RegisterNames.I) << 8) | vector));
      // The routine has returned once the pushed address is popped again.
      while (cpu.getSP() <= sp && cpu.getTStates() < limit)
        cpu.executeOneInstruction();
    }

    int bits = (memory[0x4EBC] & 0xFF) | ((memory[0x4EBD] & 0xFF) << 8) |
      ((memory[0x4EBE] & 0xFF) << 16);
    for (int n = 0; n < 17; n++) {
      int mask = 1 << (n + 1);
      if ((bits & mask) != 0 && (soundBits & mask) == 0) soundTriggers[n] = true;
      else if (n >= 10 && (bits & mask) == 0 && (soundBits & mask) != 0) soundReleases[n] = true;
    }
    soundBits = bits;
  }


  /**
   * Runs the program's main loop for the rest of the step, or until it halts to wait for the
   * next interrupt, then marks the tiles whose code or colour changed.
   */
  public void runCommandLoop() {
    long limit = (long)frameSkip * CYCLES_PER_FRAME;
    while (cpu.getTStates() < limit && !cpu.getHalt())
      cpu.executeOneInstruction();

    for (int i = 0; i < 0x800; i++) {
      if (memory[0x4000 + i] != shownTiles[i]) {
        shownTiles[i] = memory[0x4000 + i];
        dirtyTiles[i & 0x3FF] = true;
      }
    }
  }


  public void resetPhase() {
    cpu.reset();
    resetRequested = true;
  }


  /**
   * Power-on state: RAM, tiles, colours and registers cleared, interrupts off, DIP switches not
   * on free play. The ROM areas keep what the canvas loaded.
   */
  public void initGame() {
    for (int i = 0x4000; i < 0x5100; i++) memory[i] = 0;
    interruptEnable = 0;
    vector = 0;
    dipSwitches = DIP_POWER_ON;
    dipSwitchUpdateRequested = false;
    soundBits = 0;
  }
}
