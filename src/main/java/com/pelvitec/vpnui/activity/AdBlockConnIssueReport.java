/*
 * Starts a connection-issue report that attaches diagnostic files and opens an Instabug new-bug
 * screen, showing a progress dialog meanwhile. report runs a ReportTask on a pool thread unless
 * the previous task is still running; that task reference is static, so the check spans instances.
 * The task shows the dialog first, prepares the attachment in the background, then calls the
 * FeedbackActivity helpers and Instabug on the main thread before dismissing the dialog. onDestory
 * dismisses any dialog left open.
 */
package com.pelvitec.vpnui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationMode;
import com.pelvitec.adclear.R;
import com.pelvitec.client.core.Z7Shared;
import com.pelvitec.util.Logger;
import com.pelvitec.vpnui.util.FeedbackHelper;

public class AdBlockConnIssueReport {
    private final static Logger log = Logger.getLogger(AdBlockConnIssueReport.class);
    public static final String PERMISSION_EXPLAIN_DIALOG_TAG = "conn_permission_Explain";
    private Activity activity;
    private ProgressDialog progressDialog;
    /**
     * Static, so a report started from one instance blocks a new one from any other until it
     * finishes or is cancelled.
     */
    private static ReportTask reportTask;

    public AdBlockConnIssueReport(Activity activity) {
        this.activity = activity;
    }

    public void report(boolean forceRequest) {
        if (Logger.isDebug())
            log.debug("Report, forceRequest:" + forceRequest);

        // Only a task that is running and not cancelled blocks; a finished or cancelled task is
        // replaced by a new one.
        if (reportTask != null && reportTask.getStatus() == AsyncTask.Status.RUNNING && !reportTask.isCancelled()) {
            Toast.makeText(
                    Z7Shared.context,
                    Z7Shared.context.getString(R.string.conn_issue_report_processing),
                    Toast.LENGTH_LONG).show();
            log.debug("Report is processing, ignore it, " + reportTask.getStatus());
            return;
        }

        reportTask = new ReportTask(activity);

        reportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onDestory() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private class ReportTask extends AsyncTask<Void, Void, String> {

        private Context context;

        ReportTask(Context ctx) {
            this.context = ctx;
        }

        @Override
        protected void onPreExecute() {
            log.finetrace("onPreExecute...");
            // An existing dialog is reused; since it cannot be cancelled by touch or back, the
            // Cancel button is the user's only way to stop the task.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(context);
                progressDialog.setMessage(context.getString(com.pelvitec.util.R.string.conn_issue_report_msg));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        activity.getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int whichButton) {
                                // cancel(true) can interrupt the background sleep; a cancelled
                                // AsyncTask gets onCancelled instead of onPostExecute.
                                reportTask.cancel(true);
                            }
                        });
            }
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            if (Logger.isDebug())
                log.debug("Start to dump network state...");
            String reportBody = activity.getString(R.string.conn_issue_report_mail_body);

            FeedbackHelper.addAttachmentFileForInstbug(activity, true);
            try {
                // Short pause after preparing the attachment; any exception, including an
                // interrupt from cancel, is ignored.
                Thread.sleep(100);
            } catch (Exception ex) {
            }

            return reportBody;
        }

        protected void onPostExecute(String reportBody) {
            log.finetrace("onPostExecute...");
            FeedbackActivity.forceUploadDebugLogs();

            FeedbackActivity.addAdvanceProtectionInfo();
            // If Instabug fails, the attachments are cleared and a toast is shown; the progress
            // dialog is dismissed either way.
            try {
                Instabug.invoke(InstabugInvocationMode.NEW_BUG);
            } catch (Exception ex) {
                log.error("Failed to invoke instabug", ex);
                Instabug.clearFileAttachment();
                Toast.makeText(Z7Shared.context, Z7Shared.context.getString(R.string.instabug_error),
                        Toast.LENGTH_LONG).show();
            }

            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }
}
