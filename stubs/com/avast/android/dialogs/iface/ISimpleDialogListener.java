// Stand-in for the SmartDialogs library (com.avast:android-styled-dialogs): a dialog's buttons,
// delivered with the request code the dialog was shown with.
package com.avast.android.dialogs.iface;

public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);

    void onNeutralButtonClicked(int requestCode);
}
