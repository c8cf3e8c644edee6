/*
 * Per-host probe record holding a bounded window of recent latency samples plus lifetime sent and
 * received counters. Every mutator and reader is synchronized on the instance, so concurrent
 * callers see consistent values.
 */
package com.misalia;

import java.util.LinkedList;
import java.util.List;

public class HostTarget {
  private final String name;
  private final String address;

  // Latencias de las últimas N muestras (ms).
  private final List<Integer> latencies;
  private int maxPoints = 100;
  private long totalSent = 0;
  private long totalRecv = 0;

  public HostTarget(String name, String address) {
    this.name = name;
    this.address = address;
    this.latencies = new LinkedList<>();
  }

  public String getName() { return name; }
  public String getAddress() { return address; }

  public synchronized void addLatency(long ms) {
    int val = (int) ms;
    // Once size reaches maxPoints, the oldest sample is dropped before adding. Lowering maxPoints
    // later does not trim existing samples; the list just stops growing.
    if (!latencies.isEmpty() && latencies.size() >= maxPoints) {
      latencies.remove(0);
    }
    latencies.add(val);
  }

  public synchronized List<Integer> getLatencies() {
    // Returns a copy, so callers can iterate without holding this lock.
    return new LinkedList<>(latencies);
  }

  public synchronized void recordProbe(boolean success) {
    totalSent++;
    if (success) totalRecv++;
  }

  public synchronized int getTotalLossPercent() {
    if (totalSent == 0) return 0;
    long lost = totalSent - totalRecv;
    // Rounds the loss percentage; for example, 3 sent and 1 received gives 66.67, which becomes
    // 67.
    return Math.round((lost * 100f) / totalSent);
  }

  public synchronized long getTotalSent() { return totalSent; }
  public synchronized long getTotalRecv() { return totalRecv; }

  public synchronized void setMaxPoints(int max) {
    // Values below 10 are raised to 10.
    this.maxPoints = Math.max(10, max);
  }
}
