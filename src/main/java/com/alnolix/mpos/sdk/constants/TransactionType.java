/*
 * Lists fourteen transaction kinds; each of the four request base classes stores one in a final
 * field.
 */
package com.alnolix.mpos.sdk.constants;

public enum TransactionType {
    CashRefund,
    CashSale,
    CreditAuth,
    CreditAuthCompletion,
    CreditAuthCompletionVoid,
    CreditAuthVoid,
    CreditBalanceInquiry,
    CreditForceSale,
    CreditRefund,
    CreditSale,
    CreditSaleVoid,
    DebitRefund,
    DebitSale,
    DebitSaleVoid
}
