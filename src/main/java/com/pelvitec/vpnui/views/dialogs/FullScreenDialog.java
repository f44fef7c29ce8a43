/*
 * Created through newInstance, which stores the title and content in the fragment arguments, so
 * they survive re-creation; onCreateView reads them back into the layout. A close click is logged
 * through AnalyticsLogger with the fragment's tag and then forwarded to the host through
 * getActivityInstance. The dialog never dismisses itself.
 */
package com.pelvitec.vpnui.views.dialogs;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvitec.adclear.R;
import com.pelvitec.util.AnalyticsLogger;

/**
 * Dialog that covers the whole screen: a bar with a close button and the title, above scrolling
 * text. The close button is handed to the host activity, which dismisses the dialog.
 */
public class FullScreenDialog extends BaseDialogFragment<FullScreenDialog.OnDialogFragmentClickListener> {
    /**
     * The host activity must implement this to receive the close click.
     */
    public interface OnDialogFragmentClickListener {
        void onCloseClick(FullScreenDialog dialog);
    }

    public static FullScreenDialog newInstance(String title, String content) {
        FullScreenDialog dialogFragment = new FullScreenDialog();

        Bundle args = new Bundle();
        // These keys must match the getString calls in onCreateView.
        args.putString("title", title);
        args.putString("content", content);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fullscreen theme without a title bar makes the dialog fill the screen, and the layout
        // supplies its own bar.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_full_screen, container, false);
        ((TextView) view.findViewById(R.id.full_screen_title)).setText(getArguments().getString("title"));
        ((TextView) view.findViewById(R.id.full_screen_content)).setText(getArguments().getString("content"));
        view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsLogger.logContentView(mClassname, mClassname, "Close clicked in dialog: " + getTag());
                // Nothing is dismissed here; if the host ignores the call, the dialog stays open.
                getActivityInstance().onCloseClick(FullScreenDialog.this);
            }
        });
        return view;
    }

    public void showFullScreenAllowingStateLoss(FragmentManager fm, String tag) {
        showAllowingStateLoss(fm, tag);
    }
}
