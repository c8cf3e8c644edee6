/*
 * Draws each host's latency samples as a coloured line chart on a fixed 0 to 500 ms scale, with
 * gridlines and a bottom legend. setHosts and setDisplayPoints only store their value and repaint.
 * paintComponent fetches fresh sample copies from every HostTarget on each paint.
 */
package com.misalia;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JPanel;

public class LatencyPanel extends JPanel {
  private HostTarget[] hosts;
  private int displayPoints = 100;

  private final Color[] palette = new Color[]{
      new Color(66,133,244),
      new Color(234,67,53),
      new Color(52,168,83),
      new Color(251,188,5),
      new Color(171,71,188)
  };

  public LatencyPanel() {
    setBackground(Color.WHITE);
    setPreferredSize(new Dimension(760, 220));
  }

  public void setHosts(HostTarget[] hosts) {
    this.hosts = hosts;
    repaint();
  }

  public void setDisplayPoints(int points) {
    this.displayPoints = Math.max(10, points);
    repaint();
  }

  @Override
  protected void paintComponent(Graphics g) {
    super.paintComponent(g);
    int w = getWidth(), h = getHeight();

    g.setColor(Color.WHITE);
    g.fillRect(0, 0, w, h);

    g.setColor(new Color(230, 230, 230));
    for (int i = 1; i <= 5; i++) {
      // Five gridlines at each sixth of the height.
      int y = h * i / 6;
      g.drawLine(0, y, w, y);
    }

    g.setColor(Color.LIGHT_GRAY);
    g.drawRect(0, 0, w - 1, h - 1);

    // Samples above this are clamped to the top edge.
    int maxMs = 500;
    int dp = displayPoints;

    if (hosts != null) {
      for (int hi = 0; hi < hosts.length; hi++) {
        HostTarget ht = hosts[hi];
        List<Integer> data = ht.getLatencies();
        if (data.isEmpty()) continue;

        // Shows only the newest dp samples, taken as a view of the already-copied list.
        List<Integer> vis = (data.size() > dp)
            ? data.subList(data.size() - dp, data.size())
            : data;

        int n = vis.size();
        // A single sample cannot form a segment, so such a host draws nothing, not even a dot.
        if (n < 2) continue;

        // Colour index wraps, so the sixth host reuses the first colour.
        Color col = palette[hi % palette.length];
        g.setColor(col);

        for (int i = 1; i < n; i++) {
          // Spacing is fixed by dp rather than by sample count, so a short series fills only the
          // left part. For example, with w=761 and dp=100 the step is about 7.7 px.
          int x1 = (int)((i - 1) * (w - 1.0) / (dp - 1));
          int x2 = (int)(  i   * (w - 1.0) / (dp - 1));

          int v1 = vis.get(i - 1);
          int v2 = vis.get(i);

          // 0 ms maps to the bottom row and 500 ms or more to y=0; negative samples sit on the
          // bottom. For example, with h=221, 250 ms gives 220-110=110.
          int y1 = (v1 < 0) ? (h - 1) : (h - 1) - (int)((Math.min(v1, maxMs) * (h - 1.0)) / maxMs);
          int y2 = (v2 < 0) ? (h - 1) : (h - 1) - (int)((Math.min(v2, maxMs) * (h - 1.0)) / maxMs);

          g.drawLine(x1, y1, x2, y2);
        }

        for (int i = 0; i < n; i++) {
          int x = (int)(i * (w - 1.0) / (dp - 1));
          int v = vis.get(i);
          int y = (v < 0) ? (h - 1) : (h - 1) - (int)((Math.min(v, maxMs) * (h - 1.0)) / maxMs);
          g.fillOval(x - 2, y - 2, 4, 4);
        }
      }
    }

    // Eje y leyenda
    g.setColor(Color.DARK_GRAY);
    g.drawString("0 ms", 4, h - 4);
    g.drawString("~" + maxMs + " ms", 4, 12);

    // ====== Leyenda con cajitas de color + nombre (en la parte inferior) ======
    if (hosts != null && hosts.length > 0) {
      int y = h - 6;
      int marginX = 10;
      int totalW = Math.max(1, w - 2 * marginX);

      for (int i = 0; i < hosts.length; i++) {
        String name = hosts[i].getName();
        Color c = palette[i % palette.length];

        // Centrado uniforme: cada etiqueta vive en su “segmento”
        g.setColor(c);
        // Each label is centred in its equal share of the width. For example, with w=760 and two
        // hosts, totalW is 740 and the centres fall at 195 and 565.
        int cx = (int)Math.round(marginX + totalW * (i + 0.5) / hosts.length);

        // Caja de color (cuadradito) + texto del host
        int boxSize = 8;
        int pad = 6;
        int textW = g.getFontMetrics().stringWidth(name);
        int totalBlock = boxSize + pad + textW;

        int startX = cx - totalBlock / 2;
        // clamp a los bordes
        if (startX < marginX) startX = marginX;
        // The right clamp runs after the left one, so a block wider than the space can start left
        // of marginX.
        if (startX + totalBlock > w - marginX) startX = w - marginX - totalBlock;

        g.fillRect(startX, y - boxSize + 1, boxSize, boxSize);
        g.setColor(Color.DARK_GRAY);
        g.drawRect(startX, y - boxSize + 1, boxSize, boxSize);

        g.setColor(Color.BLACK);
        g.drawString(name, startX + boxSize + pad, y + 1);
      }
    }
  }
}
