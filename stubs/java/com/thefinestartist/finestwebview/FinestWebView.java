package com.thefinestartist.finestwebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for FinestWebView (the library is not served here): its Builder opens a page in
 * FinestWebViewActivity, a web view under a toolbar, styled by the builder's settings.
 */
public final class FinestWebView {

    private FinestWebView() {
    }

    public static class Builder {
        private final Context context;
        private final Intent intent;

        /** Any context: from one that is not an activity the page opens in a new task. */
        public Builder(Context context) {
            this.context = context;
            intent = new Intent(context, FinestWebViewActivity.class);
        }

        public Builder titleDefault(String title) {
            intent.putExtra(FinestWebViewActivity.EXTRA_TITLE, title);
            return this;
        }

        /** Whether the page's own title replaces the default one (default true). */
        public Builder updateTitleFromHtml(boolean update) {
            intent.putExtra(FinestWebViewActivity.EXTRA_UPDATE_TITLE, update);
            return this;
        }

        public Builder statusBarColor(int color) {
            intent.putExtra(FinestWebViewActivity.EXTRA_STATUS_BAR_COLOR, color);
            return this;
        }

        public Builder toolbarColor(int color) {
            intent.putExtra(FinestWebViewActivity.EXTRA_TOOLBAR_COLOR, color);
            return this;
        }

        public Builder titleColor(int color) {
            intent.putExtra(FinestWebViewActivity.EXTRA_TITLE_COLOR, color);
            return this;
        }

        public Builder iconDefaultColor(int color) {
            intent.putExtra(FinestWebViewActivity.EXTRA_ICON_COLOR, color);
            return this;
        }

        /** Whether the toolbar offers its menu (refresh; default true). */
        public Builder showIconMenu(boolean show) {
            intent.putExtra(FinestWebViewActivity.EXTRA_SHOW_MENU, show);
            return this;
        }

        /** Whether the toolbar shows the page's URL under the title (default true). */
        public Builder showUrl(boolean show) {
            intent.putExtra(FinestWebViewActivity.EXTRA_SHOW_URL, show);
            return this;
        }

        public Builder webViewDefaultFontSize(int size) {
            intent.putExtra(FinestWebViewActivity.EXTRA_FONT_SIZE, size);
            return this;
        }

        public void show(String url) {
            intent.putExtra(FinestWebViewActivity.EXTRA_URL, url);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }
}
