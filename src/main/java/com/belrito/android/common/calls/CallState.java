package com.belrito.android.common.calls;

/**
 * Enumeration that holds all possible states of a call.
 */
public interface CallState {  
  /**
   * Used to describe a call its state.
   * Possible values are: uninitialized, calling, waiting, ringing, early media,
   * active, remote hold, onhold, terminated, completed elsewhere.
   */
  public final static int UNINITIALIZED = -1;
  /**
   * Values other than UNINITIALIZED are distinct powers of two, so they never collide.
   */
  public final static int CALLING = 1;
  public final static int WAITING = 4;
  public final static int RINGING = 2;
  /**
   * EARLY_MEDIA and HANDOVER have the largest values even though they occur mid-call.
   */
  public final static int EARLY_MEDIA = 512;
  public final static int ACTIVE = 8;
  public final static int REMOTE_HOLD = 32;
  public final static int ONHOLD = 16;
  public final static int TERMINATED = 128;
  public final static int COMPLETED_ELSEWHERE = 256;
  public final static int HANDOVER = 1024;
}
