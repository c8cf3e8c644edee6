/*
 * Checks that `runOnceSilently` runs once and leaves a marker file in `user.home`. A second call
 * finds the marker and only logs that it will not repeat. On a system other than Windows, the
 * first call reports that optimisation is Windows-only.
 */
package com.misalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SystemOptimizerTest {

  /** The build points user.home at target/, so the user's own marker is not touched. */
  @Test
  void runsOnceThenFindsItsMarker() {
    String home = System.getProperty("user.home");
    // The marker is deleted next, so this guard keeps that deletion inside the build's target
    // directory.
    assertTrue(home.endsWith("target"), home);
    File marker = new File(home, ".pingdiag_optimized");
    // Deleting the marker first means the first call always runs, whatever earlier builds left
    // behind.
    marker.delete();

    List<String> log = new ArrayList<>();
    SystemOptimizer.runOnceSilently(log::add);
    assertTrue(marker.exists());
    SystemOptimizer.runOnceSilently(log::add);
    assertEquals(List.of("Optimización automática solo implementada para Windows.",
        "Optimización previa detectada. No se repite."), log);
  }
}
