/*
 * Base for sources that deliver data to the IOnGetData listener set in the constructor, driven
 * through init(), setPostId(), start() and stop().
 */
package com.zenvatix.vkkast;

import com.zenvatix.vkkast.models.IOnGetData;

public abstract class DataProvider {

    protected IOnGetData onDataListener;

    public DataProvider(IOnGetData onDataListener) {
        this.onDataListener = onDataListener;
    }

    public abstract void init();

    public abstract void setPostId(long post);

    public abstract void start();

    public abstract void stop();
}
