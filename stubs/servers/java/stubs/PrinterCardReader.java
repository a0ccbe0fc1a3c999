// Stand-in for a printer/card reader (PCR) on Bluetooth or a serial line: it keeps the text the app
// prints and sends the track of a card swiped through it.
package stubs;

import java.nio.charset.StandardCharsets;

public class PrinterCardReader extends DeviceLink {
    private final StringBuilder printed = new StringBuilder();

    public synchronized String printed() {
        return printed.toString();
    }

    public void swipe(String track) {
        send(track.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Override
    protected synchronized void received(byte[] data) {
        printed.append(new String(data, StandardCharsets.ISO_8859_1));
    }
}
