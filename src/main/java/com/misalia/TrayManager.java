/*
 * Puts a small colored circle in the system tray with a single "Salir" menu item, and notifyState
 * shows a balloon message and recolors that circle. When the tray is not supported, trayIcon stays
 * null and notifyState returns without doing anything.
 */
package com.misalia;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

public class TrayManager {

    private TrayIcon trayIcon;

    public TrayManager(String tooltip) {
        if (!SystemTray.isSupported()) {
            System.out.println("SystemTray no soportado en este sistema.");
            return;
        }

        SystemTray tray = SystemTray.getSystemTray();

        // Menú en el icono
        PopupMenu popup = new PopupMenu();
        MenuItem exitItem = new MenuItem("Salir");
        exitItem.addActionListener((ActionEvent e) -> {
            // Removes the icon before exiting so that it does not stay behind in the tray.
            tray.remove(trayIcon);
            System.exit(0);
        });
        popup.add(exitItem);

        // Imagen inicial gris
        Image gray = createImage(Color.GRAY);

        trayIcon = new TrayIcon(gray, tooltip, popup);
        trayIcon.setImageAutoSize(true);

        try {
            // If adding fails, trayIcon is still set, so later notifyState calls still run on an
            // icon that is not shown.
            tray.add(trayIcon);
        } catch (AWTException e) {
            e.printStackTrace();
        }
    }

    public void notifyState(String text, TrayIcon.MessageType msgType, Color c) {
        if (trayIcon == null) return;
        trayIcon.displayMessage("PingDiagnostico", text, msgType);
        Image image = createImage(c); // círculo del color del estado
        trayIcon.setImage(image);
    }

    private Image createImage(Color c) {
        int size = 16;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        // The oval spans size-1 pixels so that the black outline drawn next stays inside the 16x16
        // image.
        g.fillOval(0, 0, size-1, size-1);
        g.setColor(Color.BLACK);
        g.drawOval(0, 0, size-1, size-1); // borde negro
        g.dispose();
        return img;
    }
}
