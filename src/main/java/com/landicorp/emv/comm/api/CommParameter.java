/*
 * Holds no fields; openDevice overloads and calibration results pass it as an opaque value.
 */
package com.landicorp.emv.comm.api;

public class CommParameter {
}
