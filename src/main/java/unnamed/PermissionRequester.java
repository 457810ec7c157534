package unnamed;

import androidx.core.app.ActivityCompat;

/**
 * androidx's ActivityCompat under the name the code calls it by.
 */
public class PermissionRequester extends ActivityCompat {
}
