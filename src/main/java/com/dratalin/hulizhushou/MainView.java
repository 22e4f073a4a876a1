/*
 * React Native root view that sets the splash image as its background in each of its three
 * constructors, so the splash shows beneath whatever React content is attached.
 */
package com.dratalin.hulizhushou;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.facebook.react.ReactRootView;

public class MainView extends ReactRootView{

  public MainView(Context context) {
    super(context);
    Log.d(MainView.class.getSimpleName(), "constructor main view");
    setDefaultBackground();
  }

  public MainView(Context context,AttributeSet attrs){
    super(context,attrs);
    setDefaultBackground();
  }

  public MainView(Context context,AttributeSet attrs, int defStyle){
    super(context,attrs,defStyle);
    setDefaultBackground();
  }

  /**
   * Runs last in every constructor, after the superclass has finished setting up the view.
   */
  private void setDefaultBackground(){
    this.setBackgroundResource(R.mipmap.splash_image);
  }



}
