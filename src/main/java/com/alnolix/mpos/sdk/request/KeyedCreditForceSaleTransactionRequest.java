/*
 * Has no fields or methods and extends none of the request base classes.
 */
package com.alnolix.mpos.sdk.request;

public class KeyedCreditForceSaleTransactionRequest {
}
