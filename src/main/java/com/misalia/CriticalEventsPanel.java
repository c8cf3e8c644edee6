package com.misalia;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * Tabla de eventos críticos (PING FALLIDO, CORTE, RECUPERADO), el más reciente arriba.
 */
public class CriticalEventsPanel {
  /**
   * Rows are display only; no cell ever enters edit mode.
   */
  private final DefaultTableModel model = new DefaultTableModel(
      new Object[]{"HORA", "TIPO", "HOST", "DETALLE", "LATENCIA (ms)"}, 0) {
    @Override public boolean isCellEditable(int row, int column) { return false; }
  };

  private final JTable table = new JTable(model);
  private static final DateTimeFormatter HHMMSS = DateTimeFormatter.ofPattern("HH:mm:ss");

  public CriticalEventsPanel() {
    table.setRowHeight(22);
    table.getTableHeader().setReorderingAllowed(false);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
  }

  /**
   * Called from the scheduler thread; the row is added on the Swing event thread. A latency of -1
   * means there is none.
   */
  public void addCritical(String type, String host, String detail, long latencyMs) {
    // The time is taken on the calling thread, so it marks when the event happened, not when the
    // event thread got to it.
    String time = LocalTime.now().format(HHMMSS);
    // Row 0 keeps the newest event on top; the model backs a live JTable, so it is changed only on
    // the event thread.
    SwingUtilities.invokeLater(() ->
        model.insertRow(0, new Object[]{time, type, host, detail, latencyMs >= 0 ? latencyMs : "—"}));
  }

  public JTable getTable() {
    return table;
  }
}
