// Stand-in for EnhancedListView (de.timroes.android.listview; not served): a ListView with swipe-to-dismiss.
// No undo popup: an Undoable returned by the callback is not offered to the user.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ListAdapter;
import android.widget.ListView;

public class EnhancedListView extends ListView {

    /** The way a row may be swiped out: START is left in a left-to-right layout. */
    public enum SwipeDirection {
        BOTH, START, END
    }

    public interface OnDismissCallback {
        /**
         * Called once a row has been swiped out; position counts adapter items (no header views).
         * The callback removes the item from the adapter.
         */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public static abstract class Undoable {
        public abstract void undo();
    }

    private static final long ANIMATION_MS = 200;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private SwipeDirection swipeDirection = SwipeDirection.BOTH;
    private int swipingLayoutId;
    private OnDismissCallback dismissCallback;
    private boolean swipeEnabled;

    /* The gesture in progress. */
    private View swipeView;
    private int swipePosition = INVALID_POSITION;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean scrolling;
    private VelocityTracker velocityTracker;
    private boolean animatingOut;

    public EnhancedListView(Context context) {
        this(context, null);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 10;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
    }

    public void setSwipeDirection(SwipeDirection direction) {
        swipeDirection = direction;
    }

    /** The child of each row (by id) that moves with the finger; rows without it move whole. */
    public void setSwipingLayout(int swipingLayoutId) {
        this.swipingLayoutId = swipingLayoutId;
    }

    public void setDismissCallback(OnDismissCallback callback) {
        dismissCallback = callback;
    }

    public void enableSwipeToDismiss() {
        if (dismissCallback == null) {
            throw new IllegalStateException("setDismissCallback must be called before enableSwipeToDismiss");
        }
        swipeEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return trackSwipe(ev) || super.onTouchEvent(ev);
    }

    /** Returns true while a horizontal swipe owns the gesture. */
    private boolean trackSwipe(MotionEvent ev) {
        if (!swipeEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                endGesture();
                if (animatingOut) {
                    return false;
                }
                int position = pointToPosition((int) ev.getX(), (int) ev.getY());
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                if (row == null || !isItemPosition(position)) {
                    return false;
                }
                swipeView = swipingView(row);
                swipePosition = position;
                downX = ev.getX();
                downY = ev.getY();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                if (swipeView == null || scrolling) {
                    return false;
                }
                velocityTracker.addMovement(ev);
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (!swiping) {
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
                        scrolling = true;
                        return false;
                    }
                    if (Math.abs(dx) <= touchSlop || Math.abs(dx) < Math.abs(dy)) {
                        return false;
                    }
                    startSwipe(ev);
                }
                float offset = isAllowed(dx > 0) ? dx : 0;
                swipeView.setTranslationX(offset);
                swipeView.setAlpha(Math.max(0f, 1f - Math.abs(offset) / Math.max(1, swipeView.getWidth())));
                return true;
            }
            case MotionEvent.ACTION_UP: {
                if (!swiping) {
                    endGesture();
                    return false;
                }
                velocityTracker.addMovement(ev);
                velocityTracker.computeCurrentVelocity(1000);
                float dx = ev.getX() - downX;
                float vx = velocityTracker.getXVelocity();
                float vy = velocityTracker.getYVelocity();
                boolean toRight = dx > 0;
                boolean farEnough = Math.abs(dx) > swipeView.getWidth() / 3f;
                boolean fling = Math.abs(vx) >= minFlingVelocity && Math.abs(vx) <= maxFlingVelocity
                        && Math.abs(vy) < Math.abs(vx) && (vx > 0) == toRight;
                if (isAllowed(toRight) && (farEnough || fling)) {
                    slideOut(swipeView, swipePosition, toRight);
                } else {
                    snapBack(swipeView);
                }
                endGesture();
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                boolean wasSwiping = swiping;
                if (wasSwiping) {
                    snapBack(swipeView);
                }
                endGesture();
                return wasSwiping;
            }
            default:
                return swiping;
        }
    }

    private void startSwipe(MotionEvent ev) {
        swiping = true;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        // The list stops its own handling of this gesture (pressed row, long press).
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
    }

    private void endGesture() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        swipeView = null;
        swipePosition = INVALID_POSITION;
        swiping = false;
        scrolling = false;
    }

    private void slideOut(final View view, final int listPosition, boolean toRight) {
        animatingOut = true;
        int width = Math.max(view.getWidth(), getWidth());
        view.animate().translationX(toRight ? width : -width).alpha(0f).setDuration(ANIMATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        animatingOut = false;
                        try {
                            dismiss(listPosition);
                        } finally {
                            // The row view is recycled for other items.
                            view.setTranslationX(0f);
                            view.setAlpha(1f);
                        }
                    }
                });
    }

    private void snapBack(View view) {
        view.animate().translationX(0f).alpha(1f).setDuration(ANIMATION_MS);
    }

    private void dismiss(int listPosition) {
        if (!isItemPosition(listPosition)) {
            return;
        }
        // An Undoable is not offered to the user here (no undo popup); the dismissal stands.
        dismissCallback.onDismiss(this, listPosition - getHeaderViewsCount());
    }

    private boolean isItemPosition(int listPosition) {
        ListAdapter adapter = getAdapter();
        int item = listPosition - getHeaderViewsCount();
        return adapter != null && item >= 0 && item < adapter.getCount() - getHeaderViewsCount() - getFooterViewsCount();
    }

    private View swipingView(View row) {
        View child = swipingLayoutId != 0 ? row.findViewById(swipingLayoutId) : null;
        return child != null ? child : row;
    }

    private boolean isAllowed(boolean toRight) {
        switch (swipeDirection) {
            case START:
                return toRight == isRtl();
            case END:
                return toRight != isRtl();
            default:
                return true;
        }
    }

    private boolean isRtl() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL;
    }
}
