/*
 * Holds the USB framing mode passed to UsbManagerAPI.openDevice.
 */
package com.landicorp.usb.parser;

public class ParserThread {

    public enum UsbMode {
        MODE_HID,
        MODE_TLV
    }
}
