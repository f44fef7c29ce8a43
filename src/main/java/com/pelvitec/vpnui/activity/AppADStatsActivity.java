/*
 * Shows per-app ad blocking stats loaded by a QueryADTask that calls back into this activity.
 * onPreExecute shows the progress view, and onPostExecute hides it and shows either a no-data
 * message or a list backed by AppADBlockStatsAdapter. The activity finishes whenever it is paused,
 * so each visit runs a fresh query.
 */
package com.pelvitec.vpnui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.datablocking.AppADBlockStatsAdapter;
import com.pelvitec.vpnui.datablocking.QueryADTask;

import java.util.List;

public class AppADStatsActivity extends BaseActivity implements QueryADTask.QueryADTaskCallback {

    private TextView noDataView;
    private ListView listView;
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_block_stats);
        getToolbar(getString(R.string.adclear_stats), true);

        noDataView = (TextView) findViewById(R.id.adTextViewNoData);
        listView = (ListView) findViewById(R.id.adListViewBlockedItems);
        progressView = findViewById(R.id.progressView);

        // The query starts as soon as the views are found, since its callbacks touch them.
        new QueryADTask(this).execute((Void)null);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means returning to this screen always recreates it and queries again.
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPreExecute(){

        progressView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);

    }

    @Override
    public void onPostExecute(List<AppADBlockStatsAdapter.AppADStats> result){

        progressView.setVisibility(View.GONE);

        // With a null or empty result the list gets no adapter and only the no-data text shows.
        if (result == null || result.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            LOG.debug("result is null or empty");
            return;
        }

        AppADBlockStatsAdapter adapter = new AppADBlockStatsAdapter(AppADStatsActivity.this, result);
        listView.setAdapter(adapter);
    }
}
