/*
 * Hosts the whole filter screen. It slides in and out vertically and reports the slide's progress
 * to a listener. It adds five child setting fragments to one container, and on close asks each to
 * save into the shared Filter, then reports whether any of them changed it. A gender change saves
 * the categories first, applies the gender, stores the filter, and then rebuilds the category
 * buttons.
 */
package com.belvara.bijou.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import com.belvara.bijou.BijouApp;
import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.Gender;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Utils;

public class FilterFragment extends Fragment {
	public interface OnAnimatingTransition {
		public void onAnimate(float completePercent, boolean opening);
	}
	public interface OnFilterClosedListener {
		public void onClosed(boolean filterSettingsChanged, Filter settings);
	}
	ProductManager productManager;
	private TextView closeButton;
	private FilterCatergoriesFragment catergoriesFragment;
	private FilterSizeFragment sizeFragment;
	private FilterColorFragment colorFragment;
	private FilterPriceFragment priceFragment;

	private OnFilterClosedListener onFilterClosedListener;
	private OnAnimatingTransition onAnimatingTransition;

	/**
	 * The fragment moves from screen height to 0 on enter, with an overshoot, and back on exit,
	 * over 500 ms. The reported fraction is reversed on exit so that 1 always means fully shown;
	 * for example, an exit at animated fraction 0.25 reports 0.75.
	 */
	@Override
	public Animator onCreateAnimator(int transit, final boolean enter, int nextAnim) {

		int[] dim = Utils.getScreenDimensions(getActivity());
		int height = dim[1];

		ObjectAnimator animator;
		if (enter) {
			animator = ObjectAnimator.ofFloat(this, "translationY", new float[] { height, 0 });
			animator.setInterpolator(new OvershootInterpolator(0.7f));
		} else {
			animator = ObjectAnimator.ofFloat(this, "translationY", new float[] { 0, height });
		}

		animator.setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {

				float percentComplete = animation.getAnimatedFraction();
				if (!enter) {
					percentComplete = 1.0f - percentComplete;
				}
				if (onAnimatingTransition != null) {
					onAnimatingTransition.onAnimate(percentComplete, enter);
				}
			}
		});

		return animator;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_filter, container, false);
	}


	public void onViewCreated(View v, Bundle savedInstanceState) {
		((BijouApp)v.getContext().getApplicationContext()).recordScreen(Constants.Analytics.Screens.FILTERS);
		productManager = ProductManager.getInstance(v.getContext());

		closeButton = (TextView) v.findViewById(R.id.filter_button);
		v.findViewById(R.id.curated_list_button).setVisibility(View.GONE);

		// Clicking the background closes the filter
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFragment();
			}
		});
		// setup inner fragments
		final FilterGenderFragment genderFragment = new FilterGenderFragment();
		catergoriesFragment = new FilterCatergoriesFragment();
		colorFragment = new FilterColorFragment();
		priceFragment = new FilterPriceFragment();
		sizeFragment = new FilterSizeFragment();
		// The order matters here. Saving the categories before setGender stores the current picks
		// before the gender changes, and setUpCategories then reads the new gender's categories
		// back from the stored filter.
		genderFragment.setOnGenderChangedListener(new FilterGenderFragment.OnGenderChangedListener() {
			@Override
			public void onGenderChanged(Gender selectedGender) {
				Filter filter = productManager.getFilter(); // Save current set up
				catergoriesFragment.save(filter);
				filter.setGender(selectedGender);
				productManager.setFilter(filter);

				catergoriesFragment.setUpCategories();
			}
		});

		// Attach fragments to UI
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// All five fragments go into the same container, in this order.
		ft.add(R.id.filter_fragment_container, sizeFragment);
		ft.add(R.id.filter_fragment_container, catergoriesFragment);
		ft.add(R.id.filter_fragment_container, colorFragment);
		ft.add(R.id.filter_fragment_container, priceFragment);
		ft.add(R.id.filter_fragment_container, genderFragment);
		ft.commit();

		// Settings are saved only when a closed listener is set; without one, clicking changes
		// nothing. Categories are saved first, and that save also collapses any open subcategory
		// panel.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onFilterClosedListener != null){

					// Save all settings
					Filter filter = productManager.getFilter();

					boolean updatedCats = catergoriesFragment.save(filter);
					boolean updatedColors = colorFragment.save(filter);
					boolean updatedPrice = priceFragment.save(filter);
					boolean updatedSize = sizeFragment.save(filter);
					boolean updatedGender = genderFragment.save(filter);

					// All five saves have already run before this combination, so every fragment
					// writes its part even when an earlier one reports a change.
					boolean updatedFilter = updatedCats || updatedColors || updatedPrice || updatedSize || updatedGender;
					onFilterClosedListener.onClosed(updatedFilter, filter);
				}
			}
		});
	}

	/**
	 * The background click and outside callers both go through the close button, so they share its
	 * save path. Before onViewCreated the button is null and nothing happens.
	 */
	public void closeFragment() {
		if (closeButton != null) { closeButton.performClick(); }
	}

	public void setOnAnimatingTransition(OnAnimatingTransition onAnimatingTransition) {
		this.onAnimatingTransition = onAnimatingTransition;
	}

	public void setOnFilterClosedListener(OnFilterClosedListener onFilterClosedListener) {
		this.onFilterClosedListener = onFilterClosedListener;
	}
}
