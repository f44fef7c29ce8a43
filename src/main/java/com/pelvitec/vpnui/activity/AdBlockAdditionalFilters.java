/*
 * Filters are loaded off the main thread into a static list owned by the adapter class. The swipe
 * menu, long-click edit dialog and add dialog all change that shared list in place and then redraw
 * the list view. On pause a background task saves the list, but only when the load succeeded, and
 * then always notifies the service. Dialog labels are static fields filled in onCreate so the
 * static adapter class can build its own dialog. Each row uses an enabled or disabled layout
 * chosen by its view type.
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
import android.view.MenuInflater;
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
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.app.ServiceAPIManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's additional ad block filters. Swiping a row offers toggling
 * and deleting it, a long click edits it, and the save menu action adds a new
 * filter. Changes are saved when the screen is paused.
 */
public class AdBlockAdditionalFilters extends VPNBaseActivity
{
  /**
   * Text confirmed in the last edit dialog, copied into the filter at the long-clicked position.
   */
  private String lastEditedText = "";
  private String toolbarTitle = "";
  private String toggleLabel = "";
  /**
   * Static so the static adapter's add dialog can use the same localized labels; they are filled
   * in onCreate, which must run before showAddFilterDialog.
   */
  private static String dialogTitle = "";
  private static String okLabel = "";
  private static String cancelLabel = "";

  private SwipeMenuListView  filtersList;
  private AdditionalFilterAdapter adapter;
  /**
   * Activity context used to build dialogs from inside listeners.
   */
  private Context context;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_ad_block_additional_filters);
    context = this;

    toolbarTitle = getString(R.string.menu_item_add_filters);
    toggleLabel = getString(R.string.toggle);
    dialogTitle = getString(R.string.enter_filter);
    okLabel = getString(R.string.button_ok);
    cancelLabel = getString(R.string.button_cancel);

    getToolbar(toolbarTitle, true);

    filtersList = (SwipeMenuListView) findViewById(R.id.additional_filters_list);
    filtersList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, final int position, long id)
      {

        // A tap only records the selected position and redraws; it does not change the filter.
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
      }
    });

    // Building the adapter loads the filters through ServiceAPIManager, so it runs on the thread
    // pool, and the adapter is attached in onPostExecute on the main thread. Until then adapter is
    // null, which is why the listeners and menu check it.
    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        adapter = new AdditionalFilterAdapter(AdBlockAdditionalFilters.this);

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid)
      {
        filtersList.setAdapter(adapter);
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


    SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {

      @Override
      public void create(SwipeMenu menu)
      {
        // Items are added in order, so the toggle is index 0 and delete is index 1 in
        // onMenuItemClick.
        SwipeMenuItem toggleItem =  new SwipeMenuItem(getApplicationContext());
        toggleItem.setBackground(new ColorDrawable(getResources().getColor(R.color.actionButton)));
        // Widths are given in dp and converted; on a 2.0 density screen 90 dp becomes 180 px.
        toggleItem.setWidth(dpToPx(90));
        toggleItem.setTitle(toggleLabel);
        toggleItem.setTitleSize(18);
        toggleItem.setTitleColor(Color.WHITE);
        menu.addMenuItem(toggleItem);

        SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
        deleteItem.setBackground(new ColorDrawable(getResources().getColor(com.pelvitec.proxy.R.color.colorPrimary)));
        deleteItem.setWidth(dpToPx(50));
        deleteItem.setIcon(R.drawable.ic_action_discard_small);
        menu.addMenuItem(deleteItem);
      }
    };

    filtersList.setMenuCreator(swipeMenuCreator);
    filtersList.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
      {
        switch (index)
        {
          // Flips the enabled flag; after the redraw the row's view type changes, so it is drawn
          // with the disabled or enabled layout.
          case 0:
            if(position > -1 && AdditionalFilterAdapter.filters.get(position) != null)
            {
              if(AdditionalFilterAdapter.filters.get(position).isEnabled())
              {
                AdditionalFilterAdapter.filters.get(position).setEnabled(false);
              }
              else
              {
                AdditionalFilterAdapter.filters.get(position).setEnabled(true);
              }

              if(adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }

            break;

          case 1:
            // Removes from the shared list at once; the change reaches storage only when onPause
            // saves.
            AdditionalFilterAdapter.filters.remove(position);
            if(adapter != null)
            {
              adapter.notifyDataSetChanged();
            }
            break;

          default:
            break;
        }

        return false;
      }
    });

    filtersList.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {
      @Override
      public void onSwipeStart(int position)
      {
      }

      @Override
      public void onSwipeEnd(int position)
      {

      }
    });

    filtersList.setOnMenuStateChangeListener(new SwipeMenuListView.OnMenuStateChangeListener()
    {
      @Override
      public void onMenuOpen(int position)
      {
      }

      @Override
      public void onMenuClose(int position)
      {

      }
    });

    filtersList.setCloseInterpolator(new BounceInterpolator());

    filtersList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
    {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id)
      {
        // Opens a dialog prefilled with the filter's current text; OK replaces that text, and
        // Cancel leaves it unchanged.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(dialogTitle);
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        editText.setText(AdditionalFilterAdapter.filters.get(position).getContent());

        builder.setView(editText);

        builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            lastEditedText = editText.getText().toString();
            AdditionalFilterAdapter.filters.get(position).setContent(lastEditedText);
            adapter.notifyDataSetChanged();
          }
        });
        builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.cancel();
          }
        });

        builder.show();

        return false;
      }
    });
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    // The save runs on the thread pool after super.onPause, so pausing does not wait for it.
    super.onPause();

    new AsyncTask<Void, Void, Void>()
    {
      @Override
      protected Void doInBackground(Void... params)
      {
        // Saves only after a successful load, so a failed load never writes the stale or empty
        // list over the stored filters.
        if (adapter != null && adapter.loaded) {
          adapter.saveFilters();
        }
        try {
          // Runs even when the save was skipped; any failure is logged and ignored.
          ServiceAPIManager.getInstance().notifyAdditionalEasylistUpdate();
        }
        catch(Exception ex) {
          if (Logger.isError()) LOG.error("Failed to notifyAdditionalEasylistUpdate", ex);
        }

        return null;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.menu_additional_filters, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean isHandled = true;
    switch (item.getItemId())
    {
      // The up arrow behaves like the back button.
      case android.R.id.home:
        this.onBackPressed();
        break;

      // Does nothing until the background load has attached the adapter.
      case R.id.action_save:
        if (adapter != null)
        {
          adapter.showAddFilterDialog();
        }
        break;

      default:
        isHandled = super.onOptionsItemSelected(item);
        break;
    }

    return isHandled;
  }

  private int dpToPx(int dp)
  {
    // Multiplies dp by the screen density; the result is truncated to an int.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
        getResources().getDisplayMetrics());
  }

  static class AdditionalFilterAdapter extends BaseSwipListAdapter
  {
    /**
     * Replaced by each successful load. If loading fails, the previous contents stay, or an empty
     * list on first use, and onPause does not save them over the stored filters.
     */
    private static List<AdditionalFilter> filters = new ArrayList<AdditionalFilter>();
    /**
     * True only after loadAdditionalFilters returned without throwing.
     */
    private boolean loaded = false;

    private Context context;
    private int selectedPosition = -1;
    private LayoutInflater inflater;

    public AdditionalFilterAdapter(Context context)
    {
      this.context = context;
      try
      {
        // Replaces the static reference, so every listener that reads
        // AdditionalFilterAdapter.filters sees the newly loaded list.
        filters = ServiceAPIManager.getInstance().loadAdditionalFilters();
        loaded = true;
      }
      catch(Exception ex)
      {
        if (Logger.isError()) { BaseActivity.LOG.error("Failed to loadAdditionalFilters", ex); };
      }

      // The inflater is created even when loading fails, so the adapter can still show and add
      // rows.
      inflater = LayoutInflater.from(this.context);
    }

    public void showAddFilterDialog()
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(context);
      builder.setTitle(dialogTitle);

      final EditText editText = new EditText(context);
      editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);

      builder.setView(editText);

      builder.setPositiveButton(okLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // A new filter starts enabled and goes at the end; the selection moves to the last
          // index, e.g. index 3 for a fourth filter.
          AdditionalFilter filterItem = new AdditionalFilter();
          filterItem.setEnabled(true);
          filterItem.setContent(editText.getText().toString());

          filters.add(filterItem);

          notifyDataSetChanged();
          setSelectedPosition(filters.size() - 1);
        }
      });
      builder.setNegativeButton(cancelLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          dialog.cancel();
        }
      });

      builder.show();
    }

    public void saveFilters()
    {
      try
      {
        ServiceAPIManager.getInstance().saveAdditionalFilters(filters);
      }
      catch(Exception ex)
      {
        if (Logger.isError()) { BaseActivity.LOG.error("Failed to saveAdditionalFilters", ex); }
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      ViewHolder holder;
      // Reuses the holder stored in the recycled view's tag instead of looking up the text view
      // again.
      if (convertView == null)
      {
        holder = new ViewHolder();
        convertView = createItemView(holder, position, parent);
      }
      else
      {
        holder = (ViewHolder) convertView.getTag();
      }

      // Holder fields are updated on every bind because a recycled view may have shown another
      // position.
      AdditionalFilter filter = holder.filter = filters.get(position);
      holder.position = position;

      holder.textView.setText(filter.getContent());

      return convertView;
    }

    private View createItemView(ViewHolder holder, int position, ViewGroup parent)
    {
      int layoutID = R.layout.ad_block_additional_filters_item;
      // The layout is chosen only at inflation; because there are two view types, the list reuses
      // a view only for a row of the same type.
      switch (getItemViewType(position))
      {
        // case 0: filter is enabled, default layout.
        case 1: layoutID = R.layout.ad_block_additional_filters_item_disabled; break;
      }

      View convertView = inflater.inflate(layoutID, parent, false);
      holder.textView = (TextView) convertView.findViewById(R.id.rule_content);

      convertView.setTag(holder);
      // The text view is also tagged with the holder, so code that gets only the text view can
      // reach its row data.
      holder.textView.setTag(holder);

      return convertView;
    }

    @Override
    public int getCount()
    {
      return filters.size();
    }

    @Override
    public Object getItem(int position)
    {
      return filters.get(position);
    }

    @Override
    public long getItemId(int position)
    {
      // The id is the position, so ids shift when a filter before it is deleted.
      return position;
    }

    public void setSelectedPosition(int position)
    {
      selectedPosition = position;
    }

    @Override
    public int getItemViewType(int position)
    {
      // 0 is enabled and 1 is disabled; these values must stay below getViewTypeCount and match
      // the case in createItemView.
      if (filters.get(position).isEnabled()) return 0;
      return 1;
    }

    @Override
    public int getViewTypeCount()
    {
      // enabled and disabled item layouts
      return 2;
    }

    @Override
    public boolean getSwipEnableByPosition(int position)
    {
      // Every row can be swiped to show the toggle and delete items.
      return true;
    }
  }

  /**
   * Caches a row's text view, position and filter in the row view's tag between binds.
   */
  private static  class ViewHolder
  {
    TextView textView;
    int position;
    AdditionalFilter filter;
  }
}
