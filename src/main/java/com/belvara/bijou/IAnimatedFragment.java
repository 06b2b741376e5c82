package com.belvara.bijou;

/**
 * A page whose views animate with the pager's scroll offset.
 */
public interface IAnimatedFragment {
    void animate(float percentage);
}
