/*
 * Finds the IPv4 default gateway by running the platform's routing tools as child processes and
 * parsing their text output. detectPreferredGateway picks a strategy from the os.name property. On
 * Windows it tries PowerShell CSV, then route print, then ipconfig, moving on only while no valid
 * IPv4 address has been found. Other systems try a route query and then netstat. The PowerShell
 * and ipconfig paths skip adapters that isVirtual matches, and caught I/O errors yield null
 * instead of an exception.
 */
package com.misalia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Detección del gateway predeterminado.
 * Windows: PowerShell -> route print (CP850) -> ipconfig (ES/EN);
 * Linux y macOS/BSD: comandos de rutas con fallback a netstat.
 */
public class GatewayDetector {

  public static String detectPreferredGateway() {
    String os = System.getProperty("os.name").toLowerCase();
    String gw = null;

    if (os.contains("win")) {
      gw = detectWindowsByPowerShell();              // 1) primario: PowerShell
      if (!isIpv4(gw)) gw = parseWindowsRoutePrint(); // 2) fallback: route print
      if (!isIpv4(gw)) gw = parseWindowsIpconfig();   // 3) fallback: ipconfig (ES/EN)
    } else if (os.contains("mac") || os.contains("darwin") || os.contains("bsd")) {
      gw = detectMacBsd();
    } else {
      gw = detectLinux();
    }
    // The final isIpv4 check means callers only ever receive null or a dotted-quad string.
    return isIpv4(gw) ? gw : null;
  }

  /* =============================== Windows (PowerShell) =============================== */

  private static String detectWindowsByPowerShell() {
    // Keeps configurations that have an IPv4 default gateway on an Up adapter and sorts them by
    // InterfaceMetric, so the lowest-metric route comes first. It emits CSV with a computed
    // Gateway column taken from NextHop.
    String cmd = "Get-NetIPConfiguration | Where-Object { $_.IPv4DefaultGateway -ne $null -and $_.NetAdapter.Status -eq 'Up' } | Sort-Object -Property InterfaceMetric | Select-Object InterfaceAlias, InterfaceDescription,   @{Name='Gateway';Expression={$_.IPv4DefaultGateway.NextHop}}, InterfaceMetric | ConvertTo-Csv -NoTypeInformation";
    try {
      // Intento #1: Windows-1252
      Process p = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", cmd)
          .redirectErrorStream(true).start();
      // Stderr is merged into this output, so error text can end up in out; it is then rejected by
      // the header column check.
      String out = readAll(p, Charset.forName("Windows-1252"));

      // Si sale vacío, reintento en UTF-8
      if (out == null || out.trim().isEmpty()) {
        // The process is started again rather than re-decoding, because the first output stream
        // has already been consumed.
        p = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", cmd)
            .redirectErrorStream(true).start();
        out = readAll(p, Charset.forName("UTF-8"));
      }
      if (out == null || out.trim().isEmpty()) return null;

      // out ya es solo CSV
      String[] lines = out.trim().split("\\R");
      if (lines.length < 2) return null;

      String[] header = splitCsvLine(lines[0]);
      int iAlias = indexOfColumn(header, "InterfaceAlias");
      int iDesc  = indexOfColumn(header, "InterfaceDescription");
      int iGw    = indexOfColumn(header, "Gateway");
      // Columns are located by header name rather than position; if any of the three is missing,
      // the method gives up with null.
      if (iAlias < 0 || iDesc < 0 || iGw < 0) return null;

      for (int i = 1; i < lines.length; i++) {
        String[] cols = splitCsvLine(lines[i]);
        // Rows whose field count differs from the header are skipped; this also guards the column
        // indexes.
        if (cols == null || cols.length != header.length) continue;

        String alias = stripQuotes(cols[iAlias]);
        String desc  = stripQuotes(cols[iDesc]);
        String gw    = stripQuotes(cols[iGw]);

        // Rows are already ordered by metric, so the first non-virtual row with a valid address is
        // returned as the preferred gateway.
        if (isIpv4(gw) && !isVirtual(alias) && !isVirtual(desc)) return gw;
      }
      return null;
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Compares each header cell case-insensitively after stripping quotes and spaces, and returns
   * the first matching index or -1.
   */
  private static int indexOfColumn(String[] header, String name) {
    name = name.toLowerCase();
    for (int i = 0; i < header.length; i++) {
      if (stripQuotes(header[i]).trim().equalsIgnoreCase(name)) return i;
    }
    return -1;
  }

  /**
   * Lowercased substring match against a fixed keyword list, e.g. "vEthernet (WSL)" matches
   * "vethernet". It is also applied to ipconfig adapter header lines.
   */
  private static boolean isVirtual(String alias) {
    if (alias == null) return false;
    String a = alias.toLowerCase();
    return a.contains("vethernet")
        || a.contains("hyper-v")
        || a.contains("wsl")
        || a.contains("virtualbox")
        || a.contains("host-only")
        || a.contains("vmware")
        || a.contains("loopback")
        || a.contains("bluetooth")
        || a.contains("host only");
  }

  /* =============================== Windows (fallbacks) =============================== */

  private static String parseWindowsRoutePrint() {
    try {
      // The -4 switch limits output to the IPv4 table, which is decoded as CP850, the console code
      // page.
      ProcessBuilder pb = new ProcessBuilder("cmd.exe", "/c", "route print -4");
      Process p = pb.start();

      try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName("CP850")))) {
        boolean inSection = false;
        String line;
        while ((line = br.readLine()) != null) {
          line = line.trim();
          // Every row before the IPv4 table heading is ignored; the heading is recognised in
          // Spanish or English.
          if (line.contains("Tabla de enrutamiento IPv4") || line.toLowerCase().contains("ipv4 route table")) {
            inSection = true;
            continue;
          }
          if (inSection && line.startsWith("0.0.0.0")) {
            String[] parts = line.split("\\s+");
            if (parts.length >= 3 && isIpv4(parts[2])) return parts[2];
          }
        }
      }
    } catch (IOException ignored) {}
    return null;
  }

  /**
   * ipconfig con conmutación de bloques por adaptador.
   * CP850 en consola; si falla, windows-1252.
   */
  private static String parseWindowsIpconfig() {
    Charset cs;
    // windows-1252 is used only if the JVM cannot provide CP850.
    try { cs = Charset.forName("CP850"); } catch (Exception ignored) { cs = Charset.forName("windows-1252"); }
    String gatewayKey = "Puerta de enlace predeterminada"; // Default Gateway

    try {
      Process p = new ProcessBuilder("ipconfig").start();
      try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), cs))) {
        String line;
        // These three flags describe the current adapter block and are reset whenever a new header
        // line appears.
        boolean virtual = false;
        boolean seekingValue = false;
        boolean mediaDown = false;

        while ((line = r.readLine()) != null) {
          String trim = line.trim();

          // Cabecera de adaptador: terminada en ':'
          if (line.endsWith(":")) {
            // A line ending in ':' is treated as an adapter header, so the virtual test runs on
            // the adapter's title text.
            virtual = isVirtual(trim);
            seekingValue = false;
            mediaDown = false;
            continue;
          }
          if (trim.isEmpty()) continue;

          // Marca 'Medios desconectados'
          if (trim.toLowerCase().contains("medios desconectados") || trim.toLowerCase().contains("media disconnected")) {
            // Once set, this blocks any gateway in the block until the next header.
            mediaDown = true;
          }

          // Línea 'Default Gateway' (con valor en la misma línea o en la siguiente)
          if (startsWithIgnoreCase(trim, gatewayKey) || startsWithIgnoreCase(trim, "Default Gateway")) {
            // The gateway label is matched as a case-insensitive prefix in Spanish or English, and
            // the value is whatever follows its first colon.
            String v = afterColon(trim);
            // An empty value means any address must come on the next non-empty line.
            if (v.isEmpty()) { seekingValue = true; continue; }
            if (isIpv4(v) && !virtual && !mediaDown) return v;
            // A present but non-IPv4 value, for example an IPv6 gateway, still arms the next-line
            // check.
            seekingValue = true;
            continue;
          }

          // Valor en la siguiente línea
          if (seekingValue) {
            // Only the first non-empty line after the label is examined; blank lines were skipped
            // above, and the flag clears whether it matched or not.
            if (isIpv4(trim) && !virtual && !mediaDown) return trim;
            seekingValue = false;
          }
        }
      }
    } catch (IOException ignored) {}
    return null;
  }

  /* =============================== Linux =============================== */

  private static String detectLinux() {
    // ip route show default
    try {
      String out = execRead(new String[] { "sh", "-c", "ip route show default" });
      if (out != null) {
        for (String line : out.split("\\R")) {
          line = line.trim();
          if (line.startsWith("default ")) {
            String via = tokenAfter(line, "via");
            if (isIpv4(via)) return via;
          }
        }
      }
    } catch (Exception ignored) {}

    // Fallback netstat -rn
    try {
      String out = execRead(new String[] { "sh", "-c", "netstat -rn" });
      if (out != null) {
        for (String line : out.split("\\R")) {
          line = line.trim();
          if (line.toLowerCase().startsWith("default") || line.toLowerCase().startsWith("0.0.0.0")) {
            String[] p = line.split("\\s+");
            if (p.length >= 2 && isIpv4(p[1])) return p[1];
            if (p.length >= 3 && isIpv4(p[2])) return p[2];
          }
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  /* =============================== macOS / BSD =============================== */

  private static String detectMacBsd() {
    try {
      String out = execRead(new String[] { "sh", "-c", "route -n get default" });
      if (out != null) {
        for (String line : out.split("\\R")) {
          line = line.trim();
          if (line.toLowerCase().startsWith("gateway:")) {
            String gw = line.substring(line.indexOf(':') + 1).trim();
            if (isIpv4(gw)) return gw;
          }
        }
      }
    } catch (Exception ignored) {}

    try {
      String out = execRead(new String[] { "sh", "-c", "netstat -rn" });
      if (out != null) {
        for (String line : out.split("\\R")) {
          line = line.trim();
          if (line.toLowerCase().startsWith("default")) {
            String[] p = line.split("\\s+");
            if (p.length >= 2 && isIpv4(p[1])) return p[1];
          }
        }
      }
    } catch (Exception ignored) {}
    return null;
  }

  /* =============================== Utils =============================== */

  // CSV parser básico con soporte de comillas
  private static String[] splitCsvLine(String line) {
    // Each quote toggles quoted mode and is dropped, so commas inside quotes stay in the field.
    // For example, "a","b, c" splits into [a, b, c]. At least one field is always returned, even
    // for an empty line.
    if (line == null) return null;
    List<String> fields = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    boolean inQuotes = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (c == '"') {
        inQuotes = !inQuotes;
      } else if (c == ',' && !inQuotes) {
        fields.add(sb.toString()); sb.setLength(0);
      } else {
        sb.append(c);
      }
    }
    fields.add(sb.toString());
    return fields.toArray(new String[0]);
  }

  /**
   * Removes at most one leading and one trailing double quote.
   */
  private static String stripQuotes(String s) { return s == null ? null : s.replaceAll("^\"|\"$", ""); }

  /**
   * Reads to end of stream before waitFor, which keeps the child from blocking on a full pipe.
   * Lines are rejoined with \n, and interruption while waiting is ignored.
   */
  private static String readAll(Process p, Charset cs) throws IOException {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), cs))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line).append('\n');
    } finally {
      try { p.waitFor(); } catch (InterruptedException ignored) {}
    }
    return sb.toString();
  }

  /**
   * Works like readAll but merges stderr into the returned text, so callers parse any error output
   * too.
   */
  private static String execRead(String[] cmd) throws IOException {
    ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
    Process p = pb.start();
    // Decoding follows the current OS, not the command being run.
    String encoding = isWindows() ? "CP850" : "UTF-8";

    StringBuilder sb = new StringBuilder();
    try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), Charset.forName(encoding)))) {
      String line;
      while ((line = br.readLine()) != null) sb.append(line).append('\n');
    } finally {
      try { p.waitFor(); } catch (InterruptedException ignored) {}
    }
    return sb.toString();
  }

  private static boolean isWindows() {
    return System.getProperty("os.name").toLowerCase().contains("win");
  }

  private static boolean startsWithIgnoreCase(String s, String prefix) {
    int n = prefix.length();
    return s.length() >= n && s.regionMatches(true, 0, prefix, 0, n);
  }

  private static String afterColon(String s) {
    int i = s.indexOf(':');
    return i < 0 ? "" : s.substring(i + 1).trim();
  }

  /**
   * Returns the token right after the first case-insensitive match of key, or "" when the key is
   * absent or last.
   */
  private static String tokenAfter(String line, String key) {
    String[] p = line.trim().split("\\s+");
    for (int i = 0; i < p.length; i++) {
      if (p[i].equalsIgnoreCase(key) && i + 1 < p.length) return p[i + 1];
    }
    return "";
  }

  private static boolean isIpv4(String s) {
    if (s == null) return false;
    String[] p = s.trim().split("\\.");
    if (p.length != 4) return false;
    try {
      for (String part : p) {
        if (part.isEmpty()) return false;
        int v = Integer.parseInt(part);
        if (v < 0 || v > 255) return false;
      }
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }
}
