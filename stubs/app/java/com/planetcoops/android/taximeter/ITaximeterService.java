// Stand-in for the PlanetCoops taximeter app's service interface (its AIDL is not available here):
// the calls PlanetCoopsService makes, with a Stub that a service in the same process hands out.
package com.planetcoops.android.taximeter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITaximeterService extends IInterface {
    int getAPIVersion() throws RemoteException;

    boolean isAPIEnabled() throws RemoteException;

    void shutdown() throws RemoteException;

    int getState() throws RemoteException;

    void setState(int state) throws RemoteException;

    boolean isAppRunning() throws RemoteException;

    void startup(String options) throws RemoteException;

    void bringToFront() throws RemoteException;

    void sendToBack() throws RemoteException;

    abstract class Stub extends Binder implements ITaximeterService {
        private static final String DESCRIPTOR = "com.planetcoops.android.taximeter.ITaximeterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITaximeterService asInterface(IBinder binder) {
            if (binder == null) return null;
            return (ITaximeterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
