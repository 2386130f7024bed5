// Stand-in for the support library's permission check (ContextCompat.checkSelfPermission), which
// is served only as an AAR: it hands on to the framework's own call.
package e;

import android.content.Context;

public class b_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
