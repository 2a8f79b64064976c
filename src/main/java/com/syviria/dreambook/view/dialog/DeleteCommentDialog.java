/*
 * The caller builds the dialog with newInstance, sets the text and confirm action through the
 * setters, then shows it. onCreateView reads both when the view is built, and one click handler
 * serves the two buttons.
 */
package com.syviria.dreambook.view.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.syviria.dreambook.R;

/**
 * Asks to confirm deleting a comment or reply. The confirm listener runs on confirm, then the
 * dialog closes; cancel only closes it. Without setMessage it asks about a comment.
 */
public class DeleteCommentDialog extends DialogFragment implements View.OnClickListener {

    private String message;
    private View.OnClickListener confirmListener;

    public static DeleteCommentDialog newInstance() {
        return new DeleteCommentDialog();
    }

    /**
     * Must be called before the view is created, because the text is set only in onCreateView and
     * a later call changes nothing on screen.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * With a null listener, confirm behaves exactly like cancel.
     */
    public void setOnConfirmListener(View.OnClickListener listener) {
        this.confirmListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = inflater.inflate(R.layout.dialog_delete_comment_layout, container, false);
        TextView messageText = (TextView) rootView.findViewById(R.id.tv_delete_message);
        // A null message falls back to the delete_comments string; an empty string is shown as it
        // is.
        messageText.setText(message != null ? message : getString(R.string.delete_comments));
        rootView.findViewById(R.id.btn_delete_confirm).setOnClickListener(this);
        rootView.findViewById(R.id.btn_delete_cancel).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_delete_confirm && confirmListener != null) {
            confirmListener.onClick(v);
        }
        // This runs for both buttons, after the confirm listener has returned.
        dismiss();
    }
}
