/*
 * Runs one system ping against a host with a 1024-byte payload and turns its text output into a
 * PingResult. The command flags are picked by operating system, the process is given up to
 * timeoutMs plus one second, and its merged stdout and stderr are read and lowercased. The latency
 * comes from the first "time=" value, or from wall-clock time when that is missing.
 */
package com.misalia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

public class PingUtils {

  private static final String DEFAULT_PACKET_SIZE = "1024";

  /** Garantiza 1024 bytes y parsea "time=" si existe. */
  public static PingResult pingHost(String host, int timeoutMs) {
    boolean isWindows = System.getProperty("os.name").toLowerCase().contains("win");
    ProcessBuilder pb;
    if (isWindows) {
      pb = new ProcessBuilder(
          "ping", "-n", "1", "-w", Integer.toString(timeoutMs),
          "-l", DEFAULT_PACKET_SIZE, host
      );
    } else {
      pb = new ProcessBuilder("ping", "-c", "1", "-s", DEFAULT_PACKET_SIZE, host);
    }
    pb.redirectErrorStream(true);
    long t0 = System.currentTimeMillis();

    try {
      Process p = pb.start();
      p.getOutputStream().close(); // ping no lee de stdin
      // The Unix command has no timeout flag, so this extra second of waiting is the only bound on
      // it; when the wait runs out, the process is killed and the result is a failure.
      boolean finished = p.waitFor(timeoutMs + 1000, TimeUnit.MILLISECONDS);
      if (!finished) {
        p.destroyForcibly();
        p.getInputStream().close();
        return new PingResult(false, -1L);
      }

      long elapsed = System.currentTimeMillis() - t0;

      StringBuilder out = new StringBuilder();
      try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
        String line;
        while ((line = br.readLine()) != null) out.append(line).append("\n");
      }

      String sout = out.toString().toLowerCase();
      long parsed = -1L;
      int idx = sout.indexOf("time=");
      if (idx >= 0) {
        // Example: "time=12,7 ms" scans "12,7", which becomes "12.7" and rounds to 13. "time<1ms"
        // has no "=", so it is not matched.
        int start = idx + 5;
        int end = start;
        while (end < sout.length()) {
          char c = sout.charAt(end);
          if ((c >= '0' && c <= '9') || c=='.' || c==',') end++;
          else break;
        }
        String num = sout.substring(start, end).replace(',', '.').trim();
        try { parsed = Math.round(Double.parseDouble(num)); } catch (Exception ignore) {}
      }

      // Any one of these signs counts as a reply, so a non-zero exit code alone does not mean
      // failure.
      boolean success = (p.exitValue() == 0) || (parsed >= 0) || (sout.contains("ttl="));
      return success ? new PingResult(true, parsed >= 0 ? parsed : elapsed)
                     : new PingResult(false, -1L);
    } catch (IOException | InterruptedException e) {
      return new PingResult(false, -1L);
    }
  }
}
