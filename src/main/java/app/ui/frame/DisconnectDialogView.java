/*
 * Abstract frame layout that inflates the disconnect dialog layout into itself and wires its OK
 * and cancel text views to the concrete subclass as click listener.
 */
package app.ui.frame;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syterex.secure.vpn.R;

public abstract class DisconnectDialogView extends FrameLayout {

    public Context context;

    public DisconnectDialogView(Context context) {
        super(context, null);
        this.context = context;
        // the only concrete view built on this base is the disconnect confirmation
        DisconnectConfirmView dialogView = (DisconnectConfirmView) this;
        // Attaching into this view must come before initViews, which looks the buttons up among
        // its children.
        LayoutInflater.from(dialogView.context).inflate(R.layout.disconnect_dialog, dialogView, true);
        initViews(dialogView);
    }

    private void initViews(DisconnectConfirmView dialogView) {
        dialogView.cancelView = (TextView) dialogView.findViewById(R.id.ad_cancel);
        dialogView.okView = (TextView) dialogView.findViewById(R.id.ad_ok);
        // Both buttons share one listener, so the subclass's onClick must tell them apart by view.
        View[] clickableViews = {dialogView.okView, dialogView.cancelView};
        for (View view : clickableViews) {
            view.setOnClickListener(dialogView);
        }
    }

}
