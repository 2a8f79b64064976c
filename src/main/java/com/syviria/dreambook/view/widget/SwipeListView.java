/*
 * ListView that decides, for each gesture, whether a touch is a row swipe or list scrolling, and
 * hands the swipe work to a SwipeTouchListener. initAttributes reads the swipe settings and the
 * front and back view ids from XML, builds the listener, and installs it as both the touch
 * listener and the scroll listener. onInterceptTouchEvent records the down point and classifies
 * later moves into swipeState with checkMove. While a row is open, a down closes all rows and
 * dispatchTouchEvent swallows the moves of that gesture. setAdapter keeps the listener's item
 * positions in step with the adapter through a DataSetObserver, and every forwarding setter relies
 * on the listener made in the constructors.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.syviria.dreambook.R;

/**
 * ListView subclass that provides the swipe functionality
 */
public class SwipeListView extends ListView {

  /** Indicates no move beyond the touch slop yet */
  private static final int SWIPE_STATE_NONE = 0;
  /** Indicates a horizontal move beyond the touch slop */
  private static final int SWIPE_STATE_INIT = 1;
  /** Indicates a vertical move beyond the touch slop */
  private static final int SWIPE_STATE_CONFIRM = 2;

  /**
   * State of the current touch sequence. It is reset to NONE on down, on cancel and by
   * clearSwipeState. While it is INIT, every intercepted event goes straight to the touch
   * listener.
   */
  private int swipeState = SWIPE_STATE_NONE;

  private SwipeTouchListener touchListener;
  private SwipeListViewListener swipeListener;

  /**
   * Resource ids of each row's front and back views. 0 means unset, and initAttributes then
   * replaces it with a lookup by name.
   */
  int swipeFrontView = 0;
  int swipeBackView = 0;

  private float downX;
  private float downY;

  /**
   * Distance in pixels that checkMove must exceed before it classifies a move. It is taken from
   * the paging slop, not the plain touch slop.
   */
  private int touchSlop;
  
  /**
   * Cleared when a down arrives while a row is open, so dispatchTouchEvent drops the moves of that
   * gesture. The next intercept with no row open sets it again.
   */
  private boolean touchEnabled = true;

  /**
   * The adapter that currently holds adapterObserver, kept so setAdapter can unregister it before
   * switching.
   */
  private ListAdapter observedAdapter;
  private DataSetObserver adapterObserver;

  /**
   * {@see android.widget.ListView#ListView(android.content.Context,
   * android.util.AttributeSet)}
   */
  public SwipeListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initAttributes(attrs);
  }

  /**
   * {@see android.widget.ListView#ListView(android.content.Context,
   * android.util.AttributeSet, int)}
   */
  public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initAttributes(attrs);
  }

  /**
   * The arguments are the current touch coordinates, compared against the last anchor point. The
   * vertical check runs second, so it wins when both pass. With a slop of 16, dx=20 and dy=30 give
   * CONFIRM, while dx=20 and dy=5 give INIT. Each crossing moves the anchor to the current point.
   */
  private void checkMove(float deltaX, float deltaY) {
    int diffX = (int) Math.abs(deltaX - downX);
    int diffY = (int) Math.abs(deltaY - downY);
    boolean moveX = diffX > touchSlop;
    boolean moveY = diffY > touchSlop;

    if (moveX) {
      swipeState = SWIPE_STATE_INIT;
      downX = deltaX;
      downY = deltaY;
    }

    if (moveY) {
      swipeState = SWIPE_STATE_CONFIRM;
      downX = deltaX;
      downY = deltaY;
    }
  }

  /**
   * Defaults used when attrs is null: mode 1 and close-all on. Animation time 0 is never passed
   * on, so the listener keeps its own default.
   */
  private void initAttributes(AttributeSet attrs) {
    int swipeMode = 1;
    boolean swipeCloseAllItemsWhenMoveList = true;
    long swipeAnimationTime = 0;
    float swipeOffsetLeft = 0;
    if (attrs != null) {
      // indices into R.styleable.SwipeListView
      TypedArray styled = getContext().obtainStyledAttributes(attrs, R.styleable.SwipeListView);
      swipeMode = styled.getInt(R.styleable.SwipeListView_swipeMode, 1);
      swipeOffsetLeft = styled.getDimension(R.styleable.SwipeListView_swipeOffsetLeft, 0);
      swipeAnimationTime = styled.getInteger(R.styleable.SwipeListView_swipeAnimationTime, 0);
      swipeCloseAllItemsWhenMoveList = styled.getBoolean(R.styleable.SwipeListView_swipeCloseAllItemsWhenMoveList, true);
      swipeFrontView = styled.getResourceId(R.styleable.SwipeListView_swipeFrontView, 0);
      swipeBackView = styled.getResourceId(R.styleable.SwipeListView_swipeBackView, 0);
      styled.recycle();
    }
    // If either id is missing from XML, both are looked up by name in the app package. If either
    // still resolves to 0, construction fails with a RuntimeException.
    if (swipeFrontView == 0 || swipeBackView == 0) {
      swipeFrontView = getContext().getResources().getIdentifier("swipelist_frontview", "id", getContext().getPackageName());
      swipeBackView = getContext().getResources().getIdentifier("swipelist_backview", "id", getContext().getPackageName());

      if(swipeFrontView == 0 || swipeBackView == 0){
        throw new RuntimeException(String.format(
            "You forgot the attributes swipeFrontView or swipeBackView. You can add this attributes or use '%s' and '%s' identifiers",
            "swipelist_frontview","swipelist_backview")
            );
      }
    }

    touchSlop = android.support.v4.view.ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(getContext()));

    touchListener = new SwipeTouchListener(this, 
        swipeFrontView, swipeBackView);
    if (swipeAnimationTime > 0) {
      touchListener.setAnimationTime(swipeAnimationTime);
    }
    touchListener.setOffsetLeft(swipeOffsetLeft);
    touchListener.setSwipeMode(swipeMode);
    touchListener.setSwipeCloseAllItemsWhenMoveList(swipeCloseAllItemsWhenMoveList);

    // The same listener receives both the touches and the list's scroll callbacks.
    setOnTouchListener(touchListener);
    setOnScrollListener(touchListener.getScrollListener());
  }

  /**
   * Return if there are open items
   * @return true if an item is open
   */
  private boolean hasOpenItem(){
    return touchListener.isItemOpen();
  }
  
  public void clearSwipeState() {
    swipeState = SWIPE_STATE_NONE;
  }

  /**
   * Notifies the {@link SwipeListViewListener} that an item opened.
   */
  protected void notifyItemOpened(int position) {
    if (swipeListener != null && position != ListView.INVALID_POSITION) {
      swipeListener.onItemOpened(position);
    }
  }

  /**
   * Close all opened items
   */
  public void closeOpenItems() {
    touchListener.closeAllItems();
  }

  /**
   * Notifies the {@link SwipeListViewListener} that an item closed.
   */
  protected void notifyItemClosed(int position) {
    if (swipeListener != null && position != ListView.INVALID_POSITION) {
      swipeListener.onItemClosed(position);
    }
  }
  
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // While touchEnabled is false, moves are consumed here and never reach the list or its touch
    // listener. Down, up and cancel still pass through.
    if(ev.getAction() == MotionEvent.ACTION_MOVE && !touchEnabled)
      return true;
    return super.dispatchTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {

    int action = android.support.v4.view.MotionEventCompat.getActionMasked(ev);
    float motionX = ev.getX();
    float motionY = ev.getY();

    // When the list is disabled or the listener reports it cannot swipe, plain ListView
    // interception applies.
    if (!isEnabled() || !touchListener.canSwipe()) {
      return super.onInterceptTouchEvent(ev);
    }
    
    // With a row open the list never intercepts. A down closes all rows and disables moves for
    // this gesture, and up and cancel go to the listener so it can finish its work. Other actions
    // are ignored.
    if(hasOpenItem()){
      switch (action) {
        case MotionEvent.ACTION_CANCEL:
          touchListener.onTouch(this, ev);
          return false;
        case MotionEvent.ACTION_DOWN:
          closeOpenItems();
          touchEnabled = false;
          return false;
        case MotionEvent.ACTION_UP:
          touchListener.onTouch(this, ev);
          return false;
      }
      return false;
    }
    
    touchEnabled = true;

    // After a horizontal move, the listener's result decides interception for every later event.
    if (swipeState == SWIPE_STATE_INIT) {
      return touchListener.onTouch(this, ev);
    }

    switch (action) {
      
      case MotionEvent.ACTION_CANCEL:
        swipeState = SWIPE_STATE_NONE;
        touchListener.onTouch(this, ev);
        break;

      case MotionEvent.ACTION_DOWN:
        // Calling super lets ListView record the down for its own scrolling, and the listener gets
        // the down too. Returning false leaves the press with the children.
        super.onInterceptTouchEvent(ev);
        touchListener.onTouch(this, ev);
        swipeState = SWIPE_STATE_NONE;
        downX = motionX;
        downY = motionY;
        return false;

      case MotionEvent.ACTION_UP:
        touchListener.onTouch(this, ev);
        // Intercepts only if the gesture was classified as vertical.
        return swipeState == SWIPE_STATE_CONFIRM;

      case MotionEvent.ACTION_MOVE:
        checkMove(motionX, motionY);
        // A vertical move makes the list take the gesture from the row's children. A horizontal
        // move sets INIT, so the next event takes the branch above.
        return swipeState == SWIPE_STATE_CONFIRM;
      
    }
    return super.onInterceptTouchEvent(ev);
  }
  
  @Override
  public void setAdapter(final ListAdapter adapter) {
    // Unregisters from the old adapter first, so its changes no longer update the listener.
    if (observedAdapter != null) {
      observedAdapter.unregisterDataSetObserver(adapterObserver);
      observedAdapter = null;
    }
    super.setAdapter(adapter);
    // Positions are refreshed even when the new adapter is null, before the early return.
    touchListener.updateItemPositions();
    if (adapter == null) {
      return;
    }
    // Each data change refreshes the listener's item positions, so its state stays aligned with
    // the rows.
    adapterObserver = new DataSetObserver() {
      @Override
      public void onChanged() {
        super.onChanged();
        touchListener.updateItemPositions();
      }
    };
    adapter.registerDataSetObserver(adapterObserver);
    observedAdapter = adapter;
  }
  
  /**
   * Sets the animation time
   * @param animationTime milliseconds
   */
  public void setAnimationTime(long animationTime) {
    touchListener.setAnimationTime(animationTime);
  }
  
  /**
   * set the left offset of the open item 
   * @param offsetLeft Offset
   */
  public void setOffsetLeft(float offsetLeft) {
    touchListener.setOffsetLeft(offsetLeft);
  }
  
  public void setSwipeCloseAllItemsWhenMoveList(boolean swipeCloseAllItemsWhenMoveList) {
    touchListener.setSwipeCloseAllItemsWhenMoveList(swipeCloseAllItemsWhenMoveList);
  }
  
  /**
   * Register a callback to be called when a swipe event occurs
   * @param listener Listener
   */
  public void setSwipeListViewListener(SwipeListViewListener listener) {
    this.swipeListener = listener;
  }

  /**
   * Sets the swipe mode
   */
  public void setSwipeMode(int swipeMode) {
    touchListener.setSwipeMode(swipeMode);
  }
  
}
