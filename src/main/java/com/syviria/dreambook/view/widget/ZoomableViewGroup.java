/*
 * Pinch-zooms its children between 1x and 2x and lets a drag pan them within limits. onScale
 * updates scaleFactor, the focus point, the scale matrix and its inverse. ACTION_MOVE updates the
 * clamped translation and the translate matrix with its inverse. dispatchDraw paints the children
 * scaled then translated, and dispatchTouchEvent maps touches back through the inverse matrices so
 * children get their own coordinates. onTouchEvent maps touches forward again, so the gesture
 * detectors see on-screen positions. Gestures are handled only after setIsTouchEnabled(true), and
 * dropping to 1x resets all state to identity.
 */
package com.syviria.dreambook.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class ZoomableViewGroup extends FrameLayout {
	
    /**
     * Id of the pointer driving the pan; ACTION_DOWN sets it, and UP or CANCEL put back this
     * initial value.
     */
    private int activePointerId = 1;
    /**
     * Kept within 1.0 to 2.0 by onScale.
     */
    private float scaleFactor = 1.f;//放大或缩小的比例

    private ScaleGestureDetector scaleDetector = null;

    /**
     * Each matrix is paired with its inverse; both must change together so that touch mapping
     * matches what is drawn.
     */
    private Matrix scaleMatrix = new Matrix();//缩放矩阵
    private Matrix inverseScaleMatrix = new Matrix();//逆缩放矩阵
    private float translateX = 0.0f;//位移
    private float translateY = 0.0f;//位移
    private Matrix translateMatrix = new Matrix();
    private Matrix inverseTranslateMatrix = new Matrix();

    private float lastTouchX = 0;
    private float lastTouchY = 0;

    private float focusY = 0;
    private float focusX = 0;
    /**
     * Reused working arrays; the transform helpers map them in place and return the same array.
     */
    private float[] rectPoints = new float[6];
    private float[] dispatchTouchPoints = new float[2];
    private float[] touchPoints = new float[2];
    /**
     * Last measured spec sizes, used by onScale to compute the pan limits.
     */
    private int parentHeight = 0;
    private int parentWidth = 0;

    /**
     * Extra pixels of pan allowed beyond the half-overflow limit.
     */
    private final int boundsPadding = 5;
    /**
     * Pan limit in each direction; it is zero while not zoomed, so a drag at 1x cannot move the
     * content.
     */
    private float maxTranslateX = 0;
    private float maxTranslateY = 0;

    /**
     * Maps the child's dirty rectangle forward through scale then translate, so the redrawn area
     * matches where the child is drawn; the first four entries hold its two corners.
     */
    @Override
    public ViewParent invalidateChildInParent(int[] location, Rect dirty) {
        rectPoints[0] = dirty.left;
        rectPoints[1] = dirty.top;
        rectPoints[2] = dirty.right;
        rectPoints[3] = dirty.bottom;
        rectPoints = transformPoints(rectPoints);

        dirty.set(Math.round(rectPoints[0]), Math.round(rectPoints[1]),
                Math.round(rectPoints[2]), Math.round(rectPoints[3]));

        // The offset is scaled only, without the translation.
        location[0] = (int)(location[0] * scaleFactor);
        location[1] = (int)(location[1] * scaleFactor);
        return super.invalidateChildInParent(location, dirty);
    }

    public ZoomableViewGroup(Context context) {
        this(context, null, 0);
    }

    public ZoomableViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both matrices start as identity, so before any gesture touches pass through unchanged.
     */
    public ZoomableViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        translateMatrix.setTranslate(0,0);
        scaleMatrix.setScale(1,1);
    }

    /**
     * Scales first, then translates, which matches dispatchDraw, where the canvas translate is
     * concatenated before the scale.
     */
    private float[] transformPoints(float[] points) {
        scaleMatrix.mapPoints(points);
        translateMatrix.mapPoints(points);
        return points;
    }

    /**
     * Undoes transformPoints in reverse order: translation first, then scale.
     */
    private float[] inverseTransformPoints(float[] points) {
        inverseTranslateMatrix.mapPoints(points);
        inverseScaleMatrix.mapPoints(points);
        return points;
    }

    /**
     * Returns every field to the unzoomed state, and the reset also makes both inverse matrices
     * identity.
     */
    private void resetState() {
        translateX = 0.0f;
        translateY = 0.0f;

        focusX = 0.f;
        focusY = 0.f;

        maxTranslateX = 0.0f;
        maxTranslateY = 0.0f;

        clearPointArrays();

        scaleFactor = 1.f;
        translateMatrix.reset();
        translateMatrix.setTranslate(0,0);

        scaleMatrix.reset();
        scaleMatrix.setScale(1,1);

        inverseTranslateMatrix.reset();
        inverseScaleMatrix.reset();
    }

    private void clearPointArrays() {
        if(rectPoints != null) {
            for(int i =0; i< rectPoints.length; i++) {
                rectPoints[i] = 0;
            }
        }
        if(dispatchTouchPoints != null) {
            for(int i =0; i< dispatchTouchPoints.length; i++) {
                dispatchTouchPoints[i] = 0;
            }
        }
        if(touchPoints != null) {
            for(int i =0; i< touchPoints.length; i++) {
                touchPoints[i] = 0;
            }
        }
    }

    /**
     * Also invalidates, so the content is redrawn at identity.
     */
    public void reset() {
        resetState();
        invalidate();
    }

    /**
     * An exact compare works because onScale clamps anything below 1 to exactly 1.0f and
     * resetState sets 1.f.
     */
    public boolean isNotZoomed() {
        return scaleFactor == 1.f;
    }

    /**
     * Touch starts disabled, so until this is set to true onTouchEvent falls back to FrameLayout
     * handling.
     */
    public void setIsTouchEnabled(boolean isTouchEnabled) {
        this.touchEnabled = isTouchEnabled;
    }

    /**
     * Translating and then scaling around the focus point is the same mapping transformPoints
     * uses, so drawn positions and touch mapping agree; the canvas is restored before the loop, so
     * only the children's drawing is transformed.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
    	//保存canvas的状态
        canvas.save();
        //位移
        canvas.translate(translateX, translateY);
        //以指定的坐标点xy，xy缩放
        canvas.scale(scaleFactor, scaleFactor, focusX, focusY);
        //绘制视图及其子项
        super.dispatchDraw(canvas);
        //恢复canvas的状态
        canvas.restore();

        //把所有的ZoomableChildViewGroup对象刷新指定缩放比例
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            final int visibility = child.getVisibility();
            if (visibility == View.GONE) {
                continue;
            }

            // Passes the current scale to each visible child of this type on every frame.
            if(child instanceof ZoomableChildViewGroup) {
                ((ZoomableChildViewGroup) child).updateScale(scaleFactor);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        dispatchTouchPoints[0] = ev.getX();
        dispatchTouchPoints[1] = ev.getY();
        Log.i("TAG", "before ------------------------" 
        						+"mDispatchTouchEventWorkingArray[0]:"+dispatchTouchPoints[0]
        						+"--mDispatchTouchEventWorkingArray[1]:"+dispatchTouchPoints[1]);
        // Maps the on-screen touch back into unscaled child coordinates before FrameLayout routes
        // it, so children hit-test against their own layout.
        dispatchTouchPoints = inverseTransformPoints(dispatchTouchPoints);
        ev.setLocation(dispatchTouchPoints[0], dispatchTouchPoints[1]);
        Log.i("TAG", "after---------------------------" 
				+"mDispatchTouchEventWorkingArray[0]:"+dispatchTouchPoints[0]
				+"--mDispatchTouchEventWorkingArray[1]:"+dispatchTouchPoints[1]);
        return super.dispatchTouchEvent(ev);
    }

    // ===========================================================
    // Inner classes
    // ===========================================================

    public interface ZoomListener {
        /**
         * Called with the clamped scaleFactor after every scale step.
         */
        public void onZoomChanged(float scaleFactor);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector scaleDetector) {
            // Scales multiply, e.g. 1.5 and then 1.2 gives 1.8, before clamping to 1.0–2.0.
            scaleFactor *= scaleDetector.getScaleFactor();

            // Don't let the object get too small or too large.
            //锁定范围
            if (scaleDetector.isInProgress()) {
                focusX = scaleDetector.getFocusX();//获取扩展焦点的x坐标
                focusY = scaleDetector.getFocusY();//获取扩展焦点的y坐标
            }
            scaleFactor = Math.max(1.0f,
            		Math.min(scaleFactor, 2.0f));

            // Half of the extra size that overflows the view, plus boundsPadding; e.g. width 1000
            // at 1.5x gives 250 + 5 = 255.
            maxTranslateX = (parentWidth * (scaleFactor-1))/2;
            maxTranslateY = (parentHeight * (scaleFactor-1))/2;

            // With no overflow (scale 1, or nothing measured yet), all state, including any pan,
            // is reset instead.
            if(maxTranslateX > 0 ) {//在之间缩放范围
                maxTranslateX += boundsPadding;
                maxTranslateY += boundsPadding;
                //在给定缩放和旋转值的情况下配置Matrix。
                scaleMatrix.setScale(scaleFactor,scaleFactor,focusX, focusY);
                // dispatchTouchEvent uses this inverse to send touches to the children.
                scaleMatrix.invert(inverseScaleMatrix);//求逆矩阵
            } else {
                resetState();
            }

            if(zoomCallback != null) {
                zoomCallback.onZoomChanged(scaleFactor);
            }

            // requestLayout makes the group measure and lay out again after the scale changes.
            invalidate();
            requestLayout();
            return true;
        }
    }
    private ZoomListener zoomCallback = null;
    private boolean touchEnabled = false;
    /**
     * Optional detector fed every event, whether or not touch is enabled.
     */
    private GestureDetector gestureDetector = null;

    /**
     * 触摸事件传递给ScaleGestureDetector，它会分析触摸矫正然后做出缩放的决定
     * 处理移动定位
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	
        // Positions arrive here already mapped back by dispatchTouchEvent, so they are mapped
        // forward again to on-screen positions before the detectors read them.
        touchPoints[0] = ev.getX();
        touchPoints[1] = ev.getY();
        Log.i("TAG", "before-----------------" 
					+"mOnTouchEventWorkingArray[0]:"+touchPoints[0]
					+"--mOnTouchEventWorkingArray[1]:"+touchPoints[1]);
        touchPoints = transformPoints(touchPoints);
        ev.setLocation(touchPoints[0], touchPoints[1]);
        Log.i("TAG", "after------------------" 
				+"mOnTouchEventWorkingArray[0]:"+touchPoints[0]
				+"--mOnTouchEventWorkingArray[1]:"+touchPoints[1]);
        if(gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }

        // The scale detector and pan handling below run only when touch is enabled.
        if(!touchEnabled)
            return super.onTouchEvent(ev);

        Log.d("Zoomable_point", "" + ev.getPointerCount());

        scaleDetector.onTouchEvent(ev);

        final int action = ev.getAction();
        int pointerIndex;
        int pointerId;
        float x, y;
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                x = ev.getX();
                y = ev.getY();

                lastTouchX = x;
                lastTouchY = y;

                activePointerId = ev.getPointerId(0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                pointerIndex = ev.findPointerIndex(activePointerId);
                x = ev.getX(pointerIndex);
                y = ev.getY(pointerIndex);

                // Only move if the ScaleGestureDetector isn't processing a gesture.
                if (!scaleDetector.isInProgress()) {
                    // Panning happens only while no pinch is in progress; the delta is measured
                    // from the last recorded position.
                    final float dx = x - lastTouchX;
                    final float dy = y - lastTouchY;

                    translateX = translateX + dx;
                    translateY = translateY + dy;

                    // Clamps each axis to plus or minus its limit; e.g. with a limit of 255, a pan
                    // reaching 300 stops at 255.
                    if(translateX >= maxTranslateX ) {
                        translateX = maxTranslateX;
                    }
                    if(translateX <= -maxTranslateX ) {
                        translateX = -maxTranslateX;
                    }

                    if(translateY >= maxTranslateY ) {
                        translateY = maxTranslateY;
                    }
                    if(translateY <= -maxTranslateY ) {
                        translateY = -maxTranslateY;
                    }

                    // The inverse is refreshed with the new translation so that later touches map
                    // correctly.
                    translateMatrix.setTranslate(translateX, translateY);
                    translateMatrix.invert(inverseTranslateMatrix);
                    invalidate();
                }

                // The last position is updated even during a pinch, so panning resumes after it
                // without a jump.
                lastTouchX = x;
                lastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {
                // When the lifted pointer had id 0 and the view is at 1x, any leftover pan is
                // cleared.
                if(activePointerId == 0 && scaleFactor == 1.0f) {
                    resetState();
                }
                activePointerId = 1;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                activePointerId = 1;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                pointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                pointerId = ev.getPointerId(pointerIndex);

                // If the lifted finger was driving the pan, the other of the first two pointers
                // takes over and its position becomes the new reference, so the pan does not jump.
                if(pointerId == activePointerId) {
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                    lastTouchX = ev.getX(newPointerIndex);
                    lastTouchY = ev.getY(newPointerIndex);
                    activePointerId = ev.getPointerId(newPointerIndex);
                }
                break;
            }
        }
        return true;
    }
    
	public float getScaleFactor() {
		return scaleFactor;
	}

    /**
     * The callback is told the scale on every pinch step.
     */
    public void setZoomCallable(ZoomListener callable) {
        zoomCallback = callable;
    }

    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // Only the spec sizes are kept, whatever the mode, as the base for the pan limits.
        parentHeight = heightSize;
        parentWidth = widthSize;

        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            final int visibility = child.getVisibility();
            if (visibility == View.GONE) {
                continue;
            }

            this.measureChild(child, widthMeasureSpec, heightMeasureSpec);
        }

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);
            final int visibility = child.getVisibility();
            if (visibility == View.GONE) {
                continue;
            }

            // Centres each visible child; e.g. a 600-wide child in a 1000-wide group starts at
            // 200.
            int childTop = (b - t - child.getMeasuredHeight())/2;
            int childLeft = (r - l - child.getMeasuredWidth())/2;

            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }
    }
}
