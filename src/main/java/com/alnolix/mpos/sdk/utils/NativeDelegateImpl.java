/*
 * Implements the empty NativeDelegate and only stores the files directory path given at
 * construction.
 */
package com.alnolix.mpos.sdk.utils;

public class NativeDelegateImpl implements NativeDelegate {

    private final String filesDirAbsolutePath;

    public NativeDelegateImpl(String filesDirAbsolutePath) {
        this.filesDirAbsolutePath = filesDirAbsolutePath;
    }
}
