package com.alnolix.mpos.sdk;

@SuppressWarnings("UnusedDeclaration")
public final class R {

    private R() {
        // Utility class
    }
}
