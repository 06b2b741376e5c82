/*
 * A popup view holding a message and positive and negative buttons. It starts invisible, slides up
 * by its own height on show and slides back down on dismiss. Tapping either button first dismisses
 * the popup, then calls the listener set for that button. The slide animations are built on the
 * first show or dismiss from the measured height at that moment, so the view should be laid out
 * before it is first shown.
 */
package com.belvara.bijou.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvara.bijou.R;

public class ToasterPopup extends LinearLayout {

    TextView messageView;
    TextView posButton;
    TextView negButton;

    Animator openAnim;
    Animator closeAnim;

    View.OnClickListener posOnClick;
    View.OnClickListener negOnClick;

    public ToasterPopup(Context context) {
        super(context);
        init(context);
    }

    public ToasterPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Set when the open animation starts and cleared on dismiss, so the close animation runs at
     * most once per show.
     */
    boolean isShowing = false;

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_popup, this, true);

        messageView = (TextView) view.findViewById(R.id.message);
        posButton = (TextView) view.findViewById(R.id.button_positive);
        negButton = (TextView) view.findViewById(R.id.button_negative);

        posButton.setOnClickListener(onClick);
        negButton.setOnClickListener(onClick);

        // Stays hidden until the open animation starts, whose listener makes it VISIBLE.
        this.setVisibility(INVISIBLE);
        isShowing = false;
    }

    /**
     * One listener serves both buttons and tells them apart by view id. A button with no listener
     * only dismisses.
     */
    View.OnClickListener onClick = new OnClickListener() {
        @Override
        public void onClick(View v) {

            dismiss();

            switch (v.getId()) {
                case R.id.button_positive:
                    if (posOnClick != null) posOnClick.onClick(v);
                    break;
                case R.id.button_negative:
                    if (negOnClick != null) negOnClick.onClick(v);
                    break;
            }

        }
    };

    private void setUpAnimations() {

        // Built once and then reused, so later size changes do not alter the slide distance.
        if (openAnim != null && closeAnim != null)
            return;

        openAnim = ObjectAnimator.ofFloat(this, "translationY", getMeasuredHeight(), 0);
        openAnim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The close animation leaves the view VISIBLE, only shifted down by its height.
        closeAnim = ObjectAnimator.ofFloat(this, "translationY", 0, getMeasuredHeight());

        openAnim.setDuration(600);
        closeAnim.setDuration(600);
    }

    public void show() {
        setUpAnimations();

        openAnim.start();
        isShowing = true;
    }

    public void dismiss() {
        if (isShowing) {
            setUpAnimations();

            closeAnim.start();
            isShowing = false;
        }
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setPositiveButton(String posButtonText, View.OnClickListener onPosClick) {
        posButton.setText(posButtonText);
        posOnClick = onPosClick;
    }

    public void setNegativeButton(String negButtonText, View.OnClickListener onNegClick) {
        negButton.setText(negButtonText);
        negOnClick = onNegClick;
    }
}
