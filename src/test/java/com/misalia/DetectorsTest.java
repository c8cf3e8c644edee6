/*
 * Checks the gateway and adapter detectors against the machine the tests run on. The detected
 * gateway must agree with the `ip route` default line. Forcing `os.name` to Windows must end in
 * null. The primary adapter must be a real, non-loopback interface with an IPv4 address, and its
 * type and link must show in `AdapterInfoPanel`'s labels.
 */
package com.misalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class DetectorsTest {

  private static String run(String... cmd) throws Exception {
    // Merging stderr into stdout gives one stream to read, and reading it all before `waitFor`
    // keeps a full pipe from blocking the child process.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  @Test
  void gatewayIsTheDefaultRouteOfThisMachine() throws Exception {
    String gw = GatewayDetector.detectPreferredGateway();
    String route = run("ip", "route", "show", "default");
    if (route.isBlank()) assertNull(gw);
    else assertTrue(route.startsWith("default via " + gw + " "), gw + " / " + route);
  }

  /** src/test/bin/powershell.exe prints only an error; route print and ipconfig are absent here. */
  @Test
  void windowsPowerShellErrorGoesOnToTheFallbacks() {
    String os = System.getProperty("os.name");
    // `os.name` is a JVM-wide property, so it is put back in the `finally` block for the tests
    // that run after this one.
    System.setProperty("os.name", "Windows 10");
    try {
      assertNull(GatewayDetector.detectPreferredGateway());
    } finally {
      System.setProperty("os.name", os);
    }
  }

  /** nmcli is the stand-in in stubs/, which the build puts on the tests' PATH. */
  @Test
  void adapterIsTheConnectedInterfaceShownWithItsTypeAndLink() throws Exception {
    NetworkInfoDetector.AdapterInfo ai = NetworkInfoDetector.detectPrimary();
    // A directory under /sys/class/net shows that the kernel knows the interface by that name.
    File dev = new File("/sys/class/net/" + ai.name);
    assertTrue(dev.isDirectory(), ai.name);
    assertNotEquals("lo", ai.name);
    assertFalse(run("ip", "-4", "-o", "addr", "show", "dev", ai.name).isBlank());

    AdapterInfoPanel panel = new AdapterInfoPanel();
    panel.setAdapterInfo(ai);
    List<String> lines = PanelsTest.labels(panel);
    // The expected type comes from sysfs: a `wireless` entry under the interface means Wi-Fi,
    // otherwise Ethernet.
    assertEquals("Tipo: " + (new File(dev, "wireless").exists() ? "Wi-Fi" : "Ethernet"), lines.get(0));
    assertTrue(lines.get(1).matches("Enlace: .+ \\((Gigabit|Megabit|Desconocido)\\)"), lines.get(1));
  }
}
