/*
 * Holds the helpers the other tests share, and checks the status, latency, adapter and logger
 * panels on their own. `flushEdt` waits for queued Swing work. `labels` and `find` walk the
 * component tree depth-first, in child order.
 */
package com.misalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class PanelsTest {

  /** Waits for the updates queued on the Swing event thread, and for those they queue. */
  static void flushEdt() throws Exception {
    SwingUtilities.invokeAndWait(() -> {});
    // A second empty task waits for work that the first batch queued with `invokeLater`, since
    // that work lands behind the first empty task.
    SwingUtilities.invokeAndWait(() -> {});
  }

  static List<String> labels(Container c) {
    List<String> out = new ArrayList<>();
    for (Component child : c.getComponents()) {
      // `JLabel` is itself a Container, so this check comes first and a label's children are never
      // searched.
      if (child instanceof JLabel l) out.add(l.getText());
      else if (child instanceof Container sub) out.addAll(labels(sub));
    }
    return out;
  }

  static <T> T find(Container c, Class<T> type) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) return type.cast(child);
      // The first match in depth-first order wins, so a nested match comes before any later
      // sibling.
      T inner = child instanceof Container sub ? find(sub, type) : null;
      if (inner != null) return inner;
    }
    return null;
  }

  @Test
  void statusPanelDropsExactRepeatsKeepsSixNewestOnTop() throws Exception {
    while (LocalTime.now().getSecond() >= 58) Thread.sleep(200); // the bubble text carries HH:mm
    StatusPanel status = new StatusPanel();
    status.pushInternetFailure();
    status.pushInternetFailure();
    // The second identical push is dropped, leaving the heading plus one bubble.
    assertEquals(2, labels(status).size());
    for (int i = 0; i < 4; i++) {
      status.pushLocalNetworkFailure();
      status.pushInternetFailure();
    }
    status.pushLocalNetworkFailure();
    List<String> texts = labels(status);
    assertEquals("DIAGNOSTICANDO CONEXION", texts.get(0));
    // Nine pushes alternate and never repeat back to back, yet only the six newest stay, plus the
    // heading. The newest is the local one, so local sits at the odd indices.
    assertEquals(7, texts.size());
    for (int i = 1; i < 7; i++) {
      assertTrue(texts.get(i).contains(i % 2 == 1 ? "ERROR EN TU RED LOCAL" : "FALLO EN TU INTERNET"), texts.get(i));
    }
  }

  @Test
  void latencyPanelDrawsLastSamplesPerHostFailuresOnBottomAndLegend() {
    HostTarget a = new HostTarget("A", "a");
    HostTarget b = new HostTarget("B", "b");
    for (int i = 0; i < 70; i++) {
      a.addLatency(i < 10 ? 500 : 250);
      if (i < 60) b.addLatency(-1);
    }
    LatencyPanel panel = new LatencyPanel();
    panel.setDisplayPoints(60);
    panel.setHosts(new HostTarget[]{a, b});
    // With a height of 201, the rows run from 0 to 200, and the 250 ms level is expected at row
    // 100.
    int w = 600, h = 201;
    panel.setSize(w, h);
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    panel.paintComponent(img.createGraphics());

    int blue = new Color(66, 133, 244).getRGB(), red = new Color(234, 67, 53).getRGB();
    int y250 = (h - 1) - 100;
    // A's first ten 500 ms samples fall outside the last 60 shown, so its line is flat at 250 ms
    // from the left edge to the right.
    assertEquals(blue, img.getRGB(1, y250));
    assertEquals(blue, img.getRGB(w - 3, y250));
    // B's samples are all -1, and failures are drawn on the bottom row.
    assertEquals(red, img.getRGB(w / 2, h - 1));
    boolean[] legend = new boolean[2];
    for (int x = 0; x < w; x++) {
      // The legend band, from h-12 to h-6, must hold both host colours.
      for (int y = h - 12; y < h - 5; y++) {
        legend[0] |= img.getRGB(x, y) == blue;
        legend[1] |= img.getRGB(x, y) == red;
      }
    }
    assertTrue(legend[0] && legend[1]);
  }

  @Test
  void adapterPanelNamesTypeAndSpeedClass() {
    AdapterInfoPanel panel = new AdapterInfoPanel();
    NetworkInfoDetector.AdapterInfo ai = new NetworkInfoDetector.AdapterInfo();
    ai.wifi = true;
    ai.linkSpeedMbps = 1000;
    panel.setAdapterInfo(ai);
    // 1000 Mbps is Gigabit, 100 is Megabit, and 99 falls outside both classes.
    assertEquals(List.of("Tipo: Wi-Fi", "Enlace: 1000 Mbps (Gigabit)"), labels(panel));
    ai.wifi = false;
    ai.linkSpeedMbps = 100;
    panel.setAdapterInfo(ai);
    assertEquals(List.of("Tipo: Ethernet", "Enlace: 100 Mbps (Megabit)"), labels(panel));
    ai.linkSpeedMbps = 99;
    panel.setAdapterInfo(ai);
    assertEquals("Enlace: 99 Mbps (Desconocido)", labels(panel).get(1));
    ai.linkSpeedMbps = null;
    ai.linkSpeedText = "Unknown!";
    panel.setAdapterInfo(ai);
    // With no numeric speed, the raw speed text is shown and the class is Desconocido.
    assertEquals("Enlace: Unknown! (Desconocido)", labels(panel).get(1));
    panel.setAdapterInfo(null);
    assertEquals(List.of("Tipo: —", "Enlace: —"), labels(panel));
  }

  @Test
  void loggerPanelTimestampsLinesFromAnyThread() throws Exception {
    LoggerPanel logger = new LoggerPanel(0, 0);
    // The line is logged from a thread other than the Swing event thread; `join` and then
    // `flushEdt` make sure it has been appended before the text is read.
    Thread writer = new Thread(() -> logger.log("Router OK (1 ms)"));
    writer.start();
    writer.join();
    flushEdt();
    assertTrue(logger.getLogText().matches("\\[\\d\\d:\\d\\d(:\\d\\d)?\\] Router OK \\(1 ms\\)\n"), logger.getLogText());
  }
}
