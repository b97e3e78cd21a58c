package com.ixritix.cbo.instana;

public final class R {

    private R() {
    }
}
