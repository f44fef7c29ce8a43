/*
 * Lists open-source license titles from a string-array resource. A tap passes the matching title
 * and URL to showWebview. An analytics content-view event is logged when the screen opens and on
 * each tap. Titles and URLs come from two separate arrays matched by index.
 */
package com.pelvitec.vpnui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

import java.util.Arrays;
import java.util.List;

public class Licenses extends BaseActivity {

    ListView listView;
    ArrayAdapter<String> adapter;
    private List<String> titles;
    private List<String> urls;
    private String className;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mContext, a field not declared here, is set to this activity so the anonymous click
        // listener can cast it back to Licenses.
        mContext =this;
        setContentView(R.layout.activity_legal_info);
        getToolbar("Open Source Licences", true);
        className = this.getClass().getSimpleName();
        listView = (ListView)findViewById(R.id.list);
        titles = Arrays.asList (getResources().getStringArray(R.array.open_source_licenses_titles));
        // Must be in the same order as the titles array and at least as long, since a tapped
        // position indexes both lists.
        urls = Arrays.asList(getResources().getStringArray(R.array.open_source_licenses_url));
        // simple_list_item_1 shows each title as one line of text.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,titles);
        listView.setAdapter(adapter);
        AnalyticsLogger.logContentView(className, className,"Opened Open Source Licenses");
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                AnalyticsLogger.logContentView(className,className,"Opened "+titles.get(position));
                ((Licenses)mContext).showWebview(titles.get(position),urls.get(position));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow behaves like the back button.
                super.onBackPressed();
                break;
            default:
                ret =super.onOptionsItemSelected(item);
        }
        return ret;
    }
}
