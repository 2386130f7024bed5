// Stand-in for the support library's permission request (ActivityCompat.requestPermissions), which
// is served only as an AAR: it hands on to the framework's own call.
package d;

import android.app.Activity;

public class a_2 {
    public static void e(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
