/*
 * Launches the JS component registered as "hulizhushou"; the delegate is overridden only so that
 * its root view is a MainView built on the delegate's context, not the stock ReactRootView.
 */
package com.dratalin.hulizhushou;

import android.os.Bundle;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "hulizhushou";
    }

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new ReactActivityDelegate(this, getMainComponentName()) {
            @Override
            protected ReactRootView createRootView(Bundle initialProps) {
                return new MainView(getContext());
            }
        };
    }
}
