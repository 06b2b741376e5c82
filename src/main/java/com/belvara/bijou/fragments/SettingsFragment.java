/*
 * Settings home screen. Each of five buttons logs an analytics event and opens its own activity, a
 * tap on the logo is passed to the host activity, and a looping background video plays behind a
 * cover that fades out on every resume. The host must implement OnLogoPressedListener, because
 * onAttach casts it without a check. onResume starts playback during the fade, and onPause stops
 * it and puts a tile background back, so each visit restarts the video.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.OnLogoPressedListener;
import com.belvara.bijou.R;
import com.belvara.bijou.activities.AccountActivity;
import com.belvara.bijou.activities.FaqActivity;
import com.belvara.bijou.activities.OrderHistoryActivity;
import com.belvara.bijou.activities.SettingActivity;
import com.belvara.bijou.activities.TermsActivity;
import com.belvara.bijou.utils.Constants;

public class SettingsFragment extends HomeFragment {

    /**
     * Kept from onAttach so the click handler can reach the application for analytics events.
     */
    private Activity activity;
    private View historyBtn, settingsBtn, helpBtn, prefsBtn, termsBtn;
    private OnLogoPressedListener onLogoPressedListener;
    private VideoView videoView;
    private View videoForground;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((BijouApp) view.getContext().getApplicationContext()).recordScreen(Constants.Analytics.Screens.SETTINGS);
        historyBtn = view.findViewById(R.id.setting_order_history);
        settingsBtn = view.findViewById(R.id.settings_account_btn);
        prefsBtn = view.findViewById(R.id.settings_preferences);
        helpBtn = view.findViewById(R.id.settings_help_btn);
        termsBtn = view.findViewById(R.id.settings_terms_btn);
        videoView = (VideoView) view.findViewById(R.id.background_video);
        videoForground = view.findViewById(R.id.video_forground);

        settingsBtn.setOnClickListener(onClickListener);
        historyBtn.setOnClickListener(onClickListener);
        helpBtn.setOnClickListener(onClickListener);
        prefsBtn.setOnClickListener(onClickListener);
        termsBtn.setOnClickListener(onClickListener);

        view.findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forwards the tap to the host; the listener is cleared in onDetach.
                onLogoPressedListener.onPressed();
            }
        });

        // Builds a resource URI from the package name and the raw resource id, so the VideoView
        // plays the bundled clip.
        String uriPath = "android.resource://" + videoView.getContext().getPackageName() + "/" + R.raw.buji_movie_v02_02;
        videoView.setVideoPath(uriPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Looping is set once the player is prepared, so the clip repeats for as long as
                // the screen is shown.
                mp.setLooping(true);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so the player shows no error dialog
                // and no completion callback follows; the video view is hidden instead.
                mp.stop();
                videoView.setVisibility(View.GONE);
                return true;
            }
        });
    }

    /**
     * Shared by all five buttons; the view id picks both the event and the target activity. An id
     * with no case leaves intent null, and nothing starts.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.setting_order_history:
                    ((BijouApp)activity.getApplication()).recordEvent(Constants.Analytics.Events.ORDER_HISTORY);
                    intent = new Intent(getActivity(), OrderHistoryActivity.class);
                    break;
                case R.id.settings_account_btn:
                    ((BijouApp)activity.getApplication()).recordEvent(Constants.Analytics.Events.ACCOUNT);
                    intent = new Intent(getActivity(), AccountActivity.class);
                    break;
                case R.id.settings_preferences:
                    ((BijouApp)activity.getApplication()).recordEvent(Constants.Analytics.Events.PREFERENCES);
                    intent = new Intent(getActivity(), SettingActivity.class);
                    break;
                case R.id.settings_help_btn:
                    ((BijouApp)activity.getApplication()).recordEvent(Constants.Analytics.Events.HELP_FAQ);
                    intent = new Intent(getActivity(), FaqActivity.class);
                    break;
                case R.id.settings_terms_btn:
                    ((BijouApp)activity.getApplication()).recordEvent(Constants.Analytics.Events.TERMS);
                    intent = new Intent(getActivity(), TermsActivity.class);
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The cast throws if the host does not implement the listener.
        this.onLogoPressedListener = (OnLogoPressedListener) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onLogoPressedListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fade out the foreground cover and start the background video
        ObjectAnimator animator = ObjectAnimator.ofFloat(videoForground, View.ALPHA, 1.0f, 0f);
        // Runs on every resume, so the cover starts opaque again and fades over 2000 ms each time.
        animator.setDuration(2000);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clears the tile background that onPause set, so the video shows through.
                videoView.setBackgroundColor(Color.TRANSPARENT);
                // Reopens the video that onPause's stopPlayback released if the surface stayed
                // alive; a new surface opens it by itself.
                videoView.resume();
                videoView.start();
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
        animator.start();
    }

    @Override
    public void onPause() {
        // Shows the app tile while paused, covering the stopped video until the next resume clears
        // it.
        videoView.setBackground(getResources().getDrawable(R.drawable.bg_app_tile));
        videoView.stopPlayback();
        super.onPause();
    }
}
