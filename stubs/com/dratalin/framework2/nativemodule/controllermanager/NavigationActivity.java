package com.dratalin.framework2.nativemodule.controllermanager;

import android.app.Activity;

/*
 * Stand-in for the maker's old framework (navigation controller), which is not served: only the members this app calls.
 */
public class NavigationActivity extends Activity {
    /** The activity on screen, which SDKs that need one are handed. */
    public static Activity shareActivity;
}
