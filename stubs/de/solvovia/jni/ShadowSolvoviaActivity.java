/*
 * Stand-in for the native engine SolvoviaJNI, which can't be had here. A Robolectric shadow of
 * SolvoviaActivity: each of the activity's native methods runs the @Implementation of the same
 * name below, and commons-jexl3 evaluates the expressions. Its state is static, one per process as
 * the library's is; the @Resetter gives each test a fresh process.
 */
package de.solvovia.jni;

import de.solvovia.main.SolvoviaActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlFeatures;
import org.apache.commons.jexl3.JexlInfo;
import org.apache.commons.jexl3.MapContext;
import org.apache.commons.jexl3.introspection.JexlPermissions;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(SolvoviaActivity.class)
public class ShadowSolvoviaActivity extends ShadowActivity {

  /** "name(a,b) = body" defines a user function; "==" is a comparison. */
  private static final Pattern DEFINITION =
      Pattern.compile("\\s*([A-Za-z_]\\w*)\\s*\\(([\\w\\s,]*)\\)\\s*=(?!=)(.*)", Pattern.DOTALL);
  private static final String BREAK_MESSAGE = "Calculation cancelled";
  private static final String OUTPUTS = "outl";
  private static final String LAST_OUTPUT = "out";

  private static final JexlEngine JEXL = new JexlBuilder()
      .features(new JexlFeatures().sideEffectGlobal(true))
      .namespaces(Collections.singletonMap(null, new BuiltIns()))
      .permissions(new JexlPermissions.ClassPermissions(JexlPermissions.RESTRICTED, BuiltIns.class))
      .strict(true)
      .cancellable(true)
      .create();

  /** What expressions see: the labels, the functions' scripts, outl and out. */
  private static final Map<String, Object> variables = new LinkedHashMap<>();
  /** Each user function's definition as it was typed, by name. */
  private static final Map<String, String> functions = new LinkedHashMap<>();
  private static final List<Object> outputs = new ArrayList<>();
  private static File directory = new File(".");
  private static SolvoviaActivity caller;
  private static volatile Thread calculating;
  private static volatile boolean breakSignal;

  static {
    clear();
  }

  @RealObject private SolvoviaActivity activity;

  /** The built-in functions, called without a namespace. getBuiltInFunctions lists them. */
  public static class BuiltIns {
    public double sin(double x) { return Math.sin(x); }
    public double cos(double x) { return Math.cos(x); }
    public double tan(double x) { return Math.tan(x); }
    public double sqrt(double x) { return Math.sqrt(x); }
    public double exp(double x) { return Math.exp(x); }
    public double log(double x) { return Math.log(x); }
    public double abs(double x) { return Math.abs(x); }

    public Object ClearAll() {
      clear();
      return null;
    }

    /** Runs the file line by line; its values are no outputs. */
    public Object Load(String file) throws Exception {
      for (String line : Files.readAllLines(directory.toPath().resolve(file))) {
        Matcher definition = DEFINITION.matcher(line);
        if (definition.matches()) {
          define(definition);
        } else {
          evaluate(line);
        }
      }
      return null;
    }

    public Object Print(Object x) {
      caller.print(String.valueOf(x), true);
      return x;
    }

    public int Edit(String file) { return caller.exec("ACTION_EDIT", file); }

    public int View(String file) { return caller.exec("ACTION_VIEW", file); }
  }

  /** A calculation left running ends first, as it would with its process. */
  @Resetter
  public static void reset() {
    Thread running = calculating;
    if (running != null) {
      running.interrupt();
    }
    synchronized (ShadowSolvoviaActivity.class) {
      clear();
      directory = new File(".");
      caller = null;
      breakSignal = false;
    }
  }

  private static void clear() {
    variables.clear();
    functions.clear();
    outputs.clear();
    variables.put(OUTPUTS, outputs);
  }

  /** The variables that are neither functions nor outputs. */
  private static Map<String, Object> labels() {
    Map<String, Object> labels = new LinkedHashMap<>(variables);
    labels.keySet().removeAll(functions.keySet());
    labels.remove(OUTPUTS);
    labels.remove(LAST_OUTPUT);
    return labels;
  }

  private static Object evaluate(String expression) {
    return JEXL.createScript(new JexlInfo("input", 1, 1), expression).execute(new MapContext(variables));
  }

  private static String define(Matcher definition) {
    String name = definition.group(1);
    String parameters = definition.group(2).trim();
    variables.put(name, JEXL.createScript(definition.group(3),
        parameters.isEmpty() ? new String[0] : parameters.split("\\s*,\\s*")));
    functions.put(name, definition.group().trim());
    return functions.get(name);
  }

  @Implementation
  protected String calculate(String input, boolean simpleOutput) {
    synchronized (ShadowSolvoviaActivity.class) {
      caller = activity;
      calculating = Thread.currentThread();
      try {
        if (breakSignal) {
          return BREAK_MESSAGE;
        }
        Matcher definition = DEFINITION.matcher(input);
        if (definition.matches()) {
          return define(definition);
        }
        Object value = evaluate(input);
        if (value == null) {
          return "";
        }
        outputs.add(value);
        variables.put(LAST_OUTPUT, value);
        return simpleOutput ? String.valueOf(value)
            : OUTPUTS + "[" + (outputs.size() - 1) + "] = " + value;
      } catch (JexlException.Cancel e) {
        return BREAK_MESSAGE;
      } catch (JexlException e) {
        return e.getMessage();
      } finally {
        calculating = null;
        Thread.interrupted();
      }
    }
  }

  @Implementation
  protected boolean serialize(String path) {
    synchronized (ShadowSolvoviaActivity.class) {
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
        out.writeObject(labels());
        out.writeObject(new LinkedHashMap<>(functions));
        out.writeObject(new ArrayList<>(outputs));
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  @Implementation
  @SuppressWarnings("unchecked")
  protected boolean deserialize(String path) {
    synchronized (ShadowSolvoviaActivity.class) {
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
        Map<String, Object> labels = (Map<String, Object>) in.readObject();
        Map<String, String> definitions = (Map<String, String>) in.readObject();
        List<Object> values = (List<Object>) in.readObject();
        clear();
        variables.putAll(labels);
        for (String definition : definitions.values()) {
          Matcher matcher = DEFINITION.matcher(definition);
          matcher.matches();
          define(matcher);
        }
        outputs.addAll(values);
        if (!outputs.isEmpty()) {
          variables.put(LAST_OUTPUT, outputs.get(outputs.size() - 1));
        }
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

  @Implementation
  protected String[] getBuiltInFunctions() {
    List<String> names = new ArrayList<>();
    for (Method method : BuiltIns.class.getDeclaredMethods()) {
      if (Modifier.isPublic(method.getModifiers())) {
        names.add(method.getName() + "(" + Arrays.stream(method.getParameters())
            .map(Parameter::getName).collect(Collectors.joining(",")) + ")");
      }
    }
    Collections.sort(names);
    return names.toArray(new String[0]);
  }

  @Implementation
  protected String[] getLabels() {
    synchronized (ShadowSolvoviaActivity.class) {
      List<String> labels = new ArrayList<>();
      for (Map.Entry<String, Object> label : labels().entrySet()) {
        labels.add(label.getKey() + " = " + label.getValue());
      }
      return labels.toArray(new String[0]);
    }
  }

  @Implementation
  protected String[] getFunctions() {
    synchronized (ShadowSolvoviaActivity.class) {
      return functions.values().toArray(new String[0]);
    }
  }

  @Implementation
  protected int getOutIdx() {
    synchronized (ShadowSolvoviaActivity.class) {
      return outputs.size() - 1;
    }
  }

  @Implementation
  protected void sendBreakSignal() {
    breakSignal = true;
    Thread running = calculating;
    if (running != null) {
      running.interrupt();
    }
  }

  @Implementation
  protected void resetBreakSignal() {
    breakSignal = false;
  }

  @Implementation
  protected static int chdir(String path) {
    File folder = new File(path);
    if (!folder.isDirectory()) {
      return -1;
    }
    directory = folder;
    return 0;
  }
}
