/*
 * AsyncTask that reports both ends of one engine query to a QueryADTaskCallback. onPreExecute and
 * onPostExecute run on the UI thread and are forwarded unchanged. doInBackground converts the
 * engine's BlockDataCountInfo records into AppADStats.
 */
package com.pelvitec.vpnui.datablocking;

import android.os.AsyncTask;

import com.pelvitec.asimov.ocengine.common.BlockDataCountInfo;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the number of ads blocked per app, over all time, and hands it to the callback. The
 * result is null when the engine can't be asked.
 */
public class QueryADTask extends AsyncTask<Void, Void, List<AppADBlockStatsAdapter.AppADStats>> {
    private static final Logger LOG = Logger.getLogger(QueryADTask.class);

    private final QueryADTaskCallback callback;

    public QueryADTask(QueryADTaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onPreExecute();
    }

    @Override
    protected List<AppADBlockStatsAdapter.AppADStats> doInBackground(Void... params) {
        try {
            List<AppADBlockStatsAdapter.AppADStats> stats = new ArrayList<AppADBlockStatsAdapter.AppADStats>();
            // The range from 0 to now covers every recorded block; each record becomes one entry,
            // in the order the engine returns them.
            for (BlockDataCountInfo info : ServiceAPIManager.getInstance().getAppBlockDataCount(0, System.currentTimeMillis())) {
                stats.add(new AppADBlockStatsAdapter.AppADStats(info.getAppName(), info.getCount()));
            }
            return stats;
        } catch (Exception e) {
            LOG.error("Failed to get the ads blocked per app", e);
            // The result is null rather than an empty list, so the callback can tell a failed
            // query from one that found no blocked ads.
            return null;
        }
    }

    @Override
    protected void onPostExecute(List<AppADBlockStatsAdapter.AppADStats> result) {
        callback.onPostExecute(result);
    }

    public interface QueryADTaskCallback {
        void onPreExecute();

        void onPostExecute(List<AppADBlockStatsAdapter.AppADStats> result);
    }
}
