/*
 * Runs one monitoring round each time run() is called. Each host is pinged in array order with a
 * 3000 ms timeout, and its latency and probe outcome are recorded on the host. A HostState at the
 * same index counts consecutive failures to raise first-failure, outage and recovery events. After
 * the loop, the round is classed as a local-network failure, an Internet failure or stable, based
 * on which hosts answered, and the tray is told only when that class changes. Log lines, the graph
 * repaint and loss stats are posted to the Swing event thread with invokeLater.
 */
package com.misalia;

import java.awt.Color;
import java.awt.TrayIcon;
import java.time.LocalTime;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Recorre la lista de hosts, hace ping, registra estadísticas y lanza
 * eventos críticos (PING FALLIDO, CORTE con ≥3 fallos consecutivos, RECUPERADO).
 * También calcula estado de red local y de Internet.
 */
public class MonitorTask implements Runnable {
    private final HostTarget[] hosts;
    private final JTextArea logArea;
    private final LatencyPanel graphPanel;
    private final TrayManager trayManager;
    private final CriticalEventsPanel criticalPanel;
    private final LossPanel lossPanel;
    private final StatusPanel statusPanel;

    // Estado por host para detectar caídas/recuperaciones
    private static class HostState {
        /**
         * Stays false until the first probe, so a host that answers on its very first round is not
         * reported as recovered.
         */
        boolean lastReachableSet = false;
        boolean lastReachable = false;
        int consecFail = 0;
        boolean inOutage = false;
        /**
         * Set on the first failure of a run of failures, and read both when the outage is declared
         * and when it ends.
         */
        long outageStartMs = 0;
    }

    /**
     * One state per host, at the same index as hosts, built in the constructor.
     */
    private final HostState[] states;

    /**
     * Text of the last tray notification, so later rounds with the same text send nothing.
     */
    private String lastTrayText = "";

    private static final int OUTAGE_FAIL_THRESHOLD = 3; // ← 3 fallos seguidos = corte

    public MonitorTask(HostTarget[] hosts,
                       JTextArea logArea,
                       LatencyPanel graphPanel,
                       TrayManager trayManager,
                       CriticalEventsPanel criticalPanel,
                       LossPanel lossPanel,
                       StatusPanel statusPanel) {
        this.hosts = hosts;
        this.logArea = logArea;
        this.graphPanel = graphPanel;
        this.trayManager = trayManager;
        this.criticalPanel = criticalPanel;
        this.lossPanel = lossPanel;
        this.statusPanel = statusPanel;
        this.states = new HostState[hosts.length];
        for (int i = 0; i < hosts.length; i++) this.states[i] = new HostState();
    }

    @Override
    public void run() {
        // Taken once per round, so outage starts and durations use the round's start time, not the
        // moment each ping returned.
        long nowMs = System.currentTimeMillis();
        boolean localOk = false;
        boolean internetOk = false;

        for (int i = 0; i < hosts.length; i++) {
            HostTarget h = hosts[i];
            HostState st = states[i];

            PingResult result = PingUtils.pingHost(h.getAddress(), 3000);
            // Registrar latencia
            h.addLatency(result.timeMs);
            // Registrar para estadística de pérdida
            h.recordProbe(result.reachable);

            if (result.reachable) {
                // (Re)conexión → si veníamos caídos, cerrar corte
                if (st.lastReachableSet && !st.lastReachable) {
                    // Inside a declared outage the duration is the time since the first failure: a
                    // start at 10 000 ms and recovery at 17 500 ms gives 7 s. For one or two
                    // failures it is estimated as consecFail × 1000 ms, so 2 failures give "~2s".
                    long outageMs = st.inOutage ? (nowMs - st.outageStartMs) : (st.consecFail * 1000L);
                    long durSeg = outageMs / 1000L;
                    critical("RECUPERADO", h.getName(), (st.inOutage ? "Corte" : "Fallo puntual") + " resuelto. ~" + durSeg + "s", result.timeMs);
                    st.inOutage = false;
                    // Resetting the counter makes the next failure count as a first failure again,
                    // which overwrites outageStartMs.
                    st.consecFail = 0;
                }
                st.lastReachable = true;
                st.lastReachableSet = true;

                appendLog(h.getName() + " OK (" + result.timeMs + " ms)");

                // Any answering host named Router marks the LAN as up; any other answering host
                // marks the Internet as up.
                if (isRouter(h)) localOk = true; else internetOk = true;
            } else {
                // No alcanzable
                st.consecFail++;
                appendLog(h.getName() + " NO alcanzable (fallo #" + st.consecFail + ")");

                // Primer fallo (no requiere umbral): evento informativo
                if (st.consecFail == 1) {
                    // Fixed at the first failure, so the CORTE duration spans the whole run:
                    // failures in rounds at 0, 1 and 2 s report ~2s.
                    st.outageStartMs = nowMs;
                    critical("PING FALLIDO", h.getName(), "Primer fallo", -1);
                }

                // ≥3 fallos consecutivos → CORTE (una sola vez hasta recuperación)
                if (!st.inOutage && st.consecFail == OUTAGE_FAIL_THRESHOLD) {
                    st.inOutage = true;
                    long durSeg = (nowMs - st.outageStartMs) / 1000L;
                    critical("CORTE", h.getName(), "Sin respuesta durante ~" + durSeg + "s (≥" + OUTAGE_FAIL_THRESHOLD + " fallos seguidos)", -1);
                }

                st.lastReachable = false;
                st.lastReachableSet = true;
            }
        }

        // Actualiza estado LAN/WAN + avisos de bandeja (solo si cambió)
        if (!localOk) {
            statusPanel.pushLocalNetworkFailure();
            notifyTrayOnce("Fallo red local", Color.ORANGE);
        } else if (!internetOk) {
            statusPanel.pushInternetFailure();
            notifyTrayOnce("Fallo Internet", Color.RED);
        } else {
            statusPanel.notifyMonitoringStable();
            notifyTrayOnce("Conexión estable", new Color(70,130,180));
        }

        // Runs after all hosts are probed, so the graph and loss table reflect the whole round.
        SwingUtilities.invokeLater(() -> {
            graphPanel.repaint();
            if (lossPanel != null) lossPanel.updateStats(hosts);
        });
    }

    private boolean isRouter(HostTarget h) {
        // Normalmente el primer host es el Router
        return h.getName().equalsIgnoreCase("Router");
    }

    /**
     * With no panel the event is dropped; failure events pass -1 as latency.
     */
    private void critical(String type, String host, String detail, long latencyMs) {
        if (criticalPanel != null) criticalPanel.addCritical(type, host, detail, latencyMs);
    }

    /**
     * The timestamp is taken when the event thread runs the lambda, not when the ping ended.
     * Moving the caret to the end keeps the newest line in view.
     */
    private void appendLog(String msg) {
        SwingUtilities.invokeLater(() -> {
            logArea.append("[" + LocalTime.now().withNano(0) + "] " + msg + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * With no tray manager nothing is sent and lastTrayText stays unchanged.
     */
    private void notifyTrayOnce(String text, Color color) {
        if (trayManager == null) return;
        if (!text.equals(lastTrayText)) {
            trayManager.notifyState(text, TrayIcon.MessageType.INFO, color);
            lastTrayText = text;
        }
    }
}
