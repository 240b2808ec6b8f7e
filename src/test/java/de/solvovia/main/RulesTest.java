/*
 * Robolectric tests that call three helpers of the app directly, with no activity running.
 * InputStrings keeps the input history and stores it in the app's SharedPreferences file.
 * SyntaxHighlighter turns a line into ForegroundColorSpans. FilesUtil unpacks a zip into a folder
 * in two passes, directories first. colorAt reads back the colour shown at one character, and
 * SolvoviaActivityTest imports it for its own highlighting checks.
 */
package de.solvovia.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import de.zalletro.util.FilesUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: history, highlighting and unpacking the user folder. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

  @Test
  public void historyMovesARepeatToTheFrontAndSavesTheNewest100() {
    SharedPreferences prefs = RuntimeEnvironment.getApplication()
        .getSharedPreferences(SolvoviaActivity.PREFS_NAME, Context.MODE_PRIVATE);
    InputStrings history = new InputStrings();
    history.load(prefs);
    for (int i = 0; i < 105; i++) {
      history.add("in" + i);
    }
    // Adding in3 again moves it to the front instead of adding a second copy, so the list stays at
    // 105 entries; the list in memory is not cut at 100, only save cuts it.
    history.add("in3");
    assertEquals(105, history.getInputStrings().size());
    SharedPreferences.Editor editor = prefs.edit();
    history.save(editor);
    editor.commit();

    InputStrings loaded = new InputStrings();
    loaded.load(prefs);
    List<String> saved = loaded.getInputStrings();
    assertEquals(100, saved.size());
    // Saved newest first: in3, then in104 down to in4, then in2, in1, in0; keeping 100 ends at
    // index 99 with in(105 - 99) = in6, so in5, in4, in2, in1 and in0 are dropped.
    assertEquals(List.of("in3", "in104"), saved.subList(0, 2));
    assertEquals("in6", saved.get(99));

    // A shorter save later reads back only its own entries.
    loaded.clear();
    loaded.add("1+2");
    loaded.save(editor);
    editor.commit();
    // The object that held 105 entries is loaded again, so load must replace what it holds rather
    // than add to it, and the one-entry save must leave none of the earlier 100 readable.
    history.load(prefs);
    assertEquals(List.of("1+2"), history.getInputStrings());
  }

  /** The colour that shows at pos: the span added last wins. */
  static int colorAt(Spanned text, int pos) {
    // getSpans from pos to pos + 1 returns the spans covering that character, and the last element
    // is taken as the one added last; a character with no colour span gives an empty array and the
    // indexing throws, which fails the test.
    ForegroundColorSpan[] spans = text.getSpans(pos, pos + 1, ForegroundColorSpan.class);
    return spans[spans.length - 1].getForegroundColor();
  }

  @Test
  public void highlighterGroupsDigitsAndColoursStringsFunctionsAndLabels() {
    SyntaxHighlighter highlighter = new SyntaxHighlighter();
    // Integer digits are grouped from the right, fraction digits from the decimal point.
    Spanned number = highlighter.highlightBlock("1234567.12345", true, true);
    // In 1234567.12345 the integer part splits as 1|234|567 from the right, the rightmost group
    // LTGRAY and the colours alternating leftwards, so index 0 is LTGRAY, 1 to 3 LTBLUE and 4 to 6
    // LTGRAY; the fraction splits as 123|45 from the point, so index 10 is LTGRAY and 11 LTBLUE.
    assertEquals(Color.LTGRAY, colorAt(number, 0));
    assertEquals(SyntaxHighlighter.LTBLUE, colorAt(number, 1));
    assertEquals(Color.LTGRAY, colorAt(number, 4));
    assertEquals(Color.LTGRAY, colorAt(number, 10));
    assertEquals(SyntaxHighlighter.LTBLUE, colorAt(number, 11));

    // Hex and binary digits in fours from the right, after a prefix in the base colour.
    Spanned bases = highlighter.highlightBlock("0x1F2E3+0b101010", true, true);
    // Index 1 is the x of the prefix; 1F2E3 splits as 1|F2E3, so the lone 1 at index 2 is LTBLUE
    // and F at index 3 opens the rightmost LTGRAY group; + at index 7 is LTRED; 101010 splits as
    // 10|1010, giving LTBLUE at index 11 and LTGRAY from 12.
    assertEquals(Color.LTGRAY, colorAt(bases, 1));
    assertEquals(SyntaxHighlighter.LTBLUE, colorAt(bases, 2));
    assertEquals(Color.LTGRAY, colorAt(bases, 3));
    assertEquals(SyntaxHighlighter.LTRED, colorAt(bases, 7));
    assertEquals(SyntaxHighlighter.LTBLUE, colorAt(bases, 11));
    assertEquals(Color.LTGRAY, colorAt(bases, 12));

    Spanned words = highlighter.highlightBlock("sin (x) + \"a1\"", true, true);
    // sin is LTRED even with a space before its parenthesis, the label x at index 5 is GRAY, and
    // the digit at index 12 lies inside the string literal, so it takes CYAN rather than a
    // digit-group colour.
    assertEquals(SyntaxHighlighter.LTRED, colorAt(words, 0));
    assertEquals(Color.GRAY, colorAt(words, 5));
    assertEquals(Color.CYAN, colorAt(words, 12));

    // With the first flag false no ForegroundColorSpan is set at all, not even on the digits.
    Spanned plain = highlighter.highlightBlock("sin(12345)", false, true);
    assertEquals(0, plain.getSpans(0, plain.length(), ForegroundColorSpan.class).length);
  }

  @Test
  public void unzipMakesTheDirectoriesThenWritesTheFiles() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      out.putNextEntry(new ZipEntry("doc/"));
      out.putNextEntry(new ZipEntry("doc/reference.htm"));
      out.write("<html/>".getBytes());
      out.putNextEntry(new ZipEntry("../escaped/"));
      out.putNextEntry(new ZipEntry("../escaped.txt"));
    }
    File target = RuntimeEnvironment.getApplication().getFilesDir();
    // The first pass creates only the directory entries, so doc exists while its file is not
    // written yet.
    FilesUtil.unzipDirectories(new ByteArrayInputStream(zip.toByteArray()), target.getPath());
    assertTrue(new File(target, "doc").isDirectory());
    assertFalse(new File(target, "doc/reference.htm").exists());
    // The second pass writes the file entries into the directories the first pass made.
    FilesUtil.unzipFiles(new ByteArrayInputStream(zip.toByteArray()), target.getPath());
    assertEquals("<html/>", Files.readString(new File(target, "doc/reference.htm").toPath()));
    // Entries whose names climb out with ../ leave neither a folder nor a file in the target's
    // parent.
    assertFalse(new File(target.getParentFile(), "escaped").exists());
    assertFalse(new File(target.getParentFile(), "escaped.txt").exists());
  }
}
