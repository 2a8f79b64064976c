/*
 * Shows text in which listed '#'-delimited topics are colored and clickable while the rest stays
 * plain. Every setText goes through buildSpannable, which finds ranges with findListedTopicRanges
 * against the list given to setTopicList. It attaches a click span and a color span to each range
 * and enables LinkMovementMethod so taps reach those spans. A tapped topic is reported to the
 * OnPartialClickListener as its text, including both '#' marks. Changes to the topic list or color
 * only affect text set afterwards, because spans are built inside setText.
 */
package com.syviria.dreammoments.view.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.syviria.dreambook.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
     * 内容显示部分可点击，其余部分不可点击
     * eg.#话题#
     */
    public class PartialClickTextView extends AppCompatTextView {
        /**
         * Ranges from the latest setText, as [start, end) with end one past the closing '#'. Click
         * handlers look up their range here by index.
         */
        List<int[]> topicRanges;
        OnPartialClickListener listener;
        private String[] topicList;
        /**
         * Opaque ARGB color for topic text; setPartialTextColor replaces it for later setText
         * calls.
         */
        private int partialTextColor = 0xFF507DAF;

        private Context context;

        public PartialClickTextView(Context context) {
            super(context);
            this.context = context;
        }

        public PartialClickTextView(Context context, AttributeSet attrs) {
            super(context, attrs);
            this.context = context;
        }

        public PartialClickTextView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            this.context = context;
        }

        public interface OnPartialClickListener {
            void onPartialClick(String content);
        }

        @Override
        public void setText(CharSequence text, BufferType type) {
            // Null becomes empty text so that buildSpannable can call toString on it.
            SpannableString spannableString = buildSpannable(text == null ? "" : text);
            super.setText(spannableString, type);
            // A ClickableSpan only receives taps when the view uses a link movement method.
            setMovementMethod(LinkMovementMethod.getInstance());
        }

        private SpannableString buildSpannable(CharSequence text) {
            topicRanges = new ArrayList<>();
            topicRanges.addAll(findListedTopicRanges(text.toString()));
            SpannableString spannableString = new SpannableString(text);
            for (int i = 0; i < topicRanges.size(); i++) {
                spannableString.setSpan(new PartialClickSpan(i) {
                    @Override
                    public void onClick(View widget) {
                        if (listener == null) {
                            return;
                        }
                        int index = getIndex();
                        // For "see #cat# now" with "#cat#" listed, the range is [4,9) and the
                        // listener receives "#cat#".
                        listener.onPartialClick(text.toString().substring(topicRanges.get(index)[0], topicRanges.get(index)[1]));
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // Overriding without calling super skips the default link color and
                        // underline. The ForegroundColorSpan's color then shows, and no underline
                        // is drawn.
                        ds.setUnderlineText(false);
                    }
                }, topicRanges.get(i)[0], topicRanges.get(i)[1], Spannable
                        .SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(new ForegroundColorSpan(partialTextColor), topicRanges.get(i)[0],
                        topicRanges.get(i)[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            return spannableString;
        }


        /**
         * 找到含有#的部分(闭合和未闭合)
         */
        public static List<int[]> findHashRanges(String content) {
            // Pairs each '#' with the next one unless the two are adjacent, and returns [start,
            // end) ranges; an unpaired last '#' is ignored. After a pair, the extra i++ skips the
            // closing '#'. So "#a##b#" (hashes 0, 2, 3, 5) gives [0,3) and [3,6).
            List<int[]> topicRanges = new ArrayList<>();

            char[] ch = content.toCharArray();
            List<Integer> hash = new ArrayList<>();
            for (int i = 0; i < ch.length; i++) {
                if (new Character(ch[i]).equals('#')) {
                    hash.add(i);
                }
            }
            for (int i = 0; i < hash.size(); i++) {
                if (i + 1 >= hash.size()) {
                    break;
                }
                if (hash.get(i) + 1 != hash.get(i + 1)) {
                    int[] range = new int[2];
                    range[0] = hash.get(i);
                    range[1] = hash.get(i + 1) + 1;
                    topicRanges.add(range);
                    i++;
                }
            }

            return topicRanges;
        }

        /**
         * 找到闭合的话题范围
         * 闭合部分是前后两个#之间除去紧挨着的部分，且须在话题列表中
         */
        public List<int[]> findListedTopicRanges(String content) {
            char[] ch = content.toCharArray();
            List<Integer> hash = new ArrayList<>();
            List<int[]> topicRanges = new ArrayList<>();
            for (int i = 0; i < ch.length; i++) {
                if (new Character(ch[i]).equals('#')) {
                    hash.add(i);
                }
            }
            for (int i = 0; i < hash.size(); ) {
                if (i + 1 >= hash.size()) {
                    break;
                }
                int[] topic = new int[2];
                if (hash.get(i) + 1 == hash.get(i + 1)) {
                    i++;
                } else {
                    topic[0] = hash.get(i);
                    // The end is exclusive here, unlike the inclusive ranges in MyEditText.
                    topic[1] = hash.get(i + 1) + 1;
                    String tempTopic = content.substring(topic[0], topic[1]);
                    boolean isTopic = false;
                    if (topicList != null && topicList.length > 0) {
                        for (int j = 0; j < topicList.length; j++) {
                            // Entries are compared with their '#' marks included, so the list must
                            // hold names such as "#cat#".
                            if (tempTopic.equals(topicList[j])) {
                                isTopic = true;
                                break;
                            }
                        }
                    }

                    if (isTopic) {
                        topicRanges.add(topic);
                        // A matched topic uses up its closing '#'. An unmatched pair advances by
                        // one, so that '#' can open the next candidate. For "#x#y#" with only
                        // "#y#" listed, hashes 0, 2 and 4 give one range, [2,5).
                        i += 2;
                    } else {
                        i++;
                    }
                }
            }

            return topicRanges;
        }

        public void setOnPartialClickListener(OnPartialClickListener listener) {
            this.listener = listener;
        }

        public void setPartialTextColor(int color) {
            this.partialTextColor = color;
        }

        public void setTopicList(String topics) {
            // Splits on commas without trimming, so "#a#, #b#" yields " #b#", which never matches.
            // Input that StringUtils.isNotEmpty rejects leaves topicList null, so no ranges are
            // found.
            topicList = StringUtils.isNotEmpty(topics) ? topics.split(",") : null;
        }

        abstract class PartialClickSpan extends ClickableSpan {
            /**
             * Position of this span's range in topicRanges, fixed when buildSpannable creates the
             * span.
             */
            private int index;

            public PartialClickSpan(int i) {
                index = i;
            }

            public int getIndex() {
                return index;
            }
        }
    }
