/*
 * Draws a game object as a main sprite plus an optional base sprite, both centred on the screen
 * point X, Y and each rotated about it by its own angle. setDrawable loads the sprites and caches
 * their intrinsic sizes, and must run before draw shows anything. setPosition turns a grid cell
 * plus an offset into that screen point using the GameEngine scale values. The state field holds
 * one of the four lifecycle constants, and draw skips the object once it is DONE.
 */
package com.renvetec.android.armytd;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public class Mob {
	protected float X;
	protected float Y;
	protected float rotation;
	protected float bRotation;
	protected int state;
	
	public static final int WAITING = 0;
	public static final int ALIVE = 1;
	public static final int DEAD = 2;
	public static final int DONE = 3;
	
	private Drawable mDrawable;
	private Drawable mBase;
	private double baseOffsetX;
	private double baseOffsetY;
	private int bWidth;
	private int bHeight;
	
	private boolean bAbove;

	protected GameEngine gE;

	protected int dWidth;
	protected int dHeight;
	
	public Mob(GameEngine g) {
		gE = g;
		bAbove = false;
	}
	
	public void draw(Canvas c) {
		if (state != DONE && mDrawable != null) {
        	// bAbove sets the paint order: false paints the base first, so the main sprite covers
        	// it.
        	if (!bAbove)
        		drawBase(c);
	        
			// The main sprite is shifted from the centre by fractions of its own size: with
			// baseOffsetY of -0.25 and dHeight 40, it moves up 10 pixels.
			int top = (int)(Y + (baseOffsetY * dHeight) - dHeight / 2);
	        int left = (int)(X + (baseOffsetX * dWidth) - dWidth / 2);
	        c.save();
	        c.rotate(rotation, X, Y);
	        mDrawable.setBounds(left, top, dWidth + left, dHeight + top);
	        mDrawable.draw(c);
	        c.restore();
	        
	        if (bAbove)
	        	drawBase(c);
		}
	}
	
	private void drawBase(Canvas c) {	
		if (mBase != null) {
			int top = (int)(Y - bHeight / 2);
	        int left = (int)(X - bWidth / 2);
	        c.save();
	        c.rotate(bRotation, X, Y);
	        mBase.setBounds(left, top, bWidth + left, bHeight + top);
	        mBase.draw(c);
	        c.restore();
		}
	}
	
	protected void setDrawable(Drawable top, Drawable bottom, double bX, double bY, boolean above) {
		mDrawable = top;
		mBase = bottom;
		baseOffsetX = bX;
		baseOffsetY = bY;
		bAbove = above;
		
		dHeight = top.getIntrinsicHeight();
        dWidth = top.getIntrinsicWidth();
        
        if (mBase != null) {
	        bHeight = bottom.getIntrinsicHeight();
	        bWidth = bottom.getIntrinsicWidth();
        }
	}
	
	protected void setDrawable(Drawable top, Drawable bottom, double bX, double bY) {
		setDrawable(top, bottom, bX, bY, false);
	}
	
	protected void setDrawable(Drawable d) {
		setDrawable(d, null, 0, 0, false);
	}
	
	public void setPosition(int rX, int rY, int tX, int tY) {
        X = gE.xOffset + (int)(tX * gE.gridMultX + rX * gE.gridSizeX);
        // Screen Y counts down from the bottom of the grid, so a larger tY or rY gives a smaller
        // Y.
        Y = gE.yOffset + (int)(GameEngine.GRID_HEIGHT * gE.gridSizeY - gE.gridMultY * tY - rY * gE.gridSizeY);
	}
	
	public void setRotation(float r) {
		rotation = r;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(int s) {
		state = s;
	}
}
