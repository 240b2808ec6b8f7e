/*
 * The host's part of the start: Robolectric runs SolvoviaActivity as a phone would. It mounts
 * external storage, starts the real activity, and for each line of standard input types the line
 * into the input field, presses Calculate and waits until the button reads Calculate again. At the
 * end of the input it pauses the activity, which saves the session, and prints the output field.
 */
package de.solvovia.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import de.solvovia.main.R;
import de.solvovia.main.SolvoviaActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SolvoviaStart {

  public static void main(String[] args) {
    Result result = new JUnitCore().run(SolvoviaStart.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ActivityController<SolvoviaActivity> controller =
        Robolectric.buildActivity(SolvoviaActivity.class).setup();
    SolvoviaActivity activity = controller.get();
    TextView input = activity.findViewById(R.id.input);
    Button calculate = activity.findViewById(R.id.btnCalculate);
    BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
    for (String line = lines.readLine(); line != null; line = lines.readLine()) {
      input.setText(line);
      calculate.performClick();
      while (!calculate.getText().toString().equals(activity.getString(R.string.calculate))) {
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
      }
    }
    controller.pause();
    System.out.println(((TextView) activity.findViewById(R.id.output)).getText());
  }
}
