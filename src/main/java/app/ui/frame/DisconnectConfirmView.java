/*
 * Routes clicks by view identity: okView goes to onConfirm, cancelView to onCancel, and any other
 * view is ignored.
 */
package app.ui.frame;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The confirm view of the stop and disconnect dialogs; its buttons report to the listener.
 */
public class DisconnectConfirmView extends DisconnectDialogView implements View.OnClickListener {
    public interface Listener {
        void onCancel();

        void onConfirm();
    }

    public TextView okView;
    public TextView cancelView;
    public Listener listener;

    public DisconnectConfirmView(Context context) {
        super(context);
    }

    public void setOnBtnClickListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Clicks arrive only from views that have this set as their click listener; with no listener,
     * clicks are dropped.
     */
    @Override
    public void onClick(View view) {
        if (listener == null) {
            return;
        }
        if (view == okView) {
            listener.onConfirm();
        } else if (view == cancelView) {
            listener.onCancel();
        }
    }
}
