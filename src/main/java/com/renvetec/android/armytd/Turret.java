/*
 * Runs a player-placed tower that picks the in-range enemy closest to the end of its route, turns
 * toward it and deals damage at a fixed interval. setType and setLevel set damage, range, firing
 * interval and sprite. While WAITING, the tower is a placement preview that shows its range
 * circle; activate claims its grid cell and sets ALIVE. Each fire call picks a target, counts the
 * whole intervals elapsed since lastFire and applies all of those shots at once. Machine guns and
 * cannons hit directly, while lasers and missiles launch projectiles from the engine's shared
 * pool. Upgrade multipliers come from tables indexed by the engine's turretUpgradeA value (damage)
 * and turretUpgradeB value (range, speed or air damage) for each turret type.
 */
package com.renvetec.android.armytd;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Player tower. WAITING is the placement preview, which shows the range circle and never fires.
 * activate sets ALIVE.
 */
public class Turret extends Mob {
	public static final int NO_TURRET_TYPES = 5;
	public static final int MACHINEGUN = 0;
	public static final int CANNON = 1;
	public static final int MISSILE = 2;
	public static final int LASER = 3;
	public static final int INTEREST = 4;
	/**
	 * Each multiplier table is followed by a cost array of the same length. Index 0 is the base
	 * multiplier of 1 at cost 0. Damage tables have 7 entries and are indexed by turretUpgradeA;
	 * range, speed and air-damage tables have 5 entries and are indexed by turretUpgradeB.
	 */
	public static final float[] machinegunDmgUpgrade = { 1f, 1.25f, 1.5f, 2, 4, 6, 8 };
	public static final int[] machinegunDmgCost = { 0, 20, 60, 200, 400, 600, 1000 };
	public static final float[] machinegunRangeUpgrade = { 1f, 1.2f, 1.5f, 1.75f, 2 };
	public static final int[] machinegunRangeCost = { 0, 20, 50, 100, 200 };
	//$20, $60, $200, $400, $600, $1000
	public static final float[] cannonDmgUpgrade = { 1f, 1.25f, 1.5f, 2, 4, 6, 8 };
	public static final int[] cannonDmgCost = { 0, 20, 60, 200, 400, 600, 1000 };
	public static final float[] cannonSpeedUpgrade = { 1f, 1.1f, 1.2f, 1.3f, 1.4f };
	public static final int[] cannonSpeedCost = { 0, 20, 50, 100, 200 };
	
	public static final float[] missileDmgUpgrade = { 1f, 1.25f, 1.5f, 2, 4, 6, 8 };
	public static final int[] missileDmgCost = { 0, 20, 60, 200, 400, 600, 1000 };
	public static final float[] missileAirDmgUpgrade = { 1f, 2, 4, 8, 16 };
	public static final int[] missileAirDmgCost = { 0, 20, 50, 100, 200 };
	
	public static final float[] laserDmgUpgrade = { 1f, 1.25f, 1.5f, 2, 4, 6, 8 };
	public static final int[] laserDmgCost = { 0, 20, 60, 200, 400, 600, 1000 };
	public static final float[] laserSpeedUpgrade = { 1f, 1.1f, 1.2f, 1.3f, 1.4f };
	public static final int[] laserSpeedCost = { 0, 20, 50, 100, 200 };
	
	private Paint pCircle;
	
	protected int gX;
	protected int gY;
	private Target target;
	public int type;
	protected int level;
	protected int range;
	/**
	 * Base firing interval in gameTime units, before calcSpeed applies any speed upgrade.
	 */
	private long speed;
	/**
	 * gameTime that the shot count is measured from. Setting it to gameTime minus one interval
	 * makes a shot due on the next fire call.
	 */
	protected long lastFire;
	private double damage;
	
	private static final long BILLION = 1000000000;
	
	public Turret(GameEngine engine) {
		super(engine);
		pCircle = new Paint();
		pCircle.setAntiAlias(true);
		pCircle.setARGB(100, 255, 0, 0);
	}
	
	public void setType(int t) {
		type = t;
		setLevel(1);
		state = WAITING;
		// Backdating lastFire by one interval lets the turret fire as soon as it is active and has
		// a target.
		lastFire = gE.gameTime - calcSpeed();
	}
	@Override
	public void draw(Canvas c) {
		int r = range;
		// Only machine guns have a range upgrade, so the preview circle matches the range that
		// findTarget actually uses.
		if(type == Turret.MACHINEGUN)
			r *= machinegunRangeUpgrade[gE.mTNT.turretUpgradeB[Turret.MACHINEGUN]];
		if(state == WAITING)
			c.drawCircle(X, Y, r, pCircle);
		super.draw(c);
	}
	
	public void rotate(long dtime) {
		if(state == ALIVE && target != null) {
			// atan2 gives the direction to the target in degrees, and adding 90 aligns it with the
			// sprite's rotation.
			float destRotation = 90f + (float)(Math.atan2(Y - target.Y, X - target.X) * 360 / (Math.PI * 2)); // +90 to fix offset
			float turn = Math.abs(rotation - destRotation);
			// The absolute gap is folded into the range from -180 to 180 so that the shorter way
			// round is measured.
			if(turn > 180) turn = turn - 360;
			if(turn < -180) turn = turn + 360;
			// Gaps above 60 degrees are scaled by dtime so the turret turns gradually. Smaller
			// gaps are not scaled and are closed in one step.
			if(turn > 60 && turn < 300) { // turn gradually while far off the target
				if (turn > 120 && turn < 240) { // delay firing while facing away
					// While the target is more than 120 degrees off, lastFire moves forward by
					// dtime, which holds back the next shot.
					lastFire += dtime;
					// At speedMult 1, a 150-degree gap with a dtime of 20,000,000 turns 150 × 0.2
					// / 2 = 15 degrees. At speedMult 2 the same gap turns 30 degrees.
					if(gE.speedMult == 1) turn = turn * (dtime/100000000f)/2f;
					if(gE.speedMult == 2) turn = turn * (dtime/100000000f);
				} else {
					// Between 60 and 120 degrees, speedMult 1 turns a 90-degree gap by 18 degrees
					// for a dtime of 20,000,000. At speedMult 2 the full gap is turned at once.
					if(gE.speedMult == 1) turn = turn * (dtime/100000000f);
				}
			}
			// The sign of the raw difference picks the direction of the turn. Afterwards the
			// rotation is wrapped back into the range 0 to 359.
			if(rotation - destRotation > 0) {
				rotation -= turn;
			} else {
				rotation += turn;
			}
			if(rotation > 359) rotation -= 360;
			if(rotation < 0) rotation += 360;
		} 
		//consider adding idle "look for targets" movement
	}
	
	public void fire() {
		if(state == ALIVE) {
			// Restores the idle sprite on every call, so a firing sprite set by flash shows only
			// until the next fire call.
			unflash();
			findTarget();
			// If there is no target, or if rotation has pushed lastFire past the current time,
			// lastFire is reset so one shot is due again.
			if(target == null || lastFire > gE.gameTime) {
				lastFire = gE.gameTime - calcSpeed();
			} else if((gE.gameTime - lastFire) >= calcSpeed()) {
				// Several missed intervals are fired together. For example, an interval of
				// 200,000,000 and an elapsed 450,000,000 give 2 shots, and lastFire advances by
				// 400,000,000, keeping 50,000,000 of credit.
				int noShots = (int)((gE.gameTime - lastFire) / calcSpeed());
				lastFire += noShots * calcSpeed();
				switch(type) {
				case MACHINEGUN:
					// Machine guns do 2.5 times damage to motorcycles.
					if(target.type == Target.MOTORCYCLE) {
						target.takeDamage((damage * noShots) * 2.5 * machinegunDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.MACHINEGUN]]);
					} else {
						target.takeDamage((damage * noShots) * (machinegunDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.MACHINEGUN]]));
					}
					flash();
					gE.sendMessage(GameEngine.DO_SOUND, "" + gE.mTNT.machinegunSound);
					break;
				case CANNON:
					// Cannons do 1.5 times damage to tanks and 0.57 times damage to helicopters.
					if(target.type == Target.TANK) {
						target.takeDamage((damage * noShots) * 1.5 * cannonDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.CANNON]]);
					} else if(target.type == Target.HELI) {
						target.takeDamage((damage * noShots) * 0.57 * cannonDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.CANNON]]);
					} else {
						target.takeDamage((damage * noShots) * cannonDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.CANNON]]);
					}
					flash();
					gE.sendMessage(GameEngine.DO_SOUND, "" + gE.mTNT.cannonSound);
					break;
				default:
					int pType;
					Projectile projectile = null;
					// Reuses the first projectile not ALIVE. Otherwise it takes the slot at
					// projCount and creates the projectile only if that slot is empty. The array
					// must be longer than projCount.
					for(int i = 0; i < gE.projCount; i++) {
						if(gE.projectiles[i].state != ALIVE) {
							projectile = gE.projectiles[i];
							break;
						}
					}
					if(projectile == null) {
						if(gE.projectiles[gE.projCount] == null) {
							gE.projectiles[gE.projCount] = new Projectile(gE);
						}
						projectile = gE.projectiles[gE.projCount];
						gE.projCount++;
					}
					projectile.setTarget(target);
					switch(type) {
					case LASER:
						projectile.setDamage( (damage * noShots) * laserDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.LASER]] ); 
						gE.sendMessage(GameEngine.DO_SOUND, "" + gE.mTNT.laserSound);
						// The laser projectile type follows level: level 1 gives red, 2 gives green and
						// 3 gives blue.
						switch(level) {
						case 2:
							pType = Projectile.GREEN_LASER;
							break;
						case 3: 
							pType = Projectile.BLUE_LASER;
							break;
						default:
							pType = Projectile.RED_LASER;
							break;
						}
						break;
					default:
						// Missiles against helicopters use 3.6 times base damage with the air
						// upgrade from turretUpgradeB. Other targets use the damage upgrade from
						// turretUpgradeA.
						if(target.type == Target.HELI) {
							projectile.setDamage( (damage * noShots) * 3.6 * missileAirDmgUpgrade[gE.mTNT.turretUpgradeB[Turret.MISSILE]] );
						} else {
							projectile.setDamage( (damage * noShots) * missileDmgUpgrade[gE.mTNT.turretUpgradeA[Turret.MISSILE]] );
						}
						pType = Projectile.MISSILE;
						gE.sendMessage(GameEngine.DO_SOUND, "" + gE.mTNT.missileSound);
						break;
					}
					// Position, type and damage are all set before the projectile is marked ALIVE.
					projectile.setPosition(X, Y);
					projectile.setType(pType);
					projectile.setState(ALIVE);
					projectile.move(1);
					break;
				}
			}
		}
	}
	
	/**
	 * Sets the pixel position directly without changing the grid cell stored in gX and gY.
	 */
	public void setAbsolute(float x, float y) {
		X = x;
		Y = y;
	}

	public void setPosition(int x, int y) {
		super.setPosition(x, y, 15, 15);
		// The grid cell is kept so that activate can mark it as occupied.
		gX = x;
		gY = y;
	}
	
	public void activate() {
		gE.occupy(this, gX, gY);
		state = ALIVE;
	}
	
	/**
	 * Clears the target and rotation and makes a shot due again, as setType does.
	 */
	public void reset() {
		target = null;
		rotation = 0;
		lastFire = gE.gameTime - calcSpeed();
	}
	
	public void flash() {
		// Only machine guns and cannons have firing sprites, and only levels 1 to 3 change the
		// sprite; any other level keeps the current one.
		switch(type) {
		case MACHINEGUN:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_1_firing_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_2_firing_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_3_firing_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			}
			break;
		case CANNON:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_1_firing_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_2_firing_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_3_firing_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			}
			break;
		}
	}
	
	public void unflash() {
		switch(type) {
		case MACHINEGUN:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_1_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_2_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_3_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			}
			break;
		case CANNON:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_1_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_2_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_3_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			}
			break;
		}
	}
	
	public void setLevel(int l) {
		level = l;
		// Any type other than cannon, missile or laser gets machine gun stats. Range is scaled by
		// gridMultY, and speed is the base firing interval.
		switch(type) {
		case CANNON:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_1_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_2_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.gun_3_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.24);
			}
			damage = 14;
			range = (int)(75 * gE.gridMultY);
			speed = 500000000;
			break;
		case MISSILE:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.launcher_1_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.launcher_2_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.launcher_3_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0);
			}
			damage = 50;
			range = (int)(112 * gE.gridMultY);
			speed = 1500000000;
			break;
		case LASER:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.laser_red_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.07);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.laser_green_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.07);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.laser_blue_small), 
						gE.res.getDrawable(R.drawable.base_concrete_small), 0, 0.07);
			}
			damage = 200;
			range = (int)(100 * gE.gridMultY);
			speed = 2000000000;
			break;
		default:
			if(level == 1) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_1_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			} else if(level == 2) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_2_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			} else if(level == 3) {
				setDrawable(gE.res.getDrawable(R.drawable.mg_3_small), 
						gE.res.getDrawable(R.drawable.base_bags_small), 0, 0.16);
			}
			damage = 1.35;
			range = (int)(50 * gE.gridMultY);
			speed = 200000000;
			break;
		}
		// For example, a level 2 cannon deals 14 × 4 = 56 and a level 3 cannon deals 14 × 9 = 126
		// per shot before upgrades.
		damage = damage * level * level; //damage grows with the square of the level
	}
	
	private long calcSpeed() {
		float s = speed;
		
		// Speed upgrades shorten the interval. For example, a cannon's 500,000,000 divided by 1.4
		// gives about 357,142,857.
		if(type == Turret.CANNON)
			s = s / cannonSpeedUpgrade[gE.mTNT.turretUpgradeB[Turret.CANNON]];
		if(type == Turret.LASER)
			s = s / laserSpeedUpgrade[gE.mTNT.turretUpgradeB[Turret.LASER]];
		
		return (long)s;
	}
	
	private int distance (float x1, float y1, float x2, float y2) {
		double xd = Math.abs(x1 - x2);
		double yd = Math.abs(y1 - y2);
		
		// The result is truncated to an int before findTarget compares it with the range.
		return (int)Math.sqrt((xd*xd) + (yd*yd));
	}
	
	private void findTarget() {
		// The score is remaining route steps times 30 minus mapPos, and the lowest score in range
		// wins. Ties keep the earlier target. For example, route length 10, routePos 8 and mapPos
		// 5 score 55.
		int potScore = 1000000;
		float r = range;
		
		if(type == Turret.MACHINEGUN)
			r *= machinegunRangeUpgrade[gE.mTNT.turretUpgradeB[Turret.MACHINEGUN]];
		
		// The target is cleared on each call, so a target that has died or left range is dropped
		// even when no new one is found.
		target = null;
		for(int i = 0; i < gE.targetCount; i++) {
			Target t = gE.targets[i];
			// Only ALIVE targets count, and the distance must be strictly less than the range.
			if(t.state == ALIVE && distance(t.X, t.Y, X, Y) < r) {
				if(( (t.route[3][0] - t.routePos)*30 - t.mapPos) < potScore) {
					potScore = (t.route[3][0] - t.routePos)*30 - t.mapPos;
					target = t;
				}
			}
		}
	}
}
