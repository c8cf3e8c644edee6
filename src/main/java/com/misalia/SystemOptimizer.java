package com.misalia;

import java.io.File;

/**
 * Aplica una optimización automática "una sola vez" en Windows para
 * evitar que el equipo se duerma y que la NIC ahorre energía.
 * Usa un marcador en user.home para no repetir.
 */
public class SystemOptimizer {

  /**
   * Only the presence of this file counts and its content is never read. Deleting it makes the
   * next call run again.
   */
  private static final String MARKER = System.getProperty("user.home") + File.separator + ".pingdiag_optimized";

  public interface Logger { void log(String msg); }

  /**
   * Exceptions are only logged, never rethrown. logger may be null.
   */
  public static void runOnceSilently(Logger logger) {
    try {
      File flag = new File(MARKER);
      if (flag.exists()) {
        if (logger != null) logger.log("Optimización previa detectada. No se repite.");
        return;
      }

      String os = System.getProperty("os.name").toLowerCase();
      if (!os.contains("win")) {
        if (logger != null) logger.log("Optimización automática solo implementada para Windows.");
        // Aun así marcamos para no intentarlo siempre.
        flag.createNewFile();
        return;
      }

      // PowerShell para desactivar ahorro de energía de NICs.
      // Se apoya en deshabilitar “Allow the computer to turn off this device to save power”.
      // También desactiva “Energy Efficient Ethernet” y “Green Ethernet” si existen.
      String ps =
          String.join(" ; ",
              "$ErrorActionPreference='SilentlyContinue'",
              "$adapters = Get-NetAdapter -Physical",
              "foreach ($a in $adapters) {",
              "  try { Set-NetAdapterPowerManagement -Name $a.Name -AllowComputerToTurnOffDevice $false -ErrorAction SilentlyContinue } catch {}",
              "  try { Set-NetAdapterAdvancedProperty -Name $a.Name -DisplayName 'Energy Efficient Ethernet' -DisplayValue 'Disabled' -ErrorAction SilentlyContinue } catch {}",
              "  try { Set-NetAdapterAdvancedProperty -Name $a.Name -DisplayName 'Green Ethernet' -DisplayValue 'Disabled' -ErrorAction SilentlyContinue } catch {}",
              "}",
              // Desactiva hibernación y suspensión
              "powercfg -h off",
              "powercfg -x -monitor-timeout-ac 0", // pantalla no se apaga al cargador
              "powercfg -x -standby-timeout-ac 0", // no suspend sistema con cargador
              "powercfg -x -disk-timeout-ac 0"     // no apagar discos con cargador
          );

      // Blocks the caller until PowerShell exits. The exit code is not checked, so the marker
      // below is written even when commands were refused for lack of permissions.
      new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", ps)
          .redirectErrorStream(true)
          .start()
          .waitFor();

      flag.createNewFile(); // marca de “ya optimizado”
      if (logger != null) logger.log("Optimización de energía/red aplicada (si permisos).");
    } catch (Exception ex) {
      if (logger != null) logger.log("No se pudo aplicar optimización automática: " + ex.getMessage());
    }
  }
}
