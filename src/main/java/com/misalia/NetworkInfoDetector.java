/*
 * Describes one active network adapter by choosing a strategy from os.name, running external
 * commands and parsing their text output into an AdapterInfo. Windows asks PowerShell for CSV,
 * reading it as Windows-1252 and again as UTF-8 if the output is blank, then falls back to wmic.
 * Linux uses the first connected nmcli device plus ethtool's Speed line. macOS/BSD uses the
 * default route's interface and its ifconfig media line. Shared helpers turn speed strings into
 * Mbps and guess Wi-Fi from type codes or names. Any exception or null result ends in a
 * placeholder, so detectPrimary never returns null.
 */
package com.misalia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Detecta información del adaptador de red activo.
 * Linux: NetworkManager/ethtool.
 * macOS/BSD: route/ifconfig.
 * Windows: PowerShell (ANSI y UTF-8) → wmic (CP850).
 */
public class NetworkInfoDetector {

    /**
     * Mutable holder filled by the detectors; name, description and both speed fields may be null,
     * and wifi defaults to false.
     */
    public static class AdapterInfo {
        public String name;            // eth0, wlan0, Ethernet, Wi-Fi...
        public String description;     // descripción del adaptador
        public String linkSpeedText;   // "1 Gbps", "300 Mbps"
        public Integer linkSpeedMbps;  // 1000, 300...
        public boolean wifi;           // true si es WiFi

        @Override
        public String toString() {
            // Category comes only from the numeric speed: 1000 or more is Gigabit, 100–999 is
            // Megabit, and anything lower or null stays Desconocido. For example, 300 gives
            // "Megabit".
            String category = "Desconocido";
            if (linkSpeedMbps != null) {
                if (linkSpeedMbps >= 1000) category = "Gigabit";
                else if (linkSpeedMbps >= 100) category = "Megabit";
            }
            // The detector's own speed text is preferred over a value rebuilt from Mbps, e.g.
            // "Wi-Fi · wlan0 · 300 Mbps (Megabit)".
            String speed = (linkSpeedText != null) ? linkSpeedText :
                    (linkSpeedMbps != null ? linkSpeedMbps + " Mbps" : "Velocidad desconocida");
            String type = wifi ? "Wi-Fi" : "Ethernet";
            String nm   = (name != null ? name : "Adaptador");
            return type + " · " + nm + " · " + speed + " (" + category + ")";
        }
    }

    public static AdapterInfo detectPrimary() {
        String os = System.getProperty("os.name").toLowerCase();
        try {
            if (os.contains("win")) {
                AdapterInfo ai = detectWindows();
                if (ai != null) return ai;
            } else if (os.contains("mac") || os.contains("darwin") || os.contains("bsd")) {
                AdapterInfo ai = detectMacBsd();
                if (ai != null) return ai;
            } else {
                AdapterInfo ai = detectLinux();
                if (ai != null) return ai;
            }
        } catch (Exception ignored) {}
        // Placeholder returned whenever the platform detector fails or finds nothing.
        AdapterInfo unknown = new AdapterInfo();
        unknown.name = "Desconocido";
        unknown.description = "No se pudo detectar";
        unknown.linkSpeedText = null;
        unknown.linkSpeedMbps = null;
        unknown.wifi = false;
        return unknown;
    }

    // ---------------- Windows (PowerShell + WMIC) ----------------
    private static AdapterInfo detectWindows() {
        // 1) PowerShell devolviendo CSV (si sale vacío se relee en UTF-8; parseamos por cabeceras)
        String ps =
                "Get-NetAdapter | Where-Object { $_.Status -eq 'Up' } | " +
                        "Sort-Object -Property ifIndex | " +
                        "Select-Object -First 1 -Property Name,InterfaceDescription,LinkSpeed,InterfaceType | " +
                        "ConvertTo-Csv -NoTypeInformation";
        try {
            // The first read decodes PowerShell output as Windows-1252.
            String out = readAll(new ProcessBuilder(
                    "powershell.exe","-NoProfile","-ExecutionPolicy","Bypass","-Command", ps
            ).redirectErrorStream(true).start(), Charset.forName("Windows-1252"));
            // Only blank output triggers the second run, which starts PowerShell again and decodes
            // as UTF-8.
            if (out == null || out.trim().isEmpty()) {
                out = readAll(new ProcessBuilder(
                        "powershell.exe","-NoProfile","-ExecutionPolicy","Bypass","-Command", ps
                ).redirectErrorStream(true).start(), Charset.forName("UTF-8"));
            }
            // A null parse or any exception falls through to wmic below.
            AdapterInfo ai = parsePsCsv(out);
            if (ai != null) return ai;
        } catch (Exception ignore){}

        // 2) Fallback: WMIC
        try {
            // Lists the Name and Speed columns of enabled NICs.
            Process p = new ProcessBuilder("wmic","nic","where","NetEnabled=true","get","Name,Speed")
                    .redirectErrorStream(true).start();
            String out = readAll(p, Charset.forName("CP850"));
            return parseWmic(out);
        } catch (Exception ignore){
            return null;
        }
    }

    /** Parser de CSV PS: fila 1 = cabecera, fila 2 = valores. */
    private static AdapterInfo parsePsCsv(String out) {
        if (out == null) return null;
        // \R splits on any line break, and trimming first drops blank lines at either end; only
        // the header and first data row are used.
        String[] lines = out.trim().split("\\R");
        if (lines.length < 2) return null;
        String[] hs = splitCsvLine(lines[0]);
        String[] vs = splitCsvLine(lines[1]);
        // The header and value rows must have the same column count, or values could land under
        // the wrong header.
        if (hs == null || vs == null || vs.length != hs.length) return null;

        String name = null, desc = null, speedText = null, ifType = null;
        for (int i = 0; i < hs.length; i++) {
            // Headers are lower-cased, so "LinkSpeed" matches "linkspeed"; unknown headers are
            // ignored.
            String h = stripQuotes(hs[i]).trim().toLowerCase();
            String v = stripQuotes(vs[i]).trim();
            switch (h) {
                case "name" -> name = v;
                case "interfacedescription" -> desc = v;
                case "linkspeed" -> speedText = v; // ej: "300 Mbps"
                case "interfacetype" -> ifType = v; // "71" => 802.11
            }
        }
        AdapterInfo ai = new AdapterInfo();
        // Name defaults to "Adaptador" and description falls back to the name, so both are always
        // non-null here.
        ai.name = (name != null && !name.isEmpty()) ? name : "Adaptador";
        ai.description = (desc != null && !desc.isEmpty()) ? desc : ai.name;
        ai.linkSpeedText = (speedText != null && !speedText.isEmpty()) ? speedText : null;
        // For example, "300 Mbps" gives 300 and "1 Gbps" gives 1000; unparseable text gives null.
        ai.linkSpeedMbps = parseSpeedMbps(speedText);
        ai.wifi = isWifi(ifType, ai.name, ai.description);
        return ai;
    }

    /**
     * Returns the first row, after the header, whose second column parses as a whole number of
     * bits per second; other rows are skipped.
     */
    private static AdapterInfo parseWmic(String out) {
        if (out == null) return null;
        String[] lines = out.split("\\R");
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (t.toLowerCase().startsWith("name") && t.toLowerCase().contains("speed")) continue;
            // Columns are split on runs of two or more spaces, so adapter names that contain
            // single spaces stay whole.
            String[] cols = t.split("\\s{2,}");
            if (cols.length >= 2) {
                String name = cols[0].trim();
                String spd  = cols[1].trim();
                try {
                    long bps = Long.parseLong(spd);
                    // Converts bps to rounded Mbps: 1 000 000 000 gives 1000 and 300 000 000 gives
                    // 300.
                    int mbps = (int) Math.round(bps / 1_000_000.0);
                    AdapterInfo ai = new AdapterInfo();
                    ai.name = name;
                    ai.description = name;
                    // For example, 1000 Mbps gives "1 Gbps" and 300 gives "300 Mbps".
                    ai.linkSpeedText = (mbps >= 1000 ? (mbps / 1000) + " Gbps" : mbps + " Mbps");
                    ai.linkSpeedMbps = mbps;
                    // wmic gives no type code, so Wi-Fi detection relies on the name alone.
                    ai.wifi = isWifi(null, name, name);
                    return ai;
                } catch (NumberFormatException ignore) {}
            }
        }
        return null;
    }

    // ---------------- Linux (NetworkManager + ethtool) ----------------
    private static AdapterInfo detectLinux() {
        try {
            // Terse nmcli output is DEVICE:STATE; awk prints the first device whose state is
            // "connected" and stops.
            String dev = exec("sh","-c","nmcli -t -f DEVICE,STATE d | awk -F: '$2==\"connected\"{print $1; exit}'").trim();
            // An empty result returns null, so detectPrimary falls back to the placeholder.
            if (!dev.isEmpty()) {
                String type  = exec("sh","-c","nmcli -t -f DEVICE,TYPE d | awk -F: '$1==\"" + dev + "\"{print $2; exit}'").trim(); // wifi/ethernet/...
                // The value after "Speed: ", such as "1000Mb/s", which parseSpeedMbps turns into
                // 1000.
                String speed = exec("sh","-c","ethtool " + dev + " 2>/dev/null | awk -F': ' '/Speed:/{print $2; exit}'").trim(); // 1000Mb/s
                Integer mbps = parseSpeedMbps(speed);
                AdapterInfo ai = new AdapterInfo();
                ai.name = dev;
                ai.description = dev;
                ai.linkSpeedText = (speed != null && !speed.isEmpty()) ? speed : null;
                // Zero or unparseable speeds are stored as null rather than 0.
                ai.linkSpeedMbps = (mbps != null && mbps > 0) ? mbps : null;
                // Wi-Fi only when nmcli reports the device type exactly as "wifi", ignoring case.
                ai.wifi = "wifi".equalsIgnoreCase(type);
                return ai;
            }
        } catch (Exception ignore) {}
        return null;
    }

    // ---------------- macOS/BSD ----------------
    private static AdapterInfo detectMacBsd() {
        try {
            // interfaz por defecto
            String iface = exec("sh","-c","route -n get default 2>/dev/null | awk '/interface:/{print $2}'").trim();
            if (iface.isEmpty()) return null;

            // Everything after "media: " on the first media line of ifconfig, e.g. containing
            // "1000baseT".
            String mediaLine = exec("sh","-c","ifconfig " + iface + " 2>/dev/null | awk -F'media: ' '/media:/{print $2; exit}'").trim();
            Integer mbps = null; boolean wifi = false;
            if (!mediaLine.isEmpty()) {
                String l = mediaLine.toLowerCase();
                // Maps the first matching "NNNbase" token to Mbps; a line with none leaves mbps
                // null but still yields an adapter.
                if (l.contains("10000base")) mbps = 10000;
                else if (l.contains("2500base")) mbps = 2500;
                else if (l.contains("1000base")) mbps = 1000;
                else if (l.contains("100base")) mbps = 100;
                else if (l.contains("10base")) mbps = 10;
                wifi = l.contains("802.11") || l.contains("wifi");
            }
            AdapterInfo ai = new AdapterInfo();
            ai.name = iface;
            // The raw media line serves as the description, which may be empty.
            ai.description = mediaLine;
            // 1000 gives "1 Gbps" and 100 gives "100 Mbps"; no match gives null text.
            ai.linkSpeedText = (mbps != null) ? (mbps >= 1000 ? (mbps/1000) + " Gbps" : mbps + " Mbps") : null;
            ai.linkSpeedMbps = mbps;
            ai.wifi = wifi;
            return ai;
        } catch (Exception ignore){}
        return null;
    }

    // ---------------- Helpers ----------------
    private static boolean isWifi(String ifTypeCode, String name, String desc) {
        try {
            // Any other code, or none, falls back to substring checks, where a null name or
            // description counts as empty.
            if (ifTypeCode != null && "71".equals(ifTypeCode.trim())) return true; // NDIS 802.11
            String n = name == null ? "" : name.toLowerCase();
            String d = desc == null ? "" : desc.toLowerCase();
            return n.contains("wi-fi") || n.contains("wifi") || d.contains("wi-fi") || d.contains("wifi");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries gigabit units, then megabit units, then bare digits, then NNNbase tokens; text that
     * fits none returns null.
     */
    private static Integer parseSpeedMbps(String speedText) {
        if (speedText == null) return null;
        String s = speedText.trim().toLowerCase();
        try {
            // "1000Mb/s", "100 Mbps", "300 Mbps"
            if (s.contains("gbps") || s.contains("gbit") || s.contains("g/s")) {
                // Strips everything except digits and dots, so "2.5 Gbps" becomes 2.5 and then
                // 2500.
                String num = s.replaceAll("[^0-9.]", "");
                if (num.isEmpty()) return null;
                double g = Double.parseDouble(num);
                return (int) Math.round(g * 1000.0);
            }
            if (s.contains("mbps") || s.contains("mb/s") || s.contains("mib/s") || s.contains("mbit")) {
                // For example, "1000Mb/s" keeps "1000" and returns 1000.
                String num = s.replaceAll("[^0-9.]", "");
                if (num.isEmpty()) return null;
                return (int) Math.round(Double.parseDouble(num));
            }
            // Números sueltos (bps o Mbps)
            if (s.matches("\\d+")) {
                long v = Long.parseLong(s);
                if (v >= 1_000_000L) return (int) Math.round(v / 1_000_000.0); // bps -> Mbps
                if (v > 0) return (int) v; // ya Mbps
                return null;
            }
            if (s.contains("base")) {
                if (s.contains("10000base")) return 10000;
                if (s.contains("2500base")) return 2500;
                if (s.contains("1000base")) return 1000;
                if (s.contains("100base")) return 100;
                if (s.contains("10base")) return 10;
            }
        } catch (Exception ignore) {}
        return null;
    }

    private static String stripQuotes(String s) {
        if (s == null) return null;
        // Removes at most one quote at the start and one at the end.
        return s.replaceAll("^\"|\"$", "");
    }

    /**
     * Every quote toggles the quoted state and is dropped, so a comma inside quotes stays in the
     * field: "\"Wi-Fi\",\"Intel, Inc\"" gives [Wi-Fi, Intel, Inc].
     */
    private static String[] splitCsvLine(String line) {
        if (line == null) return null;
        List<String> cols = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean inQuotes = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') { inQuotes = !inQuotes; continue; }
            if (c == ',' && !inQuotes) { cols.add(cur.toString()); cur.setLength(0); continue; }
            cur.append(c);
        }
        // The last field has no trailing comma, so it is added after the loop; an empty line
        // yields one empty field.
        cols.add(cur.toString());
        return cols.toArray(new String[0]);
    }

    /**
     * Reads all output before waitFor, so the child cannot block on a full output pipe; the caller
     * chooses whether stderr is merged.
     */
    private static String readAll(Process p, Charset cs) throws Exception {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream(), cs))) {
            StringBuilder sb = new StringBuilder();
            String s; while ((s = br.readLine()) != null) sb.append(s).append('\n');
            p.waitFor();
            return sb.toString();
        }
    }

    /**
     * Uses the platform default charset and merges stderr into the returned text.
     */
    private static String exec(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            StringBuilder out = new StringBuilder(); String s;
            while ((s = br.readLine()) != null) out.append(s).append('\n');
            p.waitFor();
            return out.toString();
        }
    }
}
