/*
 * Package-private checked exception that carries only a message, with no cause.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

class ApduParseException extends Exception {

    ApduParseException(String message) {
        super(message);
    }
}
