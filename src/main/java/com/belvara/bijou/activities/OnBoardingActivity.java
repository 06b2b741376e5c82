/*
 * Runs a four-page swipe-through introduction whose pager pages are mostly empty, while the
 * visible content is a set of views laid over the pager that fade, scale and slide as the user
 * drags. onCreate wires the pager, the page indicator and a listener that passes scroll progress
 * to one of three animate methods, picked by the page being left, and zeroes leftover alphas once
 * a page settles. The animations share two fields: the footer height, read on the first scroll,
 * and the phone offset, saved on the first transition and undone on the third. The button stores
 * the onboarded flag and opens HomeActivity.
 */
package com.belvara.bijou.activities;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.FacebookLogging;
import com.belvara.bijou.fragments.BlankFragment;
import com.belvara.bijou.fragments.OnboardGenderFragment;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.views.DiamondPageIndicator;

import java.util.ArrayList;

public class OnBoardingActivity extends Activity {

    private ViewPager pager;
    private ArrayList<Fragment> fragments;
    private PagerAdapter adapter;
    private View wrapperPaypal;
    private View buttonGetStarted;
    private ImageView phoneImage;
    private View brandsGradient;
    private View brandsText;
    private View tagline;
    private View description;
    private View appName;
    private View swipeRightText;
    private View swipeLeftText;
    private View swipeRightArrow;
    private View swipeLeftArrow;
    private View swipeDownArrow;
    private View swipeDownText;
    private View swipeRightBottomArrow;
    private View swipeRightBottomText;

    /**
     * Footer wrapper height taken from its layout params on the first call to animateFirstScreen
     * and used as the unit for every translation below; 0 means it has not been read yet.
     */
    int originalViewHeight = 0;

    private View swipeLeftBottomText;
    private View swipeLeftBottomArrow;
    private View swipeLeftTopArrow;
    private View swipeLeftTopText;
    private View swipeRightTopArrow;
    private View swipeRightTopText;

    /**
     * Phone image offset as last set by animateFirstScreen, kept so animateThirdScreen can move
     * the phone back from that point toward zero.
     */
    private float phoneTranslationY = 0f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
        getActionBar().hide();

        // ui elements
        pager = (ViewPager) findViewById(R.id.pager);
        wrapperPaypal = findViewById(R.id.footer_wrapper);
        buttonGetStarted = findViewById(R.id.footer_button);
        phoneImage = (ImageView) findViewById(R.id.phone_image);
        brandsGradient = findViewById(R.id.brand_text_bg);
        brandsText = findViewById(R.id.bg_text);
        tagline = findViewById(R.id.text_tag_line);
        description = findViewById(R.id.text_info_line);
        appName = findViewById(R.id.app_name);

        swipeLeftText = findViewById(R.id.swipe_left_text);
        swipeRightText = findViewById(R.id.swipe_right_text);
        swipeRightArrow = findViewById(R.id.arrow_right);
        swipeLeftArrow = findViewById(R.id.arrow_left);
        swipeDownArrow = findViewById(R.id.arrow_down);
        swipeDownText = findViewById(R.id.rewind_text);

        swipeRightBottomArrow = findViewById(R.id.arrow_right_bottom);
        swipeRightBottomText = findViewById(R.id.filter_text);
        swipeLeftBottomText = findViewById(R.id.edit_text);
        swipeLeftBottomArrow = findViewById(R.id.arrow_left_bottom);
        swipeLeftTopArrow = findViewById(R.id.arrow_left_top);
        swipeLeftTopText = findViewById(R.id.settings_text);
        swipeRightTopArrow = findViewById(R.id.arrow_right_top);
        swipeRightTopText = findViewById(R.id.wishlist_text);

        buttonGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved before HomeActivity starts, and finish removes onboarding from
                // the back stack so Back from home does not return here.
                Prefs.saveBooleanToPref(view.getContext(), Constants.PREF_HAS_ONBOARDED, true);
                startActivity(new Intent(view.getContext(), HomeActivity.class));
                finish();
            }
        });

        // set the view pager and its adapter
        fragments = new ArrayList<>();
        // The first three pages are blank because their content comes from the overlay views
        // animated below; only the fourth page hosts a real fragment.
        fragments.add(new BlankFragment());
        fragments.add(new BlankFragment());
        fragments.add(new BlankFragment());
        fragments.add(new OnboardGenderFragment());

        adapter = new PagerAdapter(this.getFragmentManager());
        adapter.setFragments(fragments);

        pager.setAdapter(adapter);

        // setup page indicator
        DiamondPageIndicator indicator = (DiamondPageIndicator) findViewById(R.id.pager_indicator);
        // Page changes are listened to through the indicator rather than by adding a listener to
        // the pager directly.
        indicator.setViewPager(pager);

        // A limit of 3 with four pages keeps every page alive wherever the user is, so no fragment
        // is destroyed and rebuilt while swiping.
        pager.setOffscreenPageLimit(3);
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // i is the page on the left of the drag and v its offset in [0,1); offsets of 0.01
                // or less are skipped, and position 3, the last page, has no transition to
                // animate.
                if(v > 0.01){
                    if(i == 0){
                        animateFirstScreen(v);
                    } else if(i == 1){
                        animateSecondScreen(v);
                    } else if(i == 2){
                        animateThirdScreen(v);
                    }
                }
            }

            @Override
            public void onPageSelected(int i) {
                // The last scroll callback before a page settles can leave a small alpha such as
                // 0.01, so on landing on page i the views that transition i-1 fades out are set
                // fully invisible.
                if(i == 1){
                    appName.setAlpha(0.f);
                    brandsGradient.setAlpha(0.f);
                    description.setAlpha(0.f);
                    tagline.setAlpha(0.f);
                } else if(i == 2){
                    swipeRightArrow.setAlpha(0.f);
                    swipeLeftArrow.setAlpha(0.f);
                    swipeDownArrow.setAlpha(0.f);
                    swipeDownText.setAlpha(0.f);
                    swipeLeftText.setAlpha(0.f);
                    swipeRightText.setAlpha(0.f);
                } else if(i == 3){
                    swipeRightBottomArrow.setAlpha(0.f);
                    swipeLeftBottomArrow.setAlpha(0.f);
                    swipeLeftBottomText.setAlpha(0.f);
                    swipeRightBottomText.setAlpha(0.f);
                    swipeRightTopArrow.setAlpha(0.f);
                    swipeLeftTopArrow.setAlpha(0.f);
                    swipeLeftTopText.setAlpha(0.f);
                    swipeRightTopText.setAlpha(0.f);
                    phoneImage.setAlpha(0.f);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });
    }

    @Override
    protected void onResume() {
        FacebookLogging.logAppActivation(this, true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        FacebookLogging.logAppActivation(this, false);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back steps the pager back one page with animation, and it leaves the activity only from
        // the first page.
        int currentPos = pager.getCurrentItem();
        if(currentPos == 0){
            super.onBackPressed();
        } else {
            pager.setCurrentItem(currentPos - 1, true);
        }
    }

    /**
     * Drives the move from page 0 to 1 as v goes from 0 to 1; every value is set absolutely from
     * v, so dragging back and forth reverses it.
     */
    private void animateFirstScreen(float v) {
        float imageShifting = 1f;
        ViewGroup.LayoutParams params = wrapperPaypal.getLayoutParams();
        // Read only once, so later layout changes to the footer do not alter the scale of the
        // animation.
        if (originalViewHeight == 0) {
            originalViewHeight = params.height;
        }

        description.setTranslationY(originalViewHeight * v);
        description.setAlpha(1f - v);

        //tagline is the same
        tagline.setTranslationY(originalViewHeight * v);
        tagline.setAlpha(1f - v);

        //brands text is  partially shifted
        brandsText.setTranslationY(-1 * v * originalViewHeight);
        brandsGradient.setAlpha(1f - v);

        //paypal wrapper slides out of view
        wrapperPaypal.setTranslationY(originalViewHeight * v);
        wrapperPaypal.setAlpha(1f - v);

        //button is shown

        ViewGroup.LayoutParams paramsButton = buttonGetStarted.getLayoutParams();
        // The button height goes from 0 to the footer height; for example, v = 0.5 gives half the
        // footer height with alpha 0.5.
        paramsButton.height = (int) (originalViewHeight * v);
        buttonGetStarted.setLayoutParams(paramsButton);
        buttonGetStarted.setAlpha(v);

        //image is partially shifted

        phoneImage.setTranslationY(-1 * v * originalViewHeight * imageShifting);
        // Saved for animateThirdScreen, which uses this offset as its starting point.
        phoneTranslationY = phoneImage.getTranslationY();
        // From the halfway point on, the phone's alpha goes from 0 to 1 as (v - 0.5) * 2; for
        // example, v = 0.75 gives 0.5.
        float scale = v < 0.5f ? 0 : v;
        phoneImage.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);


        appName.setScaleX(1f - v);
        appName.setScaleY(1f - v);
        // The app name rises four footer heights, which is four times as fast as the phone, while
        // it shrinks toward zero scale and fades.
        appName.setTranslationY(-1 * v * originalViewHeight * imageShifting * 4);
        appName.setAlpha(1f - v);



        // The swipe hints fade in on the same curve as the phone and rise 1.25 footer heights, the
        // left ones drifting left and the right ones drifting right by a quarter height.
        swipeLeftText.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);
        swipeLeftText.setTranslationY(-1 * v * originalViewHeight * 1.25f);
        swipeLeftText.setTranslationX(-1 * v * originalViewHeight * 0.25f);

        swipeRightText.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);
        swipeRightText.setTranslationY(-1 * v * originalViewHeight * 1.25f);
        swipeRightText.setTranslationX(1 * v * originalViewHeight * 0.25f);


        swipeLeftArrow.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);
        swipeLeftArrow.setTranslationX(-1 * v * originalViewHeight * 0.25f);
        swipeLeftArrow.setTranslationY(-1 * v * originalViewHeight * 1.25f);

        swipeRightArrow.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);
        swipeRightArrow.setTranslationX(originalViewHeight * 0.25f * v);
        swipeRightArrow.setTranslationY(-1 * v * originalViewHeight * 1.25f);

        swipeDownArrow.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);
        swipeDownText.setAlpha(scale > 1 ? 1f : (scale - 0.5f) * 2);

    }

    /**
     * Drives the move from page 1 to 2; only X translations are set here, so each hint keeps the Y
     * offset that animateFirstScreen gave it.
     */
    private void animateSecondScreen(float v) {


        // The down, left and right hints fade out as v rises, and the left and right ones move
        // toward each other by up to half a footer height.
        swipeDownArrow.setAlpha(1 - v);
        swipeDownText.setAlpha(1 - v);

        swipeRightArrow.setAlpha((1 - v));
        swipeRightArrow.setTranslationX(-1 * v * originalViewHeight * 0.5f);
        swipeRightText.setAlpha(1 - v);
        swipeRightText.setTranslationX(-1 * v * originalViewHeight * 0.5f);

        swipeLeftArrow.setAlpha((1 - v));
        swipeLeftArrow.setTranslationX(originalViewHeight * 0.5f * v);
        swipeLeftText.setAlpha(1 - v);
        swipeLeftText.setTranslationX(originalViewHeight * 0.5f * v);

        // The four corner hints fade in and spread outward by a quarter footer height.
        swipeRightBottomArrow.setAlpha((v));
        swipeRightBottomArrow.setTranslationX(originalViewHeight * 0.25f * v);
        swipeRightBottomText.setAlpha(v);
        swipeRightBottomText.setTranslationX(originalViewHeight * 0.25f * v);

        swipeRightTopArrow.setAlpha((v));
        swipeRightTopArrow.setTranslationX(originalViewHeight * 0.25f * v);
        swipeRightTopText.setAlpha(v);
        swipeRightTopText.setTranslationX(originalViewHeight * 0.25f * v);

        swipeLeftBottomArrow.setAlpha((v));
        swipeLeftBottomArrow.setTranslationX(-1 * v * originalViewHeight * 0.25f);
        swipeLeftBottomText.setAlpha(v);
        swipeLeftBottomText.setTranslationX(-1 * v * originalViewHeight * 0.25f);

        swipeLeftTopArrow.setAlpha((v));
        swipeLeftTopArrow.setTranslationX(-1 * v * originalViewHeight * 0.25f);
        swipeLeftTopText.setAlpha(v);
        swipeLeftTopText.setTranslationX(-1 * v * originalViewHeight * 0.25f);
    }


    /**
     * Drives the move from page 2 to 3: the corner hints fade out and move back inward, and the
     * phone leaves the screen.
     */
    private void animateThirdScreen(float v) {

        swipeRightBottomArrow.setAlpha((1F - v));
        swipeRightBottomArrow.setTranslationX(-1 * v * originalViewHeight * 0.25f);
        swipeRightBottomText.setAlpha(1F - v);
        swipeRightBottomText.setTranslationX(-1 * v * originalViewHeight * 0.25f);

        swipeRightTopArrow.setAlpha((1F - v));
        swipeRightTopArrow.setTranslationX(-1 * v * originalViewHeight * 0.25f);
        swipeRightTopText.setAlpha(1F - v);
        swipeRightTopText.setTranslationX(-1 * v * originalViewHeight * 0.25f);

        swipeLeftBottomArrow.setAlpha((1F - v));
        swipeLeftBottomArrow.setTranslationX(originalViewHeight * 0.25f * v);
        swipeLeftBottomText.setAlpha(1F - v);
        swipeLeftBottomText.setTranslationX(originalViewHeight * 0.25f * v);

        swipeLeftTopArrow.setAlpha((1F - v));
        swipeLeftTopArrow.setTranslationX(originalViewHeight * 0.25f * v);
        swipeLeftTopText.setAlpha(1F - v);
        swipeLeftTopText.setTranslationX(originalViewHeight * 0.25f * v);

        // The phone moves from the saved offset toward zero as phoneTranslationY * (1 - v); for
        // example, a saved value of -200 with v = 0.5 gives -100.
        phoneImage.setTranslationY(-1 * v * phoneTranslationY + phoneTranslationY);
        phoneImage.setAlpha(1F - v);
    }


    /**
     * Serves pages from the list passed to setFragments, which must be called before the pager
     * uses the adapter, since getItem and getCount read that list.
     */
    private class PagerAdapter extends FragmentPagerAdapter {

        private ArrayList<Fragment> fragmentList;

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public void setFragments(ArrayList<Fragment> fragments) {
            this.fragmentList = fragments;
        }

        @Override
        public Fragment getItem(int i) {
            return fragmentList.get(i);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
