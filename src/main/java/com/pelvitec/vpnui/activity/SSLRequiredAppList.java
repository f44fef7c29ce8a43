/*
 * Screen that lists the labels of installed apps needing HTTPS filtering, loaded from the engine
 * off the UI thread, with a button that opens ManageCertificate. The toolbar title and the button
 * text both come from getInstallCertToolbarTitle. onResume refreshes both, so they follow the
 * certificate state after the user comes back.
 */
package com.pelvitec.vpnui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.pelvitec.adclear.R;
import com.pelvitec.asimov.ocengine.common.SSLAppInfo;
import com.pelvitec.vpnui.app.ServiceAPIManager;
import com.pelvitec.vpnui.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed apps whose ads are blocked only with HTTPS filtering, and leads to
 * ManageCertificate to install or remove the certificate it needs.
 */
public class SSLRequiredAppList extends SettingsBaseActivity {
    private ListView listView;
    private Button certButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ssl_required_app_list);
        getToolbar(getInstallCertToolbarTitle(), true);
        listView = (ListView) findViewById(R.id.ssl_app_list);
        certButton = (Button) findViewById(R.id.modifyCertButton);
        certButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SSLRequiredAppList.this, ManageCertificate.class));
            }
        });
        // Fetching the SSL app list calls the engine service, so it runs in the background; the
        // adapter is set on the UI thread in onPostExecute.
        new AsyncTask<Void, Void, List<String>>() {
            @Override
            protected List<String> doInBackground(Void... params) {
                List<String> labels = new ArrayList<String>();
                try {
                    for (SSLAppInfo info : ServiceAPIManager.getInstance().getAllSslApps()) {
                        // appName is the package key used for the check, and appLabel is the name
                        // that is shown.
                        if (Utils.isHTTPSFilteringRequired(info.appName)) {
                            labels.add(info.appLabel);
                        }
                    }
                } catch (Exception e) {
                    // On failure the labels gathered so far are still returned, so the list can be
                    // partial or empty but is never null.
                    LOG.error("Failed to get the apps", e);
                }
                return labels;
            }

            @Override
            protected void onPostExecute(List<String> labels) {
                listView.setAdapter(new ArrayAdapter<String>(SSLRequiredAppList.this, android.R.layout.simple_list_item_1, labels));
            }
        }.execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The certificate may have been installed or removed in ManageCertificate.
        String title = getInstallCertToolbarTitle();
        actionBar.setTitle(title);
        // The button shows the same text as the toolbar title.
        certButton.setText(title);
    }
}
