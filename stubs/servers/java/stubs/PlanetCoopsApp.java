// Stand-in for the PlanetCoops taximeter app: its TaximeterService (ITaximeterService), bound through
// Robolectric's ShadowApplication, with a meter that runs by its tariff and tells the app about it with
// the com.planetcoops.intent.action.TAXIMETER (state, running fare) and TAXIMETER_CHARGE (the trip's
// charge) broadcasts.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.planetcoops.android.taximeter.ITaximeterService;

public class PlanetCoopsApp extends ITaximeterService.Stub {
    private static final double FLAG = 3.00, PER_TENTH = 0.20;

    private final Application app;
    private volatile int state;
    private volatile boolean running, inFront;
    private double fare, extras;

    private PlanetCoopsApp(Application app) {
        this.app = app;
    }

    /** Installs the app so that binding its TaximeterService reaches this stand-in. */
    public static PlanetCoopsApp install(Application app) {
        PlanetCoopsApp meter = new PlanetCoopsApp(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(
                "com.planetcoops.android.taximeter", "com.planetcoops.android.taximeter.TaximeterService"), meter);
        return meter;
    }

    /** The cab drives on while hired, the fare following the tariff. */
    public synchronized void drive(long tenths) {
        fare += tenths * PER_TENTH;
        tell("com.planetcoops.intent.action.TAXIMETER");
    }

    /** The driver ends the trip: the meter charges it and goes vacant. */
    public synchronized void charge() {
        state = 0;
        tell("com.planetcoops.intent.action.TAXIMETER_CHARGE");
    }

    private void tell(String action) {
        app.sendBroadcast(new Intent(action).putExtra("state", state).putExtra("currency", "$")
                .putExtra("chargeable_fare", fare).putExtra("chargeable_extras", extras)
                .putExtra("total_fare", fare + extras).putExtra("discount", 0.0));
    }

    @Override
    public int getAPIVersion() {
        return 1;
    }

    @Override
    public boolean isAPIEnabled() {
        return true;
    }

    @Override
    public void shutdown() {
        running = false;
    }

    @Override
    public int getState() {
        return state;
    }

    /** 1 hires the meter (a new trip), 0 makes it vacant. */
    @Override
    public synchronized void setState(int state) {
        if (state == 1 && this.state != 1) {
            fare = FLAG;
            extras = 0;
        }
        this.state = state;
        tell("com.planetcoops.intent.action.TAXIMETER");
    }

    @Override
    public boolean isAppRunning() {
        return running;
    }

    @Override
    public void startup(String options) {
        running = true;
    }

    @Override
    public void bringToFront() {
        inFront = running;
    }

    @Override
    public void sendToBack() {
        inFront = false;
    }

    public boolean isInFront() {
        return inFront;
    }
}
