package com.misalia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Línea de tiempo de burbujas (máx. 6 visibles con scroll), la más reciente arriba.
 */
public class StatusPanel extends JPanel {

  /** Tipos de fallo */
  public enum FailType { LOCAL_NETWORK, INTERNET }

  private static final int MAX_EVENTS = 6;
  private static final DateTimeFormatter HHMM = DateTimeFormatter.ofPattern("HH:mm");

  private static class Event {
    final FailType type;
    final String text; // mensaje visible
    Event(FailType type, String text){ this.type = type; this.text = text; }
  }

  /**
   * events and stack hold the same items in the same order, newest at index 0. Both must change
   * together so that trimming the oldest event removes its matching bubble.
   */
  private final Deque<Event> events = new ArrayDeque<>();
  private final JPanel stack; // contiene burbujas; más reciente arriba

  public StatusPanel() {
    super(new BorderLayout());
    setBackground(new Color(240,240,240)); // fondo gris claro

    // Cabecera informativa
    JPanel header = new JPanel(new BorderLayout());
    header.setOpaque(true);
    header.setBackground(new Color(225, 238, 255));
    JLabel title = new JLabel("DIAGNOSTICANDO CONEXION");
    title.setHorizontalAlignment(SwingConstants.LEFT);
    title.setBorder(BorderFactory.createEmptyBorder(10,16,10,16));
    title.setForeground(new Color(25, 85, 165));
    title.setFont(title.getFont().deriveFont(Font.BOLD, 30f));
    header.add(title, BorderLayout.CENTER);
    add(header, BorderLayout.NORTH);

    // Pila central con scroll
    stack = new JPanel();
    stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
    stack.setOpaque(false); // transparente -> color del StatusPanel
    stack.setBorder(BorderFactory.createEmptyBorder(6,12,6,12));

    JScrollPane sp = new JScrollPane(stack,
        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    sp.setBorder(null);
    sp.getVerticalScrollBar().setUnitIncrement(24);
    add(sp, BorderLayout.CENTER);
  }

  // ======= API pública =======

  /** Fallo en tu red local */
  public void pushLocalNetworkFailure() {
    String text = LocalTime.now().format(HHMM) + " · ERROR EN TU RED LOCAL > LLAME A SU INFORMATICO";
    pushIfChanged(new Event(FailType.LOCAL_NETWORK, text));
  }

  /** Fallo de Internet */
  public void pushInternetFailure() {
    String text = LocalTime.now().format(HHMM) + " · FALLO EN TU INTERNET > LLAME A SU PROVEEDOR";
    pushIfChanged(new Event(FailType.INTERNET, text));
  }

  /** Aviso de recuperación; no modifica la línea de tiempo. */
  public void notifyMonitoringStable() {
  }

  // ================== Internos ===================

  /** Agrega evento si es diferente al más reciente (evita spam). */
  private void pushIfChanged(Event e) {
    if (!events.isEmpty()) {
      Event last = events.peekFirst();
      // Only an exact repeat of the newest event is dropped. The text carries the HH:mm time, so
      // the same failure shows again once the minute changes. An older duplicate further down is
      // kept.
      if (last.type == e.type && last.text.equals(e.text)) return;
    }
    events.addFirst(e);                     // más reciente arriba
    stack.add(makeBubble(e), 0);            // insertar en índice 0
    // Ajustar tamaño visible
    while (events.size() > MAX_EVENTS) {
      events.removeLast();
      int n = stack.getComponentCount();
      if (n > 0) stack.remove(n-1);         // quitar el más viejo
    }
    // revalidate is needed because children were added or removed after layout.
    stack.revalidate();
    stack.repaint();
  }

  /** Crea una "burbuja". Colores:
   *  - LOCAL_NETWORK => naranja claro con texto marrón
   *  - INTERNET      => rojo con texto rojo oscuro
   */
  private JComponent makeBubble(Event e) {
    Color bg, fg;
    if (e.type == FailType.LOCAL_NETWORK) { bg = new Color(255, 214, 153); fg = new Color(102,51,0); }
    else { bg = new Color(255, 170, 170); fg = new Color(102,0,0); }

    JPanel bubble = new JPanel(new BorderLayout()){
      // BoxLayout stretches children up to their maximum size. Capping the height at the preferred
      // height keeps a bubble from filling the free vertical space while it still spans the full
      // width.
      @Override public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, super.getPreferredSize().height);
      }
    };
    bubble.setOpaque(true);
    bubble.setBackground(bg);
    bubble.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEmptyBorder(6,0,6,0),
        BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(new Color(210,210,210)),
            BorderFactory.createEmptyBorder(14,16,14,16)
        )
    ));

    JLabel label = new JLabel(e.text);
    label.setForeground(fg);
    label.setFont(label.getFont().deriveFont(Font.BOLD, 28f));
    label.setHorizontalAlignment(SwingConstants.LEFT);

    bubble.add(label, BorderLayout.CENTER);
    bubble.add(Box.createRigidArea(new Dimension(0,4)), BorderLayout.SOUTH);

    return bubble;
  }
}
