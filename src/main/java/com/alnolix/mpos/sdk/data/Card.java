/*
 * A class with no fields or methods; its instances hold nothing.
 */
package com.alnolix.mpos.sdk.data;

public class Card {
}
