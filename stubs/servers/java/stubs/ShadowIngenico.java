// Stand-in for loading the card-reader SDK's vendor native library: a Robolectric shadow that
// replaces Ingenico's static initializer (System.loadLibrary("roamEmvSdkNative")); the natives
// themselves are stood in for by ShadowNativeHelper.
package stubs;

import com.alnolix.mpos.sdk.Ingenico;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Ingenico.class)
public class ShadowIngenico {
    @Implementation
    protected static void __staticInitializer__() {
        // the native core is ShadowNativeHelper: there is no library to load
    }
}
