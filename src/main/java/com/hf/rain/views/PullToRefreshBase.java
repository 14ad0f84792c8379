/*
 * Drives pull-down refresh from touch events. onInterceptTouchEvent and onTouchEvent share mDownY
 * and mPulling. A gesture becomes a pull once it moves down past the touch slop while the child
 * cannot scroll up and no refresh is running. While pulling, the whole layout scrolls by the
 * finger's distance, and the header shows pull or release state by comparing that distance with
 * the header height. On release past the header height, the header stays shown in the refreshing
 * state and the listener is told. The owner must call onPullDownRefreshComplete when done, which
 * resets the header and scroll. Otherwise release snaps back at once.
 */
package com.hf.rain.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.hf.rain.views.ILoadingLayout.State;

/**
 * A vertical LinearLayout holding a header above the refreshable view. The header is hidden by a
 * negative top padding; pulling down while the refreshable view is at its top moves everything
 * down with the finger, and releasing after more than the header height starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener<V extends View> {

        void onPullDownToRefresh(final PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(final PullToRefreshBase<V> refreshView);
    }

    private LoadingLayout mHeaderLayout;
    private T mRefreshableView;
    /**
     * Optional; a refresh with no listener still enters the refreshing state.
     */
    private OnRefreshListener<View> mRefreshListener;
    private int mHeaderHeight;
    private int mTouchSlop;
    private float mDownY;
    private boolean mPulling = false;

    public PullToRefreshBase(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context);
        addView(mHeaderLayout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(mRefreshableView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // MeasureSpec.UNSPECIFIED used as a whole spec equals size 0 with mode unspecified, so the
        // header measures to its natural height before any layout.
        mHeaderLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        mHeaderHeight = mHeaderLayout.getContentSize();
        // Negative top padding equal to the header height pushes the header above the visible top
        // edge.
        setPadding(0, -mHeaderHeight, 0, 0);
    }

    protected abstract T createRefreshableView(Context context);

    public void setOnRefreshListener(OnRefreshListener<View> listener) {
        mRefreshListener = listener;
    }

    /**
     * Ends a refresh or a short pull: the header returns to RESET and the scroll back to 0.
     */
    public void onPullDownRefreshComplete() {
        mHeaderLayout.setState(State.RESET);
        scrollTo(0, 0);
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mHeaderLayout.setLastUpdatedLabel(label);
    }

    private boolean isReadyForPullDown() {
        // A pull is refused while refreshing, or while the child can still scroll toward its top.
        return mHeaderLayout.getState() != State.REFRESHING
                && !mRefreshableView.canScrollVertically(-1);
    }

    /**
     * Takes the gesture over from the refreshable view once the finger has moved down more than
     * the touch slop from where it went down.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = event.getY();
            mPulling = false;
            break;
        case MotionEvent.ACTION_MOVE:
            startPullIfReady(event.getY());
            break;
        default:
            break;
        }
        // Returning true takes the rest of the gesture from the child into onTouchEvent.
        return mPulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            mDownY = event.getY();
            mPulling = false;
            // Claims the gesture only when a pull could start, so events the child leaves
            // unhandled still reach this view.
            return isReadyForPullDown();
        case MotionEvent.ACTION_MOVE:
            startPullIfReady(event.getY());
            return mPulling;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Up or cancel without a pull falls through and returns false.
            if (mPulling) {
                mPulling = false;
                release();
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    private void startPullIfReady(float y) {
        // Only downward movement past the slop starts a pull. Once started, it continues even if
        // the finger moves back up.
        if (!mPulling && y - mDownY > mTouchSlop && isReadyForPullDown()) {
            mPulling = true;
        }
        if (mPulling) {
            // The offset counts from the down point, slop included: with slop 16, a finger 40 px
            // down scrolls 40 px. Moving above the down point gives 0.
            pullHeader(Math.max(0, y - mDownY));
        }
    }

    private void pullHeader(float offset) {
        // A negative scroll moves the content down, revealing the header from its padding.
        scrollTo(0, -(int) offset);
        mHeaderLayout.onPull(offset / mHeaderHeight);
        // With a header height of 120, an offset of 100 shows pull state and 130 shows release
        // state.
        mHeaderLayout.setState(offset > mHeaderHeight ? State.RELEASE_TO_REFRESH
                : State.PULL_TO_REFRESH);
    }

    @SuppressWarnings("unchecked")
    private void release() {
        if (mHeaderLayout.getState() == State.RELEASE_TO_REFRESH) {
            mHeaderLayout.setState(State.REFRESHING);
            // Holds the scroll at the header height, so the header stays visible until
            // onPullDownRefreshComplete.
            scrollTo(0, -mHeaderHeight);
            if (mRefreshListener != null) {
                mRefreshListener.onPullDownToRefresh((PullToRefreshBase<View>) this);
            }
        } else {
            onPullDownRefreshComplete();
        }
    }
}
