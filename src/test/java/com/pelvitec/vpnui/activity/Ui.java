/*
 * Acts as the user for screen tests: press a dialog button found by fragment tag, pick an item
 * from a card's overflow menu, and search a view tree by text or by type. The actions idle the
 * main looper after acting, so their effects have run before the test reads any state.
 */
package com.pelvitec.vpnui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.pelvitec.testutil.Screens;

import org.robolectric.shadows.ShadowPopupMenu;

/**
 * What the tests of the screens do as the user: press a dialog's button, find a view by its text
 * or its type.
 */
final class Ui {

    private Ui() {
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the dialog the activity shows under the tag. */
    static void press(Activity activity, String tag, int button) {
        // Idling first lets a pending transaction add the dialog fragment, so findFragmentByTag
        // can see it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the popup menu of a card's header. */
    static void choose(View card, int item) {
        card.findViewById(it.gmariotti.cardslib.library.R.id.card_header_button_overflow).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the menu's listener directly with the item, as a tap on that item would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The child of the group that shows the text, or null. */
    static View showing(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            // Returns only a direct child, even though the text may sit anywhere beneath it.
            if (Screens.find(group.getChildAt(i), text) != null) {
                return group.getChildAt(i);
            }
        }
        return null;
    }

    /** The first view of the type under the root, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // Searches depth-first with children in order; a root that is not a ViewGroup ends the
        // loop at once.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
