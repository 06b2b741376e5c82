package com.belvara.bijou.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An {@link ExpandableListView} whose groups can open and close with a short height animation of
 * their children. The expanded state changes at once, as with expandGroup/collapseGroup; only the
 * drawing is animated. Its adapter must be an {@link AnimatedExpandableListAdapter}.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 250;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expands the group; its children then grow from no height to their own.
     *
     * @return true if the group was expanded by this call
     */
    public boolean expandGroupWithAnimation(final int groupPosition) {
        final AnimatedExpandableListAdapter adapter = getAnimatedAdapter();
        if (adapter != null && getWidth() > 0 && !isGroupExpanded(groupPosition)) {
            // The children are bound in the next layout pass, which starts their animation.
            adapter.groupsToAnimate.add(groupPosition);
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    adapter.groupsToAnimate.remove(groupPosition);
                }
            }, ANIMATION_DURATION);
        }
        return expandGroup(groupPosition);
    }

    /**
     * Collapses the group; the picture of its children shrinks away over the list.
     *
     * @return true if the group was collapsed by this call
     */
    public boolean collapseGroupWithAnimation(int groupPosition) {
        AnimatedExpandableListAdapter adapter = getAnimatedAdapter();
        if (adapter != null) {
            adapter.groupsToAnimate.remove(groupPosition);
        }
        BitmapDrawable picture = isGroupExpanded(groupPosition) ? drawVisibleChildren(groupPosition) : null;
        boolean collapsed = collapseGroup(groupPosition);
        if (picture != null) {
            shrinkAway(picture);
        }
        return collapsed;
    }

    private AnimatedExpandableListAdapter getAnimatedAdapter() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        return adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
    }

    /**
     * A picture of the group's children that are on screen, placed where they are; null when
     * none is.
     */
    private BitmapDrawable drawVisibleChildren(int groupPosition) {
        if (getWidth() <= 0) {
            return null;
        }
        List<View> children = new ArrayList<>();
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        int firstPosition = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            long packedPosition = getExpandableListPosition(firstPosition + i);
            if (getPackedPositionType(packedPosition) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packedPosition) == groupPosition) {
                View child = getChildAt(i);
                children.add(child);
                top = Math.min(top, child.getTop());
                bottom = Math.max(bottom, child.getBottom());
            }
        }
        if (children.isEmpty() || bottom <= top) {
            return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), bottom - top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View child : children) {
            int saveCount = canvas.save();
            canvas.translate(child.getLeft(), child.getTop() - top);
            child.draw(canvas);
            canvas.restoreToCount(saveCount);
        }
        BitmapDrawable picture = new BitmapDrawable(getResources(), bitmap);
        picture.setBounds(0, top, getWidth(), bottom);
        return picture;
    }

    private void shrinkAway(final BitmapDrawable picture) {
        final int top = picture.getBounds().top;
        final int height = picture.getBounds().height();
        final int width = picture.getBounds().width();
        getOverlay().add(picture);

        ValueAnimator animator = ValueAnimator.ofFloat(1f, 0f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                picture.setBounds(0, top, width, top + Math.round(height * fraction));
                picture.setAlpha(Math.round(255 * fraction));
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                getOverlay().remove(picture);
            }
        });
        animator.start();
    }

    /**
     * Grows a freshly bound child from no height to its measured height, then leaves its height
     * to the list again.
     */
    private static void growIn(final View child, ViewGroup parent) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        Animation running = child.getAnimation();
        if (params == null || width <= 0 || (running != null && !running.hasEnded())) {
            return;
        }
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int targetHeight = child.getMeasuredHeight();
        final int originalHeight = params.height;
        if (targetHeight <= 0) {
            return;
        }

        Animation grow = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // A list child with a height of 0 or less is measured by its content, so the
                // smallest step is 1px.
                // The list may give the child new layout params when it binds it, so they are
                // read on every step.
                ViewGroup.LayoutParams current = child.getLayoutParams();
                if (current != null) {
                    current.height = interpolatedTime >= 1f ? originalHeight : Math.max(1, (int) (targetHeight * interpolatedTime));
                    child.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        grow.setDuration(ANIMATION_DURATION);
        child.startAnimation(grow);
    }

    /**
     * Adapter for {@link AnimatedExpandableListView}: subclasses give their children through
     * getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Groups whose children grow in when they are next bound.
         */
        private final Set<Integer> groupsToAnimate = new HashSet<>();

        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View child = getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
            if (groupsToAnimate.contains(groupPosition)) {
                growIn(child, parent);
                if (isLastChild) {
                    groupsToAnimate.remove(groupPosition);
                }
            }
            return child;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}
