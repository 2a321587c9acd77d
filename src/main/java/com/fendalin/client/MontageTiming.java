/*
 * Groups fixed montage shot timings, a pre-serve pulse count and hold lengths in seconds; the
 * private constructor leaves INSTANCE as the single instance.
 */
package com.fendalin.client;

/** 拼接版镜头时长参数。 */
public final class MontageTiming {
  public static final int PRE_SERVE_PULSES = 3;           // 发球前脉冲次数
  public static final double PRE_SERVE_SECONDS = 2.0;     // 发球前时长（秒）
  public static final double SERVE_HOLD_SECONDS = 0.0;    // 发球停留（秒）
  public static final double POST_RALLY_SECONDS = 1.5;    // 回合结束后停留（秒）
  public static final MontageTiming INSTANCE = new MontageTiming();

  private MontageTiming() {}
}
