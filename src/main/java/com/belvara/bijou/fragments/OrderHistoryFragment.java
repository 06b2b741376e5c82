/*
 * Lists the user's past orders from the local order-history database, or shows a no-orders view
 * when there are none. Loading starts in onActivityCreated on a background thread pool through the
 * Stripe compat AsyncTask. Once the result returns to the UI thread, it is applied to the views
 * found in onCreateView.
 */
package com.belvara.bijou.fragments;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belvara.bijou.R;
import com.belvara.bijou.adapters.OrderHistoryAdapter;
import com.belvara.bijou.data.db.OrderHistoryDataSource;
import com.belvara.bijou.data.model.OrderHistory;
import com.stripe.android.compat.AsyncTask;

import java.util.ArrayList;

public class OrderHistoryFragment extends Fragment {

    private ListView listView;
    private View emptyOrderView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_history, container, false);
        listView = (ListView) view.findViewById(R.id.order_list);
        emptyOrderView = view.findViewById(R.id.no_orders_view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Context context = getActivity();
        // The activity is captured now and used both for the database and, later, for the
        // adapter's inflater.
        LoadOrderHistoryTask historyTask = new LoadOrderHistoryTask(context);
        // Runs on the thread pool executor, and onPostExecute later uses listView and
        // emptyOrderView, which onCreateView has already set.
        historyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Async Task to load the list of past orders asynchronously
     */
    private class LoadOrderHistoryTask extends AsyncTask<Void, Void, ArrayList<OrderHistory>> {

        private Context context;

        /**
         * Constructor
         *
         * @param context Context used to open the order history data source.
         */
        public LoadOrderHistoryTask(Context context) {
            this.context = context;
        }

        /**
         * Loads the past orders from the local database in background
         */
        @Override
        protected ArrayList<OrderHistory> doInBackground(Void... voids) {
            OrderHistoryDataSource ohds = new OrderHistoryDataSource(context);
            // The source is opened for just this one query and closed before the list is handed
            // back.
            ohds.open();
            ArrayList<OrderHistory> orderList = ohds.getListOfAllOrderHistories();
            ohds.close();
            return orderList;
        }

        /**
         * Callback in UI thread once the list of past orders is loaded from database
         */
        @Override
        protected void onPostExecute(ArrayList<OrderHistory> orderList) {
            // A null result and an empty result both count as no orders, so the list is hidden and
            // the placeholder shown.
            if (orderList == null || orderList.isEmpty()) {
                listView.setVisibility(View.GONE);
                emptyOrderView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.VISIBLE);
                emptyOrderView.setVisibility(View.GONE);
                // A new adapter is built from the loaded list each time the task completes.
                OrderHistoryAdapter orderHistoryAdapter = new OrderHistoryAdapter(orderList, context, LayoutInflater.from(context));
                listView.setAdapter(orderHistoryAdapter);
            }
        }

    }
}
