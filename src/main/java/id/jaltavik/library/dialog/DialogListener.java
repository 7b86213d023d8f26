package id.jaltavik.library.dialog;

import android.app.Dialog;
import android.widget.TextView;

public interface DialogListener {
    public void onDismiss();
    /**
     * code 0 carries a fixed message, code 1 the raw error text of the sign-in.
     */
    public void onSignInError(int code, String message);
    public void onSignedIn(UserInfo userInfo, Dialog dialog, TextView title, TextView message);
}
