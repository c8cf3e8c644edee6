/*
 * Checks how `HostTarget` keeps its latency window and how it rounds its loss percentage.
 */
package com.misalia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class HostTargetTest {

  @Test
  void keepsNewestSamplesWithinWindowOfAtLeastTen() {
    HostTarget h = new HostTarget("Router", "127.0.0.1");
    h.setMaxPoints(3);
    // Even though the limit is set to 3, ten samples are kept, so of 0..11 only the two oldest, 0
    // and 1, are dropped.
    for (int i = 0; i < 12; i++) h.addLatency(i);
    assertEquals(List.of(2, 3, 4, 5, 6, 7, 8, 9, 10, 11), h.getLatencies());
  }

  @Test
  void lossPercentIsRoundedAndZeroBeforeAnyProbe() {
    HostTarget h = new HostTarget("Router", "127.0.0.1");
    assertEquals(0, h.getTotalLossPercent());
    // The three false probes count as lost: 3/7 is 42.86%, which rounds to 43.
    for (int i = 0; i < 7; i++) h.recordProbe(i >= 3);
    assertEquals(43, h.getTotalLossPercent());
  }
}
