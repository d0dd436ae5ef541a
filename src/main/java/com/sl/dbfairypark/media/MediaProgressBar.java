/*
 * A loading indicator that fills its parent and shows a 100dp square image centred in it, with an
 * animation loaded from resources. All three constructors call the same init, so the indicator
 * looks the same whether it is built in code or inflated from XML.
 */
package com.sl.dbfairypark.media;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sl.dbfairypark.R;
import com.sl.dbfairypark.util.DisplayUtil;

/**
 * 媒体加载等待动画
 */
public class MediaProgressBar extends RelativeLayout{

	public MediaProgressBar(Context context) {
		super(context);
		init(context);
	}
	public MediaProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MediaProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context){
		// Asks to fill the parent, but a parent that adds this view with its own layout params
		// replaces these.
		this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout container = new LinearLayout(context);
		// Centres the vertical container, and so the image, inside this layout.
		layoutParams.addRule(CENTER_IN_PARENT);
		container.setLayoutParams(layoutParams);
		container.setOrientation(LinearLayout.VERTICAL);
		this.addView(container);

		// Converts 100dp to pixels for this screen so the image is the same physical size on
		// different densities.
		LinearLayout.LayoutParams progressBarParams = new LinearLayout.LayoutParams(DisplayUtil.dip2px(context, 100),DisplayUtil.dip2px(context, 100));
		ImageView progressBar = new ImageView(context);
		progressBar.setScaleType(ImageView.ScaleType.FIT_XY);
		progressBar.setLayoutParams(progressBarParams);
		progressBar.setImageResource(R.drawable.loading);
		container.addView(progressBar);
		// 加载动画
		AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, R.anim.loading);
		progressBar.setAnimation(animationSet);
		// setAnimation only attaches the animation; start marks it started so it plays when the
		// view is next drawn.
		animationSet.start();
	}
}
