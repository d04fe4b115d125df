/*
 * Abstract ContentProvider base that keeps one per-thread Boolean, inTransaction.
 */
package com.evronor.hiphop;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
