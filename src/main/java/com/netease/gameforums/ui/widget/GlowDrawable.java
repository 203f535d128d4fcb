package com.netease.gameforums.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 *  A drawable with radiation-like gradient color
 *  
 *  Note: it is just an approximation of glow effect. 
 *        width and height must be the same (deformed ellipse will make trouble.)
 *        @see RadialGradient
 */
public class GlowDrawable extends ShapeDrawable{
	
	public static GlowDrawable getInst(int size){
		final OvalShape  shape= new OvalShape();
		shape.resize(size, size);
		
		return new GlowDrawable(size, shape);
	}
	private GlowDrawable(int size,OvalShape shape){
		super(shape);
		mSize = size;
		 	
		setDefaultGradient();
	}
	

	private RadialGradient mGradient;
	private int            mSize;
	public GlowDrawable setGradient(float xRatio, float yRatio, float radRatio, int[] colors, float[] pos, Shader.TileMode mode){

		
		mGradient = new RadialGradient(mSize*xRatio, mSize*yRatio, mSize*radRatio, colors, pos, mode);
		
		updateShader(mGradient);		// apply the gradient to the paint
		
		return this;
	}
	
	private GlowDrawable setDefaultGradient(){
		final int[]  color_arr = {-0x7f7f80, 0x80808080, 0x808080};
		final float[] pos_arr = {0, 0.8f, 1};
		setGradient(0.5f, 0.5f, 0.45f, color_arr, pos_arr, Shader.TileMode.CLAMP);
		invalidateSelf();
		return this;
	}
	
	public static interface GradientInterpolator{
		public float interpolate(double t); // map [0,1] to alpha. f(0)=1, f(1)=0
	}
	public GlowDrawable setGradient(int rgb, double alpha, double rRing, 
			GradientInterpolator intp){
		// 0 <= alpha <=1
		// 0 <= rRing <=1
		
		final int rgbClean = rgb & 0x00FFFFFF; // clear alpha

		
		final int N = 20;
		final int[]   colors = new int[N];
		final float[] pos = new float[N];
		
		colors[0] = rgbClean | 0xFF000000;
		pos[0] = 0;
		if(intp == null){
			intp = new GradientInterpolator(){
				@Override
				public float interpolate(double t) {
					return (float) ((1.0+Math.cos(Math.PI*t))/2.0);
				}
			};
		}
		for(int i=1;i<N;i++){
			final double r = 1.0*(i-1)/(N-2); // 0 to 1
			final long alphaI = (long) (0xFF*(alpha*intp.interpolate(r)));
			colors[i] = (int) ((alphaI<<24) | rgbClean);
			
			pos[i] = (float) Math.min(1.0f, rRing + (1-rRing)*i/(N-1));
		}
	
		return setGradient(0.5f, 0.5f, 0.5f, colors, pos, Shader.TileMode.CLAMP);
	}

	

	
	/**
	 * Update shader according to current design
	 */
	private void updateShader(RadialGradient GRADIENT){
			final Paint paint = getPaint();
			paint.setShader(GRADIENT);
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
	}
}
