/*
 * Non-editable table of per-host sent, received and loss counts. setHosts rebuilds one zeroed row
 * per host in array order, and updateStats later overwrites those rows by index. Both apply their
 * changes on the Swing event thread.
 */
package com.misalia;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

public class LossPanel extends JPanel {
  private final DefaultTableModel model = new DefaultTableModel(
      new Object[]{"HOST", "ENVIADOS", "RECIBIDOS", "PÉRDIDA %"}, 0) {
    @Override public boolean isCellEditable(int row, int column) { return false; }
  };

  private final JTable table = new JTable(model);

  public LossPanel() {
    super(new BorderLayout());

    table.setRowHeight(22);
    table.getTableHeader().setReorderingAllowed(false);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

    JScrollPane scroll = new JScrollPane(table);
    add(scroll, BorderLayout.CENTER);
    setPreferredSize(new Dimension(220, 200));
  }

  public void setHosts(HostTarget[] hosts) {
    SwingUtilities.invokeLater(() -> {
      model.setRowCount(0);
      for (HostTarget ht : hosts) {
        model.addRow(new Object[]{ht.getName(), 0, 0, 0});
      }
    });
  }

  public void updateStats(HostTarget[] hosts) {
    SwingUtilities.invokeLater(() -> {
      // Rows are matched by position, so updateStats must get hosts in the same order as setHosts.
      // Hosts beyond the current row count are skipped. Both methods queue through invokeLater, so
      // a setHosts queued earlier is applied first.
      for (int i = 0; i < hosts.length; i++) {
        HostTarget ht = hosts[i];
        // Counters are read when the queued task runs, not when updateStats is called.
        long sent = ht.getTotalSent();
        long recv = ht.getTotalRecv();
        int loss = ht.getTotalLossPercent();
        if (i < model.getRowCount()) {
          model.setValueAt(ht.getName(), i, 0);
          model.setValueAt(sent,        i, 1);
          model.setValueAt(recv,        i, 2);
          model.setValueAt(loss,        i, 3);
        }
      }
    });
  }
}
