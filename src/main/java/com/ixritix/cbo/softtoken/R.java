package com.ixritix.cbo.softtoken;

public final class R {

    private R() {
    }
}
