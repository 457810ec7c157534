package unnamed;

import androidx.core.content.ContextCompat;

/**
 * androidx's ContextCompat under the name the code calls it by.
 */
public class PermissionCompat extends ContextCompat {
}
