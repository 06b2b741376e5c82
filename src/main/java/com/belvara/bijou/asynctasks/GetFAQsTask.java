/*
 * Fetches the FAQs in the background and caches each entry, serialized as JSON text, in a
 * string-set preference.
 */
package com.belvara.bijou.asynctasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.belvara.bijou.network.GenericApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Constants;
import com.belvara.bijou.utils.Logger;
import com.belvara.bijou.utils.Prefs;

import java.util.HashSet;

import org.json.JSONArray;

public class GetFAQsTask extends AsyncTask<Void, Void, HashSet<String>> {

	Context context;

	public GetFAQsTask(Activity activity) {
		// Only the application context is kept, so the task holds no reference to the activity.
		this.context = activity.getApplicationContext();
	}

	@Override
	protected HashSet<String> doInBackground(Void... params) {

		HashSet<String> faqsSet = new HashSet<String>();

		SimpleHttpResponse response = GenericApi.fetchFAQs();
		if (response != null) {
			JSONArray jsonArray = response.toJSONArray();

			Logger.i("FAQs", response.toString());

			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length(); i++) {
					// Entries are stored as their JSON text, so identical entries collapse into
					// one in the set.
					String question = jsonArray.optJSONObject(i).toString();
					faqsSet.add(question);
				}
			}
		}

		// The cached set is replaced only when at least one entry arrived, so a failed or empty
		// fetch keeps the previous FAQs.
		if (faqsSet.size() > 0) {
			Prefs.saveStringSetToPref(context, Constants.PREF_FAQS_SET, faqsSet);
		}
		return faqsSet;
	}
}
