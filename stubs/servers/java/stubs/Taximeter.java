// Stand-in for a taximeter (Pulsar or Centrodyne) on Bluetooth or a serial line: it keeps its status
// (0 vacant, 1 hired, 2 trip ended), the trip's fare by its tariff, extras and distance, its odometer
// and its lock, and speaks the STX/ETX frames TaximeterBaseService and CentrodyneService parse:
// status 'A' (on a change) and 'J' (asked with 'I'), running fare 'h', trip 'K' (asked with 'D'),
// statistics '!' (asked with '!'); 'G' "1"/"0" unlocks/locks it. A test can send any frame, or set the
// status 'J' reports without an 'A' (report).
package stubs;

import java.nio.charset.StandardCharsets;

public class Taximeter extends DeviceLink {
    private static final long FLAG_CENTS = 300, CENTS_PER_TENTH = 20;

    private final StringBuilder input = new StringBuilder();
    private volatile int status;
    private volatile boolean unlocked;
    private long fare, extras, tripTenths, odometerHundredths;

    public Taximeter(long odometerHundredths) {
        this.odometerHundredths = odometerHundredths;
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /** The driver starts a trip. */
    public synchronized void hire() {
        fare = FLAG_CENTS;
        extras = tripTenths = 0;
        setStatus(1);
    }

    /** The cab drives on, the fare following the tariff. */
    public synchronized void drive(long tenths) {
        tripTenths += tenths;
        odometerHundredths += tenths * 10;
        fare += tenths * CENTS_PER_TENTH;
        frame('h', String.format("%08d%08d", fare, extras));
    }

    public synchronized void extra(long cents) {
        extras += cents;
        frame('h', String.format("%08d%08d", fare, extras));
    }

    /** The driver ends the trip; the app then asks for its data. */
    public synchronized void endTrip() {
        setStatus(2);
    }

    public synchronized void vacant() {
        setStatus(0);
    }

    /** The status the next 'J' reports, with no 'A' frame (e.g. a Centrodyne's 3). */
    public void report(int status) {
        this.status = status;
    }

    private void setStatus(int status) {
        this.status = status;
        frame('A', String.valueOf(status));
    }

    @Override
    protected synchronized void received(byte[] data) {
        input.append(new String(data, StandardCharsets.ISO_8859_1));
        int stx;
        // STX, command, length, data, check byte, ETX
        while ((stx = input.indexOf("\u0002")) >= 0 && input.length() >= stx + 3 && input.length() >= stx + input.charAt(stx + 2) + 5) {
            char command = input.charAt(stx + 1);
            String body = input.substring(stx + 3, stx + 3 + input.charAt(stx + 2));
            input.delete(0, stx + body.length() + 5);
            answer(command, body);
        }
    }

    private void answer(char command, String body) {
        switch (command) {
            case 'I':
                frame('J', status + "0" + (unlocked ? "1" : "0"));
                break;
            case 'D':
                frame('K', String.format("%08d%08d%04d%08d%08d", fare, 0, extras, fare + extras, tripTenths));
                break;
            case '!':
                frame('!', String.format("%041d%010d", 0, odometerHundredths));
                break;
            case 'G':
                unlocked = body.equals("1");
                break;
        }
    }

    public synchronized void frame(char command, String body) {
        String frame = "\u0002" + command + (char) body.length() + body;
        char check = 0;
        for (char c : frame.toCharArray())
            check ^= c;
        send((frame + check + "\u0003").getBytes(StandardCharsets.ISO_8859_1));
    }
}
