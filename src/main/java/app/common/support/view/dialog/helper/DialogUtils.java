/*
 * Show and dismiss wrappers that check the dialog's state first and print, rather than throw, any
 * exception from the framework call.
 */
package app.common.support.view.dialog.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

public class DialogUtils {

    /**
     * Shows the dialog unless it is null, showing already, or its activity is finishing.
     */
    public static void showDialog(Context context, Dialog dialog) {
        // Only an Activity context is checked for finishing; any other context type goes straight
        // to show.
        if (dialog == null || dialog.isShowing()
                || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses only a showing dialog; the context argument is not used.
     */
    public static void dismissDialog(Context context, Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
