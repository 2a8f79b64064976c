/*
 * Overrides show to add the fragment in its own transaction committed with
 * commitAllowingStateLoss, so showing it after the host's state is saved does not throw; any
 * exception from the transaction is printed rather than thrown.
 */
package com.syviria.dreambook.view.dialog;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * Dialog fragment.
 */
public class MxrDialogFragment extends DialogFragment {
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction mTransaction = manager.beginTransaction();
            mTransaction.add(this, tag);
            mTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
