package com.belvara.bijou.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.belvara.bijou.data.db.ActionDataSource;
import com.belvara.bijou.data.model.Action;
import com.belvara.bijou.data.model.ActionType;
import com.belvara.bijou.data.model.User;
import com.belvara.bijou.network.ProductApi;
import com.belvara.bijou.network.SimpleHttpResponse;
import com.belvara.bijou.utils.Logger;

import java.util.ArrayList;

/**
 * Uploads unsent user actions and, only after the server accepts them, marks them as sent. On
 * failure they stay unsent and are picked up again on the next run.
 */
public class SendActionsToServerTask extends AsyncTask<Void, Void, Boolean> {

    private Context context;

    public SendActionsToServerTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        String userId = User.getUserId(context);

        return sendActionsToServer(userId);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
    }

    /**
     * Returns true if there are no actions or the actions are successfully sent to the server. Returns false if the
     * actions could not be sent to the server.
     *
     * @param userId the id of the user
     * @return false if a problem occurred.
     */
    public boolean sendActionsToServer(String userId) {
        ActionDataSource ads = new ActionDataSource(context);

        ads.open();
        // This reads only user action types that are not yet sent, oldest first. The database is
        // closed before the network call so it is not held open during the request.
        ArrayList<Action> actions = ads.getListOfActions(ActionType.getListOfUserActions());
        ads.close();

        if (actions.size() == 0) {
            Logger.e("GetProductsFromServerTask", "No Actions");
        } else {

            SimpleHttpResponse response = ProductApi.sendActions(userId, actions);

            if (response == null) return false;

            if (!response.isSuccess()) {
                Logger.w("GetProductsTask", "Error: " + response.getError());
                Logger.w("GetProductsTask", "Error: " + response.toString());
                return false;
            }

            if (actions.size() > 0) {
                ads.open();
                // Rows are matched by product id, type and timestamp.
                ads.updateAllSentToServerState(actions);
                ads.close();
            }
        }

        return true;
    }
}
