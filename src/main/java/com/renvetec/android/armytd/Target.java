/*
 * Models an enemy that travels a route made of map paths, carries health, and plays an explosion
 * when killed. move turns elapsed time into whole path steps, advancing mapPos within the current
 * map path and routePos across route entries. setPosition turns those two indices into coordinates
 * and a heading. takeDamage moves an ALIVE target to DYING; the next draw starts the explosion and
 * sets DEAD, and a later draw sets DONE once eTime passes. setRoute must run before the target
 * goes ALIVE, because move reads the map path that setPosition loads; setType must run before
 * setMaxHealth, because the health multiplier depends on type.
 */
package com.renvetec.android.armytd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;

/**
 * Enemy unit that walks a route. WAITING is idle, ALIVE is moving and DYING starts the explosion.
 * DEAD is exploding and DONE is finished. Only ALIVE, DEAD and DYING are drawn.
 */
public class Target extends Mob {
	public static final int TANK = 0;
	public static final int APC = 1;
	public static final int MOTORCYCLE = 2;
	public static final int HUMVEE = 3;
	public static final int JEEP = 4;
	public static final int HELI = 5;
	public static final int DYING = 20;
	
	/**
	 * Paints for the health bar: white is the full-width background and red is the remaining
	 * fraction drawn over it.
	 */
	private Paint redBar;
	private Paint whiteBar;
	private RectF scratchRect;
	
	protected AnimationDrawable explosion;
	private int eHeight;
	private int eWidth;
	
	protected int type;
	protected long startTime;
	protected int routePos;
	protected int mapPos;
	protected double health;
	private double maxHealth;
	protected double speed;
	protected int[][] route;
	private int[][] map;
	/**
	 * Time not yet spent on a whole path step, carried between move calls so that fractional steps
	 * accumulate instead of being lost.
	 */
	private long extraMove;
	/**
	 * gameTime after which the DEAD explosion ends and draw switches the state to DONE.
	 */
	private long eTime;
	private static final long BILLION = 1000000000;
	
	public Target(GameEngine engine) {
		super(engine);
		redBar = new Paint();
		redBar.setAntiAlias(true);
		redBar.setARGB(255, 255, 0, 0);
		whiteBar = new Paint();
		whiteBar.setAntiAlias(true);
		whiteBar.setARGB(255, 255, 255, 255);
		scratchRect = new RectF(0, 0, 0, 0);
		explosion = (AnimationDrawable)gE.res.getDrawable(R.anim.explosion);
		eHeight = explosion.getIntrinsicHeight();
		eWidth = explosion.getIntrinsicWidth();
		state = WAITING;
	}
	
	@Override
	public void draw(Canvas c) {
		if(state == ALIVE || state == DEAD || state == DYING) {
			if(state == DEAD) {
				// The frame that passes eTime still draws the explosion once before DONE hides
				// it.
				if(eTime < gE.gameTime) {
					state = DONE;
				}
				explosion.draw( c );
			} else if(state == DYING) {
				// Centres the explosion on the target. These bounds are set only here, so the
				// explosion stays at this spot for the whole DEAD phase even though the target no
				// longer moves.
				int eY = (int)(Y - eHeight/2);
				int eX = (int)(X - eWidth/2);
				explosion.setBounds(eX, eY, eX + eWidth, eY + eHeight);
				explosion.setCallback(gE.mView);
				explosion.draw(c); //dummy unscheduled draw before starting the animation
				explosion.start();
				// The explosion lasts 1,600,000,000 units of gameTime multiplied by speedMult, so
				// it lasts 3,200,000,000 units at speedMult 2.
				eTime = gE.gameTime + 1600000000L*gE.speedMult;
				state = DEAD;
			} else {
				super.draw(c);
				int hH = dHeight / 2;
				scratchRect.set(X - 10, Y - hH, X + 10, Y - hH + 4);
				c.drawRect(scratchRect, whiteBar);
				// The red width is 20 times the health fraction: 30 health out of 120 gives a bar
				// 5 units wide over the 20-unit white one.
				scratchRect.set(X - 10, Y - hH, X - 10 + 20 * ((float)health/(float)maxHealth), Y - hH + 4);
				c.drawRect(scratchRect, redBar);
			}
		}
	}
	
	public void move(long dtime) {
		if(state == ALIVE) {
			// Time per path step. For example, speed 1.0 at speedMult 1 gives 33,333,333; a dtime
			// of 50,000,000 with no carry then yields 1 step and leaves 16,666,667 in extraMove.
			long moveTime = (long)(BILLION / (speed * gE.speedMult * 30));
			int moves = (int)((extraMove + dtime) / moveTime);
			extraMove = extraMove + dtime - moves*moveTime;
			if(state == ALIVE && moves > 0) {
				// Crossing the end of the current map path advances routePos. For example, with a
				// path length of 40, mapPos 38 plus 5 steps gives routePos + 1 and mapPos 3.
				if(mapPos + moves >= map[3][0]) {
					routePos += (mapPos + moves) / map[3][0];
					// Passing the last route entry reports an escape and sets DONE, so the target
					// is no longer moved or drawn.
					if(routePos >= route[3][0]) {
						gE.escaped( this );
						state = DONE;
						setPosition(0, 0);
					}
					mapPos = (mapPos + moves) % map[3][0];
				} else {
					mapPos += moves;
				}
				if(state == ALIVE) {
					setPosition(routePos, mapPos);
					if(type == Target.HELI) {
						// Helicopters spin the rotor by 20 degrees per step, wrapped back below
						// 360.
						bRotation += moves * 20;
						if(bRotation > 360) bRotation -= 360;
					}
				}
			}
		}
	}
	
	public void takeDamage(double d) {
		// Health keeps falling after death, but only the ALIVE-to-DYING change reports died, so
		// each kill is reported once.
		health -= d;
		if(health <= 0 && state == ALIVE) {
			gE.died( this );
			state = Target.DYING;
		}
	}
	
	/**
	 * Map numbers up to 3 use desert sprites and higher numbers use arctic sprites. Unknown type
	 * values get jeep speed and sprites.
	 */
	public void setType(int i, int map) {
		type = i;
		switch(i) {
		case APC:
			setSpeed(1.35);
			if(map <= 3) {
				setDrawable(gE.res.getDrawable(R.drawable.apc_small_desert));
			} else {
				setDrawable(gE.res.getDrawable(R.drawable.apc_small_arctic));
			}
			break;
		case TANK:
			setSpeed(1.00);
			if(map <= 3) {
				setDrawable(gE.res.getDrawable(R.drawable.tanks_small_desert));
			} else {
				setDrawable(gE.res.getDrawable(R.drawable.tanks_small_arctic));
			}
			break;
		case MOTORCYCLE:
			setSpeed(2.00);
			if(map <= 3) {
				setDrawable(gE.res.getDrawable(R.drawable.bike_small_desert));
			} else {
				setDrawable(gE.res.getDrawable(R.drawable.bike_small_arctic));
			}
			break;
		case HUMVEE:
			setSpeed(1.35);
			if(map <= 3) {
				setDrawable(gE.res.getDrawable(R.drawable.humvee_small_desert));
			} else {
				setDrawable(gE.res.getDrawable(R.drawable.humvee_small_arctic));
			}
			break;
		case HELI:
			setSpeed(0.55);
			if(map <= 3) {
				setDrawable(gE.res.getDrawable(R.drawable.chopper_small_desert), 
					gE.res.getDrawable(R.drawable.chopper_small_rotor), 0, 0.06, true);
			} else {
				setDrawable(gE.res.getDrawable(R.drawable.chopper_small_arctic), 
						gE.res.getDrawable(R.drawable.chopper_small_rotor), 0, 0.06, true);
			}
			break;
		default:
			setSpeed(1.35);
			if(map <= 3) {
				setDrawable(gE.res.getDrawable(R.drawable.jeep_small_desert));
			} else {
				setDrawable(gE.res.getDrawable(R.drawable.jeep_small_arctic));
			}
			break;
		}
		explosion = (AnimationDrawable)gE.res.getDrawable(R.anim.explosion);
		// The target is neither moved nor drawn until state is set to ALIVE.
		state = WAITING;
	}
	
	public void setPosition(int newRoutePos, int newMapPos) {
		routePos = newRoutePos; //exact spot in array
		mapPos = newMapPos;
		// Both indices are clamped to the last valid entry. Route rows 0 and 1 and map rows 0 and
		// 1 feed the Mob position, route row 2 selects the map path, map row 2 gives the heading,
		// and element 0 of row 3 holds each one's step count.
		if(routePos >= route[3][0]) routePos = route[3][0] - 1; //if on the end, stay there
		map = Path.getMap(route[2][routePos]); //get current map path
		if(mapPos >= map[3][0]) mapPos = map[3][0] - 1; //if on the end of this map, stay there
		super.setPosition(route[0][routePos], route[1][routePos], map[0][mapPos], map[1][mapPos]);
		rotation = map[2][mapPos] + 180f;
	}
	
	public void setSpeed(double s) {
		speed = s;
	}
	
	public void setHealth(int h) {
		health = h;
	}
	
	public void setMaxHealth(int h) {
		maxHealth = h;
		// The type scales the given health. For example, 100 gives 75 for a motorcycle and 150 for
		// a tank. Current health is reset to full.
		if(type == Target.MOTORCYCLE) {
			maxHealth *= 0.75;
		} else if(type == Target.TANK) {
			maxHealth *= 1.5;
		}
		health = maxHealth;
	}
	
	public void setRoute(int[][] r) {
		route = r;
		// Placing the target at the first step also loads the first map path, which move needs
		// before the target goes ALIVE.
		setPosition(0, 0);
	}
	
	public void setStartTime(long t) {
		startTime = t;
	}
}
