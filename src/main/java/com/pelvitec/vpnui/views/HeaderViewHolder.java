/*
 * Header row of the app list that holds the "block all" switch and its description. updateBlockAll
 * enables and checks the switch from the adapter's state. Turning the switch on may first show a
 * one-time warning dialog. If some apps are block-forbidden, it also shows a dialog listing them,
 * and only then does the adapter block everything. Turning it off unblocks all apps right away.
 * updateListType shows the header controls only for list type 0.
 */
package com.pelvitec.vpnui.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.pelvitec.adclear.R;
import com.pelvitec.vpnui.adapters.AdBlockAppsAdapter;
import com.pelvitec.vpnui.adapters.AppDialogListAdapter;
import com.pelvitec.vpnui.util.DividerItemDecoration;
import com.pelvitec.vpnui.util.SSLApp;
import com.pelvitec.vpnui.util.Z7Prefs;

import java.util.List;

public class HeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Queried for app state and told to block or unblock all apps.
     */
    private final AdBlockAppsAdapter adapter;
    private int listType;
    private TextView description;
    private SwitchCompat blockAllSwitch;
    private View itemView;

    public HeaderViewHolder(final View itemView, final AdBlockAppsAdapter adapter, int listType) {
        super(itemView);

        this.itemView = itemView;
        this.adapter = adapter;
        this.listType = listType;

        description = (TextView) itemView.findViewById(R.id.description);
        blockAllSwitch = (SwitchCompat) itemView.findViewById(R.id.switch_block_all);

        updateBlockAll();

        blockAllSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until the adapter's load task has finished, though the switch
                // itself still shows the flipped position.
                if (adapter.getLoadAppsTask().getStatus() == AsyncTask.Status.FINISHED) {
                    if (blockAllSwitch.isChecked()) {
                        // The warning appears only the first time; the flag is saved at once, so
                        // it counts as shown even if the user answers No.
                        if (!Z7Prefs.getBlockAllDialogShown(itemView.getContext())) {
                            showBlockAllWarning(itemView.getContext());

                            Z7Prefs.setBlockAllDialogShown(itemView.getContext(), true);
                        } else {
                            applyBlockAll(itemView.getContext());
                        }
                    } else {
                        // Unchecking needs no dialog: passing false unblocks all apps at once.
                        adapter.blockAllApps(blockAllSwitch.isChecked());
                    }
                }
            }
        });
        updateDescription();
    }

    /**
     * If any app is block-forbidden, blocking waits until OK is pressed in the list dialog.
     * allAppsUpdated is set once the apps are blocked.
     */
    private void applyBlockAll(Context context) {
        // Blocks using the switch's current state, so it expects the switch to be on; the No
        // button and the cancel paths uncheck it instead of calling here.
        List<SSLApp> forbiddenApps = adapter.getBlockForbiddenApps();
        if (forbiddenApps.size() > 0) {
            showForbiddenAppsDialog(forbiddenApps, context);
        } else {
            adapter.blockAllApps(blockAllSwitch.isChecked());
            adapter.allAppsUpdated = true;
        }
    }

    private void showBlockAllWarning(final Context context) {
        /* Use the Builder class for convenient dialog construction */
        AlertDialog.Builder builder;

        // API 22 and up gets the app's DialogTheme; older versions use the device default light
        // theme.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP_MR1){
            builder = new AlertDialog.Builder(context, R.style.DialogTheme);
        } else {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        }

        // Not cancellable, so the user must pick Yes, which continues to applyBlockAll, or No,
        // which turns the switch back off.
        builder.setIcon(context.getResources().getDrawable(R.drawable.logo))
                .setTitle(context.getString(R.string.warning))
                .setMessage(context.getString(R.string.dialog_select_all_apps_warning))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.dialog_yes_enable), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        applyBlockAll(itemView.getContext());
                    }
                })
                .setNegativeButton(context.getString(R.string.dialog_no_choose), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        blockAllSwitch.setChecked(false);
                    }
                });

        AlertDialog alertDialog = builder.create();

        // The context is cast to Activity, and the dialog is skipped if that activity is
        // finishing.
        if (!((Activity)context).isFinishing()) {
            alertDialog.show();
        }
    }

    private void showForbiddenAppsDialog(List<SSLApp> apps, final Context context) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
        final View v = LayoutInflater.from(context).inflate(R.layout.dialog_block_all_apps, null);

        RecyclerView appsList = (RecyclerView) v.findViewById(R.id.apps_list);

        appsList.setHasFixedSize(false);
        appsList.setLayoutManager(new LinearLayoutManager(context));

        // The divider decoration is built with the application context from FacebookSdk rather
        // than the dialog's context.
        appsList.addItemDecoration(new DividerItemDecoration(FacebookSdk.getApplicationContext()));

        // starting adapter
        AppDialogListAdapter appsListAdapter = new AppDialogListAdapter(apps, context);
        appsList.setAdapter(appsListAdapter);

        builder.setView(v);

        builder.setTitle(context.getString(R.string.the_following_apps_won_t_be_blocked));
        // Only OK applies the blocking. Closing the dialog any other way leaves the apps
        // unchanged and turns the switch back off.
        builder.setPositiveButton(context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Uses the switch state at the moment OK is pressed.
                adapter.blockAllApps(blockAllSwitch.isChecked());
                adapter.allAppsUpdated = true;
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                blockAllSwitch.setChecked(false);
            }
        });

        builder.create().show();
    }

    /**
     * The switch is enabled only when checkAllBypassed() returns true, and it then mirrors
     * checkAllBlocked(). When disabled it is forced off. Nothing changes if there is no adapter.
     */
    public void updateBlockAll() {
        if (adapter != null) {
            boolean canSelectAll = adapter.checkAllBypassed();

            blockAllSwitch.setEnabled(canSelectAll);

            if (canSelectAll) {
                blockAllSwitch.setChecked(adapter.checkAllBlocked());
            } else {
                blockAllSwitch.setChecked(false);
            }
        }
    }

    /**
     * Type 0 shows the header's inner view and refreshes its text; any other type hides it without
     * clearing the description.
     */
    public void updateListType(int listType) {
        this.listType = listType;
        if (this.listType != 0) {
            itemView.findViewById(R.id.app_management_header_inner_view).setVisibility(View.GONE);
        } else {
            itemView.findViewById(R.id.app_management_header_inner_view).setVisibility(View.VISIBLE);
        }
        updateDescription();
    }

    /**
     * Only list type 0 gets the text and a visible switch; other types leave both as they were.
     */
    private void updateDescription() {
        if (description != null && listType == 0) {
            description.setText(R.string.block_all_apps_on_this_list);
            blockAllSwitch.setVisibility(View.VISIBLE);
        }
    }
}
