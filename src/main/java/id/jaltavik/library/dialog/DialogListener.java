package id.jaltavik.library.dialog;

import android.app.Dialog;
import android.widget.TextView;

public interface DialogListener {
    public void onDismiss();
    /**
     * index and text identify which dialog button was clicked.
     */
    public void onButtonClick(int index, String text);
    public void onViewCreated(UserInfo userInfo, Dialog dialog, TextView title, TextView message);
}
