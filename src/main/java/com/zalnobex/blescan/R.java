package com.zalnobex.blescan;

public final class R {
    // empty stand-in for the android R class, as aapt is not part of the build
    private R() {
    }
}
