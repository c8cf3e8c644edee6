package com.misalia;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Ventana principal:
 * - Gateway detectado automáticamente (sin preguntar si se detecta).
 * - Paneles: Estado (superior), Actividad + Eventos críticos (centro),
 * Gráfica + Pérdida/Adaptador (inferior).
 * - TODAS las divisiones usan proporción fija.
 * - Un ÚNICO Scheduler (1 s) con MonitorTask.
 */
public class PingDiagnostico extends JFrame {

    private JTextArea logArea;
    private LatencyPanel graphPanel;
    private TrayManager trayManager;
    private CriticalEventsPanel criticalPanel;
    private LossPanel lossPanel;
    private StatusPanel statusPanel;
    private AdapterInfoPanel adapterInfoPanel;

    private ScheduledExecutorService scheduler;
    private HostTarget[] hosts;

    public PingDiagnostico() {
        super("Diagnóstico de Conexión");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setMinimumSize(new Dimension(960, 640));
        setLocationRelativeTo(null);

        initUI();

        // Bandeja del sistema
        trayManager = new TrayManager("PingDiagnostico");

        // Optimización (silenciosa)
        SystemOptimizer.runOnceSilently(this::log);

        // Arranque (gateway automático si se detecta)
        SwingUtilities.invokeLater(this::startMonitoringAuto);
    }

    private void initUI() {
        // Panel superior de estado (siempre arriba)
        statusPanel = new StatusPanel();

        // ===== Centro: Actividad (izq) + Eventos críticos (der) =====
        LoggerPanel logPanel = new LoggerPanel(0, 0);
        logArea = logPanel.getTextArea();
        logPanel.setBorder(BorderFactory.createTitledBorder("Actividad"));

        criticalPanel = new CriticalEventsPanel();
        JScrollPane critScroll = new JScrollPane(criticalPanel.getTable());
        critScroll.setBorder(BorderFactory.createTitledBorder("Eventos críticos (tiempo real)"));

        JSplitPane centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, logPanel, critScroll);
        centerSplit.setContinuousLayout(true);
        centerSplit.setOneTouchExpandable(true);
        centerSplit.setResizeWeight(0.65); // Actividad más grande
        // The resize weight and the listener both hold the same ratio; the literal must match the
        // componentShown value below.
        bindProportionalDivider(centerSplit, 0.65);

        // ===== Inferior izquierda: Gráfica (1 punto/segundo) =====
        graphPanel = new LatencyPanel();
        graphPanel.setDisplayPoints(60);

        JPanel graphContainer = new JPanel(new BorderLayout());
        graphContainer.setBorder(BorderFactory.createTitledBorder("Latencias (1 punto/segundo)"));
        graphContainer.add(graphPanel, BorderLayout.CENTER);

        // ===== Inferior derecha: Pérdida (arriba) + Adaptador (abajo) =====
        lossPanel = new LossPanel();
        JPanel lossContainer = new JPanel(new BorderLayout());
        lossContainer.setBorder(BorderFactory.createTitledBorder("Pérdida total desde inicio"));
        lossContainer.add(lossPanel, BorderLayout.CENTER);

        adapterInfoPanel = new AdapterInfoPanel();
        NetworkInfoDetector.AdapterInfo ai = NetworkInfoDetector.detectPrimary();
        adapterInfoPanel.setAdapterInfo(ai);

        JPanel lowerRight = new JPanel();
        lowerRight.setLayout(new BoxLayout(lowerRight, BoxLayout.Y_AXIS));
        lowerRight.add(lossContainer);
        lowerRight.add(Box.createVerticalStrut(8));
        lowerRight.add(adapterInfoPanel);

        JSplitPane lowerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, graphContainer, lowerRight);
        lowerSplit.setContinuousLayout(true);
        lowerSplit.setOneTouchExpandable(true);
        lowerSplit.setResizeWeight(0.78);
        bindProportionalDivider(lowerSplit, 0.78);

        // ===== Split vertical: Centro (arriba) + Inferior (abajo) =====
        JSplitPane centerLowerSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, centerSplit, lowerSplit);
        centerLowerSplit.setContinuousLayout(true);
        centerLowerSplit.setOneTouchExpandable(true);
        centerLowerSplit.setResizeWeight(0.55);
        bindProportionalDivider(centerLowerSplit, 0.55);

        // ===== Split vertical: Estado (superior) + Resto (inferior) =====
        JSplitPane outer = new JSplitPane(JSplitPane.VERTICAL_SPLIT, statusPanel, centerLowerSplit);
        outer.setContinuousLayout(true);
        outer.setOneTouchExpandable(true);
        outer.setResizeWeight(0.5); // estado y resto parten igualados (pero se mantiene al redimensionar)
        bindProportionalDivider(outer, 0.5);

        setContentPane(outer);

        // Al mostrarse la ventana, fija todas las proporciones (por si el layout cambia posiciones)
        addComponentListener(new ComponentAdapter() {
            @Override public void componentShown(ComponentEvent e) {
                // Calculamos porcentaje deseado y lo fijamos (no en píxeles absolutos)
                outer.setDividerLocation(0.5);     // estado y parte inferior igualados
                centerLowerSplit.setDividerLocation(0.55);
                centerSplit.setDividerLocation(0.65);
                lowerSplit.setDividerLocation(0.78);
            }
        });

        // Tamaño inicial para que se vea bien al primer paint
        pack();
        // pack() first realises the components; setSize then overrides the packed size.
        setSize(1120, 740);
    }

    /**
     * Mantiene la misma proporción del divisor cuando cambia el tamaño del split.
     * Al cambiar el UI del SplitPane se vuelven a registrar los listeners.
     */
    private void bindProportionalDivider(JSplitPane split, double proportion) {
        // Re-binds on a look-and-feel change; each change adds another pair of listeners on top of
        // the existing ones.
        split.addPropertyChangeListener(evt -> {
            if ("UI".equals(evt.getPropertyName())) {
                bindProportionalDivider(split, proportion);
            }
        });
        split.addComponentListener(new ComponentAdapter() {
            @Override public void componentResized(ComponentEvent e) {
                // Reaplica la proporción cuando cambia el tamaño del padre
                SwingUtilities.invokeLater(() -> split.setDividerLocation(proportion));
            }
        });
    }

    /**
     * Runs on the EDT, so gateway detection here blocks the UI until it returns.
     */
    private void startMonitoringAuto() {
        // 1) Gateway automático (sin preguntar si hay uno válido)
        String gateway = GatewayDetector.detectPreferredGateway();

        // 2) Si no se detectó, SOLO entonces preguntamos
        if (gateway == null || gateway.isBlank()) {
            gateway = promptForGateway();
            if (gateway == null) {
                log("No se detectó ni introdujo puerta de enlace. Saliendo.");
                // Only reached when the user cancels the dialog; invalid input keeps prompting.
                dispose();
                System.exit(0);
                return;
            }
        }

        // 3) Hosts para monitorear
        hosts = new HostTarget[] {
                new HostTarget("Router", gateway),
                new HostTarget("DNS 8.8.8.8", System.getProperty("pingdiag.dns", "8.8.8.8")),
                new HostTarget("WEB Google.es", System.getProperty("pingdiag.web", "google.es"))
        };
        // Buffer de almacenamiento más grande
        for (HostTarget h : hosts) {
            // At one probe per second, 600 points keep about ten minutes of history.
            h.setMaxPoints(600);
        }

        // 4) Conectar paneles
        graphPanel.setHosts(hosts);
        lossPanel.setHosts(hosts);

        // 5) Una sola tarea periódica: 1 s
        MonitorTask monitorTask = new MonitorTask(
                hosts,
                logArea,
                graphPanel,
                trayManager,
                criticalPanel,
                lossPanel,
                statusPanel
        );
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0, so the first probe runs immediately; a single thread means runs never
        // overlap and MonitorTask state needs no locking.
        scheduler.scheduleAtFixedRate(monitorTask, 0, 1, TimeUnit.SECONDS);

        log("Monitorización iniciada (continua). Gateway: " + gateway);
    }

    private String promptForGateway() {
        while (true) {
            String ip = (String) JOptionPane.showInputDialog(
                    this,
                    "No se detectó la puerta de enlace.\nIntroduce la IP del router (ej. 192.168.1.1):",
                    "Puerta de enlace",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    null,
                    "192.168.1.1"
            );
            if (ip == null) return null;
            ip = ip.trim();
            if (isValidIp(ip)) return ip;
            JOptionPane.showMessageDialog(this, "IP no válida. Ejemplo: 192.168.1.1",
                    "Entrada no válida", JOptionPane.WARNING_MESSAGE);
        }
    }

    private boolean isValidIp(String ip) {
        // Empty parts such as "1..2.3" fail parseInt; a trailing dot is dropped by split and fails
        // the count check.
        String[] parts = ip.split("\\.");
        if (parts.length != 4) return false;
        try {
            for (String p : parts) {
                int v = Integer.parseInt(p);
                if (v < 0 || v > 255) return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Touches Swing directly, so it must be called on the EDT.
     */
    private void log(String msg) {
        logArea.append("[" + LocalTime.now().withNano(0) + "] " + msg + "\n");
        logArea.setCaretPosition(logArea.getDocument().getLength());
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new PingDiagnostico().setVisible(true));
    }
}
