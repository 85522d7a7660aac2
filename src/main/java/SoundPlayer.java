/*
 * Plays a list of resource sounds through MIDP media Players, at most one at a time.
 * initSoundSettings must run first; it stores the file names and the optional parallel arrays of
 * types, priorities and loop counts. initNextSound is then called repeatedly, creating one player
 * per call. updatePlayback requests a sound by index and, using types and priorities, decides
 * whether it replaces the sound in currentIndex, waits behind it or is ignored. pendingIndex holds
 * a sound to start when the current one reaches its end through playerUpdate, or when the current
 * one is stopped. enabledFlags and the paused flag gate starting.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements SoundController, PlayerListener {

  /**
   * These arrays are parallel to soundSources. Each may be null; otherwise its length must equal
   * soundSources.length.
   */
  protected String[] soundSources;
  protected int[] soundTypes;
  protected int[] priorities;
  protected int[] loopCounts;

  protected Player[] players;
  /**
   * The index of the sound playing or held for a later restart, or -1 for none.
   */
  protected int currentIndex;
  protected int pendingIndex;
  protected boolean paused = false;

  /**
   * The next index that initNextSound will prepare.
   */
  protected int cursor = 0;
  /**
   * Starts all false, so nothing plays until setSoundsEnabled(true, ...) is called.
   */
  protected boolean[] enabledFlags;


  public int getPlayerCount() {
    return 2;
  }

  public void initSoundSettings(Object soundSource, int[] types, int[] prios,
                                int[] loops, int[] priosDir)
      throws IllegalArgumentException {

    if (!(soundSource instanceof String[]))
      throw new IllegalArgumentException("soundSource is not String array");
    soundSources = (String[]) soundSource;
    soundTypes = types;
    priorities = prios;
    loopCounts = loops;

    if ((soundTypes != null && soundSources.length != soundTypes.length) ||
        (priorities != null && soundSources.length != priorities.length) ||
        (loopCounts != null && soundSources.length != loopCounts.length))
      throw new IllegalArgumentException
        ("initSoundSettings: lengths of arrays do not match");

    players = new Player[soundSources.length];
    enabledFlags = new boolean[soundSources.length];
    currentIndex = -1;
    pendingIndex = -1;

    boolean dynamicPrios = false;
    // Sources of type 0 and type 1 form two groups. -1 marks dynamic priorities, which may not be
    // mixed with 0 or 1. Any other value nulls the source, so initNextSound creates no player for
    // it.
    if (soundTypes != null) {  // test types
      int n1 = 0;
      int n2 = 0;
      for (int i=soundTypes.length-1; i>=0; i--) {
        if (soundTypes[i] == 0) n1++;
        else if (soundTypes[i] == 1) n2++;
        else if (soundTypes[i] == -1) dynamicPrios = true;
        else soundSources[i] = null;  // no player for this index
      }
      if ((n1 > 0 || n2 > 0) && dynamicPrios)
        throw new IllegalArgumentException
          ("initSoundSettings: dynamic assignment not possible");
    }
  }

  public int initNextSound() throws Exception {
    // The cursor advances on every call. A return of 0 means all sources are done; 1 means call
    // again, including for an index without a player.
    int index = cursor++;
    if (index >= soundSources.length) return 0;
    String fname = soundSources[index];
    if (fname == null) return 1;

    // The type is the text from the last '.' onward, lowercased, so "/bg.MID" maps to audio/midi.
    int n = fname.lastIndexOf('.');
    String typ = fname.substring(n).toLowerCase();

    String mime;
    if (typ.equals(".mid"))
      mime = "audio/midi";
    else if (typ.equals(".mmf") || typ.equals(".spf"))
      mime = "application/x-smaf-phrase";
    else if (typ.equals(".mp3"))
      mime = "audio/mpeg";
    else if (typ.equals(".amr"))
      mime = "audio/amr";
    else if (typ.equals(".wav"))
      mime = "audio/wav";
    else if (typ.equals(".awb"))
      mime = "audio/amr-wb";
    else {
      throw new Exception("initNextSound: Unsupported sound type: " + typ);
    }

    players[index] =
      Manager.createPlayer(getClass().getResourceAsStream(fname), mime);
    // A loop count of 0 means endless (-1), counts above 1 are set as given, and 1 keeps the
    // single play.
    if (loopCounts != null) {
      if (loopCounts[index] == 0)
        players[index].setLoopCount(-1);
      else if (loopCounts[index] > 1)
        players[index].setLoopCount(loopCounts[index]);
    }
    // Only single-play sounds get the listener, so only the end of one of them can start a pending
    // sound.
    if (loopCounts == null || loopCounts[index] == 1)
      players[index].addPlayerListener(this);

    return 1;
  }

  public void playerUpdate(Player player, String event, Object data) {
    try {
      // When a sound ends, its resources are freed and any queued sound becomes current.
      if (event == PlayerListener.END_OF_MEDIA) {
        player.deallocate();
        currentIndex = -1;
        if (pendingIndex != -1) {
          players[pendingIndex].start();
          currentIndex = pendingIndex;
          pendingIndex = -1;
        }
      }
    }
    catch (Exception ex) { }
  }


  public void updatePlayback(int index, boolean visibility) {
    if (paused) return;
    if (players[index] == null) return;
    try {
      // A repeated request for the current sound leaves it alone if it is started and visibility
      // is false. Otherwise a started one is deallocated first, and the sound is started again
      // when enabled.
      if (currentIndex == index) {
        if (players[index].getState() == Player.STARTED) {
          if (!visibility) return;
          players[index].deallocate();
        }
        if (enabledFlags[index]) players[index].start();
        return;
      }
      if (currentIndex != -1) {
        // Without types, every sound is in one group. Across groups, a type 1 request made while
        // another sound is current is only queued. Within a group, a lower priority never
        // interrupts a started sound.
        boolean samePlayer =
          soundTypes == null || soundTypes[currentIndex] == soundTypes[index];
        if (!samePlayer && soundTypes[index] == 1) {
          pendingIndex = index;
          return;
        }
        else if (samePlayer && players[currentIndex].getState()
                 == Player.STARTED) {
          // a request with lower priority does not interrupt
          if (priorities != null
              && priorities[index] < priorities[currentIndex])
            return;
        }
        // A type 0 request pushes the current sound from the other group into pendingIndex, so it
        // resumes when this one ends. For example, if type 1 is playing and type 0 is requested,
        // type 0 starts and type 1 waits.
        if (!samePlayer && soundTypes[index] == 0)
          pendingIndex = currentIndex;
        players[currentIndex].deallocate();
        currentIndex = -1;
      }
      // A disabled endless sound is still recorded as current, so that enabling or resume can
      // start it later.
      if (enabledFlags[index]) {
        players[index].start();
        currentIndex = index;
      }
      else if (loopCounts != null && loopCounts[index] == 0)
        currentIndex = index;
    }
    catch (MediaException ex1) {
      // A player that fails to start is deallocated.
      players[index].deallocate();
    }
    catch (Exception e) { }
  }


  public void setSoundsEnabled(boolean enabled, int[] indices) {
    // Null indices means every sound; out-of-range indices and indices without a player are
    // ignored.
    if (indices == null)
      for (int i=players.length-1; i>=0; i--)
        enabledFlags[i] = enabled;
    else
      for (int i=indices.length-1; i>=0; i--) {
        if (indices[i] >= 0 && indices[i] < players.length &&
            players[indices[i]] != null)
          enabledFlags[indices[i]] = enabled;
      }

    boolean isFound = false;
    // Enabling a set that contains the current sound restarts it, which playCurrent does only for
    // endless loops.
    if (enabled && !paused && currentIndex != -1) {
      if (indices != null)
        for (int j=indices.length-1; j>=0; j--) {
          if (indices[j] == currentIndex) { isFound = true; break; }
        }
      else isFound = true;
      if (isFound) playCurrent();
    }
    isFound = false;
    if (!enabled && currentIndex != -1) {
      if (indices != null)
        for (int j=indices.length-1; j>=0; j--) {
          if (indices[j] == currentIndex) { isFound = true; break; }
        }
      else isFound = true;
      if (isFound) {
        try {
          // Disabling the current sound frees a finite one and promotes the pending sound. An
          // endless loop is only stopped and stays current.
          if (loopCounts == null || loopCounts[currentIndex] != 0) {
            players[currentIndex].deallocate();
            currentIndex = pendingIndex;
            pendingIndex = -1;
          }
          else
            players[currentIndex].stop();
        }
        catch (Exception e) { }
      }
    }
  }


  /**
   * While paused, updatePlayback ignores all requests, and the current sound is handled as in
   * disabling.
   */
  public void suspend() {
    paused = true;
    if (currentIndex == -1) return;
    try {
      if (loopCounts != null && loopCounts[currentIndex] == 0)
        players[currentIndex].stop();
      else {
        players[currentIndex].deallocate();
        currentIndex = pendingIndex;
        pendingIndex = -1;
      }
    }
    catch (Exception ex) { }
  }


  public void resume() {
    paused = false;
    if (currentIndex == -1) return;
    if (enabledFlags[currentIndex]) playCurrent();
  }


  /**
   * Only endless sounds stay current after being stopped, so only they are restarted; any other
   * current sound is left as it is.
   */
  private void playCurrent() {
    if (loopCounts == null || loopCounts[currentIndex] != 0) return;
    try {
      players[currentIndex].start();
    }
    catch (Exception e) { }
  }


  /**
   * Frees every player's resources but keeps the Player objects; enabledFlags are kept as well.
   */
  public void releaseAll() {
    currentIndex = -1;
    pendingIndex = -1;
    for (int i=players.length-1; i>=0; i--) {
      if (players[i] != null) {
        try {
          players[i].deallocate();
        }
        catch (Exception e) { }
      }
    }
    paused = false;
  }


  /**
   * Invalid or player-less indices are ignored. The indices are cleared only if deallocate does
   * not throw.
   */
  public void releaseSound(int index) {
    if (index < 0 || index >= players.length || players[index] == null) return;
    try {
      players[index].deallocate();
      if (currentIndex == index)
        currentIndex = -1;
      if (pendingIndex == index)
        pendingIndex = -1;
    }
    catch (Exception e) { }
  }
}
