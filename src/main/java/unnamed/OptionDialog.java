/*
 * Shows a titled AlertDialog list built from the options; the listener receives the tapped index
 * into options.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import java.util.List;

/**
 * A list of options in a dialog. Setting the listener shows it; a pick closes it (setItems does).
 */
public class OptionDialog {
    public final Context context;
    public final String title;
    public final List<String> options;

    public interface OnOptionSelectedListener {
        void onOptionSelected(int position);
    }

    public OptionDialog(Context context, String title, List<String> options) {
        this.context = context;
        this.title = title;
        this.options = options;
    }

    /**
     * Each call builds and shows a new dialog, and dismissing it without a pick never calls the
     * listener.
     */
    public void setOnOptionSelectedListener(final OnOptionSelectedListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(options.toArray(new String[0]), (dialog, which) -> listener.onOptionSelected(which))
                .show();
    }
}
