/*
 * Colors topic names written between '#' marks in an edit field. addTopic builds the list of known
 * names. findTopicRanges finds '#'-delimited spans that equal a known name and fit the topic
 * pattern. setContentText sets the text and applies one color span to each such range.
 * setTopicText instead colors the whole text as a single topic.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.syviria.dreambook.util.AppContextHolder;
import com.syviria.dreammoments.model.Topic;
import com.mxrcorp.dzyj.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MyEditText extends AppCompatEditText {
    /**
     * The character class excludes '#', '|' and '.', so a listed name containing '|' or '.' is
     * still rejected.
     */
    private static final Pattern TOPIC_PATTERN = Pattern.compile("#([^\\#|.]+)#");
    private boolean needJump = false;
    private List<Topic> topics;
    /**
     * Read once, when the view is constructed.
     */
    private int topicColor = AppContextHolder.getResources().getColor(R.color.edit_input_username_color);
    private boolean isTopicBack = false;
    private int lastTopicEnd = -1;
    private TextChangeListener textChangeListener;
    private MyEditText editText = this;



    /**
     * Returns ranges as [index of opening '#', index of closing '#'], both inclusive. It also
     * records the last end in lastTopicEnd, or -1 when there is none.
     */
    public List<int[]> findTopicRanges(String content) {
        char[] ch = content.toCharArray();
        List<Integer> hashs = new ArrayList<>();
        List<int[]> tempTopics = new ArrayList<>();
        for (int i = 0; i < ch.length; i++) {
            if (new Character(ch[i]).equals('#')) {
                hashs.add(i);
            }
        }

        for (int i = 0; i < hashs.size(); ) {
            if (i + 1 >= hashs.size()) {
                break;
            }

            int[] hashR = new int[2];
            // For "##" only the first '#' is passed over, so the second can still open a topic.
            if (hashs.get(i) + 1 == hashs.get(i + 1)) {
                i++;
            } else {
                hashR[0] = hashs.get(i);
                hashR[1] = hashs.get(i + 1);
                String tempTopic = content.substring(hashR[0], hashR[1] + 1);
                boolean isTopic = false;
                if (topics != null) {
                    for (int j = 0; j < topics.size(); j++) {
                        // Names are compared with their '#' marks included, so a known name must
                        // look like "#a#".
                        if (tempTopic.equals(topics.get(j).getName())) {
                            isTopic = true;
                            break;
                        }
                    }
                }

                if (isTopic && TOPIC_PATTERN.matcher(tempTopic).matches()) {
                    // The index moves by one after every pair, so a closing '#' is tried again as
                    // an opening one, and this check rejects a range that would share it. For
                    // "#a#b#" with "#a#" and "#b#" both known, hashes 0, 2 and 4 give [0,2], and
                    // [2,4] is skipped.
                    if (tempTopics.size() <= 0 || tempTopics.get(tempTopics.size() - 1)[1] != hashR[0]) {
                        tempTopics.add(hashR);
                    }
                }
                i++;
            }
        }
        lastTopicEnd = tempTopics.size() > 0 ? tempTopics.get(tempTopics.size() - 1)[1] : -1;
        return tempTopics;
    }


    public void addTopic(Topic topic) {
        if (topics == null) {
            topics = new ArrayList<>();
        }
        topics.add(topic);
    }

    public MyEditText(Context context) {
        super(context);
    }

    public MyEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    public void setContentText(String content) {
        // Holds ranges, and shadows the topics field, which holds names.
        List<int[]> topics = new ArrayList<>();
        topics.addAll(findTopicRanges(content));
        setText(content);
        for (int i = 0; i < topics.size(); i++) {
            // The ranges were computed on the same string given to setText, so the indices line
            // up. The end gets +1 because the stored end is inclusive while setSpan's end is
            // exclusive.
            editText.getEditableText().setSpan(new ForegroundColorSpan(topicColor),
                    topics.get(i)[0], topics.get(i)[1] + 1, Spannable
                            .SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    public void setIsTopicBack(boolean isTopicBack) {
        this.isTopicBack = isTopicBack;
    }

    public interface TextChangeListener {
    }

    public void setMyTextChangeListener(TextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setNeedJump(boolean needJump) {
        this.needJump = needJump;
    }

    public void setTopicText(String text) {
        SpannableString span = new SpannableString(text);
        // Covers every character, whether or not the text contains '#'.
        span.setSpan(new ForegroundColorSpan(topicColor), 0, text.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(span);
    }
}
