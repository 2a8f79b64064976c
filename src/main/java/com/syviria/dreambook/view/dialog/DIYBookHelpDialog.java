/*
 * Help dialog with two choices: open DIYBookActivity to create a new book, or open
 * EditBooksActivity with title_type 0 to edit the current one. Each button tap dismisses the
 * dialog, and the close button does nothing else.
 */
package com.syviria.dreambook.view.dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.DIYBookActivity;
import com.syviria.dreambook.activity.EditBooksActivity;

public class DIYBookHelpDialog extends DialogFragment implements View.OnClickListener{

    private void initExtras() {
    }

    private void setupButtons(View root) {
        // Looks up the platform's title divider ID at run time and makes it transparent. The null
        // check covers themes whose dialog has no such view.
        int divider = getResources().getIdentifier("titleDivider", "id", "android");
        View titleDivider = getDialog().findViewById(divider);
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        Button closeButton = (Button) root.findViewById(R.id.btn_close);
        Button btnCreateNew = (Button) root.findViewById(R.id.btn_create_new_book);
        Button btnEditCurrent = (Button) root.findViewById(R.id.btn_edit_current_book);

        closeButton.setOnClickListener(this);
        btnCreateNew.setOnClickListener(this);
        btnEditCurrent.setOnClickListener(this);
    }

    /**
     * Every case falls through to dismiss, so btn_close needs no code of its own. The activities
     * are started from the host activity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:
                break;
            case R.id.btn_create_new_book:
                Intent intent1 = new Intent(getActivity(), DIYBookActivity.class);
                getActivity().startActivity(intent1);
                break;
            case R.id.btn_edit_current_book:

                Intent intent2 = new Intent(getActivity(), EditBooksActivity.class);
                intent2.putExtra("title_type", 0);
                getActivity().startActivity(intent2);
                break;
        }
        dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The transparent window background lets only the layout's own shape show.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View root = inflater.inflate(R.layout.dialog_diy_help_layout, container, false);
        initExtras();
        setupButtons(root);
        return root;
    }
}
