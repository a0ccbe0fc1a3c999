/*
 * Has no constants, so the enum offers no values to code.
 */
package com.alnolix.mpos.sdk.constants;

public enum TransactionResponseCode {
}
