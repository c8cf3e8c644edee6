/*
 * Shows one adapter's connection type and link speed as two labels in a titled border. Each
 * setAdapterInfo call rewrites both lines, or shows dashes when given null.
 */
package com.misalia;

import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AdapterInfoPanel extends JPanel {
  private final JLabel lineType = new JLabel();
  private final JLabel lineLink = new JLabel();

  public AdapterInfoPanel() {
    super(new GridLayout(2, 1, 0, 2));
    setBorder(BorderFactory.createTitledBorder("Conexión y enlace"));
    lineType.setFont(lineType.getFont().deriveFont(Font.BOLD, 14f));
    lineLink.setFont(lineLink.getFont().deriveFont(Font.PLAIN, 13f));
    add(lineType);
    add(lineLink);
  }

  public void setAdapterInfo(NetworkInfoDetector.AdapterInfo ai) {
    if (ai == null) {
      lineType.setText("Tipo: —");
      lineLink.setText("Enlace: —");
      return;
    }
    String type = ai.wifi ? "Wi-Fi" : "Ethernet";
    // Prefers the adapter's own speed text. Otherwise it formats the number, e.g. 100 becomes "100
    // Mbps", and falls back to a dash when neither is set.
    String speedText = ai.linkSpeedText != null ? ai.linkSpeedText :
                       (ai.linkSpeedMbps != null ? ai.linkSpeedMbps + " Mbps" : "—");
    // Only the numeric speed is classified: 1000 or more is Gigabit, 100 to 999 is Megabit, and
    // anything lower or missing is Desconocido, even when speed text exists.
    String desc = (ai.linkSpeedMbps != null && ai.linkSpeedMbps >= 1000) ? "Gigabit" :
                  (ai.linkSpeedMbps != null && ai.linkSpeedMbps >= 100) ? "Megabit" : "Desconocido";

    lineType.setText("Tipo: " + type);
    lineLink.setText("Enlace: " + speedText + " (" + desc + ")");
  }
}
