/*
 * Lets a presenter attach itself to its view of type T.
 */
package com.nd.android.screencast.receiver.view.base.surface;

public interface BaseView<T> {
    void setPresenter(T presenter);
}
