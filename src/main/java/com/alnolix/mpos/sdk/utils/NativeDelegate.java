/*
 * Declares no methods, so implementing it takes no code at all.
 */
package com.alnolix.mpos.sdk.utils;

public interface NativeDelegate {
}
