/*
 * Builds the FAQ list from two parallel resource arrays. The titles feed the ListView, and the
 * layout resource ids are copied out of a TypedArray. The tapped position picks both the analytics
 * label and the layout id that goes to FAQItem in an intent extra. The up arrow acts like back.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.vpnui.util.Utils;

/**
 * Lists the questions of faq_titles; a tap opens FAQItem with the answer layout at the same index
 * of faq_layouts.
 */
public class FAQ extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the legal-info layout, which supplies the ListView with id list.
        setContentView(R.layout.activity_legal_info);
        getToolbar(getString(R.string.faq_title), true);

        final String[] titles = getResources().getStringArray(R.array.faq_titles);
        TypedArray layouts = getResources().obtainTypedArray(R.array.faq_layouts);
        final int[] layoutIds = new int[layouts.length()];
        for (int i = 0; i < layoutIds.length; i++) {
            // A missing resource gives 0, and that 0 would reach FAQItem as the layout id.
            layoutIds[i] = layouts.getResourceId(i, 0);
        }
        // recycle releases the TypedArray once the ids are copied, which is why the click listener
        // reads layoutIds and not the TypedArray.
        layouts.recycle();

        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mClassname comes from BaseActivity. The label quotes the tapped title, giving
                // "Opened " followed by the question text.
                AnalyticsLogger.logContentView(mClassname, mClassname, "Opened " + titles[position]);
                Intent intent = new Intent(FAQ.this, FAQItem.class);
                // One position indexes both arrays, so faq_titles and faq_layouts must list their
                // entries in the same order, with at least as many layouts as titles.
                intent.putExtra(Utils.FAQ_RESOURCE_ID, layoutIds[position]);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow is treated as back, so this screen closes instead of starting
            // a new parent screen.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
