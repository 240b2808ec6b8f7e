/*
 * Part of the engine stand-in: Robolectric calls the reset of each shadow provider after every
 * test, and this one calls the @Resetter of ShadowSolvoviaActivity, so that each test starts with
 * a fresh engine, as in a fresh process. The shadow itself is registered in robolectric.properties.
 */
package de.solvovia.jni;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class EngineShadowProvider implements ShadowProvider {

  @Override
  public void reset(ClassTracker classTracker) {
    ShadowSolvoviaActivity.reset();
  }

  @Override
  public String[] getProvidedPackageNames() {
    return new String[0];
  }

  @Override
  public Collection<Map.Entry<String, String>> getShadows() {
    return Collections.emptyList();
  }
}
