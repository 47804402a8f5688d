package com.renvetec.android.armytd;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

/*
 * Top Level Game Engine that connects controls to view 
 * and maintains the state of entire game.
 */
public class GameEngine {

	public static final double HEIGHT_PERCENT = .185;
	public static final double WIDTH_PERCENT = .15625;
	public static final double X_OFFSET_PERCENT = .03125;
	public static final double Y_OFFSET_PERCENT = .0625;
	public static final int GRID_WIDTH = 9;
	public static final int GRID_HEIGHT = 14;
	public static final int MAX_LEVEL = 100;
    public static final long TICK_LEN = 100000000; // 100 million ns = .1 seconds 
    public static final long MAX_D_TIME = 200000000; // the highest d time to tolerate
	protected int targetCount = 10;
	protected int level; //current level
	public double gridSizeX, gridSizeY;   //size of individual grid sections
	public double gridMultX, gridMultY;    //multiple to multiply each draw by
	public int xOffset, yOffset;    //pixels of offset for grid
	protected Target[] targets; // array of all the enemies
	private Turret[] turrets; // array of all the towers you build
	
	protected Projectile[] projectiles; //array of all the projectiles.
	public int cash; //the amount of cash you currently have
	private int turretCount; //for tracking just how many there are now
	protected int projCount; //for tracking projectile count
	private static final int MAX_PROJECTILES = 1000; //the most projectiles we'll have on screen at once.

	private int escapes; //how many have escaped
	protected int difficulty; //how hard the level is.
	private int canvasHeight; //the height of the screen
	private int canvasWidth; //the width of the screen
	protected int map; //which map to use.
	private int score; //your score
	private int deadCount; //how many were killed
	protected boolean fNewGame;
	protected long gameTime;  //how long game has been running

    /* Effect Handling */
    //Zooming
	private float zoom;
	/**
	 * Zoom direction: 1 in, -1 out, 0 idle.
	 */
	private int zooming;
	private float zoomX;
	private float zoomY;
	private long zoomStart;
	private static final int ZOOM_MAX = 2;
	private static final long ZOOM_TIME = 500000000; //500 million ns = .5 seconds.

    public static final long BILLION = 1000000000; //1 billion ns = 1 seconds
    
	//Bitmaps
	private Bitmap mBackground;  //image of empty, generic tile

	private Paint paint; //the painting instrument
	Resources res; //handles getting resources ourselves.
    TNTView mView;
    TNT mTNT;
	
    //UI Info
	private boolean drawGrid; //indicates if grid drawn or not
	private Handler mHandler;

	public static final int BTN_MENU = 0;
	public static final int BTN_SPEED = 1;
	public static final int BTN_PAUSE = 2;
	public static final int HOVER_TEXT = 3;
	public static final int FPS_TEXT = 4;
	public static final int SCORE_TEXT = 5;
	public static final int ESCAPES_TEXT = 6;
	public static final int CASH_TEXT = 7;
	public static final int LEVEL_TEXT = 8;
	public static final int DIFFICULTY_TEXT = 9;
	public static final int CLEARED_LEVEL = 10;
	public static final int NEXT_LEVEL = 11;
	public static final int CASH_CHANGED = 12;
	public static final int GAME_OVER = 13;
	public static final int NEW_SCORE = 14;
	public static final int DO_SOUND = 15;
	public static final int BACKGROUND_MUSIC = 16;

	/* Upgrade Table data */
	public static final float[] interestUpgrade = new float[]
			{.05f, .06f, .07f, .08f, .10f};
			
	public static final int[] interestUpgradeCost = new int[]
			{0, 20, 250, 500, 1000};
			
	public static final int[] startCashUpgrade = new int[]
			{500, 750, 1000, 1500, 3000};
	
	public static final int[] startCashCost = new int[]
			{0, 20, 50, 100, 250};

	/* Tower Pricing */
	public static final int PRICE_CANNON = 1500;
	public static final int PRICE_MACHINEGUN = 250;
	public static final int PRICE_LASER = 6000;
	public static final int PRICE_MISSILE = 2000;

	/*
	 * Initializer that sets up initial state for newly created Game Engine
	 * 
	 * @param view needed to communicate with View
	 * @param resources access to needed variables 	 
	 * @see 			 
	 */		   
	public void Init(TNTView view, Resources resources){
		//The basic prep work		
		res = resources;
		paint = new Paint();
		paint.setAntiAlias(true);		
		paint.setARGB(255, 0, 0, 0);		
		targets = new Target[targetCount];				
		turretCount = 0;
		// One slot per grid cell.
		turrets = new Turret[GRID_WIDTH * GRID_HEIGHT];
		mView = view;
		projectiles = new Projectile[MAX_PROJECTILES];
		
		//The grid work
		gameGrid = new Turret[10][15];
		road = new Turret(this);
		
		//Let's go!
		fNewGame = true;
		
		// Background until setupLevel loads the map bitmap.
		mBackground = BitmapFactory.decodeResource(res, R.drawable.empty);
	}


	private long lastUpdate;  //time of last Update
    private long lastDraw;  //time of last Draw
    private int frameCount;  //how many frames drawn since lastFPS
    private long lastFPS;   //last Frames Per Second calculation
    protected boolean paused; //are we paused
    protected int speedMult; //how fast the game goes
    private long startLevel; //time when user can begin firing
    private static final long START_DELAY = 3000000000L; //3 billion ns = 3 seconds.
	
    /*
     * Update maintains the up-to date state of the engine based on time 
     * @see 			 
     */		  
	public void Update(){
	
	    long currentTime = System.nanoTime(); 
	    long dTime = currentTime - lastUpdate;
	    
	    if ((paused) || (startLevel > currentTime)) {
	    		// Moving lastUpdate up to now throws away paused time and the start-of-level
	    		// delay, so neither is replayed as ticks on resume.
	    		lastUpdate += dTime; 
	    		return;
	    }
	    
	    //cap the absolute maximum amount of time we can lose at one time
	    if (dTime > MAX_D_TIME) {
	    		// With 100 ms ticks this allows at most 2 ticks per call. A 500 ms stall still
	    		// yields only 2 ticks.
	    		dTime = MAX_D_TIME;
 	    }
		// A call less than one tick after the last leaves nTicks at 0 and lastUpdate untouched, so
		// time keeps adding up until a full tick has passed.
		int nTicks = (int) (dTime / TICK_LEN);   	    
	    for (int iTick = 0; iTick < nTicks; iTick++){
	    		// speedMult scales game time, which drives target start times. Turrets still fire
	    		// once per tick at any speed.
	    		gameTime += TICK_LEN * speedMult;  //update the current game time. 
	    		int numAlive = targetCount;

	    		for (int i = 0; i < targetCount; i++) {
	    			// WAITING targets wait until game time reaches their start time. DONE
	    			// targets do not count as alive.
	    			if ((gameTime >= targets[i].startTime) && (targets[i].getState() == Target.WAITING))
	    				targets[i].setState(Target.ALIVE);  //begin to use this guy
	    			if (targets[i].state == Target.DONE)  //finished targets no longer count
	    				numAlive -= 1;
	    		}
	    		
	    		//check for cleared level
	    		if (numAlive <= 0) {
	    			nextLevel();
	    			// Returning here skips the remaining ticks and the lastUpdate correction.
	    			// nextLevel zeroes lastUpdate and sets a start delay, and during that delay
	    			// the paused branch above resyncs it.
	    			return;
	    		}
	    		
	    		//fire turrets
	    		for (int i = 0; i < turretCount; i++){
	    			turrets[i].fire();
	    		}
	    }
	    
	    //if we updated some number of TICK_LENs
	    if (nTicks > 0) {
	    		//recover and store the lost ns. 			
	    		long dError = dTime - (nTicks * TICK_LEN);
	    		// The part under one tick is carried by moving lastUpdate back, so it counts
	    		// toward the next call. Example: dTime 150 ms gives 1 tick and dError 50 ms, so
	    		// lastUpdate becomes currentTime minus 50 ms. Time cut off by the MAX_D_TIME cap
	    		// is dropped, not carried.
	    		lastUpdate = currentTime - dError;
	    }
	    
	}
	
	/*
	 * Draw literally renders the game to the screen.  
	 * @see 			 
	 */		  	
	public void Draw(Canvas canvas){
		long currentTime = System.nanoTime();
		frameCount++;
		// Once a second the frame count is sent as text and restarted.
		if (currentTime - lastFPS > BILLION) {
			sendMessage(FPS_TEXT, frameCount + "fps");
			frameCount = 0;
			lastFPS = currentTime;
		}

        if (zooming != 0){
        		if (zoomStart == 0) zoomStart = currentTime;
        		// zoomStart is 0 after zoom() or unzoom() and is set on the first frame, then moves
        		// to each frame's time. The step is the time since the last frame as a fraction of
        		// ZOOM_TIME, and zooming gives the direction.
        		zoom += zooming * (currentTime - zoomStart) / (float) ZOOM_TIME;
        		zoomStart = currentTime;
        		// Zoom is held within 1..ZOOM_MAX, and reaching either end stops zooming.
        		if (zoom < 1){
        			zoom = 1;
        			zooming = 0;
        		}
        		if (zoom > ZOOM_MAX){
        			zoom = ZOOM_MAX;
        			zooming = 0;
        		}
        }
        if (zoom != 1) {
            // Scaling is applied before any drawing, so background, grid and sprites all zoom
            // about (zoomX, zoomY).
            canvas.scale(Math.abs(zoom), Math.abs(zoom), zoomX, zoomY);
        }

        canvas.drawBitmap(mBackground, 0, 0, null);

		if (drawGrid) {
            for (int xPos = 0; xPos < GRID_WIDTH*gridSizeX; xPos += gridSizeX){
                    canvas.drawLine(xOffset+xPos, yOffset, xOffset+xPos, (float)(yOffset+gridSizeY*GRID_HEIGHT), paint);
            }
            for (int yPos = 0; yPos < GRID_HEIGHT*gridSizeY; yPos += gridSizeY){
                    canvas.drawLine(xOffset, yOffset+yPos, (float)(xOffset+gridSizeX*GRID_WIDTH), yOffset+yPos, paint);
            }
		}

		// Positions are advanced before drawing so sprites show this frame's state. Targets are
		// drawn last and sit on top.
		updatePosition();
	
		for (int i = 0; i < projCount; i++) {
			projectiles[i].draw(canvas);
		}
		//Draw them all.
		for (int i = 0; i < turretCount; i++){
			turrets[i].draw(canvas);
		}
		for (int i = 0; i < targetCount; i++) {
			if (targets[i] != null)
				targets[i].draw(canvas);
		}
	}
	
    ////////////////////////
    //  UPDATE FUNCTION   //
    ////////////////////////

    private void updatePosition(){

            if (!paused){
                    long currentTime = System.nanoTime();
                    // lastDraw is a clock separate from lastUpdate, and dTime here is passed on
                    // without speedMult. While paused lastDraw is not advanced, so the first frame
                    // after resuming is capped at MAX_D_TIME.
                    long dTime = currentTime - lastDraw;
                    
                    //cap the maximum amount of time we can lose at one time
                    if (dTime > MAX_D_TIME) {
                    		dTime = MAX_D_TIME;
                    }
					//update all the targets
                    for (int i = 0; i < targetCount; i++) {
                    		targets[i].move(dTime);
                    }
                    //rotate turrets
                    for (int i = 0; i < turretCount; i++){
                    		turrets[i].rotate(dTime);
                    }
                    //update positions of projectiles
                    for (int i = 0; i < projCount; i++) {
                    		projectiles[i].move(dTime);
                    }
                    lastDraw = currentTime;
            }
    }

	/**
	 * Sets up the canvas dimensions and calculates the grid location to be used.
	 * @param h
	 * @param w
	 */
	public void setCanvasSize(int h, int w){
        canvasHeight = h;
        canvasWidth = w;
		// The background is stretched to the canvas. setupLevel does the same for each new map
		// bitmap once the size is known.
		mBackground = Bitmap.createScaledBitmap(mBackground, w, h, true);

        // calculates key values
        gridSizeX = (int) Math.round((w - (w * WIDTH_PERCENT)) / GRID_WIDTH);
		gridSizeY = (h - (h * HEIGHT_PERCENT)) / (GRID_HEIGHT - 1);
        gridMultX = gridSizeX / 30d;
        gridMultY = gridSizeY / 30d;
        xOffset = (int)Math.round(X_OFFSET_PERCENT * w);
        yOffset = (int)Math.round(Y_OFFSET_PERCENT * h);

        // repositions targets
        for (int x=0; x<targetCount; x++){
                targets[x].setPosition(targets[x].routePos, targets[x].mapPos);
        }
        
        //repositions turrets
        for (int i=0; i<turretCount; i++){
                turrets[i].setPosition(turrets[i].gX, turrets[i].gY);
                turrets[i].setLevel(turrets[i].level);
        }
	}

    /*
     * Sets up the grid
     * @param g boolean to define whether the grid is shown or not
     * @see
     */
	public void setGrid(boolean g){
		drawGrid = g;		
	}
	
    /*
     * Zooms into a location
     * @param x a value for the x location
     * @param y a value for the y location
     * @see
     */ 
    public void zoom(int x, int y){
            zooming = 1;
            zoomX = x;
            zoomY = y;
            zoom = 1f;
            zoomStart = 0;
    }
    
    /*
     * Unzooms an unspecified location
     * @see
     */ 
    public void unzoom(){
            zooming = -1;
            zoom = ZOOM_MAX;
            zoomStart = 0;
    }
    
	/*
	 * No zoom action and return to normal state
	 */ 
	public void nozoom(){
	        zooming = 0;
	        zoom = 1f;
	}
	
    ///////////////////////
    //  ADD TURRET       //
    ///////////////////////
    /*
     * Add Turret to the board
     * @param pType a value to pass in to indicate the Turret's Type which is used in Turret setType
     * @see Turret#setType 
     */
    public Turret addTurret(int pType){
            // Slots past turretCount may still hold Turret objects left by a reset or cancel, and
            // those are reused rather than allocated. turretCount must be below 126.
            if (turrets[turretCount] == null){
                    turrets[turretCount] = new Turret(this);
            }

            // CANNON, MISSILE and LASER pass through. Any other value becomes MACHINEGUN.
            switch(pType) {
            	case Turret.CANNON:
            		{
            			turrets[turretCount].setType(Turret.CANNON);
            			break;
            		}
            	case Turret.MISSILE:
            		{
            			turrets[turretCount].setType(Turret.MISSILE);
            			break;
            		}
            	case Turret.LASER:
            		{
            			turrets[turretCount].setType(Turret.LASER);
            			break;
            		}
            	default:
            		{
            			turrets[turretCount].setType(Turret.MACHINEGUN);
            			break;
            		}
            }
            //switch the state
            turrets[turretCount].setState(Turret.WAITING); //pending
            turrets[turretCount].setPosition(0, 0);
            turrets[turretCount].setRotation(0);
            turretCount ++;
            setGrid(true); //show the user the grid.
            pause(); //they're interacting, so pause
            
            return turrets[turretCount-1];
    }    
    
    /*
     * Delete Turret on the board
     * @param t the Turret object to be deleted
     */
    public void deleteTurret(Turret t){
        int tI;
        // One pass both removes t and shifts every later entry down a slot to keep the array
        // packed. Example: [A, B, C] deleting B leaves [A, C, null].
        for(tI = 0; tI < turretCount; tI++)        
        {
                if( turrets[tI] == t ) {                	
                		gameGrid[t.gX][t.gY] = null;
                        turrets[tI] = null;
                }
                if ((turrets[tI] == null) && (tI + 1 < turretCount))
                {
                    turrets[tI] = turrets[tI+1];
                    turrets[tI+1] = null;
                }                
        }
        // The count drops by one even if t was not found, so t must be one of the active turrets.
        turretCount --;
    }
    
    /*
     * Change the board to indicate that a game grid position is occupied
     * @param t Turret to place
     * @param x the grid's x coordinate
     * @param y the grid's y coordinate
     */
    public void occupy(Turret t, int x, int y){
    		gameGrid[x][y] = t;   	
    }
    
    /*
     * Accept a turret, placing it on grid
     * @param tA Turret to accept
     */        
    public void acceptTurret(Turret tA) {
    		tA.activate();
    		unpause();
    		setGrid(false);
    }
    
    /*
     * Cancel a pending turret and resume the game
     * @param tA Turret to cancel
     */
    public void cancelTurret(Turret tA) {
    		tA.setState(Turret.DONE);
    		// Only the count is reduced, so the pending turret must be the last one added. Its
    		// object stays in the slot and is reused by the next addTurret.
    		turretCount -= 1;    		
    		unpause();
    		setGrid(false);
    }

    /*
     * Snaps a turret to the nearest free grid cell around a location
     * @param t Turret object to be snapped
     * @param x location of x
     * @param y location of y
     * @return true if a free cell was found
     */
    public boolean snapTurret(Turret t, float x, double y)    {
		int gridX, gridY;
		gridX = findGridX(x);
		gridY = findGridY(y);
    	// Rings grow with r up to GRID_HEIGHT - 1, and the first free cell in loop order wins.
    	// Only (+dX, +dY) and (-dX, -dY) offsets are tried, never mixed signs. Row 0 is never
    	// chosen.
    	for( int r = 0; r < GRID_HEIGHT; r++ ) {
			for( int dX = 0; dX <= r; dX++ ) {
				for( int dY = 0; dY <= r; dY++ ) {
					if( (gridX + dX < GRID_WIDTH) && (gridX + dX >= 0) && (gridY + dY < GRID_HEIGHT) && (gridY + dY >= 1)) {
						if(gameGrid[gridX + dX][gridY + dY] == null) {
							t.setPosition(gridX + dX, gridY + dY);
							return true;
						}
					}
					if( (gridX - dX < GRID_WIDTH) && (gridX - dX >= 0) && (gridY - dY < GRID_HEIGHT) && (gridY - dY >= 1) ){
						if(gameGrid[gridX - dX][gridY - dY] == null) {
							t.setPosition(gridX - dX, gridY - dY);
							return true;
						}
					}
				}
			}
		}    	
    	return false;
    }
        
	/*
	 * Finds boards turret based on location
	 * @param x location of x
	 * @param y location of y
	 * @see
	 */
	public Turret findTurret(float x, float y){
		int gX; int gY;
		
		gX = findGridX(x);
		gY = findGridY(y);
		
		for (int i = 0; i < turretCount; i++){
			if (turrets[i].gX == gX){
				if (turrets[i].gY == gY){
					return turrets[i];
				}
			}
		}
		return null;
	}
    
    /*
     * Set turret for a new absolute position
     * @param t Turret object to place absolutely
     * @param x location of x
     * @param y location of y
     */
    public void setTurret(Turret t, float x, double y){
            t.setAbsolute(x,(float)y);
    }
    
    /*
     * Finds grid location based on clicked location
     * @param x location of x
     */    
    public int findGridX(float x){
    	// The cast truncates toward zero, so points up to one cell left of xOffset still map to
    	// column 0. Example: xOffset 15, gridSizeX 45, x = 100 gives column 1.
    	return (int) ((x - xOffset)/gridSizeX);
    }
    
    /*
     * Finds the grid locations based on clicked locations
     * @param y location of y
     */
    public int findGridY(double y){    	
    	// Rows count up from the bottom of the canvas. Example: height 800, yOffset 50, gridSizeY
    	// 50.15, y = 600 gives (800 - 650) / 50.15 ≈ 2.99, row 2.
    	return (int) ((canvasHeight - (y + yOffset))/gridSizeY);
    }
           
    /*
     * Trace an event that is triggered when an opponent escapes
     * @param event of an escape
     * @see
     */    
	public void escaped(Target theTarget) {
		// Helicopters do not count as escapes.
		if (theTarget.type != Target.HELI)
		{
                                escapes += 1;
                                // Ten escapes end the game whatever targetCount is.
                                if (escapes >= 10) {
                                    //can't let our state be wrong when it's possible to exit from the gameOver
                                	//save some data first..
                                	fNewGame = true;
                                	// fNewGame is set first so that a save taken from the
                                	// game-over screen restores as a new game. The score is sent
                                	// before resetGame zeroes it, and level is copied for the same
                                	// reason.
                                	sendMessage(NEW_SCORE, score + "," + difficulty + "," + level + "," + map);
                                	int lvlCopy = level;
                                	resetGame();
                                	pause(); // and then pause it if user chooses to leave
                                	sendMessage(GAME_OVER, lvlCopy+"");
                                }
                                else{
                                    sendMessage(ESCAPES_TEXT, res.getString(R.string.escapes)+":"+escapes+"/"+targetCount);
                                }
		}
	}
	
    /*
     * Trace an event that is triggered when an opponent is killed
     * @param event of a kill
     * @see
     */    	
	public void died(Target theTarget) {
		// Map 5 matches this first test, so it scores double like map 2. Map 3 scores triple and
		// the rest single; level 4, difficulty 3 on map 3 adds 36.
		if( (map == 2) || (map == 5)) {
			score += level * 2 * difficulty;
		}
		else if( (map == 3) || (map == 5)) {
			score += level * 3 * difficulty;
		}
		else {
			score += level * difficulty;
		}

		sendMessage(DO_SOUND, mTNT.explosionSound + "");
		sendMessage(SCORE_TEXT,res.getString(R.string.score)+":"+score); 		          
		// The reward rises by 50 every 10 levels: levels 1-9 give 50, 10-19 give 100, level 25
		// gives 150.
		addCash((level / 10 + 1) * 50);
		deadCount += 1;
	}

	/**
	 * Adds to the current cash, capped at 99999999
	 * @param cashChange
	 */
    public void addCash(int cashChange){
    	// cashChange may be negative, and resetGame relies on this to set an exact amount. Only
    	// the upper bound is enforced.
    	cash += cashChange;
    	if (cash > 99999999) cash = 99999999;
    	sendMessage(CASH_CHANGED,cash+""); 
    }
    /*
     * Set the current level's difficulty
     * @param level a level for the new difficulty
     * @see
     */
    public void setDifficulty(int level){
            sendMessage(DIFFICULTY_TEXT,res.getString(R.string.difficulty) + ":" +level);
            difficulty = level;    		
    }
    
    /*
     * Creates setup state for the game
     * @see
     */    
    public void setup(){
    		// The full reset waits until here so map and difficulty from newGame are already set.
    		// Otherwise the game resumes paused and builds a level only if targets were never
    		// created.
    		if (fNewGame){
    			resetGame();
    			fNewGame = false;
    		}
    		else{
    			pause();
    			if (targets[0] == null){
    				setupLevel();
    			}
    		}
    }

    /**
     * Setup for a new game
     * @param map
     * @param difficulty
     */
    public void newGame(int map, int difficulty){
            // The reset itself happens later in setup, which reads fNewGame.
            fNewGame = true;
            unpause();
            setMap(map);
            setDifficulty(difficulty);
    }

    /**
     * When a level is cleared, going to the next one
     */
    private void nextLevel(){
        // CLEARED_LEVEL is sent only when every target was killed, NEXT_LEVEL when some escaped.
        if (deadCount == targetCount){
            sendMessage(CLEARED_LEVEL,level+""); 
        }
        else{
            sendMessage(NEXT_LEVEL,level+""); 
        }
        
        //automatically add level's interest
        addCash((int) (cash * interestUpgrade[mTNT.turretUpgradeA[Turret.INTEREST]]));

        // The game ends after level 100 only below difficulty 10. At difficulty 10 and above
        // levels go on, where the health factors for levels over 100 apply.
        if( (difficulty < 10) && (level >= MAX_LEVEL)) {
			//save some data first..
        	fNewGame = true;
        	sendMessage(NEW_SCORE, score + "," + difficulty + "," + level + "," + map);
			int lvlCopy = level;
			resetGame(); 
			sendMessage(GAME_OVER, lvlCopy+"");
            pause(); // and then pause it if user chooses to leave
        }
        else {
            level += 1;
            gameTime = 0;
            projCount = 0;
            lastUpdate = 0;
            lastDraw = 0;
            deadCount = 0;
            setupLevel();   //update the enemies and such appropriately.
            // Targets can't start until 4 seconds from now, and Update treats that time like a
            // pause.
            startLevel = System.nanoTime() + 4000000000L;
        }
    }
    
    /**
     * reset all values to 0
     */
    
    public void resetGame(){
            speedMult = 1;
            sendMessage(BTN_SPEED,"fast");
            frameCount = 0;
            gameTime = 0;
            escapes = 0;
            // Adding the difference sets cash to the start amount for upgrade index
            // turretUpgradeB[Turret.INTEREST] and still sends CASH_CHANGED. Example: 320 cash at
            // index 2 adds 680 to reach 1000.
            addCash(startCashUpgrade[mTNT.turretUpgradeB[Turret.INTEREST]] - cash);
            // Turret objects stay in the array for addTurret to reuse. Only the count is cleared.
            turretCount = 0;
            projCount = 0;
            lastUpdate = 0;
            lastDraw = 0;
            score = 0;
            level = 1;
            deadCount = 0;
            // This runs after level, score and turretCount are reset, since setupLevel reads them
            // and puts back on the grid only turrets below turretCount.
            setupLevel();
            nozoom();
    }
    
    /**
     * Setting the map
     * @param mapToSet
     * 
     */
    public void setMap(int mapToSet){
            map = mapToSet;
    }

    /**
     * Setup level criteria based on level
     */
    private void setupLevel() {
            //clear references
            for (int i = 0; i < GRID_HEIGHT; i++) {
            	for (int j = 0; j < GRID_WIDTH; j++) {            	
            		gameGrid[j][i] = null;
            	}
            }
            
            //reset turrets onto grid by index in array
            for (int i = 0; i < turretCount; i++) {
            	// Turrets go on the grid first and road cells are marked after, so a road cell
            	// always ends up holding road.
            	occupy(turrets[i], turrets[i].gX, turrets[i].gY);
            }
            
            //create enemies if they're not there.
            for (int i = 0; i < targetCount; i++){
            	if (targets[i] == null){
            		targets[i] = new Target(this);
            	}
            }
            
            Bitmap b;
            
            //level setup by map
            switch (map) {
                    case 2: {
                            b = BitmapFactory.decodeResource(res, R.drawable.tilemap2);

                            //setup path and index
                            setRoad(Path.map2rtA);
                            setRoad(Path.map2rtB);
                            for (int i = 0; i < targetCount; i++) {
                            		// Levels with level % 6 == 5 are helicopter waves spaced 1.5 s
                            		// apart (1.5 s, 3 s, 4.5 s...), half the 3 s spacing of ground
                            		// waves. level % 6 is passed as the type, so these waves pass
                            		// type 5 to setType.
                            		if (level % 6 == 5){
                            			if (i % 2 == 0){
                            				initTarget(targets[i], Path.heliHorizRtA, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            			else{
                            				initTarget(targets[i], Path.heliHorizRtB, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            		}
                            		else if ((level%6 == 0) || (level%20 == 0)) {
                                            // Every sixth and every twentieth level alternate
                                            // targets between the two routes by index. Other
                                            // levels send all targets down one route picked by
                                            // level parity. Multiples of 20 are always even mod 6,
                                            // so they never fall on a helicopter wave.
                                            if( (i%2) == 0 )
                                                    initTarget(targets[i], Path.map2rtA, level%6, map, 3000000000L*(i+1));
                                            else
                                                    initTarget(targets[i], Path.map2rtB, level%6, map, 3000000000L*(i+1));
                                    }
                                    else {
                                            int[][] myRoute;
                                            if( (level%2) == 0 ) myRoute = Path.map2rtA;
                                            else myRoute = Path.map2rtB;
                                            initTarget(targets[i], myRoute, level%6, map, 3000000000L*(i+1));
                                    }
                            }
                            break;
                    }
                    case 3: {
                            b = BitmapFactory.decodeResource(res, R.drawable.tilemap3);

                            //setup path and index
                            setRoad(Path.map3rtA);
                            setRoad(Path.map3rtB);
                            for (int i = 0; i < targetCount; i++) {
                                    if (level % 6 == 5){
                            			if (i % 2 == 0){
                            				initTarget(targets[i], Path.heliHorizRtA, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            			else{
                            				initTarget(targets[i], Path.heliHorizRtB, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            		}
                                    else if ((level%6 == 0) || (level%20 == 0)) {
                                            if( (i%2) == 0 )
                                                    initTarget(targets[i], Path.map3rtA, level%6, map, 3000000000L*(i+1));
                                            else
                                                    initTarget(targets[i], Path.map3rtB, level%6, map, 3000000000L*(i+1));
                                    }
                                    else {
                                            int[][] myRoute;
                                            if( (level%2) == 0 ) myRoute = Path.map3rtA;
                                            else myRoute = Path.map3rtB;
                                            initTarget(targets[i], myRoute, level%6, map, 3000000000L*(i+1));
                                    }
                            }
                            break;
                    }
                    case 4:        {
                            b = BitmapFactory.decodeResource(res, R.drawable.tilemap4);

                            //setup path and index
                            setRoad(Path.map4rtA);

                            for (int i = 0; i < targetCount; i++) {
                            		if (level % 6 == 5){
                            			if (i % 2 == 0){
                            				initTarget(targets[i], Path.heliVertRtA, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            			else{
                            				initTarget(targets[i], Path.heliVertRtB, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            		}
                                    else{
                                            initTarget(targets[i], Path.map4rtA, level%6, map, 3000000000L*(i+1));
                                    }
                            }
                            break;
                    }
                    case 5:        {
                            b = BitmapFactory.decodeResource(res, R.drawable.tilemap5);

                            //setup path and index
                            setRoad(Path.map5rtA);
                            setRoad(Path.map5rtB);
                            for (int i = 0; i < targetCount; i++) {
                            		if (level % 6 == 5){
                            			if (i % 2 == 0){
                            				initTarget(targets[i], Path.heliHorizRtA, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            			else{
                            				initTarget(targets[i], Path.heliHorizRtB, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            		}
                                    else if ((level%6 == 0) || (level%20 == 0)) {
                                            if( (i%2) == 0 )
                                                    initTarget(targets[i], Path.map5rtA, level%6, map, 3000000000L*(i+1));
                                            else
                                                    initTarget(targets[i], Path.map5rtB, level%6, map, 3000000000L*(i+1));
                                    }
                                    else {
                                            int[][] myRoute;
                                            if( (level%2) == 0 ) myRoute = Path.map5rtA;
                                            else myRoute = Path.map5rtB;
                                            initTarget(targets[i], myRoute, level%6, map, 3000000000L*(i+1));
                                    }
                            }
                            break;
                    }
                    case 6:        {
                            b = BitmapFactory.decodeResource(res, R.drawable.tilemap6);

                            //setup path and index
                            setRoad(Path.map6rtA);
                            setRoad(Path.map6rtB);
                            setRoad(Path.map6rtC);
                            // map6rtUnused is marked as road so turrets can't be placed on it,
                            // though no target is sent along it.
                            setRoad(Path.map6rtUnused);
                            for (int i = 0; i < targetCount; i++) {
                            		if (level % 6 == 5){
                            			if (i % 2 == 0){
                            				initTarget(targets[i], Path.heliHorizRtA, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            			else{
                            				initTarget(targets[i], Path.heliHorizRtB, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            		}
                                    else if ((level%6 == 0) || (level%20 == 0)) {
                                            // Targets rotate A, C, B by index, for i % 3 of 0, 1,
                                            // 2.
                                            if( (i%3) == 0 )
                                                    initTarget(targets[i], Path.map6rtA, level%6, map, 3000000000L*(i+1));
                                            else if( (i%3) == 2 )
                                                    initTarget(targets[i], Path.map6rtB, level%6, map, 3000000000L*(i+1));
                                            else
                                                    initTarget(targets[i], Path.map6rtC, level%6, map, 3000000000L*(i+1));
                                    }
                                    else {
                                            int[][] myRoute;
                                            // level % 3 of 0, 1, 2 picks A, B, C.
                                            if( (level%3) == 0 ) myRoute = Path.map6rtA;
                                            else if ( (level%3) == 1) myRoute = Path.map6rtB;
                                            else myRoute = Path.map6rtC;
                                            initTarget(targets[i], myRoute, level%6, map, 3000000000L*(i+1));
                                    }
                            }
                            break;
                    }
                    default: {                    	
                            b = BitmapFactory.decodeResource(res, R.drawable.tilemap1);

                            //setup path and index
                            setRoad(Path.map1rtA);
                            for (int i = 0; i < targetCount; i++) {
                            		if (level % 6 == 5){
                            			if (i % 2 == 0){
                            				initTarget(targets[i], Path.heliVertRtA, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            			else{
                            				initTarget(targets[i], Path.heliVertRtB, level%6, map, 3000000000L*(i+1)/2);
                            			}
                            		}
                                    else
                                        initTarget(targets[i], Path.map1rtA, level%6, map, 3000000000L*(i+1));
                            }
                            break;
                    }
            }
            //every 20th level mixes all target types
            if (0 == level % 20) {
            	// This needs at least 10 targets, since indexes 0 to 9 are set directly.
            	targets[0].setType(Target.MOTORCYCLE, map);
            	targets[1].setType(Target.MOTORCYCLE, map);
            	targets[2].setType(Target.APC, map);
            	targets[3].setType(Target.APC, map);
            	targets[4].setType(Target.HUMVEE, map);
            	targets[5].setType(Target.HUMVEE, map);
            	targets[6].setType(Target.JEEP, map);
            	targets[7].setType(Target.JEEP, map);
            	targets[8].setType(Target.TANK, map);
            	targets[9].setType(Target.TANK, map);
            }

            // Before setCanvasSize has run the height is 0 and the bitmap is kept unscaled.
            // setCanvasSize scales it later.
            if (canvasHeight > 0) b = Bitmap.createScaledBitmap(b, canvasWidth, canvasHeight, true); 
            mBackground = b;
            
            sendMessage(LEVEL_TEXT,level+""); 
            sendMessage(SCORE_TEXT,res.getString(R.string.score)+":"+score);
            sendMessage(ESCAPES_TEXT, res.getString(R.string.escapes)+":"+escapes+"/"+targetCount);
            sendMessage(CASH_TEXT, res.getString(R.string.cash)+":$"+cash);
            sendMessage(DIFFICULTY_TEXT,res.getString(R.string.difficulty) + ":"+difficulty);

            // Music changes only on helicopter levels, every sixth level and level 1. Other levels
            // send nothing, so the current track keeps playing.
            if (level % 6 == 5) {
            	sendMessage(BACKGROUND_MUSIC, "0");
            }
            else if ((level % 6 == 0) || ( level == 1) )
            {
            	if( map <= 3 ) {
            		sendMessage(BACKGROUND_MUSIC, "1");
            	}
            	else {
            		sendMessage(BACKGROUND_MUSIC, "2");
            	}
            }
    }

    /**
     * Initialize target for the info of target, route, and type
     * @param target
     * @param route
     * @param type
     * @param map
     * @param start
     */    
    private void initTarget(Target target, int[][] route,int type, int map, long start){
    	target.setState(Target.WAITING);
    	target.setRoute(route);
    	target.setPosition(0, 0);
    	target.setStartTime(start);
        target.setType(type,map);                    
       	
        // Integer division: difficulty 1-2 adds 0 levels, 3-4 adds 1, 5-6 adds 2. Example: level
        // 5, difficulty 3 gives effectiveLevel 6 and health (36 + 3) * 2 * 3 = 234.
        int effectiveLevel = (level+ (difficulty-1)/2);
        int calcHealth = (effectiveLevel*effectiveLevel + 3) * 2 * difficulty;
        if(difficulty == 2)
        {
        	// Difficulty 2 uses a factor of 1.75 in place of 2 * difficulty. At level 5 that is 28
        	// * 3.5 = 98.
        	calcHealth = (int)( (effectiveLevel*effectiveLevel + 3) * 2 * 1.75);
        }
        if( level > 50 )
        {
        	// With integer division this factor stays 1 until level 200.
        	calcHealth *= (level-50)/150 + 1;
        }
        if( level > 100 )
        {
        	// The factor grows by 1 every 20 levels past 100, e.g. 2 at level 120. The factors
        	// multiply, so level 170 gets 4 * 2 = 8.
        	calcHealth *= (level-100)/20 + 1;
        }
        if( level > 150 )
        {
        	calcHealth *= (level-150)/20 + 1;
        }
        
    	if( map == 5 ) {
        	// The compound assignment truncates back to int: 234 becomes 210 on map 5 and 187 on
        	// map 6.
        	calcHealth *= .9;

        }
    	if( map == 6 ) {
        	calcHealth *= .8;

        }
        target.setMaxHealth(calcHealth);
    }
      
    //sets up the game grid.
    private void setRoad(int[][] route){
    	int i;

		//mark the route's cells as occupied by road
        for (i = 0 ; i < route[3][0]; i++) {
        	// route[0] and route[1] hold the x and y of each cell, and route[3][0] is how many
        	// cells are used.
        	gameGrid[route[0][i]][route[1][i]] = road;
        }
    }


    //placeholder occupying road cells
    private Turret road;
    //for drawing the things that appears on the grid.
    private Turret[][] gameGrid; 



	public void setHandler(Handler mh) {
		mHandler = mh;
	}

	/**
	 * setting up the initial activity
	 * @param t
	 */
	public void setActivity(TNT t){
		mTNT = t;
	}
	
	/**
     * sendMessage sends a message to the user_interface thread through the handler.
     */
	public void sendMessage(int type, String text, int vis) {
		// setHandler must have been called before any message is sent. The keys are "key", "text"
		// and "viz".
		Message msg = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("key", type);
		b.putString("text", text);
		b.putInt("viz", vis);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}

	/**
	 * same as above but with no visibility messaage.
	 * @param key
	 * @param text
	 */
	public void sendMessage(int key, String text) {
		// Visibility 0 is View.VISIBLE.
		sendMessage(key, text, 0);
	}
	
    /*
     * Pause and show the paused hover text
     */
    public void pause()
    {
    	sendMessage(HOVER_TEXT,res.getString(R.string.paused));
        sendMessage(BTN_PAUSE,"true");
    	paused = true;
    }
    
    /*
     * Unpause
     */
    public void unpause()
    {
    	sendMessage(HOVER_TEXT,"", View.INVISIBLE);
        sendMessage(BTN_PAUSE,"false");
    	paused = false;
    }
    
    /*
     * Toggle pause
     */
    public void togglePause()
    {
    	if (paused)
    	{
    		unpause();
    	}
    	else
    	{
    		pause();
    	}
    }
    
    /*
     * Toggle Speed between three possible values
     */
    public void toggleSpeed()
    {
    	// Cycles 1 → 2 → 4 → 1, and any other value falls back to 1.
    	switch(speedMult)
    	{
    		case 1:
    		{
    			speedMult = 2;
                sendMessage(BTN_SPEED,"faster");
    			break;
    		}
    		case 2:
    		{
    			speedMult = 4;
                sendMessage(BTN_SPEED,"fastest");
    			break;
    		}
    		default:
    		{
    			speedMult = 1;
    			sendMessage(BTN_SPEED,"fast");
    			break;
    		}
    	}
    }
    
    /*
     * Save the current state of the instance here.
     */
    public void saveState(SharedPreferences.Editor state) {
    	
            // Saving pauses the game, so it comes back paused.
            pause();
    
            state.putBoolean("fNewGame",fNewGame);
            state.putInt("speedMult" ,speedMult);
            state.putLong("gameTime", gameTime);
            state.putInt("difficulty", difficulty);
            state.putInt("map", map);
            state.putInt("level", level);
            state.putInt("escapes", escapes);
            state.putInt("cash", cash);
            state.putInt("score", score);
            state.putInt("deadCount", deadCount);
            state.putInt("turretCount", turretCount);
    
            int iInd;    //iterator
            for (iInd = 0; iInd < targetCount; iInd++) {
                    state.putInt("targets"+iInd+"state", targets[iInd].state);
                    state.putInt("targets"+iInd+"routePos", targets[iInd].routePos);
                    state.putInt("targets"+iInd+"mapPos", targets[iInd].mapPos);
                    // Health is stored as a float and read back the same way.
                    state.putFloat("targets"+iInd+"health", (float) targets[iInd].health);
            }
    
            for (iInd = 0; iInd < turretCount; iInd++) {
                    state.putInt("turrets"+iInd+"type", turrets[iInd].type);
                    state.putInt("turrets"+iInd+"level", turrets[iInd].level);
                    state.putInt("turrets"+iInd+"gX", turrets[iInd].gX);
                    state.putInt("turrets"+iInd+"gY", turrets[iInd].gY);
            }
    
            // Commit changes to the preferences
            state.commit();
    }

    /**
     * Restore the last state of the instance
     * @param sP
     */
	public void restoreState(SharedPreferences sP) {
		fNewGame = sP.getBoolean("fNewGame", true);
		setMap(sP.getInt("map",1));
		// Map and difficulty must be set before setupLevel, which uses them for routes, bitmap and
		// health. The saved target state below then overwrites what setupLevel set.
		setDifficulty(sP.getInt("difficulty",1));
		level = sP.getInt("level",1);
		score = sP.getInt("score",0);
		escapes = sP.getInt("escapes",0);
		cash = sP.getInt("cash", 0);
		setupLevel();
		speedMult = sP.getInt("speedMult", 1);
		// Only 1, 2 and 4 update the button. Any other saved value sends nothing.
		switch(speedMult) {
			case 1:
			{	// tell the UI the restored speed setting
				sendMessage(BTN_SPEED,"fast");
	    			break;
			}	
			case 2:
			{
				sendMessage(BTN_SPEED, "faster");
				break;                			                			
			}
			case 4:
			{
				sendMessage(BTN_SPEED, "fastest");
				break; 
			}
		}
        gameTime = sP.getLong("gameTime", 0);    // in nanoseconds
        
		deadCount = sP.getInt("deadCount",0);
	    		
		int i;
		for (i = 0; i < targetCount; i++){
			 targets[i].setState(sP.getInt("targets"+i+"state", 0));	
			 targets[i].setPosition(sP.getInt("targets"+i+"routePos", 0), sP.getInt("targets"+i+"mapPos", 0));
			 targets[i].health = sP.getFloat("targets"+i+"health", 100);
		}
	    		
		int tC = sP.getInt("turretCount", 0);
		turretCount = 0;
		// Turrets are rebuilt through addTurret, which reuses slot objects, shows the grid and
		// pauses. The grid is hidden again below, and the game stays paused.
		for (i = 0; i < tC; i++){
			 Turret t = addTurret(sP.getInt("turrets"+i+"type",1));
			 t.setPosition(sP.getInt("turrets"+i+"gX",0), sP.getInt("turrets"+i+"gY",0));
			 t.range = sP.getInt("turrets"+i+"range", 50);
			 t.activate();
			 t.setLevel(sP.getInt("turrets"+i+"level", 1));
			 t.reset();
		}
	    		
		 setGrid(false);     			 
		 nozoom();
		 // Starting the clock now keeps the first Update from treating the raw nanoTime value as
		 // elapsed time.
		 lastUpdate = System.nanoTime();    		
	}
}
