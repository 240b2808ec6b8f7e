/*
 * Drives SolvoviaActivity under Robolectric as a user would, through its input field, buttons,
 * dialogs and options menu. There is one test per feature, followed by cases for the saved session
 * and for the engine's callbacks. start builds and shows a fresh activity and caches its input
 * field, Calculate button and output view. calculate and waitForResult type a line, press the
 * button and run the main looper until the label reads Calculate again, because the result arrives
 * from another thread. leave ends the activity; together with ShadowSolvoviaActivity.reset it acts
 * like a new process, which the restore tests rely on.
 */
package de.solvovia.main;

import static de.solvovia.main.RulesTest.colorAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;

import de.solvovia.jni.ShadowSolvoviaActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** One test for each job of the app, then the branches that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SolvoviaActivityTest {

  /**
   * Six tabs go in front of every result line, so each expected output is the echoed input, a
   * newline, RESULT, the result and a newline.
   */
  private static final String RESULT = "\t\t\t\t\t\t";

  /**
   * Set by start; a test must call start before using them, and each start after leave replaces
   * them with the views of a new activity.
   */
  private ActivityController<SolvoviaActivity> controller;
  private SolvoviaActivity activity;
  private AutoCompleteTextView input;
  private Button calculate;
  private ScalableEditText output;

  /**
   * Runs before each test so that the user folder can be unpacked and the session saved;
   * withoutStorageTheSessionIsNotSaved unmounts storage again before it calls start.
   */
  @Before
  public void mountStorage() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  private void start() {
    // setup drives the activity through create, start and resume and makes its window visible,
    // which isShown relies on.
    controller = Robolectric.buildActivity(SolvoviaActivity.class).setup();
    activity = controller.get();
    input = activity.findViewById(R.id.input);
    calculate = activity.findViewById(R.id.btnCalculate);
    output = activity.findViewById(R.id.output);
  }

  /** Pauses and ends the activity, as leaving the app does. */
  private void leave() {
    controller.pause().stop().destroy();
  }

  private void idle() {
    // Runs the tasks already posted to the main looper, such as updates handed over from other
    // threads.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Types the line, presses Calculate and waits until the button reads Calculate again. */
  private void calculate(String line) throws InterruptedException {
    input.setText(line);
    calculate.performClick();
    waitForResult();
  }

  private void waitForResult() throws InterruptedException {
    // Polls every 5 ms for up to 10 seconds, running the main looper each round so that the posted
    // result can switch the button back; it returns at once if the button already reads Calculate.
    long deadline = System.currentTimeMillis() + 10000;
    while (!calculate.getText().toString().equals(activity.getString(R.string.calculate))) {
      assertTrue("the calculation did not end", System.currentTimeMillis() < deadline);
      Thread.sleep(5);
      idle();
    }
  }

  /** The folder Solvovia/, as Help names it to the viewer. */
  private File userDir() {
    shadowOf(activity).clickMenuItem(R.id.help);
    // Help starts a viewer for .../Solvovia/doc/reference.htm, and getNextStartedActivity also
    // takes that intent off the queue; the two getParentFile calls then drop reference.htm and
    // doc.
    Uri help = shadowOf(activity).getNextStartedActivity().getData();
    return new File(help.getPath()).getParentFile().getParentFile();
  }

  private List<String> items(ListAdapter adapter) {
    List<String> items = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++) {
      // String.valueOf lets items of any type be compared with lists of strings.
      items.add(String.valueOf(adapter.getItem(i)));
    }
    return items;
  }

  @Test
  public void startUnpacksTheUserFolderAndLoadsAutoload() throws Exception {
    start();
    assertTrue(activity.findViewById(R.id.layout_main).isShown());
    File userDir = userDir();
    // Both files are in Solvovia/ right after the first start, so unpacking happens during setup.
    assertTrue(new File(userDir, "autoload.k").isFile());
    assertTrue(new File(userDir, "doc/reference.htm").isFile());
    // autoload.k defines pi, and Load resolves it in Solvovia/.
    calculate("pi > 3");
    // The output holds nothing but this calculation: loading autoload.k printed no line and took
    // no outl index, so the first result is outl[0].
    assertEquals("pi > 3\n" + RESULT + "outl[0] = true\n", output.getText().toString());
  }

  @Test
  public void calculatePrintsTheIndentedHighlightedResultAndEmptiesTheInput() throws Exception {
    start();
    calculate("1+2");
    assertEquals("1+2\n" + RESULT + "outl[0] = 3\n", output.getText().toString());
    // A finished calculation empties the input field.
    assertEquals("", input.getText().toString());
    // Index 1 is the + of the echoed input, coloured LTRED as SyntaxHighlighter colours operators.
    assertEquals(SyntaxHighlighter.LTRED, colorAt(output.getText(), 1));

    input.setText("x = 4");
    // The keyboard's Done action and a hardware Enter key start a calculation just as the button
    // does, and the outl indices go on at 1 and 2.
    input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    waitForResult();
    input.setText("x + 1");
    input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    waitForResult();
    assertTrue(output.getText().toString().endsWith(
        "x = 4\n" + RESULT + "outl[1] = 4\nx + 1\n" + RESULT + "outl[2] = 5\n"));
  }

  @Test
  public void emptyInputDoesNothing() {
    start();
    // Input of blanks alone starts nothing: the button keeps its label, nothing is printed and
    // nothing enters the history.
    input.setText("   ");
    calculate.performClick();
    idle();
    assertEquals(activity.getString(R.string.calculate), calculate.getText().toString());
    assertEquals("", output.getText().toString());
    assertEquals(0, input.getAdapter().getCount());
  }

  @Test
  public void cancelStopsTheRunningCalculation() throws Exception {
    start();
    // This loop never ends, so the button still shows the cancel label after the click, and the
    // second click cancels the run.
    input.setText("while (true) {}");
    calculate.performClick();
    assertEquals(activity.getString(R.string.calculate_cancel), calculate.getText().toString());
    calculate.performClick();
    waitForResult();
    assertTrue(output.getText().toString().endsWith(RESULT + "Calculation cancelled\n"));
    // The cancelled run took no outl index, and the break does not carry over: the next line runs
    // and gets outl[0].
    calculate("2*3");
    assertTrue(output.getText().toString().endsWith(RESULT + "outl[0] = 6\n"));
  }

  @Test
  public void historyKeepsEachInputOnceNewestFirst() throws Exception {
    start();
    calculate("1+2");
    calculate("x = 4");
    // Calculating 1+2 again moves it to the front instead of listing it twice.
    calculate("1+2");
    assertEquals(List.of("1+2", "x = 4"), items(input.getAdapter()));
    // The History button opens the drop-down with the whole history.
    activity.findViewById(R.id.btnHistory).performClick();
    assertTrue(input.isPopupShowing());
    input.dismissDropDown();

    // Four typed characters filter the history for the drop-down, on the filter's thread.
    input.setText("x =");
    // x = is only three characters, so after the sleep and the looper run both entries are still
    // in the adapter.
    Thread.sleep(100);
    idle();
    assertEquals(2, input.getAdapter().getCount());
    input.append(" ");
    // The fourth character sets the filter going on its own thread; up to 200 rounds of 5 ms wait
    // until it publishes and only x = 4 is left.
    for (int i = 0; i < 200 && input.getAdapter().getCount() > 1; i++) {
      Thread.sleep(5);
      idle();
    }
    assertEquals(List.of("x = 4"), items(input.getAdapter()));

    shadowOf(activity).clickMenuItem(R.id.clear_history);
    // Clear history empties the adapter at once, without a looper run.
    assertEquals(0, input.getAdapter().getCount());
  }

  @Test
  public void userDefinedFunctionsDialogListsLabelsAndFunctionsShortened() throws Exception {
    start();
    // ClearAll first drops what autoload.k defined, so the dialog lists only the three definitions
    // below.
    calculate("ClearAll()");
    calculate("x = 4");
    calculate("f(a) = a*x");
    calculate("abcdefghijklmnopqrstuvwxyz123456 = 1");
    // Labels are listed before functions.
    activity.findViewById(R.id.btnUserDefinedFunctions).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // A label of 36 characters is cut to 32 and an ellipsis.
    assertEquals(List.of("x = 4", "abcdefghijklmnopqrstuvwxyz123456\u2026", "f(a) = a*x"),
        items(dialog.getListView().getAdapter()));

    input.setText("2*");
    input.setSelection(2);
    // Item 2 is the function f: its name and empty parentheses go in at the caret, which ends
    // between them at index 4; item 0, the label x, then inserts its name alone at that caret.
    shadowOf(dialog).clickOnItem(2);
    assertEquals("2*f()", input.getText().toString());
    assertEquals(4, input.getSelectionStart());
    shadowOf(dialog).clickOnItem(0);
    assertEquals("2*f(x)", input.getText().toString());
  }

  @Test
  public void builtInFunctionsDialogInsertsTheChosenFunction() {
    start();
    activity.findViewById(R.id.btnBuiltInFunctions).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    List<String> builtIns = items(dialog.getListView().getAdapter());
    assertTrue(builtIns.contains("sqrt(x)"));
    // Choosing sqrt(x) inserts the name with empty parentheses, without the parameter, and puts
    // the caret at 5, between them.
    shadowOf(dialog).clickOnItem(builtIns.indexOf("sqrt(x)"));
    assertEquals("sqrt()", input.getText().toString());
    assertEquals(5, input.getSelectionStart());
  }

  @Test
  public void specialTokensDialogInsertsATokenAndCloses() {
    start();
    activity.findViewById(R.id.btnSpecialToken).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    GridView grid = dialog.findViewById(R.id.gridDialog);
    assertEquals(46, grid.getAdapter().getCount());
    input.setText("ab");
    input.setSelection(1);
    // Item 5 is outl[]: inserted at caret 1 of ab it gives aoutl[]b, with the caret at 1 + 5 = 6
    // inside the brackets, and the dialog closes after the choice.
    grid.performItemClick(null, 5, 5);
    assertEquals("aoutl[]b", input.getText().toString());
    assertEquals(6, input.getSelectionStart());
    assertFalse(dialog.isShowing());

    // Other tokens replace the selection, in either direction.
    activity.findViewById(R.id.btnSpecialToken).performClick();
    // The selection runs backwards from 7 to 1 and covers outl[]; item 6 replaces it with out,
    // giving a + out + b.
    input.setSelection(7, 1);
    grid.performItemClick(null, 6, 6);
    assertEquals("aoutb", input.getText().toString());
  }

  @Test
  public void menuClearsInputAndAllAndOpensSettingsAndHelp() throws Exception {
    start();
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // Inflating into a RoboMenu counts the entries without showing the menu.
    assertEquals(5, menu.size());

    calculate("x = 4");
    input.setText("x");
    // Clear input empties only the field.
    shadowOf(activity).clickMenuItem(R.id.clear_input);
    assertEquals("", input.getText().toString());
    // Clear all empties the output and forgets x, yet pi is still defined afterwards, and outl
    // starts again at 0.
    shadowOf(activity).clickMenuItem(R.id.clear_all);
    assertEquals("", output.getText().toString());
    calculate("x");
    assertTrue(output.getText().toString().contains("undefined"));
    calculate("pi > 3");
    assertTrue(output.getText().toString().endsWith("outl[0] = true\n"));

    shadowOf(activity).clickMenuItem(R.id.settings);
    assertEquals(SolvoviaSettings.class.getName(),
        shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    shadowOf(activity).clickMenuItem(R.id.help);
    Intent help = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, help.getAction());
    assertEquals("text/html", help.getType());
    assertTrue(help.getData().getPath().endsWith("/Solvovia/doc/reference.htm"));
    // From here Robolectric checks each started intent against the installed activities and throws
    // when none matches; no activity views text/html here, so the second Help click passes only if
    // the activity copes with that failure.
    shadowOf(activity.getApplication()).checkActivities(true);
    shadowOf(activity).clickMenuItem(R.id.help);
  }

  @Test
  public void settingsApplyOnReturn() throws Exception {
    SolvoviaSettings settings = Robolectric.buildActivity(SolvoviaSettings.class).setup().get();
    // The settings screen shows the defaults: input font 18, highlighting on, outl prefix shown.
    assertEquals("18", ((ListPreference) settings
        .findPreference("font_size_input")).getValue());
    assertTrue(((CheckBoxPreference) settings
        .findPreference("enable_syntax_highlighting")).isChecked());
    assertFalse(((CheckBoxPreference) settings
        .findPreference("suppress_outl_prefix")).isChecked());

    start();
    // The new values go straight into the default preferences, then a result from the settings
    // activity is fed back; result code 0 is RESULT_CANCELED, and the activity applies the
    // preferences all the same.
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putString("font_size_input", "22")
        .putBoolean("suppress_outl_prefix", true)
        .putBoolean("enable_syntax_highlighting", false)
        .commit();
    shadowOf(activity).clickMenuItem(R.id.settings);
    Intent request = shadowOf(activity).getNextStartedActivity();
    shadowOf(activity).receiveResult(request, 0, null);
    // 22 sp converted to pixels with the device's display metrics.
    assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
        activity.getResources().getDisplayMetrics()), input.getTextSize(), 0.01);
    calculate("1+2");
    // With the prefix suppressed the result is printed bare, and with highlighting off the final 3
    // carries no colour span.
    assertTrue(output.getText().toString().endsWith("1+2\n" + RESULT + "3\n"));
    assertEquals(0, output.getText().getSpans(output.length() - 2, output.length() - 1,
        ForegroundColorSpan.class).length);
  }

  @Test
  public void inputIsHighlightedAsItIsTyped() {
    start();
    input.setText("sin(x)");
    // Highlighting runs as the text changes: the s of sin is LTRED and the x at index 4 is not.
    assertEquals(SyntaxHighlighter.LTRED, colorAt(input.getText(), 0));
    assertNotEquals(SyntaxHighlighter.LTRED, colorAt(input.getText(), 4));
  }

  /** Two fingers down at the first distance, then moved apart to each of the others. */
  private void pinch(float... spans) {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
    }
    long time = SystemClock.uptimeMillis();
    // Each pinch begins with a fresh ACTION_DOWN for pointer 0 at the origin, so it is a new
    // gesture and the earlier one does not carry over.
    output.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0, 0, 0));
    for (int step = 0; step < spans.length; step++) {
      // Pointer 1 moves along x only, so the distance between the fingers equals the span.
      coords[1].x = spans[step];
      // The second finger goes down with its pointer index 1 shifted into the action; later steps
      // are moves of both pointers.
      int action = step == 0
          ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
          : MotionEvent.ACTION_MOVE;
      output.onTouchEvent(MotionEvent.obtain(time, time + step * 10L, action, 2, properties,
          coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }
  }

  @Test
  public void pinchZoomsTheOutputWithinHalfAndDoubleAndIsSaved() {
    start();
    float size = output.getTextSize();
    pinch(200, 250, 300);
    // 200 to 300 spreads the fingers 1.5 times, so the text grows.
    assertTrue(output.getTextSize() > size);
    pinch(200, 300, 2000);
    // Spreading 200 to 2000 would be ten times, but the size stops at twice the size read before
    // the first pinch, not twice the size after it.
    assertEquals(size * 2, output.getTextSize(), 0.01);
    pinch(2000, 1900, 200);
    // Pinching 2000 down to 200 stops at half that starting size.
    assertEquals(size / 2, output.getTextSize(), 0.01);
    leave();

    start();
    // The zoomed size outlives leave and a new activity, so it is saved.
    assertEquals(size / 2, output.getTextSize(), 0.01);
  }

  @Test
  public void sessionComesBackInAFreshProcess() throws Exception {
    start();
    calculate("x = 4");
    calculate("f(a) = a*x");
    leave();
    // reset clears the engine's state, so the next start must restore the session from what leave
    // saved.
    ShadowSolvoviaActivity.reset();

    start();
    // A definition's result line repeats the definition and takes no outl index.
    assertEquals("x = 4\n" + RESULT + "outl[0] = 4\nf(a) = a*x\n" + RESULT + "f(a) = a*x\n",
        output.getText().toString());
    assertEquals(List.of("f(a) = a*x", "x = 4"), items(input.getAdapter()));
    // outl[0] is 4, so f(4) = 4*4 = 16; this shows that x and f both came back and that the next
    // index is 1.
    calculate("f(outl[0])");
    assertTrue(output.getText().toString().endsWith(RESULT + "outl[1] = 16\n"));
    leave();

    // The engine still holds its state: the output comes back all the same.
    start();
    assertTrue(output.getText().toString().endsWith(RESULT + "outl[1] = 16\n"));
  }

  @Test
  public void aFailedRestoreFallsBackToAClearedSession() throws Exception {
    start();
    calculate("x = 4");
    // userDir needs the live activity's Help menu, so it is read before leave; .core.dump there is
    // the saved session.
    File dump = new File(userDir(), ".core.dump");
    leave();
    // Three bytes overwrite the dump that leave wrote, so it cannot be read back.
    try (FileOutputStream damaged = new FileOutputStream(dump)) {
      damaged.write(new byte[] {1, 2, 3});
    }
    ShadowSolvoviaActivity.reset();

    start();
    // The failed restore leaves an empty output and, as x is undefined, an engine with no session.
    assertEquals("", output.getText().toString());
    calculate("x");
    assertTrue(output.getText().toString().contains("undefined"));
  }

  @Test
  public void withoutStorageTheSessionIsNotSaved() throws Exception {
    // With storage unmounted the activity prints this notice first.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    start();
    assertEquals("External storage (SDCard) not mounted read/write. Session won't be saved!\n",
        output.getText().toString());
    calculate("x = 4");
    leave();
    ShadowSolvoviaActivity.reset();

    // Mounted again with a fresh engine, the output is empty: nothing of the unmounted session was
    // saved.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    start();
    assertEquals("", output.getText().toString());
  }

  @Test
  public void engineCallbacksPrintAndOpenFiles() throws Exception {
    start();
    // print is called from a thread other than the main one, as engine callbacks are, and its text
    // reaches the output only once idle runs what it posted.
    Thread engine = new Thread(() -> activity.print("hi", true));
    engine.start();
    engine.join();
    idle();
    assertEquals("hi\n", output.getText().toString());

    File userDir = userDir();
    // Edit starts an ACTION_EDIT intent for the file in Solvovia/ as text/plain, and its return
    // value 0 becomes outl[0].
    calculate("Edit(\"autoload.k\")");
    Intent edit = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_EDIT, edit.getAction());
    assertEquals(Uri.fromFile(new File(userDir, "autoload.k")), edit.getData());
    assertEquals("text/plain", edit.getType());
    assertTrue(output.getText().toString().endsWith("outl[0] = 0\n"));

    // exec returns 0 when it started a viewer and -1 for ACTION_RUN; once activities are checked,
    // viewing a file that no activity opens also gives -1 rather than throwing.
    assertEquals(0, activity.exec("ACTION_VIEW", "doc/reference.htm"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals(-1, activity.exec("ACTION_RUN", "autoload.k"));
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals(-1, activity.exec("ACTION_VIEW", "autoload.k"));
  }
}
