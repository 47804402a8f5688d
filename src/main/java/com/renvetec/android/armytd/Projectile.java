/*
 * Moves a shot from a tower toward its Target once per tick and applies its damage, drawing it
 * only while ALIVE. setType picks the sprite and speed and resets the state to WAITING, so the
 * state must be set to ALIVE elsewhere before move does anything. Bullets and missiles advance
 * step by step until they hit, and missiles then show an explosion that follows the target. Lasers
 * stay a beam stretched from the launch point to the target.
 */
package com.renvetec.android.armytd;

import android.graphics.Canvas;

public class Projectile extends Mob {
	private long speed;
	private long duration;
	private double damage;
	private int type;
	private int exploding;
	
	private Target target;
	
	private float myX;
	private float myY;
	
	public static final int EXPLODE_DURATION = 11;
	private static final long BILLION = 1000000000;
	
	public static final int BULLET = 0;
	public static final int MISSILE = 1;
	public static final int RED_LASER = 2;
	public static final int GREEN_LASER = 3;
	public static final int BLUE_LASER = 4;
	
	public Projectile(GameEngine g) {
		super(g);
		exploding = 0;
		duration = 0;
		state = WAITING;
	}
	
	@Override
	public void draw(Canvas c) {
		//Offset rotation while drawing
		if (state == ALIVE) {
			// move stores rotation as 90 plus the heading, so taking 90 off here draws the sprite
			// at the heading itself; the value is restored afterwards.
			rotation = rotation - 90;
			super.draw(c);
			rotation = rotation + 90;
		}
	}
	
	public void move(long timeDiff) {
		if (state == ALIVE) {
			//Explosion animation
			if (exploding > 1) {
				// exploding counts down from 11: the calls at 11 through 2 show the explosion for
				// ten ticks, and the call at 1 ends the shot.
				if (exploding == EXPLODE_DURATION)
					setDrawable(gE.res.getDrawable(R.drawable.missile_explosion));
				X = target.X;
				Y = target.Y;
				exploding--;
			} else { //exploding <= 1
				if (exploding == 1) {
					state = DONE;
					exploding = 0;
				} else {
					//Check if target is dead
					if (target.state != Target.ALIVE) {
						state = DONE;
						duration = 0;
						exploding = 0;
						return;
					}
					
					//Use a different movement method for lasers
					if (type == RED_LASER || type == GREEN_LASER || type == BLUE_LASER) {
						
						//laser turns off after certain duration
						if (duration == 0)
							duration = (long) (0.2 * BILLION);
						// Zero marks a beam not yet started, which is why the first tick loads 0.2
						// s in nanoseconds; damage lands once, when the countdown passes below
						// zero.
						duration -= timeDiff;
						if (duration < 0) {
							state = DONE;
							duration = 0;
							target.takeDamage(damage);
						}
						
						//Adjust rotation and size so laser points from tower to target
						double deltaX = target.X - myX;
						double deltaY = target.Y - myY;
						if (deltaX != 0 || deltaY != 0) {
							double R = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
							float deltaAngle = (float)(360 * Math.atan2(deltaY, deltaX) / (2 * Math.PI));
							rotation = 90 + deltaAngle;
							X = myX + (float)(deltaX / 2);
							Y = myY + (float)(deltaY / 2);
							dWidth = (int) R;
						}
					} else {
						//Calculate distance to target
						double deltaX = target.X - X;
						double deltaY = target.Y - Y;
						double R = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
						
						//Adjust rotation to point towards target
						float deltaAngle = (float)(360 * Math.atan2(deltaY, deltaX) / (2 * Math.PI));
						rotation = 90 + deltaAngle;
						
						//Check if projectile hits target
						double distance = (double)(gE.speedMult * timeDiff) / speed;
						if (gE.gridSizeX * distance > R - target.dWidth / 2) {
							//damage target
							target.takeDamage(damage);
							
							//explode
							if (type == MISSILE)
								exploding = EXPLODE_DURATION;
							else
								state = DONE;
						} else {
							//Adjust X and Y to keep moving towards the target
							double angle = rotation * (Math.PI / 180);
							
							// Since rotation is 90 plus the heading, sin yields cos(heading) and
							// minus cos yields sin(heading), moving the shot straight at the
							// target.
							X += Math.round(Math.sin(angle) * distance * gE.gridSizeX);
							Y -= Math.round(Math.cos(angle) * distance * gE.gridSizeY);
						}
					}
				}
			}
		}
	}
	
	public void setType(int t) {
		type = t;
		switch (type) {
		case RED_LASER:
			setDrawable(gE.res.getDrawable(R.drawable.laserbeam));
			setSpeed(0);
			break;
		case GREEN_LASER:
			setDrawable(gE.res.getDrawable(R.drawable.laserbeam2));
			setSpeed(0);
			break;
		case BLUE_LASER:
			setDrawable(gE.res.getDrawable(R.drawable.laserbeam3));
			setSpeed(0);
			break;
		case MISSILE:
			setDrawable(gE.res.getDrawable(R.drawable.missile));
			setSpeed(6);
			break;
		default:
			setDrawable(gE.res.getDrawable(R.drawable.bullet));
			setSpeed(150);
		}
		state = WAITING;
	}
	
	public void setPosition(float newX, float newY) {
		X = newX;
		Y = newY;
		// myX and myY keep the launch point, the fixed end of a laser beam.
		myX = newX;
		myY = newY;
	}
	
	public void setTarget(Target t) {
		target = t;
		exploding = 0;
	}
	
	public void setDamage(double d) {
		damage = d;
	}
	
	public void setSpeed(double s) {
		// Dividing by zero in floating point gives infinity, which the cast turns into
		// Long.MAX_VALUE, so setSpeed(0) for lasers leaves speed unused but valid.
		speed = (long) (BILLION / s);
	}
	
	@Override
	public void setRotation(float newRotation) {
		rotation = newRotation;
	}
}
