// Stand-in for the SmartDialogs library (com.avast:android-styled-dialogs): a dialog with a title
// and an indeterminate progress bar.
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

public class ProgressDialogFragment extends SimpleDialogFragment {

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, new ProgressDialogFragment());
    }

    @Override
    protected AlertDialog.Builder build(AlertDialog.Builder builder) {
        return builder.setView(new ProgressBar(getActivity()));
    }
}
