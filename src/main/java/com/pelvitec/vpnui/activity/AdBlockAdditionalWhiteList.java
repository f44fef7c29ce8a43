/*
 * Shows an editable list of domain whitelist filters that can be added, edited, toggled and
 * deleted, and stores them through the service manager. onCreate loads the list on a pool thread
 * into a nested adapter whose filter list is a static field. The activity's swipe menu, long-click
 * dialog and add action change that list directly and then call notifyDataSetChanged. Enabled and
 * disabled filters use different row layouts, chosen by view type. Every pause saves the list if
 * it loaded and then tells the service that the additional list changed, and the first resume
 * shows an about page.
 */
package com.pelvitec.vpnui.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.BounceInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.baoyz.swipemenulistview.BaseSwipListAdapter;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.ad.AdditionalFilter;
import com.pelvitec.util.AnalyticsLogger;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Whitelist editing screen; the dialog title and button strings are static so the static nested
 * adapter's add dialog can read them after onCreate has filled them in.
 */
public class AdBlockAdditionalWhiteList extends SettingsBaseActivity {

    private SwipeMenuListView filterListView;
    private FilterListAdapter adapter;
    private Context context;
    public String className;
    /**
     * Holds the text last confirmed in the edit dialog; it is written there and the same value is
     * copied into the filter.
     */
    private String newFilterText = "";
    private String menuItemTitle = "";
    private String toggleText = "";
    /**
     * Empty until onCreate runs; both the edit dialog and the adapter's add dialog read these
     * three static strings.
     */
    private static String enterWhitelistTitle = "";
    private static String okButtonText = "";
    private static String cancelButtonText = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_block_additional_filters);
        context = this;
        menuItemTitle = getString(R.string.menu_item_add_whitelist);
        toggleText = getString(R.string.toggle);
        enterWhitelistTitle = getString(R.string.enter_whitelist);
        okButtonText = getString(R.string.button_ok);
        cancelButtonText = getString(R.string.button_cancel);

        getToolbar(menuItemTitle, true);

        // Passed as both name arguments of every analytics call made from this screen.
        className = this.getClass().getSimpleName();
        filterListView = (SwipeMenuListView) findViewById(R.id.additional_filters_list);
        filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Records the tapped index and redraws the rows; the swipe menu, not the tap, is
                // what changes a filter.
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();
            }
        });

        // Loading the filters may block, so the adapter is built on a pool thread and attached to
        // the list only in onPostExecute on the main thread. Until then adapter is null, which is
        // why the swipe menu handlers, the add action and onPause check it.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // The constructor does the possibly blocking load and replaces the static filter
                // list, so the assignment happens off the main thread.
                adapter = new FilterListAdapter(AdBlockAdditionalWhiteList.this);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                filterListView.setAdapter(adapter);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Each row's menu has two items added in a fixed order, so the toggle is index 0 and the
        // delete icon index 1, which is what the click listener below switches on.
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            @Override
            public void create(SwipeMenu menu) {

                SwipeMenuItem enableItem = new SwipeMenuItem(getApplicationContext());
                enableItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sysDkGray)));
                // Widths are given in dp and turned into pixels, so a 90 dp toggle is 180 px on a
                // screen with density 2.0.
                enableItem.setWidth(dpToPx(90));
                enableItem.setTitle(toggleText);
                enableItem.setTitleSize(18);
                enableItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(enableItem);

                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.sysDkGray)));
                deleteItem.setWidth(dpToPx(50));
                deleteItem.setIcon(R.drawable.ic_action_discard_small);
                menu.addMenuItem(deleteItem);

            }
        };

        filterListView.setMenuCreator(creator);

        filterListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {

                switch (index) {
                case 0:

                    // Flips the enabled flag in place; on redraw getItemViewType gives the row its
                    // other type, so the enabled or disabled layout follows the flag.
                    if (position > -1 && FilterListAdapter.filters.get(position) != null) {
                        if (FilterListAdapter.filters.get(position).isEnabled()) {
                            FilterListAdapter.filters.get(position).setEnabled(false);
                        } else {
                            FilterListAdapter.filters.get(position).setEnabled(true);
                        }
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 1:
                    // Removes the row from the shared static list; the change lives only in memory
                    // until onPause saves it.
                    FilterListAdapter.filters.remove(position);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
                return false;
            }
        });
        // set SwipeListener
        filterListView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
            }

            @Override
            public void onSwipeEnd(int position) {
            }
        });

        // set MenuStateChangeListener
        filterListView.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener() {
            @Override
            public void onMenuOpen(int position) {
            }

            @Override
            public void onMenuClose(int position) {
            }
        });
        // The swipe menu bounces as it closes.
        filterListView.setCloseInterpolator(new BounceInterpolator());

        filterListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // Long press reuses the add title but fills the field with the row's current text;
                // OK replaces only the content, keeping the enabled flag, and accepts empty text
                // as it is.
                AlertDialog.Builder alert = new AlertDialog.Builder(context);

                alert.setTitle(enterWhitelistTitle);

                final EditText editText = new EditText(context);
                editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
                editText.setText(FilterListAdapter.filters.get(position).getContent());
                alert.setView(editText);

                alert.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        newFilterText = editText.getText().toString();
                        AnalyticsLogger.logContentView(className, className, "Adding filter: " + newFilterText);
                        FilterListAdapter.filters.get(position).setContent(newFilterText);
                        adapter.notifyDataSetChanged();
                    }
                });

                alert.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        AnalyticsLogger.logContentView(className, className, "Cancel adding filter dialog");
                        dialog.cancel();
                    }
                });
                alert.show();

                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        // The about page appears on the first resume only, because the stored flag is set right
        // after it is shown.
        if (!Z7Prefs.getDomainWhitelistDialogShown(this)) {
            showAboutDialog();
            Z7Prefs.setDomainWhitelistDialogShown(this, true);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saving and notifying the service run on a pool thread after every pause, so edits
        // persist even if the screen is never reopened. A list that failed to load is not saved.
        // Each failure is only logged, and the service is notified even when saving failed.
        super.onPause();
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // A list that never loaded is not saved, so whatever the static field held is not
                // written back.
                if (adapter != null && adapter.loaded) {
                    adapter.saveFilters();
                }
                try {
                    ServiceAPIManager.getInstance().notifyAdditionalEasylistUpdate();
                } catch (Exception e) {
                    if (Logger.isError())
                        LOG.error("Failed to notifyAdditionalEasylistUpdate", e);
                }
                return null;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_domain_whitelist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action_save item opens the add dialog rather than saving; saving happens only in
        // onPause.
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            break;
        case R.id.action_save:
            // adapter stays null until the background load finishes, so the action does nothing
            // before then.
            if (adapter != null) {
                adapter.showAddFilterDialog();
            }
            break;
        case R.id.about:
            AnalyticsLogger.logContentView(className, className, "On About menu press");
            showAboutDialog();
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showAboutDialog() {
        // Opens a page bundled in the app's assets, titled with the same string as the toolbar.
        showWebview(getString(R.string.menu_item_add_whitelist), "file:///android_asset/html/domain_whitelist_about.html");
    }

    private int dpToPx(int dp) {
        // applyDimension multiplies dp by the display density and the cast drops the fraction, so
        // 50 dp at density 1.5 gives 75 px.
        return (int) TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Stored as the tag of both the row view and its text view; getView reads it back from
     * recycled rows.
     */
    private static class FilterViewHolder {
        TextView contentView;
        AdditionalFilter filter;
        int position;
    }

    /**
     * The filter list is static, so every adapter instance and the activity, through the class
     * name, share one list that outlives a single activity instance.
     */
    static class FilterListAdapter extends BaseSwipListAdapter {

        private static List<AdditionalFilter> filters = new ArrayList<AdditionalFilter>();
        /**
         * Set only when the load in the constructor succeeds; onPause checks it before saving.
         */
        private boolean loaded = false;
        private int selectedPosition = -1;
        private Context context;
        private LayoutInflater inflater;
        private String className;

        public FilterListAdapter(Context context) {
            this.context = context;
            try {
                // If loading throws, filters keeps whatever list it held before, which may come
                // from an earlier visit to this screen, and onPause does not save it.
                filters = ServiceAPIManager.getInstance().loadWhiteListFilters();
                loaded = true;
            } catch (Exception e) {
                if (Logger.isError())
                    LOG.error("Failed to loadAdditionalFilters", e);
            }
            // The inflater comes from the activity passed in, so rows use the activity's theme.
            inflater = LayoutInflater.from(this.context);
            className = this.getClass().getSimpleName();
        }

        /**
         * Adds a new enabled filter at the end of the shared list and selects it; empty input is
         * added as an empty filter.
         */
        public void showAddFilterDialog() {
            AlertDialog.Builder alert = new AlertDialog.Builder(context);

            alert.setTitle(enterWhitelistTitle);

            final EditText editText = new EditText(context);
            editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            editText.setHint(R.string.domain_white_list_hint);
            alert.setView(editText);

            alert.setPositiveButton(okButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AdditionalFilter filter = new AdditionalFilter();
                    filter.setEnabled(true);
                    filter.setContent(editText.getText().toString());
                    filters.add(filter);
                    notifyDataSetChanged();
                    // The new filter is the last element, so after adding to a list of 3 its size
                    // is 4 and index 3 is selected.
                    setSelectedPosition(filters.size() - 1);
                    AnalyticsLogger.logContentView(className, className, "Adding filter: " + filter.getContent());
                }
            });

            alert.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AnalyticsLogger.logContentView(className, className, "Cancel adding filter dialog");
                    dialog.cancel();
                }
            });
            alert.show();
        }

        /**
         * Called from onPause on a pool thread; a failure is only logged and the in-memory list
         * stays as it is.
         */
        public void saveFilters() {
            try {
                ServiceAPIManager.getInstance().saveWhiteListFilters(filters);
            } catch (Exception e) {
                if (Logger.isError())
                    LOG.error("Failed to saveWhiteListFilters", e);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            FilterViewHolder holder;
            // A recycled row keeps its holder, and the list passes only rows of the same view
            // type, so the inflated layout matches the filter's enabled state.
            if (convertView == null) {
                holder = new FilterViewHolder();
                convertView = inflateItemView(holder, position, parent);
            } else {
                holder = (FilterViewHolder) convertView.getTag();
            }

            AdditionalFilter filter = filters.get(position);

            holder.filter = filter;
            holder.position = position;
            holder.contentView.setText(filter.getContent());

            return convertView;
        }

        private View inflateItemView(FilterViewHolder holder, int position, ViewGroup parent) {
            int layoutId = R.layout.ad_block_additional_filters_item;
            // Type 1 marks a disabled filter and selects the disabled layout; type 0 keeps the
            // default.
            switch (getItemViewType(position)) {
            case 1:
                layoutId = R.layout.ad_block_additional_filters_item_disabled;
                break;
            }
            View view = inflater.inflate(layoutId, parent, false);
            holder.contentView = (TextView) view.findViewById(R.id.rule_content);
            view.setTag(holder);
            holder.contentView.setTag(holder);
            return view;
        }

        @Override
        public int getCount() {
            return filters.size();
        }

        @Override
        public Object getItem(int position) {
            return filters.get(position);
        }

        @Override
        public long getItemId(int position) {

            // The id is the position, so ids shift when a row above is deleted.
            return position;
        }

        public void setSelectedPosition(int position) {
            selectedPosition = position;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = 0;
            // Returns 0 for enabled and 1 for disabled; every value must stay below the count of 2
            // given by getViewTypeCount.
            if (filters.get(position).isEnabled() == false) {
                viewType = 1;
            }

            return viewType;
        }

        @Override
        public int getViewTypeCount() {

            return 2;
        }

        @Override
        public boolean getSwipEnableByPosition(int position) {
            // Every row shows the swipe menu.
            return true;
        }
    }
}
