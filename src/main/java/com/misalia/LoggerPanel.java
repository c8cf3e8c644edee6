/*
 * Read-only scrolling log; log and clear queue their changes on the Swing event thread so they can
 * be called from any thread.
 */
package com.misalia;

import java.awt.BorderLayout;
import java.time.LocalTime;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class LoggerPanel extends JPanel {
  private final JTextArea textArea;

  public LoggerPanel(int rows, int cols) {
    super(new BorderLayout());
    this.textArea = new JTextArea(rows, cols);
    textArea.setEditable(false);
    JScrollPane scroll = new JScrollPane(textArea);
    add(scroll, BorderLayout.CENTER);
  }

  public void log(String message) {
    SwingUtilities.invokeLater(() -> {
      // Timestamp at whole seconds, e.g. "[14:05:09] ". When the seconds are zero, LocalTime
      // prints only "[14:05] ".
      String ts = "[" + LocalTime.now().withNano(0) + "] ";
      textArea.append(ts + message + "\n");
      // Moving the caret to the end scrolls the view to the newest line.
      textArea.setCaretPosition(textArea.getDocument().getLength());
    });
  }

  public void clear() {
    SwingUtilities.invokeLater(() -> textArea.setText(""));
  }

  public String getLogText() {
    // Reads immediately rather than through the queue, so log calls still pending on the event
    // thread are not included.
    return textArea.getText();
  }

  /** Devuelve el JTextArea del registro. */
  public JTextArea getTextArea() {
    return textArea;
  }
}
