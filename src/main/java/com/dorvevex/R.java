package com.dorvevex;

public final class R {
    private R() {
    }
}
