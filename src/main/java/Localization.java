/*
 * Loads the game's user-interface strings for a locale and wraps page text to a pixel width. The
 * constructor parses a locale such as "de-at" into a language and a country. It opens the most
 * specific resource it finds among "/local_de_at.dat", "/local_de.dat" and "/local.dat", and reads
 * a fixed sequence of modified-UTF-8 strings into the public fields, splitting multi-line entries
 * at '\n'. Once a Font is known, wrapAllLines rewrites the five page texts in place through
 * wrapLines, which breaks lines at spaces and hyphenation markers using the font's measured
 * widths.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public class Localization {

  protected int mode = 0;  // only mode 0 wraps lines

  protected String language;
  protected String country;
  /**
   * A flat array of pairs: each even index holds a language code and the next index holds its
   * display name in that language.
   */
  protected static final String[] languageNames =
    { "cs", "\u010ce\u0161tina",
      "da", "Dansk",
      "de", "Deutsch",
      "en", "English",
      "es", "Espa\u00f1ol",
      "fr", "Fran\u00e7ais",
      "it", "Italiano",
      "nl", "Nederlands"
    };


  public static String languageName(String lang) {
    // Starting at length-2 and stepping by 2 compares only the code entries, so an unknown code,
    // or null, returns null.
    for (int i=languageNames.length-2; i>=0; i-=2) {
      if (languageNames[i].equals(lang))
        return languageNames[i+1];
    }
    return null;
  }


  public String appName;
  public String pauseLabel;
  public String resumeLabel;
  public String exitLabel;
  public String pressStartText;
  public String backLabel;
  public String menuLabel;

  public String highScoreTitle;
  public String newHighScoreText;
  public String menuTitle;
  public String pauseText;
  public String pageItem0;
  public String pageItem1;
  public String pageItem2;
  public String pageItem3;
  public String pageItem4;
  public String newGameItem;
  public String exitItem;

  public String restartItem;
  public String yesLabel;
  public String noLabel;

  public String[] restartPromptLines;
  public String[] exitPromptLines;
  public String soundOnText;
  public String soundOffText;

  public String[][] pageLines = new String[5][];


  /**
   * The first loop counts separators to size the array and the second copies the pieces, so "a\nb"
   * gives {"a","b"}. A trailing '\n' leaves an empty last element, and null stays null.
   */
  private String[] splitLines(String text) {
    if (text == null) return null;
    int pos = -1;
    int count = 1;
    while ((pos = text.indexOf('\n', pos+1)) != -1) {
      count++;
    }
    String[] lines = new String[count];
    int o = 0;
    for (int i=0; i<count-1; i++) {
      int p = o;
      o = text.indexOf('\n', o);
      lines[i] = text.substring(p, o);
      o++;
    }
    lines[count-1] = text.substring(o);
    return lines;
  }

  public Localization(String locale) {
    if (locale != null) {
      // "en-us" gives language "en" and country "us". With a second '-', as in "en-us-x", the
      // country is the part after it, "x". Without any '-' the whole string becomes the language,
      // not lowercased.
      int delim = locale.indexOf('-');
      if (delim != -1) {
        language = locale.substring(0, delim).toLowerCase();
        locale = locale.substring(delim+1);
        delim = locale.indexOf('-');
        if (delim == -1)
          country = locale.toLowerCase();
        else
          country = locale.substring(delim+1).toLowerCase();
      }
      else
        language = locale;
    }
    InputStream r = null;
    DataInputStream in = null;
    // The lookup falls back from language plus country, to language alone, to the default file,
    // and takes the first resource that exists.
    if (country != null)
      r = getClass().getResourceAsStream("/local_" + language +
                                         "_" + country + ".dat");
    if (r == null && language != null)
      r = getClass().getResourceAsStream("/local_" + language + ".dat");
    if (r == null)
      r = getClass().getResourceAsStream("/local.dat");
    // The fields must be read in exactly this order, matching the layout of the .dat file. Any
    // exception, such as no resource being found at all, is swallowed, so every field not yet read
    // stays null.
    try {
      in = new DataInputStream(r);
      appName = in.readUTF();
      pauseLabel = in.readUTF();
      resumeLabel = in.readUTF();
      backLabel = in.readUTF();
      menuLabel = in.readUTF();
      exitLabel = in.readUTF();
      pressStartText = in.readUTF();
      highScoreTitle = in.readUTF();
      newHighScoreText = in.readUTF();
      menuTitle = in.readUTF();
      pageItem0 = in.readUTF();
      pageItem1 = in.readUTF();
      pageItem2 = in.readUTF();
      pageItem3 = in.readUTF();
      pageItem4 = in.readUTF();
      newGameItem = in.readUTF();
      exitItem = in.readUTF();
      restartItem = in.readUTF();
      soundOnText = in.readUTF();
      soundOffText = in.readUTF();
      pauseText = in.readUTF();
      yesLabel = in.readUTF();
      noLabel = in.readUTF();
      restartPromptLines = splitLines(in.readUTF());
      exitPromptLines = splitLines(in.readUTF());
      // The last five entries are the page texts, each split into its lines.
      for (int i=0; i<5; i++)
        pageLines[i] = splitLines(in.readUTF());
    }
    catch (Exception e) { }
    finally {
      try {
        if (in != null) in.close();
        if (r != null) r.close();
      }
      catch (Exception ex) { }
    }
  }


  /*
   * Wraps each line to the given width; returns null if a single word
   * does not fit. Markers:
   * %-% marks a hyphenation point; the hyphen is kept only where the
   *       line is broken there.
   * %I% indents the line by one space per marker.
   * %C% at the beginning of a line is kept at the beginning of every
   *       wrapped line.
   **/
  public String[] wrapLines(Font font, int width, String[] lines) {

    // Collects the output lines produced from all input lines.
    Vector v = new Vector(lines.length, 1);
    StringBuffer buf = new StringBuffer("");

    int hyphenW = font.charWidth('-');
    int spaceW = font.charWidth(' ');

    for (int j=0; j<lines.length; j++) {
      String line = lines[j];
      int i = 0;
      int avail = width;

      buf.setLength(0);
      // buf holds the prefix that every wrapped piece of this line starts with: the %C% marker if
      // present, then one space per %I% marker. markerL records its length so that a break can
      // truncate back to it.
      if (line.indexOf("%C%") == 0) {
        i += "%C%".length();
        buf.append("%C%");
      }
      // Each indent marker at the current position consumes three characters and one space width.
      while (line.indexOf("%I%", i) == i) {
        i += "%I%".length();
        buf.append(' ');
        avail -= spaceW;
      }
      // This is the width left after indentation; a single word wider than this can never be
      // placed, so the method returns null.
      int availInit = avail;
      int markerL = buf.length();

      if (mode == 0) {  // wrap at spaces and hyphenation points
        int w;
        boolean isHyphen = false;
        boolean wasHyphen = false;
        boolean isSpace = false;
        for(;;) {
            // The space before the next word is appended before that word is measured, so a line
            // broken there keeps the trailing space.
            if (isSpace) {
            buf.append(' ');
            avail -= spaceW;
            isSpace = false;
          }
          isHyphen = false;
          String word;
          // The next break is whichever comes first, a space or a %-% marker. A word ending at a
          // hyphenation point gets '-' appended, so its measured width includes the hyphen.
          int index = line.indexOf(' ', i),
            index2 = line.indexOf("%-%", i);
          if (index == -1 && index2 == -1)
            word = line.substring(i);
          else if (index2 != -1 && (index == -1 || index >= index2)) {
            word = line.substring(i, index2) + '-';
            isHyphen = true;
          }
          else {  // isSpace
            // A space followed by ':', '!' or '?' is kept inside the word together with that mark,
            // so the punctuation never starts a new line. isSpace stays false here, and i later
            // skips both characters.
            if (line.length() > index+1 &&
                ":!?".indexOf(line.charAt(index+1)) >= 0)
              word = line.substring(i, index+2);
            else {
              word = line.substring(i, index);
              isSpace = true;
            }
          }
          w = font.stringWidth(word);
          // The comparison is strict, so a word exactly as wide as the remaining space goes to the
          // next line.
          if (avail > w) {  // fits on this line
            // The previous piece ended at a hyphenation point and this word joins it on the same
            // line, so the '-' appended there is removed.
            if (wasHyphen) buf.setLength(buf.length()-1);  // drop unused hyphen
          }
          else {  // not enough space on this line
            if (w > availInit) {  // cannot even fit on an empty line
              return null;
            }
            // Emits the filled line and restarts from the marker prefix with the full indented
            // width.
            v.addElement(buf.toString());
            buf.setLength(markerL);
            avail = availInit;
          }
          avail -= w;
          buf.append(word);
          wasHyphen = isHyphen;
          if (index == -1 && index2 == -1) {
            v.addElement(buf.toString());
            break;
          }
          // The hyphen width is given back because the '-' is dropped if the next word fits.
          // word.length() includes the added '-', so for "foo%-%bar" i advances 4+3-1 = 6, to the
          // 'b'.
          if (isHyphen) {
            avail += hyphenW;
            i += word.length() + "%-%".length() - 1;
          }
          else if (isSpace)
            i += word.length() + 1;
          else
            i += word.length();
        } // for
      }
    }

    String[] array = new String[v.size()];
    v.copyInto(array);
    return array;
  }

  /**
   * Replaces each of the five page texts with its wrapped form. An entry becomes null when one of
   * its words is wider than the width, and calling this again wraps lines that are already
   * wrapped.
   */
  public void wrapAllLines(Font font, int width) {
    for (int i=4; i>=0; i--)
      pageLines[i] = wrapLines(font, width, pageLines[i]);
  }
}
