package com.rn.kiosk.mode;

public final class R {
  private R() {}
}
