/*
 * Registers itself as its own click listener in the constructor, so each tap plays a press
 * animation. The registered OnClickEvent runs when that animation ends, 300 ms later. A
 * setOnClickListener call from outside would replace this handler, and the OnClickEvent would then
 * never run.
 */
package com.app.ccapp.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * The clean button: a tap presses it in and out, then calls the OnClickEvent.
 */
public class AnimatedButton extends AppCompatButton implements View.OnClickListener {

    public interface OnClickEvent {
        void onClick();
    }

    private OnClickEvent mOnClickEvent;

    public AnimatedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    public void setOnClickEvent(OnClickEvent onClickEvent) {
        mOnClickEvent = onClickEvent;
    }

    @Override
    public void onClick(View v) {
        // Both axes go 1 to 0.8 to 1 in one animator, so the button shrinks to 80% and returns
        // within the duration.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 0.8f, 1f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 0.8f, 1f));
        animator.setDuration(300);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mOnClickEvent != null)
                    mOnClickEvent.onClick();
            }
        });
        animator.start();
    }
}
