/*
 * Shows a book's knowledge tree and its ranking list, and tracks whether the book is downloaded
 * locally. onCreate binds the views, reads the user and the book GUID, loads the book's local
 * config, then sends two requests: one fills the rank RecyclerView and one builds chapters and
 * passes them to layoutTree. layoutTree adds one node view per section to treeDrawView,
 * alternating right and left, using sectionGroup, currentSection and the two alignment flags as a
 * shared layout cursor. A node tap leads to an unlock dialog, a lock message, a practice dialog
 * that opens TestTipActivity, or a download offer. DownloadManager2 callbacks drive the progress
 * bar, and a successful test result clears and rebuilds the tree.
 */
package com.syviria.dreambook.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.syviria.dreambook.R;
import com.syviria.dreambook.adapter.RankAdapter;
import com.syviria.dreambook.bus.BusEventDispatcher;
import com.syviria.dreambook.constant.URLS;
import com.syviria.dreambook.model.Book;
import com.syviria.dreambook.model.BookActivation;
import com.syviria.dreambook.model.BookInfo;
import com.syviria.dreambook.model.CardCourse;
import com.syviria.dreambook.model.ChapterInfo;
import com.syviria.dreambook.model.IDownloadListener;
import com.syviria.dreambook.model.LoadInfor;
import com.syviria.dreambook.model.Marker;
import com.syviria.dreambook.model.RankInfo;
import com.syviria.dreambook.model.ResBookInfo;
import com.syviria.dreambook.model.SectionInfo;
import com.syviria.dreambook.util.AppUtils;
import com.syviria.dreambook.util.AppUtils2;
import com.syviria.dreambook.util.BookDetailFetcher;
import com.syviria.dreambook.util.BookInfoStore;
import com.syviria.dreambook.util.BookResourceParser;
import com.syviria.dreambook.util.RequestQueueManager;
import com.syviria.dreambook.util.ResponseDecoder;
import com.syviria.dreambook.util.account.BookActivationStore;
import com.syviria.dreambook.util.account.DatabaseHelper;
import com.syviria.dreambook.util.account.UserDeviceStore;
import com.syviria.dreambook.util.network.DataServiceFacade;
import com.syviria.dreambook.util.network.MxrJsonRequest;
import com.syviria.dreambook.util.network.ResponseChecker;
import com.syviria.dreambook.util.purchase.BookDownloader;
import com.syviria.dreambook.util.request.DownloadCacheManager;
import com.syviria.dreambook.util.request.DownloadManager2;
import com.syviria.dreambook.view.dialog.BookUnlockDialog;
import com.syviria.dreambook.view.widget.CircleTreeView;
import com.syviria.dreambook.view.widget.SlideBottomPanel;
import com.syviria.dreambook.view.widget.TextProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.kobjects.base64.Base64;

/**
 * dream play tree
 */
public class DreamTreeActivity extends AppCompatActivity
        implements View.OnClickListener, View.OnTouchListener, IDownloadListener,
        BookDetailFetcher.BookDetailCallback, SlideBottomPanel.MoveCallback {

    private ViewGroup rootView;
    private View loadingView;// loading layout
    public View frontView; // front layout
    public View backView; // back button

    public TextView pullText; //the text for pull view
    private SlideBottomPanel slidePanel; //slide panel
    private View touchView; //the touch view
    private RecyclerView recyclerView; //rank recycler view
    private LinearLayoutManager layoutManager; //rank layout manager
    private RankAdapter rankAdapter;//rank adapter
    private List<RankInfo> rankList;

    private View treeContentView; //tree container

    private ScrollView scrollView;//scroll view
    private RelativeLayout treeDrawView;

    private TextProgressBar progressBar;

    /**
     * GUID of the book this screen shows, read from the launching Intent; every request, database
     * lookup and download filter is keyed by it.
     */
    private String bookGuid;
    /**
     * Local database record for the book, or null when it is not stored; handleSectionClick and
     * the progress bar branch on its load state and download percent.
     */
    private Book book;

    /**
     * Card courses and markers parsed from the book's local config.xml by loadBookConfig; both
     * stay null until that parse has run for a downloaded book.
     */
    private ArrayList<CardCourse> cardCourses;
    private ArrayList<Marker> markers;

    /**
     * Chapters parsed from the knowledge tree response, each holding its sections in display
     * order.
     */
    private List<ChapterInfo> chapters;
    /**
     * Layout cursor: the most recently added node, used as the BELOW anchor for the next node in
     * the same chapter.
     */
    private ViewGroup sectionGroup;
    /**
     * Layout cursor across chapters: the end line of the chapter just drawn, used as the BELOW
     * anchor for the next chapter's first node.
     */
    private ViewGroup currentSection;

    private int userId = 0; //the user id
    private String userKey;

    private boolean scrolling = false; //is scrolling
    /**
     * Side flags for the next node; addLeftSection and addRightSection each set them to opposite
     * values, so nodes alternate. clearTreeViews does not reset them, so a rebuild starts from the
     * flags left by the last node of the previous build.
     */
    private boolean leftAligned = false;
    private boolean rightAligned = false;

    /**
     * Becomes true only when the last child activity returned RESULT_OK, and is reported back by
     * finishWithResult.
     */
    private boolean resultOk = false;

    /**
     * Page index of the book's locked marker, or -1 when none applies; onSectionSelected uses -1
     * to mean the unlock check is skipped.
     */
    protected int pageIndex = -1;
    private BookInfoStore bookInfoLoader = null;
    private String bookDir;

    private BookUnlockDialog unlockDialog = null;
    private int lastVisiblePosition;
    /**
     * Running 1-based section number across all chapters, reset at the start of each knowledge
     * tree parse.
     */
    private int sectionCount = 0;

    /**
     * Delay in milliseconds and message code for the one-shot scroll to the bottom of the tree
     * after layout.
     */
    private final int scrollDelay = 50;
    private final int scrollMessageWhat = 1;

    /**
     * Holds the activity weakly, so queued delayed messages do not keep a finished activity in
     * memory.
     */
    private Handler handler = new TreeHandler(this);

    /**
     * Walks chapters from last to first. The first node placed (last chapter, first section) has
     * no BELOW rule and sits at the top, and each later node goes below the previous one, so the
     * first chapter ends up at the bottom of treeDrawView.
     */
    private void layoutTree(int sectionInfoLength) {
        for (int i = chapters.size() - 1; i >= 0; i--) {
            ChapterInfo chapterInfo = chapters.get(i);
            List<SectionInfo> sectionInfos = chapters.get(i).getSectionInfoList();
            // Parity picks the starting side so that, on a first build with both flags false, the
            // bottom node lands on the left. With 4 sections: the flag is false, so right, then
            // left, right, left. With 3: rightAligned is false, so left, right, left.
            for (int j = 0; j < sectionInfos.size(); j++) {
                // the side of each node depends on the alignment of the previous one
                if (sectionInfoLength % 2 == 0) {
                    if (!isLeftAligned()) {
                        addRightSection(i, j, sectionInfos, getSectionGroup(), getCurrentSection(), chapterInfo);
                    } else {
                        addLeftSection(i, j, sectionInfos, getSectionGroup(), getCurrentSection(), chapterInfo);
                    }
                } else {
                    if (isRightAligned()) {
                        addRightSection(i, j, sectionInfos, getSectionGroup(), getCurrentSection(), chapterInfo);
                    } else {
                        addLeftSection(i, j, sectionInfos, getSectionGroup(), getCurrentSection(), chapterInfo);
                    }
                }
            }
        }
        // Posted before treeContentView is attached, so the scroll runs on a later pass of the
        // main loop once the new views are in place.
        handler.sendEmptyMessageDelayed(scrollMessageWhat, scrollDelay);
        // Exceptions are swallowed here; addView throws IllegalStateException if treeContentView
        // still has a parent, which is why clearTreeViews detaches it before a rebuild.
        try {
            rootView.addView(treeContentView);
            backView.bringToFront();
            hideLoading();
        } catch (Exception e) {
        }
    }

    /**
     * Adds one node on the left side, an 86-unit box holding an 82-unit state icon with a progress
     * ring drawn over it, and anchors it under the previous node or chapter line.
     */
    private void addLeftSection(int i, int j, final List<SectionInfo> sectionInfos, ViewGroup sectionGroup
            , ViewGroup currentSection, ChapterInfo chapterInfo) {
        final SectionInfo section = sectionInfos.get(j);
        int correctRate = section.getCorrectRate();
        //add child item view first
        RelativeLayout item = new RelativeLayout(this);
        item.setId(AppUtils2.nextId());
        item.setTag(section);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_86)
                , (int) getResources().getDimension(R.dimen.login_register_86));

        // Only the very first node of the tree is left without a BELOW rule; every other node in
        // the top chapter hangs below the previous node.
        if (i == chapters.size() - 1) {
            if (j == 0) {
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.login_register_82), 0, 0, 0);
            } else {
                layoutParams.addRule(RelativeLayout.BELOW, sectionGroup.getId());
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.login_register_82), (int) getResources().getDimension(R.dimen.login_register_25), 0, 0);
            }
        } else {
            // A chapter's first node goes below the previous chapter's end line (currentSection),
            // and later nodes go below the previous node (sectionGroup).
            int id = j == 0 ? currentSection.getId() : sectionGroup.getId();
            layoutParams.addRule(RelativeLayout.BELOW, id);
            layoutParams.setMargins((int) getResources().getDimension(R.dimen.login_register_82), (int) getResources().getDimension(R.dimen.login_register_25), 0, 0);
        }
        item.setLayoutParams(layoutParams);

        ImageView stateView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_82)
                , (int) getResources().getDimension(R.dimen.login_register_82));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        stateView.setLayoutParams(params);
        // Sets the icon and, for sections whose final lock status is not 1, marks the SectionInfo
        // as locked, which onSectionSelected checks later.
        setNodeIcon(section, correctRate, stateView);
        CircleTreeView stateCircleView = new CircleTreeView(this);
        // A full 100 rate leaves the ring at the CircleTreeView default, while the medal icon
        // shows completion.
        if (correctRate != 100) {
            stateCircleView.setProgress(correctRate);
        }
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        circleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        stateCircleView.setLayoutParams(circleParams);

        item.addView(stateView);
        item.addView(stateCircleView);

        treeDrawView.addView(item);
        // Flip the flags so the next node in layoutTree goes to the right side.
        setLeftAligned(false);
        setRightAligned(true);

        //add end line method
        addEndLine(j, sectionInfos, sectionGroup, item);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reads currentSection when the node is tapped, not when it was built.
                // handleSectionClick receives this value but decides only on the tapped section
                // and the book state.
                SectionInfo curSection = (SectionInfo) getCurrentSection().getTag();

                handleSectionClick(section, curSection);
            }
        });
    }


    /**
     * Moves the cursor to the node just added. When it is the chapter's last section, it also
     * draws a full-width divider line below it and makes that line the anchor for the next
     * chapter.
     */
    private void addEndLine(int j, List<SectionInfo> sectionInfos, ViewGroup sectionGroup, ViewGroup currentSection) {
        setSectionGroup(currentSection);
        if (j == sectionInfos.size() - 1) { // last section of the chapter: add the end line
            RelativeLayout endView = new RelativeLayout(this);

            // The line carries the tag of the chapter's last section, so reading currentSection's
            // tag yields a SectionInfo.
            endView.setTag(getSectionGroup().getTag());
            endView.setBackgroundResource(R.drawable.dream_tree_line);
            endView.setId(AppUtils2.nextId());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) getResources().getDimension(R.dimen.login_register_2));
            params.setMargins(0, (int) getResources().getDimension(R.dimen.login_register_30), 0, 0);
            // Uses the field rather than the sectionGroup parameter; the field now holds the node
            // just added by setSectionGroup above.
            params.addRule(RelativeLayout.BELOW, this.sectionGroup.getId());
            endView.setLayoutParams(params);
            treeDrawView.addView(endView);

            setCurrentSection(endView);
        }

    }

    private void scrollOnMessage(Message msg) {
        if (msg.what == scrollMessageWhat) {
            int height = treeDrawView.getHeight();
            // Scrolling by the full content height moves the view to the bottom, because
            // ScrollView.scrollTo clamps to the largest valid offset; this brings the first
            // chapter into view.
            scrollView.scrollTo(0, height);
        }
    }

    /**
     * Recomputes the percent from the byte count in DownloadCacheManager unless it has already
     * reached 100. For example, 30,000,000 of 120,000,000 bytes gives 25.0, and a size of 0 or
     * less gives 0 instead of dividing by zero.
     */
    private void updateDownloadPercent(Book book) {
        if (book == null) {
            return;
        }
        float percent = book.getDownloadPercent();
        if (percent >= 100.0f) {
            book.setDownloadPercent(100.0f);
        } else {
            long process = DownloadCacheManager.getInstance().getProgress(book.getGUID());
            book.setDownloadPercent(book.getBookSize() <= 0 ? 0 :
                    process * 100.0f / book.getBookSize());
        }
    }

    /**
     * Chooses the node icon from finalLockStatus and the rate out of 100: status 1 with rate 0
     * shows the unlock icon, 100 shows the full medal, and any other rate shows the half medal.
     * Any other status shows the lock icon.
     */
    private void setNodeIcon(SectionInfo section, double correctRate, ImageView knowledgeState) {

        if (section.getFinalLockStatus() == 1) {
            int imageResId = R.drawable.knowledge_tree_unlock;
            knowledgeState.setBackgroundResource(R.drawable.knowledge_tree_unlock);
            if (correctRate != 0) {
                if (correctRate == 100) {
                    imageResId = R.drawable.finish_medal;
                } else {
                    imageResId = R.drawable.half_medal;
                }
            }
            knowledgeState.setBackgroundResource(imageResId);

        } else {
            // The only place the tree sets the section's lock flag, so isLock reflects
            // finalLockStatus once the node has been built.
            section.setLock(true);
            knowledgeState.setBackgroundResource(R.drawable.test_lock);
        }
    }

    /**
     * With a local record, load state 3 or a full download opens the section. State 2 shows the
     * download tip and current progress. States -1 and 4 offer a download. Any other state does
     * nothing. Without a record, it shows a network toast when offline and otherwise offers the
     * download.
     */
    private void handleSectionClick(SectionInfo section, SectionInfo curSection) {

        if (book != null) {
            if (book.getDownloadPercent() == 100 || book.getLoadState() == 3) {
                onSectionSelected(section);
            } else if (book.getLoadState() == 2) {
                showMessageDialog(getResources().getString(R.string.download_tip_message));
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(book.getDownloadPercent());
            } else if (book.getLoadState() == -1
                    || book.getLoadState() == 4) {
                showNotLocalDialog();
            }
        } else {
            if (DataServiceFacade.getInstance().findConnectedNetwork(DreamTreeActivity.this) == null) {
                AppUtils2.getInstance().showToast(DreamTreeActivity.this, getString(R.string.network_error));
            } else {
                showNotLocalDialog();
            }
        }
    }

    /**
     * Single-button information dialog; touching outside does not close it, so the user has to
     * confirm.
     */
    private void showMessageDialog(String message) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(message)
                .contentColor(getResources().getColor(R.color.text_normal_color))
                .canceledOnTouchOutside(false)
                .positiveText(getResources().getString(R.string.confirm_message))
                .positiveColor(getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Offers a practice test for the section. Confirming opens the first card course whose chapter
     * ID or parent chapter ID equals the section's chapter ID; if none matches, the dialog just
     * closes.
     */
    private void showPracticeDialog(final ArrayList<CardCourse> cardCourses, final SectionInfo section) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(getResources().getString(R.string.go_practice))
                .contentColor(getResources().getColor(R.color.text_normal_color))
                .positiveText(getResources().getString(R.string.go_to_do_exercise))
                .canceledOnTouchOutside(false)
                .positiveColor(getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        for (CardCourse cardCourse : cardCourses) {
                            if (cardCourse.getChapterID() == section.getChapterId()
                                    || cardCourse.getParentChapterID() == section.getChapterId()) {
                                hideLoading();
                                openTestTip(cardCourse);
                                break;
                            }
                        }
                        dialog.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.login_no))
                .negativeColor(getResources().getColor(R.color.text_assistant_color))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Declining also hides the loading layout, the same as the confirm path
                        // does when a course is found.
                        hideLoading();
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Right-side counterpart of addLeftSection, with the same anchoring rules, but it aligns to
     * the parent's right edge with an 82-unit right margin.
     */
    private void addRightSection(int i, int j, final List<SectionInfo> sectionInfos, ViewGroup sectionGroup
            , ViewGroup currentSection, ChapterInfo chapterInfo) {
        final SectionInfo section = sectionInfos.get(j);
        int correctRate = section.getCorrectRate();
        //add child item view
        RelativeLayout item = new RelativeLayout(this);
        item.setId(AppUtils2.nextId());
        item.setTag(section);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_86)
                , (int) getResources().getDimension(R.dimen.login_register_86));
        layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.login_register_82), 0);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        // In the top chapter, later nodes also get a 30-unit left margin and a 25-unit top gap;
        // the first node keeps only the right margin and stays at the top.
        if (i == chapters.size() - 1) {
            if (j == 0) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.setMargins(0, 0, (int) getResources().getDimension(R.dimen.login_register_82), 0);
            } else {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                layoutParams.addRule(RelativeLayout.BELOW, sectionGroup.getId());
                layoutParams.setMargins((int) getResources().getDimension(R.dimen.login_register_30), (int) getResources().getDimension(R.dimen.login_register_25), (int) getResources().getDimension(R.dimen.login_register_82), 0);
            }
        } else {
            int id = j == 0 ? currentSection.getId() : sectionGroup.getId();
            layoutParams.addRule(RelativeLayout.BELOW, id);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            layoutParams.setMargins(0, (int) getResources().getDimension(R.dimen.login_register_25), (int) getResources().getDimension(R.dimen.login_register_82), 0);
        }
        item.setLayoutParams(layoutParams);

        ImageView stateView = new ImageView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.login_register_82)
                , (int) getResources().getDimension(R.dimen.login_register_82));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        stateView.setLayoutParams(params);
        setNodeIcon(section, correctRate, stateView);
        CircleTreeView stateCircleView = new CircleTreeView(this);
        // Starts the ring at 0 before applying a rate below 100.
        stateCircleView.setProgress(0);
        if (correctRate != 100) {
            stateCircleView.setProgress(correctRate);
        }
        RelativeLayout.LayoutParams circleParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        circleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        stateCircleView.setLayoutParams(circleParams);
        item.addView(stateView);
        item.addView(stateCircleView);

        treeDrawView.addView(item);
        // Flip the flags so the next node goes to the left side.
        setLeftAligned(true);
        setRightAligned(false);

        addEndLine(j, sectionInfos, sectionGroup, item);
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SectionInfo curSection = (SectionInfo) getCurrentSection().getTag();

                handleSectionClick(section, curSection);
            }
        });
    }

    /**
     * Forwards scroll messages to the activity if it is still reachable, and drops them once it
     * has been collected.
     */
    private static class TreeHandler extends Handler {
        private final WeakReference<DreamTreeActivity> mActivity;

        public TreeHandler(DreamTreeActivity activity) {
            mActivity = new WeakReference<DreamTreeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null) {
                return;
            }
            if (msg == null) {
                return;
            }
            mActivity.get().scrollOnMessage(msg);
        }
    }

    /**
     * Tracks the rank list's scroll state. Once scrolling settles it records the last visible row
     * and sets the panel's scroll tag to true; onTouch sets the tag to false while the panel is
     * touched.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return;

            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

            if (slidePanel != null) {
                slidePanel.setScrollTag(true);
            }
        }
    }

    /**
     * Saves an activation record with state 0 for the GUID and clears pageIndex. restorePageIndex
     * never sets pageIndex back to -1 itself, so this reset is what lets later taps skip the
     * unlock check. An empty GUID does nothing.
     */
    private void activateBook(String book) {
        if (TextUtils.isEmpty(book)) {
            return;
        }
        BookActivation ba = new BookActivation();
        ba.setBookGUID(book);
        ba.setActivatState(0);
        BookActivationStore.getInstance().saveActivation(DreamTreeActivity.this, ba);

        pageIndex = -1;
    }


    /**
     * Binds the views and listeners. The tree content is inflated here but attached to rootView
     * only later, by layoutTree.
     */
    private void initViews() {
        frontView = findViewById(R.id.ll_front);

        backView = findViewById(R.id.iv_back);

        loadingView = findViewById(R.id.ll_loading);

        slidePanel = (SlideBottomPanel) findViewById(R.id.sbv);
        slidePanel.setMoveCallBack(this);
        slidePanel.setOnTouchListener(this);

        pullText = (TextView) findViewById(R.id.tv_pull);
        touchView = findViewById(R.id.rl_touch_view);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addOnScrollListener(new ScrollListener());

        touchView.setOnClickListener(this);
        backView.setOnClickListener(this);
        rootView = (ViewGroup) findViewById(R.id.root);
        // Needs frontView and backView to be bound first, because it changes their visibility and
        // z-order.
        showFrontView();

        // Inflated without a parent, so its root layout params are dropped; the params set below
        // restore full size with an 80-unit bottom margin.
        treeContentView = LayoutInflater.from(this).inflate(R.layout.content_dream_tree, null);

        scrollView = (ScrollView) treeContentView.findViewById(R.id.scroll_view);
        treeDrawView = (RelativeLayout) treeContentView.findViewById(R.id.tree_draw_view);

        progressBar = (TextProgressBar) treeContentView.findViewById(R.id.progressBar);
        progressBar.setOnClickListener(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.login_register_80));
        treeContentView.setLayoutParams(params);


        // Registers for download callbacks for the whole lifetime of the activity; onDestroy
        // unregisters.
        DownloadManager2.getInstance(this).registerDownloadListener(this);
    }

    /**
     * Shows the bar with the current percent only while the local book is incomplete and its load
     * state is not 3, -1 or 4; in those states the visibility is left unchanged. With no record,
     * the bar is hidden.
     */
    private void refreshProgress() {
        loadBookState();
        if (book == null) {
            progressBar.setVisibility(View.GONE);
        } else {
            if (book.getDownloadPercent() < 100 && book.getLoadState() != 3 &&
                    book.getLoadState() != -1 && book.getLoadState() != 4) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(book.getDownloadPercent());
                progressBar.setStateType(book.getLoadType());
            }
        }
        progressBar.invalidate();
    }

    /**
     * Must run after initViews, because the request callbacks it starts write to the views.
     */
    private void initData() {
        bookInfoLoader = new BookInfoStore();
        userId = DatabaseHelper.getInstance(this).getLoginUserId();
        userKey = UserDeviceStore.getInstance().getDeviceId(this, String.valueOf(userId));

        if (getIntent() != null) {
            // The book GUID is read under the extra key as spelled here; loadBookConfig depends on
            // it being set first.
            bookGuid = getIntent().getStringExtra("booKGuid");
            loadBookConfig();
        }
        // The two requests run independently, so the rank list and the tree can arrive in either
        // order.
        loadRankInfo();
        loadKnowledgeTree();
    }

    /**
     * Posts to the UI thread so it can be called from any thread. hideLoading touches the view
     * directly and must be called on the main thread.
     */
    private void showLoading() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    private void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Slides the rank panel in after 500 ms. It goes through the same handler, so onDestroy
     * cancels it.
     */
    private void showPanelDelayed() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (slidePanel != null) {
                    slidePanel.showPanel();
                }
            }
        }, 500);
    }

    /**
     * Fetches the ranking for the book, decodes the Body field and rebuilds rankList. Rank numbers
     * are 1-based array positions, and missing keys fall back to 0 or an empty string through the
     * opt getters.
     */
    private void loadRankInfo() {

        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_RANK_INFO + bookGuid, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {

                // A failed response leaves the current list and adapter as they are.
                if (ResponseChecker.isFailed(object)) {
                    return;
                }

                String body = ResponseDecoder.decode(object.optString("Body"));

                rankList = new ArrayList<RankInfo>();
                JSONArray array = null;
                try {
                    array = new JSONArray(body);
                    for (int i = 0; i < array.length(); i++) {
                        RankInfo rankInfo = new RankInfo();
                        int rankNum = i + 1;
                        int userId = array.optJSONObject(i).optInt("userId");
                        int userLevel = array.optJSONObject(i).optInt("userLevel");
                        String userName = array.optJSONObject(i).optString("userName");
                        String finishRate = array.optJSONObject(i).optString("finishRate");
                        String userIcon = array.optJSONObject(i).optString("userIcon");

                        rankInfo.setRankNum(rankNum);
                        rankInfo.setUserId(userId);
                        rankInfo.setUserLevel(userLevel);
                        rankInfo.setUserName(userName);
                        rankInfo.setFinishRate(finishRate);
                        rankInfo.setIconUrl(userIcon);

                        rankList.add(rankInfo);
                    }
                    // Creates the adapter on the first load and reuses it on reloads, swapping the
                    // list and notifying it of the change.
                    if (rankAdapter == null) {
                        rankAdapter = new RankAdapter(DreamTreeActivity.this, rankList);
                        recyclerView.setAdapter(rankAdapter);

                    } else {

                        rankAdapter.setRanks(rankList);
                        rankAdapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                MxrJsonRequest.handleNetworkError(DreamTreeActivity.this, volleyError);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);

    }

    /**
     * Fetches the chapter and section tree for the book and user, builds chapters, then calls
     * layoutTree. Every failure path hides the loading layout that showLoading opened.
     */
    private void loadKnowledgeTree() {
        showLoading();
        // The user ID is encoded by ResponseDecoder and then Base64-encoded before it is appended
        // as the uid query parameter.
        MxrJsonRequest request = new MxrJsonRequest(Request.Method.GET, URLS.GET_KNOWLEDGE_TREE_INFO + bookGuid + "&uid=" + Base64.encode(ResponseDecoder.encode(String.valueOf(userId), true)), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject object) {

                if (ResponseChecker.isFailed(object)) {
                    hideLoading();
                    return;
                }

                String body = ResponseDecoder.decode(object.optString("Body"));

                // Starts from a new list, so a reload never mixes in chapters from the previous
                // response.
                chapters = new ArrayList<>();
                JSONArray array = null;
                int sectionsInfoLength = 0;
                sectionCount = 0;
                try {
                    array = new JSONArray(body);
                    for (int i = 0; i < array.length(); i++) {
                        ChapterInfo chapterInfo = new ChapterInfo();
                        List<SectionInfo> sectionInfos = new ArrayList<>();
                        String chapterName = array.optJSONObject(i).optString("subjectChapterName");
                        chapterInfo.setChapterName(chapterName);
                        JSONArray sectionArray = array.optJSONObject(i).optJSONArray("subjectSectionInfos");
                        // Counts sections across all chapters; layoutTree uses this total to
                        // choose the starting side.
                        sectionsInfoLength += sectionArray.length();
                        for (int j = 0; j < sectionArray.length(); j++) {
                            sectionCount++;
                            SectionInfo sectionInfo = new SectionInfo();
                            int subjectBookId = sectionArray.optJSONObject(j).optInt("subjectBookId");
                            int subjectChapterId = sectionArray.optJSONObject(j).optInt("subjectChapterId");
                            int subjectSectionId = sectionArray.optJSONObject(j).optInt("subjectSectionId");
                            String subjectSectionName = sectionArray.optJSONObject(j).optString("subjectSectionName");
                            int lockStatus = sectionArray.optJSONObject(j).optInt("lockStatus");
                            double correctRate = sectionArray.optJSONObject(j).optDouble("correctRate");
                            int questionLockStatus = sectionArray.optJSONObject(j).optInt("questionLockStatus");
                            String lockValue = sectionArray.optJSONObject(j).optString("lockValue");

                            int finalLockStatus = sectionArray.optJSONObject(j).optInt("finalLockStatus");
                            sectionInfo.setFinalLockStatus(finalLockStatus);

                            sectionInfo.setBookId(subjectBookId);
                            sectionInfo.setChapterId(subjectChapterId);
                            sectionInfo.setSectionId(subjectSectionId);
                            sectionInfo.setSectionName(subjectSectionName);
                            sectionInfo.setLockStatus(lockStatus);
                            // The server rate is a fraction that is scaled to a whole percent and
                            // truncated. For example, 0.756 becomes 75, and a missing value, read
                            // as NaN by optDouble, becomes 0 after the int cast.
                            sectionInfo.setCorrectRate((int) (correctRate * 100));
                            sectionInfo.setQuestionLockStatus(questionLockStatus);
                            sectionInfo.setLockValue(lockValue);

                            // Indexes run across chapters. For example, if the first chapter has 3
                            // sections they get 1 to 3, and the next chapter's first section gets
                            // 4. onSectionSelected uses this index to count card courses.
                            sectionInfo.setSectionIndex(sectionCount);

                            sectionInfos.add(sectionInfo);
                            chapterInfo.setSectionInfoList(sectionInfos);
                        }
                        chapters.add(chapterInfo);
                    }
                    // Called only after the whole array parses; a JSONException leaves the tree
                    // undrawn and hides the loading layout.
                    layoutTree(sectionsInfoLength);
                } catch (JSONException e) {
                    hideLoading();
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                hideLoading();
                MxrJsonRequest.handleNetworkError(DreamTreeActivity.this, volleyError);
            }
        });
        RequestQueueManager.getInstance().addRequest(request);

    }

    /**
     * Reloads the book from the database, which may give null, and refreshes its download percent.
     */
    private void loadBookState() {
        book = DatabaseHelper.getInstance(this).getBookByGuid(bookGuid);
        updateDownloadPercent(book);
    }

    /**
     * asks to download the book when it is not local
     */
    private void showNotLocalDialog() {
        // Confirming resets the bar to 0 and asks BookDetailFetcher for the book details;
        // onDetailSuccess then starts the download.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(getResources().getString(R.string.not_book_local))
                .contentColor(getResources().getColor(R.color.text_normal_color))
                .positiveText(getResources().getString(R.string.confirm_message))
                .canceledOnTouchOutside(false)
                .positiveColor(getResources().getColorStateList(R.color.dialog_button_color_selector))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction
                            which) {
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setStateType(2);
                        progressBar.setProgress(0f);


                        BookDetailFetcher.fetchBookDetail(bookGuid, DreamTreeActivity.this, false);

                        dialog.dismiss();
                    }
                })
                .negativeText(getResources().getString(R.string.delete_no))
                .negativeColor(getResources().getColor(R.color.text_assistant_color))
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction
                            which) {
                        dialog.dismiss();
                    }
                });
        MaterialDialog dialog = builder.build();
        dialog.show();
    }

    /**
     * Sets pageIndex to the page of the marker whose ID equals the stored locked page, but only
     * while the book is not activated. Otherwise it leaves pageIndex unchanged, including a value
     * left from an earlier call.
     */
    private void restorePageIndex() {
        String lockedPage = bookInfoLoader.getLockedPage(this, bookGuid);

        if (!TextUtils.isEmpty(lockedPage)
                && !BookActivationStore.getInstance().isActivated(this, bookGuid)) {
            if (markers != null && markers.size() > 0) {
                for (int i = 0; i < markers.size(); i++) {
                    Marker marker = markers.get(i);
                    if (marker != null) {
                        if (lockedPage.equals(marker.getMarkerID())) {
                            pageIndex = marker.getPageIndex();
                            break;
                        }
                    }
                }

            }
        }
    }

    /**
     * Parses the book's config.xml from its app directory through the shared BookResourceParser
     * and takes its card courses and markers. onSectionSelected calls it again so that files
     * downloaded since onCreate are picked up.
     */
    private void loadBookConfig() {
        if (bookGuid != null) {
            bookDir = AppUtils.getInstance().getAppPath(bookGuid);
            String configPath = bookDir + "/others/config.xml";
            BookResourceParser.getInstance().loadResources(configPath);
            cardCourses = BookResourceParser.getInstance().getCardCourses();
            markers = BookResourceParser.getInstance().getMarkers();
        }
    }


    private void showUnlockDialog() {
        hideLoading();
        int unlockType = 0;
        double price = 0.0;

        // Prefers the price cached in the database and falls back to the stored book info. A price
        // of 0 ends here without any purchase step.
        Book cache = DatabaseHelper.getInstance(DreamTreeActivity.this).getBookPriceInfo(bookGuid);
        if (cache != null) {
            price = cache.getBookPrice();
            unlockType = cache.getUnlockType();
        } else {
            BookInfoStore infoStore = new BookInfoStore();
            ResBookInfo info = infoStore.loadBookInfo(DreamTreeActivity.this, book.getGUID(), false);
            if (info != null) {
                price = info.getBookPrice();
                unlockType = info.getUnlockType();
            }
        }

        if (price == 0) {     //免费的绘本
            return;
        }
        // Writes the unlock type and price into the activity's own book record before handing it
        // to BookDownloader.
        Book book2 = this.book;
        book2.setUnlockType(unlockType);
        book2.setBookPrice(price);

        // Auto download is turned off before requestDownload(0); the listener is attached after
        // the request.
        BookDownloader bookDownloader = new BookDownloader(DreamTreeActivity.this, book2);
        bookDownloader.setAutoDownload(false);
        bookDownloader.requestDownload(0);
        bookDownloader.setListener(new BusEventDispatcher.BookListener() {
            @Override
            public boolean canHandleUnlock(BookInfo book) {
                String guid = book.getGUID();
                // Both unlock callbacks act only when the GUID matches this screen's book;
                // canHandleUnlock returns true either way.
                if (guid != DreamTreeActivity.this.book.getGUID()) return true;

                activateBook(bookGuid);

                return true;
            }

            @Override
            public void onBookUnlocked(BookInfo book) {
                String guid = book.getGUID();
                if (guid != DreamTreeActivity.this.book.getGUID()) return;

                DreamTreeActivity.this.onBookUnlocked();
            }

            @Override
            public void onBookLocked(BookInfo book) {


            }
        });
    }

    private void onBookUnlocked() {
    }

    /**
     * Empties both lists, removes every node and detaches the tree content so the next layoutTree
     * can add it to rootView again.
     */
    private void clearTreeViews() {
        if (rankList != null) {
            rankList.clear();
        }
        if (chapters != null) {
            chapters.clear();
        }
        treeDrawView.removeAllViews();
        rootView.removeView(treeDrawView);
        rootView.removeView(treeContentView);

    }

    public void setCurrentSection(ViewGroup currentSection) {
        this.currentSection = currentSection;
    }

    /**
     * Opens the test tip screen for the card course with its score, count and chapter IDs. The
     * parent chapter ID is sent under both pertain_chapterID and parentChapterID, and request code
     * 7 brings the result back to onActivityResult.
     */
    public void openTestTip(CardCourse cardCourse) {
        Intent intent = new Intent(this
                , TestTipActivity.class);
        intent.putExtra("unlockScore", cardCourse.getLockScore());
        intent.putExtra("testCount", cardCourse.getTestPaperCount());
        intent.putExtra("chapterID", cardCourse.getChapterID());
        intent.putExtra("pertain_chapterID", cardCourse.getParentChapterID());
        intent.putExtra("bookGuid", bookGuid);
        intent.putExtra("courseID", cardCourse.getCardName());
        intent.putExtra("parentChapterID", cardCourse.getParentChapterID());
        startActivityForResult(intent, 7);
    }


    /**
     * Decides what a tapped section leads to. With no card courses it reports a download error.
     * With a locked page it may show the unlock dialog. Otherwise a locked section gets a message,
     * and any other case gets the practice dialog.
     */
    public void onSectionSelected(SectionInfo section) {
        loadBookConfig();
        boolean preferred = false;

        // Must follow loadBookConfig, because it searches the markers that the config load has
        // just refreshed.
        restorePageIndex();

        if (cardCourses == null || cardCourses.size() <= 0) {
            Toast.makeText(this, getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
            hideLoading();
        } else {
            // Adds up the page counts of the card courses before this section and shows the unlock
            // dialog once the locked page is reached. For example, with pageIndex 12, counts 5, 4
            // and 6, and section index 3, the totals are 5, 9 and 15, so the third step triggers.
            // With section index 2, the loop ends at 9 and the practice dialog follows.
            // cardCourses needs at least getSectionIndex() entries.
            if (pageIndex != -1) { // book not activated
                int accumPageNumber = 0;
                for (int i = 0; i < section.getSectionIndex(); i++) {
                    accumPageNumber += cardCourses.get(i).getPageIndexs().size();
                    if (pageIndex <= accumPageNumber) {
                        showUnlockDialog();
                        preferred = true;
                        break;
                    }
                }
                if (preferred) {
                    return;
                }
            } else {
                // The lock check on the section runs only when there is no locked page; with a
                // locked page that was not reached, a locked section still gets the practice
                // dialog.
                if (section.isLock()) {
                    String message = section.getLockValue() + getResources().getString(R.string.go_practice_message2);
                    showMessageDialog(getResources().getString(R.string.go_practice_message1) + message);
                    return;
                }
            }

            showPracticeDialog(cardCourses, section);

        }
    }

    public void setLeftAligned(boolean leftAligned) {
        this.leftAligned = leftAligned;
    }

    public boolean isLeftAligned() {
        return leftAligned;
    }

    /**
     * A null argument is ignored, so the cursor keeps the last node.
     */
    public void setSectionGroup(ViewGroup sectionGroup) {
        if (null != sectionGroup) {
            this.sectionGroup = sectionGroup;
        }
    }

    public void setRightAligned(boolean rightAligned) {
        this.rightAligned = rightAligned;
    }

    public boolean isRightAligned() {
        return rightAligned;
    }

    public ViewGroup getCurrentSection() {
        return currentSection;
    }

    public void setScrolling(boolean scrolling) {
        this.scrolling = scrolling;
    }

    public ViewGroup getSectionGroup() {
        return sectionGroup;
    }

    @Override
    public void onSlideStateChanged(boolean isShowChange) {
        // Records whether the panel's show state changed, which isScrolling reports.
        setScrolling(isShowChange);
        if (isShowChange) {
            handler.postDelayed(new Runnable() {
                public void run() {
                }
            }, 500);
        }
    }

    public void bringTreeToFront() {
        treeContentView.bringToFront();
    }

    public boolean isScrolling() {
        return scrolling;
    }

    public void showFrontView() {
        frontView.setVisibility(View.VISIBLE);
        frontView.bringToFront();
        backView.bringToFront();
    }

    public void hideFrontView() {
        frontView.setVisibility(View.GONE);
    }

    /**
     * Reports OK only if the most recent child result was OK, then closes the screen.
     */
    public void finishWithResult() {
        setResult(resultOk ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result clears an OK recorded by an earlier test.
        if (resultCode != Activity.RESULT_OK) {
            resultOk = false;
            return;
        }

        resultOk = true;


        switch (requestCode) {
            case 7:
                // After a test returns OK, the panel is slid in again and the tree is cleared
                // before both requests reload, so that layoutTree can re-attach the content.
                showPanelDelayed();
                clearTreeViews();
                loadRankInfo();
                loadKnowledgeTree();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finishWithResult();

        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) return;
        switch (v.getId()) {
            case R.id.iv_back:
                finishWithResult();
                break;
            case R.id.progressBar:

                // Progress bar taps act on the download by load state: 2 pauses it, 0 and 1 remove
                // it from the queue, and -1 restarts it. Other states, or no local record, do
                // nothing.
                if (book == null) return;
                switch (book.getLoadState()) {
                    case 2:
                        DownloadManager2.getInstance(this).pauseBook(bookGuid, false);
                        break;
                    case 0:
                    case 1:
                        DownloadManager2.getInstance(this).removeBookFromQueue(bookGuid, false);
                        break;
                    case -1:
                        DownloadManager2.getInstance(this).restartBook(book, true, 0);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dream_tree_layout);

        // initViews must come first, because initData starts requests whose callbacks use the
        // views; refreshProgress then reads the stored book state.
        initViews();
        initData();
        refreshProgress();
    }

    @Override
    protected void onDestroy() {
        DownloadManager2.getInstance(this).unregisterDownloadListener(this.toString());
        if (handler != null) {
            // Drops pending scroll messages and delayed panel runnables so none of them runs after
            // the activity is gone.
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onDetailFailed(VolleyError error) {
        AppUtils2.getInstance().showToast(this, getString(R.string.network_poor));
    }

    @Override
    public void onDetailSuccess(Book newBook) {
        // The download callbacks below update this book.
        book = newBook;
        // The positional arguments are passed to DownloadManager2.restartBook as they stand.
        DownloadManager2.getInstance(this).restartBook(newBook, false, 0);
    }

    /**
     * Handles progress only for this screen's book. It reads the byte count from
     * DownloadCacheManager rather than from loadInfo, and updates the bar on the UI thread.
     */
    @Override
    public void onDownLoading(LoadInfor loadInfo) {
        if (loadInfo == null) {
            return;
        }
        if (!loadInfo.getBookGUID().equals(bookGuid)) {
            return;
        }
        long process = DownloadCacheManager.getInstance().getProgress(loadInfo.getBookGUID());
        float percent = 0f;

        // Clamps the byte count to the book size, so the percent cannot go above 100.
        if (process > loadInfo.getBookSize()) {
            process = loadInfo.getBookSize();
        }

        percent = 100f * process / loadInfo.getBookSize();
        // Capped just under 100, so only onDownloadSuccessful marks the book complete. For
        // example, 50 of 200 bytes gives 25.0, while 200 of 200 gives 100 and is shown as 99.9.
        if (percent > 99.9f) {
            percent = 99.9f;
        }
        book.setDownloadPercent(percent);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setStateType(2);
                progressBar.setProgress(book.getDownloadPercent());
            }
        });
    }

    @Override
    public void onDownloadSuccessful(LoadInfor loadInfo) {
        if (!loadInfo.getBookGUID().equals(bookGuid)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Marks the book complete with load state 3, the state that handleSectionClick
                // accepts for opening a section.
                book.setDownloadPercent(100);
                book.setLoadState(3);
                progressBar.setVisibility(View.GONE);
                progressBar.setStateType(book.getLoadType());
                progressBar.invalidate();
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Slides the rank panel back in when the user returns to this screen.
        showPanelDelayed();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v == null) return false;

        switch (v.getId()) {
            case R.id.sbv:
                if (slidePanel != null) {
                    slidePanel.setScrollTag(false);
                }
                break;
        }
        // Returns true for every touch on the views that have this listener.
        return true;
    }

    @Override
    public void onUpdateQueueView() {
        // Reloads the book from the database before the UI update; the null check runs on the UI
        // thread because there may be no stored record.
        loadBookState();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (book == null) {
                    return;
                }
                progressBar.setStateType(book.getLoadType());
                progressBar.invalidate();
            }
        });
    }
}
