/*
 * Shows a toolbar dialog where the user types a comment, and hands the trimmed text to a
 * CommentListener. A text watcher keeps a length counter current and disables the completion
 * button while the text is over 30 characters. Each click this class handles also dismisses the
 * dialog.
 */
package com.syviria.dreambook.view.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syviria.dreambook.R;

public class CommentDialog extends ToolbarDialogFragment implements TextWatcher,View.OnClickListener{

    /**
     * The limit is enforced only by disabling the button. The edit field itself accepts longer
     * text.
     */
    private final int maxLength = 30;

    private EditText commentEdit;
    private TextView limitText;
    private Button completeButton;
    private CommentListener listener;

    private Context context;
    /**
     * Receives the trimmed comment, which may be empty, when the completion button is tapped.
     */
    public interface CommentListener{
        void onCommentSubmitted(String comment);
    }

    public static CommentDialog newInstance() {
        return new CommentDialog();
    }

    public void setListener(CommentListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * Example: 31 characters shows "31/30" and disables the button, and deleting one character
     * shows "30/30" and enables it again.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        int length = editable.length();
        if (length > maxLength) {
            completeButton.setEnabled(false);
        } else {
            completeButton.setEnabled(true);
        }
        limitText.setText(String.format("%d/%d", length, maxLength));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Only the completion button hands text to the listener, and when no listener is set the text
     * is dropped. The dialog is dismissed either way.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.comment_complete) {
            String comment = commentEdit.getText().toString().trim();
            if (listener != null) {
                listener.onCommentSubmitted(comment);
            }
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the framework builds the dialog, so the transparent style takes
        // effect.
        setStyle(STYLE_NORMAL, R.style.Model_Dialog_Transparent);
    }

    /**
     * Inflates with the attached context and passes the view to the inherited addContentView and
     * initToolbar. It returns the inherited rootView rather than the inflated root.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater layout= LayoutInflater.from(context);
        View root = layout.inflate(R.layout.dialog_comment, container,false);
        addContentView(root);
        initToolbar(root);
        return rootView;
    }

    /**
     * The view passed here must contain the comment widgets. Listeners are attached only now, so
     * the counter starts updating with the first edit.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar.setTitle(getResources().getString(R.string.add_comment));
        commentEdit = (EditText) view.findViewById(R.id.comment_edit);
        limitText = (TextView) view.findViewById(R.id.comment_limit);
        completeButton = (Button) view.findViewById(R.id.comment_complete);
        completeButton.setOnClickListener(this);
        commentEdit.addTextChangedListener(this);

    }
}
