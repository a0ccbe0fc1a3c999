/*
 * Declares no methods, so implementing it requires no code at all.
 */
package com.alnolix.mpos.sdk.callbacks;

public interface GetInvoiceHistoryCallback {
}
