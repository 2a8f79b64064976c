/*
 * Keeps a locked, colored prefix at the start of an edit field. setTopicContent writes and colors
 * the prefix and records its length. The watcher installed by addTextChangeWatcher undoes any edit
 * that starts inside that prefix, and after an insertion it strips a '#' left at the very end of
 * the text. The watcher only runs once addTextChangeWatcher has been called. Each change that
 * reaches the watcher is forwarded to the DetectContentNumberListener when one is set, and that
 * includes the watcher's own corrective setText calls.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.mxrcorp.dzyj.R;

/**
 * 绑定至少一个文字的文本框，不可删除，不可从起点或中间插入
 */

public class BindEditText extends EditText {

    private String topicContent;//默认添加#xxx#
    private int topicLength;//内容长度
    private Context context;
    private DetectContentNumberListener detectListener;
    /**
     * Set by setTopicContent so that the watcher's pass for that setText takes the else branch and
     * clears the flag. Without it, a prefix such as "#abc#" would lose its trailing '#'.
     */
    private boolean ignoreNextChange;

    public BindEditText(Context context) {
        super(context);
        this.context = context;
    }

    public BindEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BindEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void addTextChangeWatcher() {
        addTextChangedListener(new TextChangeWatcher());
    }

    public void setDetectContentNumberListener(DetectContentNumberListener listener) {
        this.detectListener = listener;
    }

    /**
     * 限定可更改文本内容的监听器
     */
    private class TextChangeWatcher implements TextWatcher {
        /**
         * Snapshot of the text before a user edit, restored when the edit touches the prefix.
         */
        private String lastText;
        /**
         * Guards against re-entry. The watcher's own setText calls run these callbacks again, and
         * without this flag they would overwrite lastText and be checked a second time.
         */
        private boolean changing;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            if (!changing) {
                lastText = s.toString();
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!changing) {
                // With prefix "#abc#" (topicLength 5), typing at index 2 or deleting the final '#'
                // (start 4) is undone, while an edit at start 5 or later passes. While topicLength
                // is 0 this branch never runs.
                if (start >= 0 && start < topicLength) {//回退
                    changing = true;
                    setText(lastText);
                    setSelection(lastText.length());
                    // Reapplied because setText with the plain snapshot string loses the prefix
                    // color.
                    getEditableText().setSpan(new ForegroundColorSpan(context.getResources().getColor(
                                    R.color.edit_input_username_color)),
                            0, topicContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    changing = false;
                } else if (before < count && !ignoreNextChange) {//添加
                    // Checks the last character of the whole text, not the inserted one. So
                    // "#abc#hi#" loses its final '#', but a '#' typed mid-text stays.
                    if ('#' == s.charAt(s.length() - 1)) {
                        changing = true;
                        s = s.subSequence(0, s.length() - 1);
                        setText(s);
                        setSelection(s.length());
                        changing = false;
                    }
                } else {
                    ignoreNextChange = false;
                }
            }

            // Sits outside the changing guard, so nested passes from the corrective setText also
            // reach the listener. In the '#' branch, s here is the shortened text.
            if (detectListener != null) {
                detectListener.onContentChanged(s, start, before, count);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    public void setTopicContent(String content) {
        ignoreNextChange = true;

        topicContent = content;
        topicLength = 0;
        setText(topicContent);
        getEditableText().setSpan(new ForegroundColorSpan(context.getResources().getColor(
                        R.color.edit_input_username_color)),
                0, topicContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Cleared before setText and set after it, so the watcher's pass for that setText is not
        // treated as an edit inside the locked prefix.
        topicLength = topicContent.length();
        // Puts the cursor right after the prefix, where edits are allowed.
        setSelection(topicLength);
    }

    public interface DetectContentNumberListener {
        void onContentChanged(CharSequence s, int start, int before, int count);
    }

}
