/*
 * Shows FAQ entries kept in preferences as JSON strings in an expandable list, with each question
 * opening onto its single answer. onCreateView finds the list view, and onActivityCreated, which
 * runs after it, fills that view. Each stored string is parsed into a title and a body, kept in
 * two parallel arrays at the same index and handed to the inner adapter. Group clicks are handled
 * here so that expanding and collapsing are animated.
 */
package com.belvara.bijou.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.belvara.bijou.R;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Prefs;
import com.belvara.bijou.views.AnimatedExpandableListView;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FaqFragment extends Fragment {

    private AnimatedExpandableListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_faq, container, false);
        listView = (AnimatedExpandableListView) rootView.findViewById(R.id.faqListView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();

        //retrieve saved faqs from store preferences
        Set<String> faqsSet = Prefs.getStringSetFromPref(activity, Constants.PREF_FAQS_SET);
        // Both arrays are sized to the set, and entries fill them in the set's iteration order,
        // which Set does not fix.
        String[] faqTitles = new String[faqsSet.size()];
        String[] faqContent = new String[faqsSet.size()];
        int faqIndex = 0;
        for (String faqString : faqsSet) {
            try {
                JSONObject faqJSON = new JSONObject(faqString);
                // The body is read before the title, so an entry with a body but no title leaves
                // its content filled and its title slot null.
                faqContent[faqIndex] = faqJSON.getString("body");
                faqTitles[faqIndex] = faqJSON.getString("title");
                faqIndex ++;
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
                // A failed entry still advances the index, so the arrays stay aligned and the
                // failed slot stays null. For example, with three entries where the second fails,
                // it occupies index 1 and the third lands at index 2.
                faqIndex ++;
            }
        }

        //setup list view
        FaqAdapter faqAdapter = new FaqAdapter(faqTitles, faqContent, activity.getLayoutInflater());
        listView.setAdapter(faqAdapter);
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                if (listView.isGroupExpanded(groupPosition)) {
                    listView.collapseGroupWithAnimation(groupPosition);
                } else {
                    listView.expandGroupWithAnimation(groupPosition);
                }
                // Returning true marks the click as consumed, so the list's default expand or
                // collapse does not also run.
                return true;
            }
        });
    }

    private class FaqAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

        /**
         * Parallel arrays: faqTitles[i] and faqContent[i] describe the same entry.
         */
        private String[] faqTitles;
        private String[] faqContent;
        private LayoutInflater inflater;

        public FaqAdapter(String[] faqTitles, String[] faqContent, LayoutInflater inflater) {
            this.faqContent = faqContent;
            this.faqTitles = faqTitles;
            this.inflater = inflater;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public String getChild(int groupPosition, int childPosition) {
            // Each group has exactly one child, its body, so childPosition is ignored.
            return faqContent[groupPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public String getGroup(int groupPosition) {
            return faqTitles[groupPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getGroupCount() {
            return faqTitles.length;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, and the arrays never change after construction, so
            // positions stay fixed.
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // convertView is not reused, so every call inflates a new row.
            TextView textView = (TextView) inflater.inflate(R.layout.layout_faq_title, parent, false);
            textView.setText(getGroup(groupPosition));
            return textView;
        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            String content = getChild(groupPosition, childPosition);
            TextView  textView = (TextView) inflater.inflate(R.layout.layout_faq_content, parent, false);
            textView.setText(content);
            return textView;
        }

    }

}
