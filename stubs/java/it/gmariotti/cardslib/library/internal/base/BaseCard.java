/*
 * Keeps only the context, id and title, each null until set.
 */
package it.gmariotti.cardslib.library.internal.base;

import android.content.Context;

/**
 * Stand-in for cardslib's BaseCard (the cardslib library is not served here): the context, id
 * and title that every card has.
 */
public abstract class BaseCard {
    private final Context context;
    private String id;
    private String title;

    protected BaseCard(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
