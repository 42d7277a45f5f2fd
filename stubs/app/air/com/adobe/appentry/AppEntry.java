// Stand-in for the Adobe AIR runtime's entry activity, which runs the AIR game on a device.
// The runtime is a host program and is not rebuilt: this activity shows an empty screen.
package air.com.adobe.appentry;

import android.app.Activity;

public class AppEntry extends Activity {
}
