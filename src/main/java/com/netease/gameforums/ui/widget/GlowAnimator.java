/*
 * Gives a view a round radial-gradient background and then loops the view's alpha between two
 * values forever. animate waits until the view has been laid out with a non-zero size. It then
 * builds a GlowDrawable sized to the view's width and starts an ObjectAnimator that reverses every
 * period. The fluent setters only take effect if they are called before animate, and stop cancels
 * the running loop.
 */
package com.netease.gameforums.ui.widget;

import android.view.View;
import android.view.animation.Interpolator;

import com.netease.gameforums.util.TimeUtils;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class GlowAnimator{
	protected long      mGradientBaseColor = -241L;
	protected double    mGradientInitAlpha = 0.7f;
	protected double    mGradientInnerRadiusRatio = 0.8;
	  
	protected double    mGlowAlpha1 = 0.4;
	/**
	 * Stays 0 unless setGlowAlphas is called, so by default the alpha runs between 0.9 and 0.
	 */
	protected double    mGlowAlpha2 ;  // The other alpha value used in animation.
	protected long      mPeriod;
	protected ObjectAnimator mAni;

	public GlowAnimator(){
		mGlowAlpha1 = 0.9;
		mPeriod = 1600;			// default 1.6 seconds
	}
	
	public void stop(){
		if(mAni != null){
			mAni.cancel();
			mAni = null;
		}
	}
	
	public void animate(final View glowView){
		new TimeUtils.WaitTill(10, 10*1000){
			@Override
			public boolean checkIfDone() {
				return glowView != null
					&& glowView.getWidth() != 0
					&& glowView.getHeight() != 0;
			}

			@Override
			public void onDone() {
				if(glowView != null){
					final int size = glowView.getWidth();

					final GlowDrawable drawable = GlowDrawable.getInst(size).setGradient(
							(int) mGradientBaseColor, mGradientInitAlpha, mGradientInnerRadiusRatio, null);

					glowView.setBackgroundDrawable(drawable);
					
					// now animate around [mGlowAlpha1, mGlowAlpha2] to simulate glow effect
					stop();
					mAni = ObjectAnimator.ofFloat(glowView, "alpha", new float[]{(float) mGlowAlpha1, (float) mGlowAlpha2}); 
					mAni.setDuration(mPeriod); 
					mAni.setInterpolator(new GlowAnimation());
					mAni.setRepeatMode(ValueAnimator.REVERSE); 
					mAni.setRepeatCount(ValueAnimator.INFINITE); 
					mAni.start();
				}
			}
			
		};
		
	}
	
	public GlowAnimator setGradientBaseColor(long rgb){
		// Setting the top byte keeps the stored colour opaque; GlowDrawable clears that byte again
		// and applies its own alpha.
		mGradientBaseColor = rgb | 0xFF000000; // force opaque alpha
		return this;
	}
	public GlowAnimator setInitalAlpha(double alpha){
		mGradientInitAlpha = alpha;
		return this;
	}
	public GlowAnimator setGradientInnerRadiusRatio(double ratio){
		mGradientInnerRadiusRatio = ratio;
		return this;
	}
	public GlowAnimator setGlowAlphas(double alpha1, double alpha2){
		mGlowAlpha1 = alpha1;
		mGlowAlpha2 = alpha2;
		return this;
	}
	public GlowAnimator setAnimationPeriod(long t){
		mPeriod = t;
		return this;
	}
	

	public static final class GlowAnimation implements Interpolator{
		public GlowAnimation(){
		}
		public float getInterpolation(float input) {
			// Cosine ease-in-out: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with zero slope at both ends
			// so each reversal is smooth.
			return (float) ((1.0-Math.cos(input*Math.PI))/2.0);
		}
		
	}
	

}
