/*
 * Builds an alert dialog from a custom layout whose title, message and button panels are looked up
 * once in the constructor. Callers fill in the message and up to three buttons, then call create
 * to obtain the dialog. Each button's click handler reads the dialog field at click time, so
 * buttons can be set before create and still dismiss the built dialog.
 */
package app.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ads.NetUtils;
import com.syterex.secure.vpn.R;

public class SignalDialog {

    public Context context;
    /**
     * Null until create runs; button clicks dismiss it only when it is non-null and showing.
     */
    public Dialog dialog;
    public AlertDialog.Builder builder;

    public View topPanel;

    public TextView titleView;
    public FrameLayout messagePanel;
    public TextView messageView;

    public View buttonPanel;
    public TextView button1, button2, button3;

    public SignalDialog(Context context) {
        this.context = context;
        builder = new AlertDialog.Builder(context);
        // Inflated with no parent because the builder hosts it as the dialog's view.
        View layoutView = LayoutInflater.from(this.context).inflate(R.layout.dialog_signal, null);
        builder.setView(layoutView);

        topPanel = layoutView.findViewById(R.id.top_panel);
        titleView = (TextView) layoutView.findViewById(R.id.alertTitle);

        messagePanel = (FrameLayout) layoutView.findViewById(R.id.msg_panel);
        messageView = (TextView) layoutView.findViewById(R.id.message);

        buttonPanel = layoutView.findViewById(R.id.btn_panel);
        button1 = (TextView) layoutView.findViewById(R.id.btn_1);
        button2 = (TextView) layoutView.findViewById(R.id.btn_2);
        button3 = (TextView) layoutView.findViewById(R.id.btn_3);
    }

    /**
     * BUTTON1 and BUTTON2 pick the first two buttons; any other id, BUTTON3 included, selects the
     * third.
     */
    public void setButton(final int buttonId, int textId, boolean isCapsMode, final View.OnClickListener clickListener) {
        TextView buttonView = null;
        if (buttonId == DialogInterface.BUTTON1) {
            buttonView = button1;
        } else if (buttonId == DialogInterface.BUTTON2) {
            buttonView = button2;
        } else {
            buttonView = button3;
        }
        // The button panel is revealed when the first button is set; buttons not set here keep
        // whatever visibility the layout gives them.
        if (buttonPanel.getVisibility() != View.VISIBLE) {
            buttonPanel.setVisibility(View.VISIBLE);
        }
        buttonView.setVisibility(View.VISIBLE);
        buttonView.setText(textId);
        buttonView.setAllCaps(isCapsMode);
        buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissal happens before the caller's listener runs, and a null listener makes
                // the button simply close the dialog.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (clickListener != null) {
                    clickListener.onClick(v);
                }
            }
        });
    }

    public Dialog create() {
        dialog = builder.create();
        // Requesting no title here, before the dialog is shown, matters because window features
        // cannot change once content is added; the dialog is returned unshown.
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setMessage(int messageId) {
        // The resource id is resolved through the constructor's context, and the message panel
        // goes to NetUtils.showView before its text is set.
        String message = context.getString(messageId);
        NetUtils.showView(messagePanel);
        messageView.setText(message);
    }
}
