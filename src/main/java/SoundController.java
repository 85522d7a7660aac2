/**
 * Plays the game's indexed sounds; the canvas drives its sound player through these calls.
 */
public interface SoundController {

  public int getPlayerCount();

  public void initSoundSettings(Object soundSource, int[] types, int[] prios,
                                int[] loops, int[] priosDir)
      throws IllegalArgumentException;

  public int initNextSound() throws Exception;

  public void updatePlayback(int index, boolean visibility);

  public void setSoundsEnabled(boolean enabled, int[] indices);

  public void suspend();

  public void resume();

  public void releaseAll();

  public void releaseSound(int index);
}
