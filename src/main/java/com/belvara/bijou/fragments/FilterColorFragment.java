/*
 * Keeps the color filter: twelve ImageView buttons whose tags are color strings, all sharing one
 * click listener that keeps selectedColors in step with each button's selected state. setupButtons
 * loads the filter's colors from ProductManager into that set and marks the buttons whose tag
 * matches. save compares the set with the filter and writes it back when the contents differ or
 * when the filter has no colors yet.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belvara.bijou.R;
import com.belvara.bijou.data.model.Filter;
import com.belvara.bijou.data.model.ProductManager;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class FilterColorFragment extends BaseSettingsFragment {

	/**
	 * Tags of the currently chosen colors; save writes this set, not the buttons' states.
	 */
	private Set<String> selectedColors = new HashSet<String>();

	private ArrayList<View> buttons = new ArrayList<View>();

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_filter_colors, container, false);
	}


	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		final ImageView color1 = (ImageView) v.findViewById(R.id.color_1);
		final ImageView color2 = (ImageView) v.findViewById(R.id.color_2);
		final ImageView color3 = (ImageView) v.findViewById(R.id.color_3);
		final ImageView color4 = (ImageView) v.findViewById(R.id.color_4);
		final ImageView color5 = (ImageView) v.findViewById(R.id.color_5);
		final ImageView color6 = (ImageView) v.findViewById(R.id.color_6);
		final ImageView color7 = (ImageView) v.findViewById(R.id.color_7);
		final ImageView color8 = (ImageView) v.findViewById(R.id.color_8);
		final ImageView color9 = (ImageView) v.findViewById(R.id.color_9);
		final ImageView color10 = (ImageView) v.findViewById(R.id.color_10);
		final ImageView color11 = (ImageView) v.findViewById(R.id.color_11);
		final ImageView color12 = (ImageView) v.findViewById(R.id.color_12);

		buttons.add(color1);
		buttons.add(color2);
		buttons.add(color3);
		buttons.add(color4);
		buttons.add(color5);
		buttons.add(color6);
		buttons.add(color7);
		buttons.add(color8);
		buttons.add(color9);
		buttons.add(color10);
		buttons.add(color11);
		buttons.add(color12);

		setupButtons(v.getContext());
	}




	/**
	 * The selected state is flipped first and then read back, so the set follows what the button
	 * now shows. Each button's tag must be a String for the cast to hold.
	 */
	private View.OnClickListener onColorItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			v.setSelected(!v.isSelected());
			String color =  (String) v.getTag();
			if (v.isSelected()) {
				selectedColors.add(color);
			} else {
				selectedColors.remove(color);
			}
		}
	};

	private void setupButtons(Context context) {
		for (View view : buttons) {
			view.setOnClickListener(onColorItemClick);
		}

		ProductManager productManager = ProductManager.getInstance(context);
		// The set is cleared before copying, so it reflects only the filter's colors. A color with
		// no button carrying an equal tag stays in the set but marks no button.
		selectedColors.clear();
		selectedColors.addAll(productManager.getFilter().getColors());

		for (String color : selectedColors) {
			for (View view : buttons) {
				if (color.equals(view.getTag())) {
					view.setSelected(true);
					break;
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * When the filter has no colors, the set is written and reported as changed, even if it is
	 * empty. Otherwise it is written only when its contents differ.
	 */
	@Override
	public boolean save(Filter filter) {
		boolean changed = true;

		Set<String> orgColors = filter.getColors();
		if (orgColors == null) {
			filter.setColors(selectedColors);
			Logger.i("Filter", "No original colors");
		} else {

			if (isIdenticalSet(orgColors, selectedColors)) {
				changed = false;
			}
			if (changed) {
				filter.setColors(selectedColors);
			}
			Logger.i("Filter", "hasChanged "+changed);
		}
		return changed;
	}

	/**
	 * Uses the same test as the categories fragment: equal size, then every col1 item must be
	 * removed from a copy of col2. For example, {red} against {blue} has equal size, but red is
	 * missing, so the result is false.
	 */
	private boolean isIdenticalSet(Set<String> col1, Set<String> col2) {
		boolean identical = false;
		if (col1.size() == col2.size()){

			Set<String> clone = new HashSet<String>(col2);

			for (String item : col1) {
				if (clone.contains(item)){
					clone.remove(item);
				}
				else {
					return identical;
				}
			}
			identical = true;
		}
		return identical;
	}
}
