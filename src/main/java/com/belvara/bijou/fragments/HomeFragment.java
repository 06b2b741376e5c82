/*
 * Supplies a horizontal slide animator for fragment transitions, sliding in from or out to one
 * side depending on movingLeft and enter. Callers can set animate to false to skip exactly one
 * transition, after which sliding is enabled again.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;

import com.belvara.bijou.R;
import com.belvara.bijou.utils.Utils;

public class HomeFragment extends Fragment {

    public boolean movingLeft = false;
    public boolean animate = true;

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        ObjectAnimator itemAnim = null;
        // Returning null here gives no custom animator for this one transition, and the flag is
        // reset so the next call slides again.
        if (animate == false) {
            animate = true;
        } else {
            // Ten past the first screen dimension, so 1080 gives a slide distance of 1090.
            int width = Utils.getScreenDimensions(getActivity())[0] + 10;
            if (movingLeft) {
                // swipe left
                if (enter) {
                    itemAnim = ObjectAnimator.ofFloat(this, "translationX", width, 0);
                } else {
                    itemAnim = ObjectAnimator.ofFloat(this, "translationX", 0, -width);
                }
            } else {
                //swipe right
                if (enter) {
                    itemAnim = ObjectAnimator.ofFloat(this, "translationX", -width, 0);
                } else {
                    itemAnim = ObjectAnimator.ofFloat(this, "translationX", 0, width);
                }
            }
            itemAnim.setDuration(getResources().getInteger(R.integer.slide_anim_duration));
        }
        return itemAnim;
    }
}
