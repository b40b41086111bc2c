/*
 * Pairs the GL2 surface view with its presenter; both nested types only narrow BaseView and
 * BasePresenter and add no members.
 */
package com.nd.android.screencast.receiver.view.gl2surface;

import com.nd.android.screencast.receiver.view.base.surface.BasePresenter;
import com.nd.android.screencast.receiver.view.base.surface.BaseView;

public class RemoteScreenGL2SurfaceContract {
    interface View extends BaseView<RemoteScreenGL2SurfaceContract.Presenter> {
    }

    public interface Presenter extends BasePresenter {

    }
}
