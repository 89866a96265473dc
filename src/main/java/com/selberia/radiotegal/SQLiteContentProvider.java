/*
 * Abstract ContentProvider base that holds a per-thread Boolean for transaction state.
 */
package com.selberia.radiotegal;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionState = new ThreadLocal<Boolean>();

}
