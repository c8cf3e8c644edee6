/*
 * Calls `MonitorTask.run` directly against real panels, with loopback as a reachable host and the
 * reserved .invalid domain as one that never resolves. After each scenario it drains the Swing
 * event thread and reads back the critical-events table, the loss table, the status bubbles and
 * the log text. `downFor` shares a one-element counter with the test loop, so a host's address
 * changes from failing to loopback after a chosen number of runs.
 */
package com.misalia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;

import org.junit.jupiter.api.Test;

class MonitorTaskTest {

  private final LoggerPanel logger = new LoggerPanel(0, 0);
  private final CriticalEventsPanel critical = new CriticalEventsPanel();
  private final LossPanel loss = new LossPanel();
  private final StatusPanel status = new StatusPanel();

  private MonitorTask task(HostTarget... hosts) {
    // The loss panel is given the same hosts, in the same order, so the loss table has one row per
    // host in that order.
    loss.setHosts(hosts);
    return new MonitorTask(hosts, logger.getTextArea(), new LatencyPanel(), null, critical, loss, status);
  }

  private static List<String> column(JTable t, int col) {
    List<String> out = new ArrayList<>();
    for (int r = 0; r < t.getRowCount(); r++) out.add(String.valueOf(t.getValueAt(r, col)));
    return out;
  }

  /** A host that does not resolve for its first runs and answers on loopback after. */
  private static HostTarget downFor(String name, int[] run, int failures) {
    // The empty address is never used, because `getAddress` is overridden and reads the shared
    // counter on every call.
    return new HostTarget(name, "") {
      @Override public String getAddress() { return run[0] < failures ? "nohost.invalid" : "127.0.0.1"; }
    };
  }

  @Test
  void internetDownGivesFailureThenOutageLossAndRedBubble() throws Exception {
    HostTarget router = new HostTarget("Router", "127.0.0.1");
    HostTarget web = new HostTarget("WEB", "nohost.invalid");
    MonitorTask t = task(router, web);
    // WEB fails all three runs: the first failure logs PING FALLIDO with "Primer fallo", and the
    // third raises CORTE. Rows go in at the top, so CORTE ends up in row 0. Both rows get a
    // latency of -1, which shows as "—".
    for (int i = 0; i < 3; i++) t.run();
    PanelsTest.flushEdt();

    JTable crit = critical.getTable();
    assertEquals(List.of("CORTE", "PING FALLIDO"), column(crit, 1));
    assertEquals(List.of("WEB", "WEB"), column(crit, 2));
    assertEquals("Primer fallo", crit.getValueAt(1, 3));
    assertEquals(List.of("—", "—"), column(crit, 4));

    JTable lossTable = PanelsTest.find(loss, JTable.class);
    assertEquals(List.of("Router", "WEB"), column(lossTable, 0));
    assertEquals(List.of("3", "3"), column(lossTable, 1));
    // The columns are sent, received and loss percent: Router is 3 sent, 3 received, 0% lost, and
    // WEB is 3 sent, 0 received, 100% lost.
    assertEquals(List.of("3", "0"), column(lossTable, 2));
    assertEquals(List.of("0", "100"), column(lossTable, 3));
    assertEquals(List.of(-1, -1, -1), web.getLatencies());
    assertTrue(router.getLatencies().stream().allMatch(ms -> ms >= 0));

    List<String> bubbles = PanelsTest.labels(status);
    // Label 0 is the panel's heading, so label 1 is the newest bubble; with the router answering
    // and WEB down, it must say the internet has failed.
    assertTrue(bubbles.get(1).endsWith("· FALLO EN TU INTERNET > LLAME A SU PROVEEDOR"), bubbles.get(1));

    String log = logger.getLogText();
    assertTrue(log.matches("(?s).*\\] Router OK \\(\\d+ ms\\)\n.*"), log);
    assertTrue(log.contains("] WEB NO alcanzable (fallo #3)\n"), log);
  }

  @Test
  void answerAfterFailuresIsRecoveredAndRouterDownIsLocalFailure() throws Exception {
    int[] run = {0};
    MonitorTask t = task(downFor("Router", run, 4), downFor("DNS", run, 1));
    // The counter goes up after each run, so runs 0 to 5 take place: Router fails runs 0 to 3, and
    // DNS fails only run 0.
    for (; run[0] < 6; run[0]++) t.run();
    PanelsTest.flushEdt();

    JTable crit = critical.getTable();
    // Reading from the bottom up: in run 0 both hosts fail (Router first), in run 1 DNS recovers,
    // the Router's third failure raises CORTE, and later the Router recovers. A recovery after
    // CORTE reads "Corte resuelto", and one after a single failure reads "Fallo puntual resuelto".
    assertEquals(List.of("RECUPERADO", "CORTE", "RECUPERADO", "PING FALLIDO", "PING FALLIDO"), column(crit, 1));
    assertEquals(List.of("Router", "Router", "DNS", "DNS", "Router"), column(crit, 2));
    assertTrue(column(crit, 3).get(0).matches("Corte resuelto\\. ~\\d+s"), column(crit, 3).get(0));
    assertEquals("Fallo puntual resuelto. ~1s", crit.getValueAt(2, 3));
    // A recovery row carries a real latency, boxed from `long`, rather than the "—" string.
    assertTrue(crit.getValueAt(0, 4) instanceof Long);

    List<String> bubbles = PanelsTest.labels(status);
    // Every bubble after the heading must blame the local network, because the router was down
    // each time.
    assertTrue(bubbles.size() > 1 && bubbles.stream().skip(1).allMatch(b -> b.endsWith("· ERROR EN TU RED LOCAL > LLAME A SU INFORMATICO")),
        bubbles.toString());
  }
}
