// Stand-in for the SmartDialogs library (com.avast:android-styled-dialogs): an alert dialog as a
// support DialogFragment, built from title, message and button texts. A button click goes to the
// target fragment, else to the activity, as ISimpleDialogListener with the request code.
package com.avast.android.dialogs.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.avast.android.dialogs.iface.ISimpleDialogListener;

public class SimpleDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_REQUEST_CODE = "request_code";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, new SimpleDialogFragment());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getCharSequence(ARG_TITLE))
                .setMessage(args.getCharSequence(ARG_MESSAGE));
        if (args.getCharSequence(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE), (dialog, which) -> {
                ISimpleDialogListener listener = getListener();
                if (listener != null) listener.onPositiveButtonClicked(getRequestCode());
            });
        }
        if (args.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE), (dialog, which) -> {
                ISimpleDialogListener listener = getListener();
                if (listener != null) listener.onNegativeButtonClicked(getRequestCode());
            });
        }
        return build(builder).create();
    }

    protected AlertDialog.Builder build(AlertDialog.Builder builder) {
        return builder;
    }

    private int getRequestCode() {
        return getArguments().getInt(ARG_REQUEST_CODE);
    }

    private ISimpleDialogListener getListener() {
        if (getTargetFragment() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getTargetFragment();
        }
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    /**
     * Unlike SmartDialogs, this builder offers no neutral button, so nothing here ever calls
     * onNeutralButtonClicked, and it takes the title and button texts only as string resource IDs.
     */
    public static class SimpleDialogBuilder {

        private final Context context;
        private final FragmentManager fragmentManager;
        private final DialogFragment fragment;
        private final Bundle args = new Bundle();
        private Fragment targetFragment;
        private int requestCode;
        private boolean cancelable = true;

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager, DialogFragment fragment) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.fragment = fragment;
        }

        public SimpleDialogBuilder setTitle(int titleResourceId) {
            args.putCharSequence(ARG_TITLE, context.getString(titleResourceId));
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageResourceId) {
            return setMessage(context.getString(messageResourceId));
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResourceId) {
            args.putCharSequence(ARG_POSITIVE, context.getString(textResourceId));
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResourceId) {
            args.putCharSequence(ARG_NEGATIVE, context.getString(textResourceId));
            return this;
        }

        public SimpleDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            this.targetFragment = fragment;
            this.requestCode = requestCode;
            return this;
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public SimpleDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogFragment show() {
            args.putInt(ARG_REQUEST_CODE, requestCode);
            fragment.setArguments(args);
            fragment.setCancelable(cancelable);
            if (targetFragment != null) {
                fragment.setTargetFragment(targetFragment, requestCode);
            }
            fragment.show(fragmentManager, fragment.getClass().getSimpleName());
            return fragment;
        }
    }
}
