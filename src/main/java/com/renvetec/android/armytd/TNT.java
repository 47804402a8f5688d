/*
 * Runs a tower-defence game from one activity that swaps whole layouts with setContentView. It
 * moves between the main menu, level select, upgrade shop, per-turret upgrade page, score table,
 * settings, info, in-game and purchase screens, and records the active one in currentMenu so that
 * onTouch, onKeyDown and onTouchEvent route input to the matching handler. Long-lived progress
 * lives in fields mirrored to activity SharedPreferences by saveState and restoreState: trophies
 * earned per map, difficulty and level, trophies spent and bought, permanent turret upgrades, high
 * scores and sound settings. During play a TNTView's gEngine runs the game and reports back
 * through Handler messages, which doMessage turns into label, sound, music, trophy and score
 * updates. Purchased trophies arrive through the static trophiesPending counter and are folded
 * into trophiesBought by creditPurchase.
 */
package com.renvetec.android.armytd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airpush.android.Airpush;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;

public class TNT extends Activity implements View.OnTouchListener, View.OnClickListener {

	protected static final boolean DEV_MODE = false;
	
	/**
	 * Music track ids passed to changeMusic. HELI selects the helicopter loop, BACKGROUND_B
	 * selects its own track, and BACKGROUND_A or any unmatched value falls to the default track.
	 */
	protected static final int BACKGROUND_A =1;
	protected static final int BACKGROUND_B =2;
	protected static final int HELI = 0;

	/**
	 * Values the PayPal initialization thread posts to hRefresh to report whether the library came
	 * up.
	 */
	protected static final int INITIALIZE_SUCCESS = 0;
	protected static final int INITIALIZE_FAILURE = 1;

	private static final int SERVER = 1;

	/**
	 * Screen ids kept in currentMenu. Each runX method sets its own id right after setContentView,
	 * and onTouch and onKeyDown branch on it, so a new screen needs both an id here and a case
	 * there.
	 */
	private static final int MAIN = 0;
	private static final int GAME = 1;
	private static final int LEVEL = 2;
	private static final int UPGRADE = 3;
	private static final int SCORE = 4;
	private static final int INFO = 5;
	private static final int SETTINGS = 6;
	private static final int UPGRADE2 = 7;
	private static final int PURCHASE = 8;

	/**
	 * Number of rows in the high-score table; it sizes hiScores and bounds every loop that saves,
	 * loads, shows or inserts scores.
	 */
	private static final int NUM_SCORES = 10;
	
	/**
	 * Each row holds four strings: map title, "L"+level, "D"+difficulty and the score. An empty
	 * score string marks an unused slot, and the NEW_SCORE handler keeps filled rows in descending
	 * score order.
	 */
	private String[][] hiScores;
	/**
	 * Same four columns as a hiScores row, for the most recently finished game whether or not it
	 * made the table.
	 */
	private String [] lastScore;
	
	/**
	 * Containers for the level-2 and level-3 upgrade choices in the in-game upgrade overlay;
	 * onTouchEvent shows or hides them by the selected turret's current level.
	 */
	protected LinearLayout fUpgrade2Frame,fUpgrade3Frame;

	protected Handler handler;
	private SoundPool soundPool;
	protected Button bAccept,bCancel,bLaser,bMachinegun,bCannon,bMissile,bUpgradeCancel,bUpgradeDelete,bUpgrade2,bUpgrade3,bPause,bSpeed,bMenu;
	private Button bNewGame,bResume,bScore,bUpgrade,bInterest,bInfoHelp,bSettings,bUpgradeA,bUpgradeB,bBuy,bMainMenu,bBack,bDifficultyUp,bDifficultyDown,bOpenfeint;
	private Button bMap1,bMap2,bMap3,bMap4,bMap5,bMap6,bMusic,bSound,bReset,bReset2;
	private Turret turret;
	private TNTView mView;
	private CheckoutButton bCheckout;
	/**
	 * System.nanoTime of the last time each effect was played; DO_SOUND compares against these to
	 * drop repeats closer together than SOUND_LEN.
	 */
	private long machinegunCount,cannonCount,laserCount,missileCount,explosionCount;

	/**
	 * Turret type index for the permanent-upgrade page, 0 to 4, with 4 meaning interest. It is set
	 * by runUpgradeMenu2 and read by setTextUpgrade2 and onTouchUpgrade2.
	 */
	protected int turretType;
	private Resources res;

	protected ImageView iMachineGun,iCannon,iMissile,iLaser,iSpeed,iPause;
	private ImageView iTurret,iTurretBase,iRacetrack;
	protected TextView tMachineGunPrice,tCannonPrice,tMissilePrice,tLaserPrice,tDifficulty,tUpgrade2Price,tUpgrade3Price,tUpgradeDeletePrice;
	protected TextView tOverlay,tFps,tEscapes,tScore,tCash,tTrophy,tLevel;
	private TextView tTrophyTotal,tInterest,tUpgradeAtextA,tUpgradeAtextB,tUpgradeBtextA,tUpgradeBtextB,tDifficultyText,tCompletedLevel,tNextLevel,tTrophiesEarned,tPurchase;
	private TextView tMap1Count,tMap2Count,tMap3Count,tMap4Count,tMap5Count,tMap6Count;
	private TextView tScoreMap,tScoreLevel,tScoreDifficulty,tScoreLast,tScoreLastMap,tScoreLastLevel,tScoreLastDifficulty;
	private FrameLayout fSlideout,fInterestButtonLayout,fPurchase;
	private LinearLayout lPurchase,fReset2;
	protected FrameLayout fPlacement,fMenu;
	protected LinearLayout fUpgradeMenu,fSideMenu;
	private FrameLayout fTurretButtonLayout,fReset;
	private ImageView iSlideout;
	
	/**
	 * deleteRefund, upgrade2Cost and upgrade3Cost are computed in onTouchEvent when a placed
	 * turret is selected and consumed by the upgrade buttons in onTouchGame. backgroundMusic
	 * remembers the last track id so the music can be restarted after a resume or a focus change.
	 */
	private int currentMenu,newGameDifficulty,deleteRefund,upgrade2Cost,upgrade3Cost,backgroundMusic;
	private Drawable pause,play,fast,faster,fastest;
	
	/**
	 * Permanent upgrade level per turret type index 0 to 4, used as an index into the Turret and
	 * GameEngine upgrade and cost tables. Purchases cap A at 6 for the four turrets and at 4 for
	 * interest, and cap B at 4.
	 */
	protected int[] turretUpgradeA,turretUpgradeB;
	/**
	 * True while the upgrade overlay for an already placed turret is open. It blocks the placement
	 * drag and tap paths in onTouchGame and onTouchEvent and turns on the upgrade-price
	 * recolouring in CASH_CHANGED.
	 */
	private boolean upgrading;
    /**
     * sound and music are the user's settings. silenced is recomputed in onWindowFocusChanged from
     * window focus and ringer mode, and suppresses effects and music independently of the
     * settings.
     */
    private boolean sound,music,silenced;
	/**
	 * trophyArray[map][difficulty][level] becomes true the first time that level is cleared. Index
	 * 0 of each dimension is unused, so the valid ranges are maps 1-6, difficulties 1-10 and
	 * levels 1-100.
	 */
	private boolean[][][] trophyArray;
	/**
	 * trophyCount[map][difficulty] sums the trophies earned there. trophyTotal is trophiesBought
	 * plus all earned trophies, and every screen shows trophyTotal-trophiesSpent as the spendable
	 * balance.
	 */
	private int[][] trophyCount;
	private int trophyTotal,trophiesSpent,trophiesBought;
	/**
	 * Static so that doPurchase can add to it without an activity instance. It holds bought
	 * trophies until creditPurchase moves them into trophiesBought.
	 */
	private static int trophiesPending;
    /**
     * Measured in System.nanoTime units, so 100,000,000 ns gives a minimum gap of 0.1 s between
     * two plays of the same effect.
     */
    private static final long SOUND_LEN = 100000000;

	protected int machinegunSound,cannonSound,missileSound,laserSound,explosionSound;
	
    private MediaPlayer mediaPlayer;
    
    /**
     * Text shown on the purchase screen when the checkout activity returns to onActivityResult.
     */
    public static String result;
    private static final String APP_ID = "YOUR_PAYPAL_APP_ID";
    private static final String PAYEE = "merchant@shop.example";
    /**
     * Request code passed to startActivityForResult for checkout; onActivityResult acts only on
     * results carrying this code.
     */
    private static final int REQUEST = 128856;


	
	/**
	 * Created during activity construction on the main thread, so messages sent from the library
	 * initialization thread are handled on the main thread, where changing views is allowed.
	 */
	Handler hRefresh = new Handler() {
		
	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	            case INITIALIZE_SUCCESS:
	                setupButtons();
	                break;
	            case INITIALIZE_FAILURE:
	                showFailure();
	                break;
	        }
	        
	    }

	};
	/**
	 * Private to this activity. It stays null until onCreate assigns it, which is why saveState
	 * and restoreState check for null.
	 */
	private SharedPreferences mPrefs;

    /**
     * Prepares the window, drawables, empty progress arrays, SoundPool and engine handler, then
     * shows the main menu. Saved values are not read here: the platform calls onResume after
     * onCreate, and its restoreState fills the arrays allocated below.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        new Airpush(getApplicationContext(), "YOUR_AIRPUSH_APP_ID", "airpush", false);
        
        // requestWindowFeature has to run before any setContentView, which first happens at the
        // end of this method in runMainMenu.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
        		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
      OpenFeintSettings settings = new OpenFeintSettings("TEST", "osdoj", "sdfjj", "1234141");

    
    OpenFeint.initialize(this, settings, new OpenFeintDelegate()
    {

    });
        
    res = getResources();
    // Speed and pause icons are loaded once and swapped onto iSpeed and iPause by the BTN_SPEED
    // and BTN_PAUSE messages.
    pause = res.getDrawable(R.drawable.pause);
    play = res.getDrawable(R.drawable.play);
    fast = res.getDrawable(R.drawable.fast);
    faster = res.getDrawable(R.drawable.faster);
    fastest = res.getDrawable(R.drawable.fastest);
    mPrefs = getPreferences(MODE_PRIVATE);
    // Each dimension is one larger than its highest index because maps, difficulties and levels
    // are counted from 1.
    trophyArray = new boolean[7][11][101];
    trophyCount = new int[7][11];
    turretUpgradeA = new int[5];
    turretUpgradeB = new int[5];
    hiScores = new String[NUM_SCORES][4];
    lastScore = new String[4];
    // Allows up to 10 effects to overlap on the music stream. The ids returned by load are kept in
    // the *Sound fields and compared in DO_SOUND.
    soundPool = new SoundPool( 10, AudioManager.STREAM_MUSIC, 100);


    // The game engine gets this handler in runGame, and every message it sends lands in doMessage
    // on the main thread.
    handler = new Handler() {
    	@Override
   	 	public void handleMessage(Message msg) {
    		doMessage(msg);
    	}
    };
   
	runMainMenu();
	
    }

    /** Invoked when the activity loses user focus. Saves the state and pauses the game thread. */
    @Override
    protected void onPause() {
        // Progress is written out before the activity can be stopped or killed. The game thread is
        // paused only when a game screen has been shown, since mView stays null before that.
        super.onPause();
        saveState();
        
        if (mView != null){
        	mView.thread.pause();
        }
    }
    

    /** Invoked when the activity is destroyed. Releases the sound effects and the music. */
    @Override
    protected void onDestroy() {
        // The SoundPool is released here and not in onPause, so the loaded effects survive pause
        // and resume.
        super.onDestroy();
        soundPool.release();
        if (mediaPlayer != null){
        	mediaPlayer.release();
        	mediaPlayer = null;
        }
    }

    /** Invoked when the activity regains user focus. Restores the state saved in onPause(). */
    @Override
    protected void onResume() {
        // Reloads every saved field. Through restoreState this also credits trophies bought while
        // the activity was away.
        super.onResume();
      
        restoreState();
        
         if (mView != null){
        	mView.thread.unpause();
        }
    }

    /**
     * Clears every stored key and then reloads, so the fields drop to the defaults: difficulty 1,
     * music and sound on, zero upgrades and no trophies.
     */
    private void wipeState(){
    	if (mPrefs != null){
    		SharedPreferences.Editor ed = mPrefs.edit();
    	    ed.clear();
    	    ed.commit();
    	}
    	restoreState();
    }
    /**
     * Writes settings, trophy counters, upgrades, all trophy flags and both score tables under
     * fixed keys that restoreState reads back. The engine adds its own state through the same
     * editor when a game view exists.
     */
    protected void saveState(){
     	if (mPrefs != null){	    	
    	    SharedPreferences.Editor ed = mPrefs.edit();
    	    
    	    ed.putInt("newGameDifficulty", newGameDifficulty);
        	ed.putBoolean("music", music);
        	ed.putBoolean("sound", sound);
        	ed.putInt("trophiesSpent", trophiesSpent);
        	ed.putInt("trophiesBought", trophiesBought);

    		for (int i=0;i<5;i++){
    			ed.putInt("turretUpgradeA"+i, turretUpgradeA[i]);
    			ed.putInt("turretUpgradeB"+i, turretUpgradeB[i]);
        	}
    		// Stores one boolean per map, difficulty and level, which is 6 x 10 x 100 = 6000 keys
    		// of the form "tA"+map+","+difficulty+","+level.
    		for (int i=1;i<=6;i++){
        		for (int j=1;j<=10;j++){
        			for (int k=1;k<=100;k++){  
        				ed.putBoolean("tA"+i+","+j+","+k, trophyArray[i][j][k]);
        			}        			
        		}
        	}
    		for (int i=0; i<NUM_SCORES;i++){
        		ed.putString("hiScore0_"+i, hiScores[i][0]);
        		ed.putString("hiScore1_"+i, hiScores[i][1]);
        		ed.putString("hiScore2_"+i, hiScores[i][2]);
        		ed.putString("hiScore3_"+i, hiScores[i][3]);
       	
        	}
    		ed.putString("lastScore0", lastScore[0]);
    		ed.putString("lastScore1", lastScore[1]);
    		ed.putString("lastScore2", lastScore[2]);
    		ed.putString("lastScore3", lastScore[3]);

    		
    		// The editor is committed before it is handed to the engine, so the activity's own
    		// values are stored even if the engine writes nothing.
    		ed.commit();
    		
    		if (mView != null){
    			mView.gEngine.saveState(ed);
    		}
   
    		
    	}
    }

	/**
	 * Loads the saved fields and rebuilds the derived trophy sums from the flags. For example,
	 * with 1000 trophies bought and levels 1-3 cleared on map 1 at difficulty 5, trophyTotal is
	 * 1000 + 3 x 2 = 1006 and trophyCount[1][5] is 6.
	 */
	protected void restoreState() {
		if (mPrefs != null){
			newGameDifficulty = mPrefs.getInt("newGameDifficulty", 1);
        	music = mPrefs.getBoolean("music", true);
        	sound = mPrefs.getBoolean("sound", true);
        	trophiesSpent = mPrefs.getInt("trophiesSpent", 0);
        	trophiesBought = mPrefs.getInt("trophiesBought", 0);      
        	
        	for (int i=0;i<5;i++){
        		turretUpgradeA[i] = mPrefs.getInt("turretUpgradeA"+i, 0);
        		turretUpgradeB[i] = mPrefs.getInt("turretUpgradeB"+i, 0);
        	}

        	// Fresh arrays keep counts from a previous load from being added to again, because the
        	// loop below only adds.
        	trophyArray = new boolean[7][11][101];
        	trophyCount = new int[7][11];
        	trophyTotal = trophiesBought;
        	for (int i=1;i<=6;i++){
        		for (int j=1;j<=10;j++){
        			for (int k=1;k<=100;k++){  
        				trophyArray[i][j][k] = mPrefs.getBoolean("tA"+i+","+j+","+k, false);
        				if (trophyArray[i][j][k]){
        					trophyTotal+=trophiesPerLevel(j);
        					trophyCount[i][j]+=trophiesPerLevel(j);
        				}
        			}        			
        		}
        	}
        	
        	for (int i=0; i<NUM_SCORES;i++){
        		hiScores[i][0] = mPrefs.getString("hiScore0_"+i, "");
        		hiScores[i][1] = mPrefs.getString("hiScore1_"+i, "");
        		hiScores[i][2] = mPrefs.getString("hiScore2_"+i, "");
        		hiScores[i][3] = mPrefs.getString("hiScore3_"+i, "");
        	}
        	
        	lastScore[0] = mPrefs.getString("lastScore0", "");
        	lastScore[1] = mPrefs.getString("lastScore1", "");
        	lastScore[2] = mPrefs.getString("lastScore2", "");
        	lastScore[3] = mPrefs.getString("lastScore3", "");
        	
        	
			// Runs after trophiesBought is loaded, so any pending purchase is added to the stored
			// value and written back by saveState inside creditPurchase.
			creditPurchase();//check for unredeemed trophies

    	}
 
		
	}
	
	/**
	 * Shows the main menu. Because it replaces the content view, every button field is looked up
	 * again and re-registered with this activity as touch listener.
	 */
	private void runMainMenu() {
		setContentView(R.layout.menu);
		currentMenu = MAIN;

		bNewGame =(Button)findViewById(R.id.new_game_button);
		bResume =(Button)findViewById(R.id.resume_button);
		bScore =(Button)findViewById(R.id.score_button);
		bUpgrade =(Button)findViewById(R.id.upgrade_button);
		bInfoHelp =(Button)findViewById(R.id.info_help_button);
		bSettings =(Button)findViewById(R.id.settings_button);
		bOpenfeint =(Button)findViewById(R.id.openfeint_button);

		// Background music belongs to the game screen, so returning to a menu pauses it.
		if (music && mediaPlayer != null){
			mediaPlayer.pause();
		}
		
		bNewGame.setOnTouchListener(this);
		bResume.setOnTouchListener(this);
		bScore.setOnTouchListener(this);
		bUpgrade.setOnTouchListener(this);
		bInfoHelp.setOnTouchListener(this);
		bSettings.setOnTouchListener(this);
		bOpenfeint.setOnTouchListener(this);

	}
	
	/**
	 * Shows map selection for newGameDifficulty. Each map label reads "earned/maximum", where the
	 * maximum is 100 levels times trophiesPerLevel(difficulty): difficulty 5 gives 2 per level and
	 * a maximum of 200.
	 */
	private void runLevelMenu() {
		setContentView(R.layout.level);
		currentMenu = LEVEL;
		
		tDifficultyText =(TextView)findViewById(R.id.difficulty_text);
		bDifficultyUp =(Button)findViewById(R.id.difficulty_up_button);
		bDifficultyDown =(Button)findViewById(R.id.difficulty_down_button);
		tMap1Count =(TextView)findViewById(R.id.map1_trophy_count);
		tMap2Count =(TextView)findViewById(R.id.map2_trophy_count);
		tMap3Count =(TextView)findViewById(R.id.map3_trophy_count);
		tMap4Count =(TextView)findViewById(R.id.map4_trophy_count);
		tMap5Count =(TextView)findViewById(R.id.map5_trophy_count);
		tMap6Count =(TextView)findViewById(R.id.map6_trophy_count);
		bMap1 =(Button)findViewById(R.id.map1_button);
		bMap2 =(Button)findViewById(R.id.map2_button);
		bMap3 =(Button)findViewById(R.id.map3_button);
		bMap4 =(Button)findViewById(R.id.map4_button);
		bMap5 =(Button)findViewById(R.id.map5_button);
		bMap6 =(Button)findViewById(R.id.map6_button);		
		bMainMenu =(Button)findViewById(R.id.main_menu_button);
		
		tDifficultyText.setText(""+newGameDifficulty);
		
		int tmax = 100*trophiesPerLevel(newGameDifficulty);
		tMap1Count.setText(""+trophyCount[1][newGameDifficulty]+"/"+tmax);
		tMap2Count.setText(""+trophyCount[2][newGameDifficulty]+"/"+tmax);
		tMap3Count.setText(""+trophyCount[3][newGameDifficulty]+"/"+tmax);
		tMap4Count.setText(""+trophyCount[4][newGameDifficulty]+"/"+tmax);
		tMap5Count.setText(""+trophyCount[5][newGameDifficulty]+"/"+tmax);
		tMap6Count.setText(""+trophyCount[6][newGameDifficulty]+"/"+tmax);
		
		bDifficultyUp.setOnTouchListener(this);
		bDifficultyDown.setOnTouchListener(this);
		bMap1.setOnTouchListener(this);
		bMap2.setOnTouchListener(this);
		bMap3.setOnTouchListener(this);
		bMap4.setOnTouchListener(this);
		bMap5.setOnTouchListener(this);		
		bMap6.setOnTouchListener(this);	
		bMainMenu.setOnTouchListener(this);
	}
	
	/**
	 * Shows the permanent-upgrade shop with the spendable trophy balance and starts the rotation
	 * animation on each turret button.
	 */
	private void runUpgradeMenu() {
		setContentView(R.layout.upgrade);
		currentMenu = UPGRADE;
		
		tTrophyTotal =(TextView)findViewById(R.id.trophy_total_text);
		bMachinegun =(Button)findViewById(R.id.machinegun_button);
		bCannon =(Button)findViewById(R.id.cannon_button);
		bMissile =(Button)findViewById(R.id.missile_button);
		bLaser =(Button)findViewById(R.id.laser_button);
		bInterest =(Button)findViewById(R.id.interest_button);
		bBuy =(Button)findViewById(R.id.buy_button);
		bMainMenu =(Button)findViewById(R.id.main_menu_button);
		

		tTrophyTotal.setText(""+(trophyTotal-trophiesSpent));

		bMachinegun.setOnTouchListener(this);
		bCannon.setOnTouchListener(this);
		bMissile.setOnTouchListener(this);
		bLaser.setOnTouchListener(this);
		bInterest.setOnTouchListener(this);
		bBuy.setOnTouchListener(this);
		bMainMenu.setOnTouchListener(this);
		
		// apply the rotation animations to the turret buttons
		Animation aMachinegun = AnimationUtils.loadAnimation( bMachinegun.getContext(),R.anim.rotate_machinegun);
		aMachinegun.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		bMachinegun.startAnimation(aMachinegun);
		
		Animation aCannon = AnimationUtils.loadAnimation(bCannon.getContext(), R.anim.rotate_cannon);
		aCannon.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		bCannon.startAnimation(aCannon);
		
		Animation aMissile= AnimationUtils.loadAnimation(
				bMissile.getContext(), R.anim.rotate);
		aMissile.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		bMissile.startAnimation(aMissile);
		
		Animation aLaser= AnimationUtils.loadAnimation(
				bLaser.getContext(),R.anim.rotate_laser);
		aLaser.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}
		});
		bLaser.startAnimation(aLaser);
		
		
	}
	
	/**
	 * Shows the upgrade page for one turret type. turretType is assigned before setTextUpgrade2
	 * runs, because that method selects its labels by it.
	 */
	private void runUpgradeMenu2(int type) {
		setContentView(R.layout.upgrade2);
		currentMenu = UPGRADE2;
		turretType = type;
	
		bUpgradeA =(Button)findViewById(R.id.upgrade_A_button);
		bUpgradeB =(Button)findViewById(R.id.upgrade_B_button);	
		bBack =(Button)findViewById(R.id.back_button);
		iTurret =(ImageView)findViewById(R.id.turret);
		iTurretBase =(ImageView)findViewById(R.id.turret_base);
		fTurretButtonLayout =(FrameLayout)findViewById(R.id.turret_button_layout);
		fInterestButtonLayout =(FrameLayout)findViewById(R.id.interest_button_layout);
		
		bUpgradeA.setOnTouchListener(this);
		bUpgradeB.setOnTouchListener(this);
		bBack.setOnTouchListener(this);		
		
		setTextUpgrade2();	

		Animation animation = null;

		switch (type){
		case Turret.MACHINEGUN:
			iTurret.setBackgroundDrawable(res.getDrawable(R.drawable.mg_3_large));
			iTurretBase.setBackgroundDrawable(res.getDrawable(R.drawable.base_bags_large));
			animation = AnimationUtils.loadAnimation( iTurret.getContext(),R.anim.rotate_machinegun);
			
			
			// A negative bottom margin moves the turret picture relative to its base; each turret
			// type uses its own offset, and the missile launcher keeps the default layout.
			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp1.setMargins(0, 0, 0, -8);
			lp1.gravity=Gravity.CENTER;
			iTurret.setLayoutParams(lp1);
			break;
		case Turret.CANNON:
			iTurret.setBackgroundDrawable(res.getDrawable(R.drawable.gun_3_large));
			iTurretBase.setBackgroundDrawable(res.getDrawable(R.drawable.base_concrete_large));
			animation = AnimationUtils.loadAnimation(iTurret.getContext(), R.anim.rotate_cannon);
			
			FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.setMargins(0, 0, 0, -14);
			lp2.gravity=Gravity.CENTER;
			iTurret.setLayoutParams(lp2);
			break;
		case Turret.MISSILE:
			iTurret.setBackgroundDrawable(res.getDrawable(R.drawable.launcher_3_large));
			iTurretBase.setBackgroundDrawable(res.getDrawable(R.drawable.base_concrete_large));		
			animation = AnimationUtils.loadAnimation(iTurret.getContext(), R.anim.rotate);
			break;
		case Turret.LASER:
			iTurret.setBackgroundDrawable(res.getDrawable(R.drawable.laser_blue_large));	
			iTurretBase.setBackgroundDrawable(res.getDrawable(R.drawable.base_concrete_large));	
			animation = AnimationUtils.loadAnimation(iTurret.getContext(), R.anim.rotate_laser);
			
			FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp4.setMargins(0, 0, 0, -4);
			lp4.gravity=Gravity.CENTER;
			iTurret.setLayoutParams(lp4);
			break;
		// Interest has no turret picture, so the turret layout is hidden, the interest layout is
		// shown and animation stays null.
		case Turret.INTEREST:
			fTurretButtonLayout.setVisibility(View.INVISIBLE);
			fInterestButtonLayout.setVisibility(View.VISIBLE);

			break;
		}

		// Skips the animation for INTEREST, the one case that leaves animation null.
		if (type != Turret.INTEREST){
			animation.setAnimationListener(new Animation.AnimationListener() {
	
				public void onAnimationEnd(Animation animation) {
				}
	
				public void onAnimationRepeat(Animation animation) {
				}
	
				public void onAnimationStart(Animation animation) {
				}
			});
			iTurret.startAnimation(animation);//set animation
		}
		
		
	}

	/**
	 * Fills both upgrade rows for turretType. The first line of each row shows the current level
	 * as index+1 with its multiplier. The second line shows the next level and its trophy cost, in
	 * black when the balance covers it and red otherwise, and is hidden once the cap is reached.
	 * With turretUpgradeA[0] at 2 the rows read "L3" and then "L4" with machinegunDmgCost[3].
	 */
	private void setTextUpgrade2() {
		tUpgradeAtextA =(TextView)findViewById(R.id.upgrade_A_text_A);
		tUpgradeAtextB =(TextView)findViewById(R.id.upgrade_A_text_B);
		tUpgradeBtextA =(TextView)findViewById(R.id.upgrade_B_text_A);
		tUpgradeBtextB =(TextView)findViewById(R.id.upgrade_B_text_B);
		tTrophyTotal =(TextView)findViewById(R.id.trophy_total_text);
		
		tTrophyTotal.setText(""+(trophyTotal-trophiesSpent));
		
		// 0 machine gun, 1 cannon, 2 missile, 3 laser, 4 interest
		switch (turretType){
			case 0:
				tUpgradeAtextA.setText(res.getString(R.string.damage)+" L"+(turretUpgradeA[0]+1)+" "+Turret.machinegunDmgUpgrade[turretUpgradeA[0]]+"X");
				// Cap 6 matches the limit in onTouchUpgrade2, so index +1 stays inside the tables
				// for the next-level line.
				if (turretUpgradeA[0] <6){
					tUpgradeAtextB.setText("L"+(turretUpgradeA[0]+2)+" "+Turret.machinegunDmgUpgrade[turretUpgradeA[0]+1]+"X"+" "+Turret.machinegunDmgCost[turretUpgradeA[0]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.machinegunDmgCost[turretUpgradeA[0]+1]){
						tUpgradeAtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeAtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeAtextB.setVisibility(View.INVISIBLE);
				}
				
				tUpgradeBtextA.setText(res.getString(R.string.range)+" L"+(turretUpgradeB[0]+1)+" "+Turret.machinegunRangeUpgrade[turretUpgradeB[0]]+"X");
				if (turretUpgradeB[0] <4){
					tUpgradeBtextB.setText("L"+(turretUpgradeB[0]+2)+" "+Turret.machinegunRangeUpgrade[turretUpgradeB[0]+1]+"X"+" "+Turret.machinegunRangeCost[turretUpgradeB[0]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.machinegunRangeCost[turretUpgradeB[0]+1]){
						tUpgradeBtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeBtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeBtextB.setVisibility(View.INVISIBLE);
				}
	
				break;
			case 1:
				tUpgradeAtextA.setText(res.getString(R.string.damage)+" L"+(turretUpgradeA[1]+1)+" "+Turret.cannonDmgUpgrade[turretUpgradeA[1]]+"X");
				if (turretUpgradeA[1] <6){
					tUpgradeAtextB.setText("L"+(turretUpgradeA[1]+2)+" "+Turret.cannonDmgUpgrade[turretUpgradeA[1]+1]+"X"+" "+Turret.cannonDmgCost[turretUpgradeA[1]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.cannonDmgCost[turretUpgradeA[1]+1]){
						tUpgradeAtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeAtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeAtextB.setVisibility(View.INVISIBLE);
				}
				
				tUpgradeBtextA.setText(res.getString(R.string.speed)+" L"+(turretUpgradeB[1]+1)+" "+Turret.cannonSpeedUpgrade[turretUpgradeB[1]]+"X");
				if (turretUpgradeB[1] <4){
					tUpgradeBtextB.setText("L"+(turretUpgradeB[1]+2)+" "+Turret.cannonSpeedUpgrade[turretUpgradeB[1]+1]+"X"+" "+Turret.cannonSpeedCost[turretUpgradeB[1]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.cannonSpeedCost[turretUpgradeB[1]+1]){
						tUpgradeBtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeBtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeBtextB.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
				tUpgradeAtextA.setText(res.getString(R.string.damage)+" L"+(turretUpgradeA[2]+1)+" "+Turret.missileDmgUpgrade[turretUpgradeA[2]]+"X");
				if (turretUpgradeA[2] <6){
					tUpgradeAtextB.setText("L"+(turretUpgradeA[2]+2)+" "+Turret.missileDmgUpgrade[turretUpgradeA[2]+1]+"X"+" "+Turret.missileDmgCost[turretUpgradeA[2]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.missileDmgCost[turretUpgradeA[2]+1]){
						tUpgradeAtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeAtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeAtextB.setVisibility(View.INVISIBLE);
				}
				
				tUpgradeBtextA.setText(res.getString(R.string.air)+" "+res.getString(R.string.damage)+" L"+(turretUpgradeB[2]+1)+" "+Turret.missileAirDmgUpgrade[turretUpgradeB[2]]+"X");
				if (turretUpgradeB[2] <4){
					tUpgradeBtextB.setText("L"+(turretUpgradeB[2]+2)+" "+Turret.missileAirDmgUpgrade[turretUpgradeB[2]+1]+"X"+" "+Turret.missileAirDmgCost[turretUpgradeB[2]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.missileAirDmgCost[turretUpgradeB[2]+1]){
						tUpgradeBtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeBtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeBtextB.setVisibility(View.INVISIBLE);
				}
				break;
			case 3:
				tUpgradeAtextA.setText(res.getString(R.string.damage)+" L"+(turretUpgradeA[3]+1)+" "+Turret.laserDmgUpgrade[turretUpgradeA[3]]+"X");
				if (turretUpgradeA[3] <6){
					tUpgradeAtextB.setText("L"+(turretUpgradeA[3]+2)+" "+Turret.laserDmgUpgrade[turretUpgradeA[3]+1]+"X"+" "+Turret.laserDmgCost[turretUpgradeA[3]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.laserDmgCost[turretUpgradeA[3]+1]){
						tUpgradeAtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeAtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeAtextB.setVisibility(View.INVISIBLE);
				}
				
				tUpgradeBtextA.setText(res.getString(R.string.speed)+" L"+(turretUpgradeB[3]+1)+" "+Turret.laserSpeedUpgrade[turretUpgradeB[3]]+"X");
				if (turretUpgradeB[3] <4){
					tUpgradeBtextB.setText("L"+(turretUpgradeB[3]+2)+" "+Turret.laserSpeedUpgrade[turretUpgradeB[3]+1]+"X"+" "+Turret.laserSpeedCost[turretUpgradeB[3]+1]+"pts");
					if (trophyTotal-trophiesSpent >= Turret.laserSpeedCost[turretUpgradeB[3]+1]){
						tUpgradeBtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeBtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeBtextB.setVisibility(View.INVISIBLE);
				}
				break;
			case 4:
				// The interest rate is stored as a fraction and shown as a whole percent by
				// multiplying by 100 and truncating, so 0.05 shows as 5%.
				tUpgradeAtextA.setText(res.getString(R.string.interest)+" L"+(turretUpgradeA[4]+1)+" "+(int)(GameEngine.interestUpgrade[turretUpgradeA[4]]*100)+"%");
				if (turretUpgradeA[4] <4){
					tUpgradeAtextB.setText("L"+(turretUpgradeA[4]+2)+" "+(int)(GameEngine.interestUpgrade[turretUpgradeA[4]+1]*100)+"%"+" "+(GameEngine.interestUpgradeCost[turretUpgradeA[4]+1])+"pts");
					if (trophyTotal-trophiesSpent >= GameEngine.interestUpgradeCost[turretUpgradeA[4]+1]){
						tUpgradeAtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeAtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeAtextB.setVisibility(View.INVISIBLE);
				}
				
				tUpgradeBtextA.setText(res.getString(R.string.start_cash)+" L"+(turretUpgradeB[4]+1)+" $"+GameEngine.startCashUpgrade[turretUpgradeB[4]]);
				if (turretUpgradeB[4] <4){
					tUpgradeBtextB.setText("L"+(turretUpgradeB[4]+2)+" $"+GameEngine.startCashUpgrade[turretUpgradeB[4]+1]+" "+GameEngine.startCashCost[turretUpgradeB[4]+1]+"pts");
					if (trophyTotal-trophiesSpent >= GameEngine.startCashCost[turretUpgradeB[4]+1]){
						tUpgradeBtextB.setTextColor(Color.BLACK);
					}else{
						tUpgradeBtextB.setTextColor(Color.RED);
					}
				}
				else{
					tUpgradeBtextB.setVisibility(View.INVISIBLE);
				}
			 
				break;	
		}
	}
	
	/**
	 * Switches to the game layout, binds every in-game view, connects the engine to this
	 * activity's handler and starts either a new game on the given map or a resumed one. level is
	 * used only when newGame is true.
	 */
	private void runGame(boolean newGame,int level) {
		setContentView(R.layout.main);
		currentMenu = GAME;
		
		// Clears any half-finished placement or upgrade selection from an earlier game screen,
		// since the turret it referred to belongs to the old view.
		upgrading = false;
		turret = null;
		
		bMenu = (Button) findViewById(R.id.menu_button);
		bSpeed = (Button) findViewById(R.id.speed_button);
		bPause = (Button) findViewById(R.id.pause_button);
		bAccept = (Button) findViewById(R.id.accept_button);
		bCancel = (Button) findViewById(R.id.cancel_button);
		bMachinegun = (Button) findViewById(R.id.machinegun_button);
		bCannon = (Button) findViewById(R.id.cannon_button);
		bMissile = (Button) findViewById(R.id.missile_button);
		bLaser = (Button) findViewById(R.id.laser_button);
		bUpgradeDelete = (Button) findViewById(R.id.upgrade_delete_button);
		bUpgrade2 = (Button) findViewById(R.id.upgrade2_button);
		bUpgrade3 = (Button) findViewById(R.id.upgrade3_button);
		bUpgradeCancel = (Button) findViewById(R.id.upgrade_cancel_button);
		
		iMachineGun =(ImageView) findViewById(R.id.machinegun_image);
		iCannon =(ImageView) findViewById(R.id.cannon_image);
		iMissile =(ImageView) findViewById(R.id.missile_image);
		iLaser =(ImageView) findViewById(R.id.laser_image);
		iSpeed =(ImageView) findViewById(R.id.speed);
		iPause =(ImageView) findViewById(R.id.pause);
	
		tMachineGunPrice=(TextView) findViewById(R.id.machinegun_price);
		tCannonPrice=(TextView) findViewById(R.id.cannon_price);
		tMissilePrice=(TextView) findViewById(R.id.missile_price);
		tLaserPrice=(TextView) findViewById(R.id.laser_price);
		tOverlay=(TextView) findViewById(R.id.overlay);
		tFps=(TextView) findViewById(R.id.fps);
		tScore=(TextView) findViewById(R.id.score);
		tEscapes=(TextView) findViewById(R.id.escapes);
		tCash=(TextView) findViewById(R.id.cash);
		tTrophy=(TextView) findViewById(R.id.trophy);
		tLevel=(TextView) findViewById(R.id.level);
		tDifficulty=(TextView) findViewById(R.id.difficulty);
		tUpgradeDeletePrice=(TextView) findViewById(R.id.upgrade_delete_price);
		tUpgrade2Price=(TextView) findViewById(R.id.upgrade2_price);
		tUpgrade3Price=(TextView) findViewById(R.id.upgrade3_price);
		
		fMenu =(FrameLayout) findViewById(R.id.menu_frame);
		fSideMenu =(LinearLayout) findViewById(R.id.side_menu_frame);
		fPlacement =(FrameLayout) findViewById(R.id.placement_frame);
		fUpgradeMenu =(LinearLayout) findViewById(R.id.upgrade_frame);
		fUpgrade2Frame =(LinearLayout) findViewById(R.id.upgrade2_frame);
		fUpgrade3Frame =(LinearLayout) findViewById(R.id.upgrade3_frame);
		fSlideout =(FrameLayout) findViewById(R.id.slideout);
		tCompletedLevel =(TextView) findViewById(R.id.completed_level_text);
		tInterest =(TextView) findViewById(R.id.interest_text);
		tTrophiesEarned=(TextView) findViewById(R.id.trophies_earned_text);
		tNextLevel=(TextView) findViewById(R.id.next_level_text);
		iSlideout=(ImageView) findViewById(R.id.slideout_image);   
		mView=(TNTView) findViewById(R.id.tntview); 
		
		// The engine needs the handler and the activity before it restores or starts a game,
		// because it reports displays and sounds through them.
		mView.gEngine.setHandler(handler);
		mView.gEngine.setActivity(this);
		mView.gEngine.nozoom();
			
		mView.gEngine.restoreState(mPrefs);

		
		// SoundPool.load returns a nonzero id, so a zero machinegunSound means nothing has been
		// loaded yet. The load happens once per activity, and the ids are reused by DO_SOUND.
		if (machinegunSound == 0){//load the sound effects only once
			Context context = mView.getContext();
			machinegunSound = soundPool.load(context,R.raw.gun_1,0);
			cannonSound = soundPool.load(context,R.raw.artiller,1);
			missileSound = soundPool.load(context,R.raw.missle1,2);
			laserSound = soundPool.load(context,R.raw.blast,3);
			explosionSound = soundPool.load(context,R.raw.explode,4);
		}
		bMenu.setOnTouchListener(this);
		bSpeed.setOnTouchListener(this);
		bPause.setOnTouchListener(this);
		bAccept.setOnTouchListener(this);
		bCancel.setOnTouchListener(this);
		bMachinegun.setOnTouchListener(this);
		bCannon.setOnTouchListener(this);
		bMissile.setOnTouchListener(this);
		bLaser.setOnTouchListener(this);
		bUpgradeCancel.setOnTouchListener(this);
		bUpgradeDelete.setOnTouchListener(this);
		bUpgrade2.setOnTouchListener(this);
		bUpgrade3.setOnTouchListener(this);
		
		// A new game starts the chosen map at newGameDifficulty. A resumed game reloads the engine
		// from preferences and restarts the remembered music track, because leaving the game
		// paused it.
		if (newGame){
			 mView.gEngine.newGame(level,newGameDifficulty);  
		}else{
			mView.gEngine.restoreState(mPrefs);  

			changeMusic(backgroundMusic);
			
		}
		
		
		// The spendable balance is shown in-game and updated by CLEARED_LEVEL whenever a new
		// trophy is earned.
		tTrophy.setVisibility(View.VISIBLE);
		tTrophy.setText(""+(trophyTotal-trophiesSpent));
		
		mView.gEngine.sendMessage(GameEngine.CASH_CHANGED, ""+mView.gEngine.cash);//force update to cash display

	}
	
	/**
	 * Builds each score column as one newline-separated string, so the four TextViews line up row
	 * by row. Empty slots still add a blank line.
	 */
	private void runScore() {
		setContentView(R.layout.score);
		currentMenu = SCORE;
		
		tScoreMap=(TextView)findViewById(R.id.score_map);
		tScoreLevel=(TextView)findViewById(R.id.score_level);
		tScoreDifficulty=(TextView)findViewById(R.id.score_difficulty);
		tScore=(TextView)findViewById(R.id.score);
		tScoreLastMap=(TextView)findViewById(R.id.score_last_map);
		tScoreLastLevel=(TextView)findViewById(R.id.score_last_level);
		tScoreLastDifficulty=(TextView)findViewById(R.id.score_last_difficulty);
		tScoreLast=(TextView)findViewById(R.id.score_last);
		
		bMainMenu =(Button)findViewById(R.id.main_menu_button);
		
		String [] scoreText = new String[4];
		scoreText[3] ="";
		scoreText[2] ="";
		scoreText[1] ="";
		scoreText[0] ="";
		for (int i=0; i<NUM_SCORES; i++){
			scoreText[0] +=hiScores[i][0]+"\n";
			scoreText[1] +=hiScores[i][1]+"\n";
			scoreText[2] +=hiScores[i][2]+"\n";
			scoreText[3] +=hiScores[i][3]+"\n";
		}
		tScoreMap.setText(scoreText[0]);
		tScoreLevel.setText(scoreText[1]);
		tScoreDifficulty.setText(scoreText[2]);
		tScore.setText(scoreText[3]);
		
		tScoreLastMap.setText(lastScore[0]);
		tScoreLastLevel.setText(lastScore[1]);
		tScoreLastDifficulty.setText(lastScore[2]);
		tScoreLast.setText(lastScore[3]);
		
		bMainMenu.setOnTouchListener(this);
		
	}
	
	/**
	 * Shows the sound, music and two-step reset controls. The reset confirmation frame starts
	 * hidden and is revealed by the first reset button.
	 */
	private void runSettingsMenu() {
		setContentView(R.layout.settings);
		currentMenu = SETTINGS;
		
		fReset =(FrameLayout)findViewById(R.id.reset_game_frame);
		fReset2 =(LinearLayout)findViewById(R.id.reset_game2_frame);
		bReset =(Button)findViewById(R.id.reset_game_button);
		bReset2 =(Button)findViewById(R.id.reset_game2_button);
		bSound =(Button)findViewById(R.id.sound_effects_button);
		bMusic =(Button)findViewById(R.id.sound_music_button);
		bMainMenu =(Button)findViewById(R.id.main_menu_button);
		
		fReset.setVisibility(View.VISIBLE);
		fReset2.setVisibility(View.INVISIBLE);
		
		if (music){
			bMusic.setText(res.getString(R.string.on));
		}else{
			bMusic.setText(res.getString(R.string.off));
		}
		if (sound){
			bSound.setText(res.getString(R.string.on));
		}else{
			bSound.setText(res.getString(R.string.off));
		}
		
		bSound.setOnTouchListener(this);
		bMusic.setOnTouchListener(this);
		bReset.setOnTouchListener(this);
		bReset2.setOnTouchListener(this);
		bMainMenu.setOnTouchListener(this);
		
		
	}

	private void runInfo() {
		setContentView(R.layout.info);
		currentMenu = INFO;
		bMainMenu =(Button)findViewById(R.id.main_menu_button);
		bMainMenu.setOnTouchListener(this);
	}

	/**
	 * Back moves up one level: from an upgrade page to the shop, from the game to the main menu
	 * after handing the engine state to an editor, and from the main menu out of the app after
	 * saving. Every other screen returns to the main menu.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if (currentMenu == UPGRADE2){
        		runUpgradeMenu();
        	}else if (currentMenu == GAME){
    			SharedPreferences.Editor ed = mPrefs.edit();
    			mView.gEngine.saveState(ed);
        		runMainMenu();
        	}else if(currentMenu == MAIN){
        		saveState();
        		finish();
        	}else{
        		runMainMenu();
        	}
        	return true;

        }

		// Returning false for HOME lets the platform handle the key; music is only paused here.
		if (keyCode == KeyEvent.KEYCODE_HOME) {
        	if (music && mediaPlayer !=null){
				this.mediaPlayer.pause();
			}
        	return false; 
        }

		return false;
	}

	/**
	 * Routes button touches by the current screen. INFO reuses onTouchScore because its only
	 * button is bMainMenu. PURCHASE has no case and returns false, since its buttons use onClick.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean retval = false;
		
		switch(currentMenu){
			case MAIN:
				retval = onTouchMain(v,event);
				break;		
			case GAME:
				retval = onTouchGame(v,event);
				break;
			case LEVEL:
				retval = onTouchLevel(v,event);
				break;
			case UPGRADE:
				retval = onTouchUpgrade(v,event);
				break;
			case UPGRADE2:
				retval = onTouchUpgrade2(v,event);
				break;
			case SCORE:
				retval = onTouchScore(v,event);
				break;
			case SETTINGS:
				retval = onTouchSettings(v,event);
				break;
			case INFO:
				retval = onTouchScore(v,event);	
		}
		
		return retval;
	}
	
	/**
	 * Returns to the main menu when the main-menu button is released. This serves both the score
	 * and the info screens.
	 */
	public boolean onTouchScore(View v, MotionEvent event) {
		boolean retval = false;
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (bMainMenu.equals(v)){
				runMainMenu();
				retval = true;
		    }
		} 
		return retval;
	}
	
	/**
	 * Main-menu buttons act on release. Resume calls runGame with newGame false, so the level
	 * argument 1 is ignored and the engine restores its saved state.
	 */
	public boolean onTouchMain(View v, MotionEvent event) {
		
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (bNewGame.equals(v)){
				
		    	runLevelMenu();
		    	return true;
		    }
			
			if (bResume.equals(v)){
				runGame(false, 1);
		    	return true;
		    }
			
			if (bScore.equals(v)){
				runScore();
		    	return true;
		    }
			
			if (bUpgrade.equals(v)){
				runUpgradeMenu();
		    	return true;
		    }	
			
			if (bSettings.equals(v)){
				runSettingsMenu();
		    	return true;
		    }	
			
			if (bInfoHelp.equals(v)){
				runInfo();
		    	return true;
		    }	
			
			if (bOpenfeint.equals(v)){
				     Dashboard.open();
		    	return true;
		    }
			
		}
		
		return false;
	}
	
	/**
	 * The sound and music toggles only flip the fields and the labels. The new values reach
	 * storage at the next saveState, for example in onPause or on leaving from the main menu.
	 */
	public boolean onTouchSettings(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (bMainMenu.equals(v)){
				runMainMenu();
		    	return true;
		    }
			
			if (bSound.equals(v)){
				if (sound){
					sound = false;
					bSound.setText(res.getString(R.string.off));
				}else{
					bSound.setText(res.getString(R.string.on));
					sound = true;
					
				}
				return true;
		    }
			
			if (bMusic.equals(v)){
				if (music){
					music = false;
					bMusic.setText(res.getString(R.string.off));
				}else{
					music = true;
					bMusic.setText(res.getString(R.string.on));
		    	}
				return true;
			}
			
			// The first reset press only swaps in the confirmation frame; nothing is cleared until
			// bReset2 is pressed.
			if (bReset.equals(v)){
				fReset.setVisibility(View.INVISIBLE);
				fReset2.setVisibility(View.VISIBLE);
		    	return true;
		    }
			
			// Clears storage, then zeroes the in-memory progress as well, so that the saveState
			// below writes zeros back instead of the values still held in the fields.
			if (bReset2.equals(v)){
				wipeState();
				
				trophyArray  = new boolean[7][11][101];
		    	trophyCount= new int[7][11];

		    	turretUpgradeA = new int[5];
		    	turretUpgradeB = new int[5];
		    	trophyTotal = 0;
				trophiesSpent = 0;
				trophiesBought = 0;
				mView = null; // the wiped game is not saved again
				saveState();
				runMainMenu();
				return true;
		    }
			
		}
		return false;
	}

	/**
	 * Each turret button opens runUpgradeMenu2 with that type's index, and the buy button opens
	 * the in-app purchase screen.
	 */
	public boolean onTouchUpgrade(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (bMainMenu.equals(v)){
				runMainMenu();
		    	return true;
		    }
			
			if (bMachinegun.equals(v)){
				runUpgradeMenu2(Turret.MACHINEGUN);
		    	return true;
		    }
			
			if (bCannon.equals(v)){	
				runUpgradeMenu2(Turret.CANNON);
		    	return true;
		    }
			
			if (bMissile.equals(v)){	
				runUpgradeMenu2(Turret.MISSILE);
		    	return true;
		    }
			
			if (bLaser.equals(v)){
				runUpgradeMenu2(Turret.LASER);
		    	return true;
		    }
			
			if (bInterest.equals(v)){
				runUpgradeMenu2(Turret.INTEREST);
		    	return true;
		    }
			
			if (bBuy.equals(v)){
				doInAppPurchase();
		    	return true;
		    }
			
		}
		return false;
	}

	/**
	 * Buys permanent upgrades with trophies. A purchase needs the level below its cap and the next
	 * level's cost within trophyTotal-trophiesSpent. The level is raised first and the cost is
	 * then read at the new index, so both refer to the same level. Each purchase is saved at once
	 * and may unlock an achievement.
	 */
	public boolean onTouchUpgrade2(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (bBack.equals(v)){
				runUpgradeMenu();
		    	return true;
		    }
			
			if (bUpgradeA.equals(v)){
				switch (turretType){
					case 0:
						// For example, from level 0 with 50 trophies available, the upgrade goes
						// through if machinegunDmgCost[1] is at most 50; the level becomes 1 and
						// machinegunDmgCost[1] is added to trophiesSpent.
						if (turretUpgradeA[turretType] < 6 && Turret.machinegunDmgCost[turretUpgradeA[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeA[turretType]++;
							trophiesSpent+=Turret.machinegunDmgCost[turretUpgradeA[turretType]];	
							saveState();
							
							// Reaching level 3 or level 6 unlocks its own achievement, and any
							// other level unlocks a third one, so every damage purchase reports
							// something.
							switch(turretUpgradeA[turretType]){
								case 3:
									doAchievement(642292);
									break;
								case 6:
									doAchievement(642302);
									break;
								default:
									doAchievement(642282);
								
							}
							
							
						}
						break;
					case 1:
						if (turretUpgradeA[turretType] < 6 && Turret.cannonDmgCost[turretUpgradeA[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeA[turretType]++;
							trophiesSpent+=Turret.cannonDmgCost[turretUpgradeA[turretType]];	
							saveState();
							
							switch(turretUpgradeA[turretType]){
								case 3:
									doAchievement(642322);
									break;
								case 6:
									doAchievement(642332);
									break;
								default:
									doAchievement(642312);
								
							}
							
							
						}
						break;
					case 2:
						if (turretUpgradeA[turretType] < 6 && Turret.missileDmgCost[turretUpgradeA[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeA[turretType]++;
							trophiesSpent+=Turret.missileDmgCost[turretUpgradeA[turretType]];	
							saveState();
							
							switch(turretUpgradeA[turretType]){
								case 3:
									doAchievement(642352);
									break;
								case 6:
									doAchievement(642362);
									break;
								default:
									doAchievement(642342);
								
							}
							
							
						}
						break;
					case 3:
						if (turretUpgradeA[turretType] < 6 && Turret.laserDmgCost[turretUpgradeA[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeA[turretType]++;
							trophiesSpent+=Turret.laserDmgCost[turretUpgradeA[turretType]];	
							saveState();
							
							switch(turretUpgradeA[turretType]){
								case 3:
									doAchievement(642382);
									break;
								case 6:
									doAchievement(642392);
									break;
								default:
									doAchievement(642372);
								
							}
												
						}
						break;
					case 4:
						// Interest tops out at level 4, not 6, and only reaching that top level
						// unlocks an achievement.
						if (turretUpgradeA[turretType] < 4 && GameEngine.interestUpgradeCost[turretUpgradeA[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeA[turretType]++;
							trophiesSpent+=GameEngine.interestUpgradeCost[turretUpgradeA[turretType]];
							saveState();
							
							if (turretUpgradeA[turretType] == 4){
								doAchievement(642412);
							}
							
						}
						break;
				}
				
				
				// Redraws both rows so the new level, the next cost, its colour and the balance
				// all reflect the purchase, even when the purchase was refused.
				setTextUpgrade2();
		    	return true;
		    }
			
			// The second upgrade row is capped at 4 for every type, and only reaching level 4
			// unlocks an achievement.
			if (bUpgradeB.equals(v)){
				switch (turretType){
					case 0:
						if (turretUpgradeB[turretType] < 4 && Turret.machinegunRangeCost[turretUpgradeB[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeB[turretType]++;
							trophiesSpent+=Turret.machinegunRangeCost[turretUpgradeB[turretType]];			
							saveState();
							
							if (turretUpgradeB[turretType] == 4){
								doAchievement(642422);
							}
							
						}
						break;
					case 1:
						if (turretUpgradeB[turretType] < 4 && Turret.cannonSpeedCost[turretUpgradeB[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeB[turretType]++;
							trophiesSpent+=Turret.cannonSpeedCost[turretUpgradeB[turretType]];	
							saveState();
							
							if (turretUpgradeB[turretType] == 4){
								doAchievement(642432);
							}
							
						}
						break;
					case 2:
						if (turretUpgradeB[turretType] < 4 && Turret.missileAirDmgCost[turretUpgradeB[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeB[turretType]++;
							trophiesSpent+=Turret.missileAirDmgCost[turretUpgradeB[turretType]];
							saveState();
							
							if (turretUpgradeB[turretType] == 4){
								doAchievement(642442);
							}
						}
						break;
					case 3:
						if (turretUpgradeB[turretType] < 4 && Turret.laserSpeedCost[turretUpgradeB[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeB[turretType]++;
							trophiesSpent+=Turret.laserSpeedCost[turretUpgradeB[turretType]];		
							saveState();
							
							if (turretUpgradeB[turretType] == 4){
								doAchievement(642452);
							}
							
						}
						break;
					case 4:
						if (turretUpgradeB[turretType] < 4 && GameEngine.startCashCost[turretUpgradeB[turretType]+1] <= trophyTotal-trophiesSpent){
							turretUpgradeB[turretType]++;
							trophiesSpent+=GameEngine.startCashCost[turretUpgradeB[turretType]];	
							saveState();
							
							if (turretUpgradeB[turretType] == 4){
								doAchievement(642402);
							}
							
						}
						break;
				}
				setTextUpgrade2();
		    	return true;
		    }		
		}
		return false;
	}

	public boolean onTouchLevel(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// Difficulty is kept within 1-10. Each change refreshes the label and the six
			// "earned/maximum" map counts for the new difficulty.
			if (bDifficultyUp.equals(v)){
				if (newGameDifficulty <10){
					newGameDifficulty++;
					tDifficultyText.setText(""+newGameDifficulty);
					
					int tmax = 100*trophiesPerLevel(newGameDifficulty);
					tMap1Count.setText(""+trophyCount[1][newGameDifficulty]+"/"+tmax);
					tMap2Count.setText(""+trophyCount[2][newGameDifficulty]+"/"+tmax);
					tMap3Count.setText(""+trophyCount[3][newGameDifficulty]+"/"+tmax);
					tMap4Count.setText(""+trophyCount[4][newGameDifficulty]+"/"+tmax);
					tMap5Count.setText(""+trophyCount[5][newGameDifficulty]+"/"+tmax);
					tMap6Count.setText(""+trophyCount[6][newGameDifficulty]+"/"+tmax); 
				}
		    	return true;
		    }
			
			if (bDifficultyDown.equals(v)){
				if (newGameDifficulty >1){
					newGameDifficulty--;
					tDifficultyText.setText(""+newGameDifficulty);
					
					int tmax = 100*trophiesPerLevel(newGameDifficulty);
					tMap1Count.setText(""+trophyCount[1][newGameDifficulty]+"/"+tmax);
					tMap2Count.setText(""+trophyCount[2][newGameDifficulty]+"/"+tmax);
					tMap3Count.setText(""+trophyCount[3][newGameDifficulty]+"/"+tmax);
					tMap4Count.setText(""+trophyCount[4][newGameDifficulty]+"/"+tmax);
					tMap5Count.setText(""+trophyCount[5][newGameDifficulty]+"/"+tmax);
					tMap6Count.setText(""+trophyCount[6][newGameDifficulty]+"/"+tmax);
				}
		    	return true;
		    }
			
			
			// Map buttons start a new game on maps 1-6 at the currently chosen difficulty.
			if (bMap1.equals(v)){
				runGame(true, 1);
				return true;
		    }
			
			if (bMap2.equals(v)){
				runGame(true, 2);
				return true;
		    }
			
			if (bMap3.equals(v)){
				runGame(true, 3);
				return true;
		    }
			
			if (bMap4.equals(v)){
				runGame(true, 4);
				return true;
		    }
			
			if (bMap5.equals(v)){
				runGame(true, 5);
				return true;
		    }
			
			if (bMap6.equals(v)){
				runGame(true, 6);
				return true;
		    }
			
			if (bMainMenu.equals(v)){
				runMainMenu();
		    	return true;
		    }
		}
		
		return false;
	}
	
	/**
	 * Handles touches on in-game buttons by action. Release handles menu, speed, pause, cancel and
	 * the upgrade overlay. Press, when no upgrade overlay is open, accepts a placement or picks a
	 * turret type. Move drags the pending turret. Returning true consumes the event.
	 */
	public boolean onTouchGame(View v, MotionEvent event) {
	
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// The engine's state is given to an editor before the menu replaces this layout, so
			// Resume can restore it.
			if (bMenu.equals(v)){
				if (mPrefs != null){	    	
	        	    SharedPreferences.Editor ed = mPrefs.edit();
		    		mView.gEngine.saveState(ed);
		    	}
				runMainMenu();
		    	return true;
		    }
			
			if (bSpeed.equals(v)){
				mView.gEngine.toggleSpeed();
		    	return true;
		    }
			
			// Music follows the engine's pause state, but only when it is allowed to play at all.
			if (bPause.equals(v)){
				mView.gEngine.togglePause();
				
				if (!silenced && music && mediaPlayer !=null){
		
					if (mView.gEngine.paused){
						this.mediaPlayer.pause();
					}else{
						this.mediaPlayer.start();
					}
				}
		    	return true;
		    }
			
			// Dropping a pending turret restores the build menu and hides the placement controls;
			// nothing was charged, because the price is taken on accept.
			if (bCancel.equals(v)){
				mView.gEngine.cancelTurret(turret);
				turret = null;
				fMenu.setVisibility(View.VISIBLE);
				fPlacement.setVisibility(View.INVISIBLE);
		    	return true;
		    }
			
			// A non-null turret means either an existing turret selected for upgrade (upgrading
			// true) or a new turret waiting to be placed.
			if (turret != null){
				if (upgrading){
					if (bUpgradeDelete.equals(v)){
						fUpgradeMenu.setVisibility(View.INVISIBLE);
						// The refund is credited before the turret is removed; its size was fixed
						// when the turret was selected.
						mView.gEngine.addCash(deleteRefund);
						mView.gEngine.deleteTurret(turret);
						turret = null;
						upgrading = false;
						mView.gEngine.unzoom();
				    	return true;  	
				    }
					
					if (bUpgrade2.equals(v)){
						// An upgrade goes through only if the cash covers the cost computed at
						// selection; otherwise the overlay stays open and the touch is still
						// consumed.
						if (mView.gEngine.cash >= upgrade2Cost){
							fUpgradeMenu.setVisibility(View.INVISIBLE);
							mView.gEngine.addCash(-1 * upgrade2Cost);
							turret.setLevel(2);
							turret = null;
							upgrading = false; 
							mView.gEngine.unzoom();
						}
						
				    	return true;  	
				    }
					
					if (bUpgrade3.equals(v)){
						if (mView.gEngine.cash >= upgrade3Cost){
							fUpgradeMenu.setVisibility(View.INVISIBLE);
							mView.gEngine.addCash(-1 * upgrade3Cost);
							turret.setLevel(3);
							turret = null;
							mView.gEngine.unzoom();
							upgrading = false; 
						}
				    	return true;  	
				    }
					
					if (bUpgradeCancel.equals(v)){
						fUpgradeMenu.setVisibility(View.INVISIBLE);
						turret = null;
						upgrading = false; 
						mView.gEngine.unzoom();
				    	return true;  	
				    }
					return false;
				}else if(!mView.gEngine.snapTurret(turret,event.getRawX(),event.getRawY()-mView.gEngine.gridSizeY)){
					mView.gEngine.cancelTurret(turret);
					turret = null;
					fMenu.setVisibility(View.VISIBLE);
					fPlacement.setVisibility(View.INVISIBLE);
				}
		    	return true;
		    }
			
		}else if(!upgrading && event.getAction() == MotionEvent.ACTION_DOWN){		
			if (bAccept.equals(v)){
				// The turret's price is charged only on accept, by type, before the engine takes
				// ownership of it.
				switch(turret.type){
					case Turret.MACHINEGUN:
						mView.gEngine.addCash(-GameEngine.PRICE_MACHINEGUN);
						break;
					case Turret.CANNON:
						mView.gEngine.addCash(-GameEngine.PRICE_CANNON);
						break;
					case Turret.MISSILE:
						mView.gEngine.addCash(-GameEngine.PRICE_MISSILE);
						break;
					case Turret.LASER:
						mView.gEngine.addCash(-GameEngine.PRICE_LASER);
						break;
				}
				mView.gEngine.acceptTurret(turret);
				turret = null;
				fMenu.setVisibility(View.VISIBLE);
				fPlacement.setVisibility(View.INVISIBLE);
		    	return true;
		    }
			
			// turret == null keeps a second pending turret from being created while one is being
			// placed. A pick is allowed only when the cash covers that type's price.
			if (bMachinegun.equals(v) && turret == null){  
				
				if (mView.gEngine.cash >= GameEngine.PRICE_MACHINEGUN){
					fMenu.setVisibility(View.INVISIBLE);
					fPlacement.setVisibility(View.VISIBLE);
					turret = mView.gEngine.addTurret(Turret.MACHINEGUN);	
				}
				
		    	return true;
		    }
			
			if (bCannon.equals(v) && turret == null){
				if (mView.gEngine.cash >= GameEngine.PRICE_CANNON){
					fMenu.setVisibility(View.INVISIBLE);
					fPlacement.setVisibility(View.VISIBLE);
					turret = mView.gEngine.addTurret(Turret.CANNON);
				}
				
				return true;
		    }
			
			if (bMissile.equals(v) && turret == null){
				if (mView.gEngine.cash >= GameEngine.PRICE_MISSILE){
					fMenu.setVisibility(View.INVISIBLE);
					fPlacement.setVisibility(View.VISIBLE);
					turret = mView.gEngine.addTurret(Turret.MISSILE);
				}
				return true;
		    }
			
			if (bLaser.equals(v) && turret == null){
				if (mView.gEngine.cash >= GameEngine.PRICE_LASER){
					fMenu.setVisibility(View.INVISIBLE);
					fPlacement.setVisibility(View.VISIBLE);
					turret = mView.gEngine.addTurret(Turret.LASER);
				}
				return true;
		    }
		}else if(!upgrading && event.getAction() == MotionEvent.ACTION_MOVE){
			
			if (turret != null){
				mView.gEngine.setTurret(turret,event.getRawX(),event.getRawY()-mView.gEngine.gridSizeY);
			}
			
			return true;
		} 
		
		return false;
	}

	/**
	 * Handles touches that no button consumed, which in a game means touches on the playfield.
	 * With a pending turret, press and move drag it and release snaps it. With none, a release
	 * looks for a placed turret at the touch point and opens its upgrade overlay.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) { 
		boolean retval = false;
		
		int action = event.getAction();
	
		if (currentMenu == GAME){	
		
			if (!upgrading && (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_DOWN)){
				
				if (turret != null){
					
					mView.gEngine.setTurret(turret,event.getRawX(),event.getRawY()-mView.gEngine.gridSizeY);
					retval = true;
				}
			}else if( !upgrading && action == MotionEvent.ACTION_UP){
				
				if (turret != null){
					
					if(!mView.gEngine.snapTurret(turret,event.getRawX(),event.getRawY() - mView.gEngine.gridSizeY)){
						mView.gEngine.cancelTurret(turret);
						turret = null;
						fMenu.setVisibility(View.VISIBLE);
						fPlacement.setVisibility(View.INVISIBLE);
					}
					retval = true;
				}else{
					// findTurret receives the raw touch point without the gridSizeY offset used
					// for placement.
					turret = mView.gEngine.findTurret(event.getRawX(),event.getRawY());
					if (turret != null){

						// Zooms the view on the selected turret; the upgrade and cancel paths in
						// onTouchGame call unzoom to undo it.
						mView.gEngine.zoom((int)turret.X,(int)turret.Y);
						upgrading = true;
						fUpgradeMenu.setVisibility(View.VISIBLE);		
						int price = 0;
						Drawable lv1 = null;
						Drawable lv2 = null;
						Drawable lv3 = null;
						
						switch(turret.type){
							case Turret.MACHINEGUN:
							// An unknown type falls back to the machine-gun pictures and price, so
							// lv1, lv2, lv3 and price are never left unset.
							default:
								lv1 = res.getDrawable(R.drawable.mg_1_large);
								lv2 = res.getDrawable(R.drawable.mg_2_large);
								lv3 = res.getDrawable(R.drawable.mg_3_large);
								price = GameEngine.PRICE_MACHINEGUN;
								break;
							case Turret.CANNON:
								lv1 = res.getDrawable(R.drawable.gun_1_large);
								lv2 = res.getDrawable(R.drawable.gun_2_large);
								lv3 = res.getDrawable(R.drawable.gun_3_large);
								price = GameEngine.PRICE_CANNON;
								break;
							case Turret.MISSILE:
								lv1 = res.getDrawable(R.drawable.launcher_1_large);
								lv2 = res.getDrawable(R.drawable.launcher_2_large);
								lv3 = res.getDrawable(R.drawable.launcher_3_large);
								price = GameEngine.PRICE_MISSILE;
								break;
							case Turret.LASER:
								lv1 = res.getDrawable(R.drawable.laser_red_large);
								lv2 = res.getDrawable(R.drawable.laser_green_large);
								lv3 = res.getDrawable(R.drawable.laser_blue_large);
								price = GameEngine.PRICE_LASER;
								break;
						}
						
						// Refunds are 75% of what the turret has cost in total. Level 1 cost P,
						// level 2 P+2P = 3P, and level 3 either 3P+4P or P+6P = 7P. With P = 100
						// the refunds are 75, 225 and 525, the level-2 upgrade costs 200, and
						// level 3 costs 600 from level 1 or 400 from level 2.
						switch(turret.level){
							case 2:									
								bUpgradeDelete.setBackgroundDrawable(lv2);							
								bUpgrade3.setBackgroundDrawable(lv3);
								
								fUpgrade2Frame.setVisibility(View.INVISIBLE);//hide

								fUpgrade3Frame.setVisibility(View.VISIBLE);
								
								deleteRefund = (int)(price * 0.75 * 3);
								upgrade3Cost = price*4;
								
								tUpgradeDeletePrice.setText("$"+deleteRefund);
								tUpgradeDeletePrice.setTextColor(Color.BLACK);
								tUpgrade3Price.setText("$"+upgrade3Cost);
														
								if (mView.gEngine.cash >= upgrade3Cost){
									tUpgrade3Price.setTextColor(Color.BLACK);
								}else{
									tUpgrade3Price.setTextColor(Color.RED);
								}
						
								break;
							case 3:
													
								bUpgradeDelete.setBackgroundDrawable(lv3);							
								fUpgrade2Frame.setVisibility(View.INVISIBLE);
								fUpgrade3Frame.setVisibility(View.INVISIBLE);

								deleteRefund = (int)(price * 0.75 * 7);
								
								tUpgradeDeletePrice.setText("$"+deleteRefund);
								tUpgradeDeletePrice.setTextColor(Color.BLACK);
								break;
							default:
								bUpgradeDelete.setBackgroundDrawable(lv1);		
								bUpgrade2.setBackgroundDrawable(lv2);
								bUpgrade3.setBackgroundDrawable(lv3);
								fUpgrade2Frame.setVisibility(View.VISIBLE);
								fUpgrade3Frame.setVisibility(View.VISIBLE);
								
								deleteRefund = (int)(price * 0.75);
								upgrade2Cost = price*2;
								upgrade3Cost = price*6;
								
								tUpgradeDeletePrice.setText("$"+deleteRefund);
								tUpgradeDeletePrice.setTextColor(Color.BLACK);
								tUpgrade2Price.setText("$"+upgrade2Cost);
									if (mView.gEngine.cash >= upgrade2Cost){
										tUpgrade2Price.setTextColor(Color.BLACK);
									}else{
										tUpgrade2Price.setTextColor(Color.RED);
									}
								tUpgrade3Price.setText("$"+upgrade3Cost);
									if (mView.gEngine.cash >= upgrade3Cost){
										tUpgrade3Price.setTextColor(Color.BLACK);
									}else{
										tUpgrade3Price.setTextColor(Color.RED);
									}
								break;
						}	
						
						retval = true;
					}
				}
			}
		}
		return retval;
	}

	
	/**
	 * Applies one engine message. Its bundle carries "key", the message type, "viz", a View
	 * visibility for the text labels, and "text", the payload that the numeric cases parse.
	 * Several cases use views bound in runGame, so these messages presume the game layout is
	 * shown.
	 */
	public void doMessage(Message msg) {
		int key = msg.getData().getInt("key");
		int viz = msg.getData().getInt("viz");
		String text = msg.getData().getString("text");	
	
		switch(key){
		
		case GameEngine.BTN_SPEED://speed
			if (text.equals("fastest")){
				iSpeed.setBackgroundDrawable(fastest);
			}else if (text.equals("faster")){
				iSpeed.setBackgroundDrawable(faster);
			}else {
				iSpeed.setBackgroundDrawable(fast);
			}
			break;
		case GameEngine.BTN_PAUSE://pause
			if (text.equals("false")){
				iPause.setBackgroundDrawable(pause);		
			}else {
				iPause.setBackgroundDrawable(play);
			}
			break;
		case GameEngine.HOVER_TEXT://overlay			
			tOverlay.setVisibility(viz);
			tOverlay.setText(text);	
			break;
		case GameEngine.FPS_TEXT://fps
			tFps.setVisibility(viz);
			tFps.setText(text);
			break;
		case GameEngine.SCORE_TEXT://points
			tScore.setVisibility(viz);
			tScore.setText(text);
			break;
		case GameEngine.ESCAPES_TEXT://escaped
			tEscapes.setVisibility(viz);
			tEscapes.setText(text);
			break;
		case GameEngine.CASH_TEXT://cash text
			tCash.setVisibility(viz);
			tCash.setText(text);
			break;
		case GameEngine.LEVEL_TEXT://level
			tLevel.setVisibility(viz);
			tLevel.setText(text);
			break;
		case GameEngine.DIFFICULTY_TEXT://difficulty
			tDifficulty.setVisibility(viz);
			tDifficulty.setText(text);
			break;
		case GameEngine.CLEARED_LEVEL://completed level
			// A level counts for trophies the first time it is cleared on this map and difficulty,
			// and only up to GameEngine.MAX_LEVEL. Repeats still show the slideout, but with zero
			// trophies earned.
			int level = Integer.parseInt(text.trim());
			if (level <= GameEngine.MAX_LEVEL && !trophyArray[mView.gEngine.map][mView.gEngine.difficulty][level]){
				trophyArray[mView.gEngine.map][mView.gEngine.difficulty][level] = true;
		
				trophyCount[mView.gEngine.map][mView.gEngine.difficulty]+=trophiesPerLevel(mView.gEngine.difficulty);
				trophyTotal+=trophiesPerLevel(mView.gEngine.difficulty);
				tTrophy.setText(""+(trophyTotal-trophiesSpent));
				doSlideout(level,mView.gEngine.cash,mView.gEngine.difficulty,mView.gEngine.map,true);
			}else{
				doSlideout(level,mView.gEngine.cash,mView.gEngine.difficulty,mView.gEngine.map,false);
			}
			break;
		// Shows the between-level slideout without awarding trophies.
		case GameEngine.NEXT_LEVEL://mission failure
			level = Integer.parseInt(text.trim());
			doSlideout(level,mView.gEngine.cash,mView.gEngine.difficulty,mView.gEngine.map,false);
			break;
		case GameEngine.CASH_CHANGED://cash
			// Unaffordable turret icons are dimmed to alpha 64 of 255 and their prices turned red.
			int cash = Integer.parseInt(text.trim());
			tCash.setText(res.getString(R.string.cash)+":$"+cash);

			if (cash >= GameEngine.PRICE_MACHINEGUN){
				iMachineGun.setAlpha(255);
				tMachineGunPrice.setTextColor(Color.BLACK);
			}else{
				iMachineGun.setAlpha(64);
				tMachineGunPrice.setTextColor(Color.RED);
			}
			if (cash >= GameEngine.PRICE_CANNON){
				iCannon.setAlpha(255);
				tCannonPrice.setTextColor(Color.BLACK);
			}else{
				iCannon.setAlpha(64);
				tCannonPrice.setTextColor(Color.RED);
			}
			if (cash >= GameEngine.PRICE_MISSILE){
				iMissile.setAlpha(255);
				tMissilePrice.setTextColor(Color.BLACK);
			}else{
				iMissile.setAlpha(64);
				tMissilePrice.setTextColor(Color.RED);
			}
			if (cash >= GameEngine.PRICE_LASER){
				iLaser.setAlpha(255);
				tLaserPrice.setTextColor(Color.BLACK);
			}else{
				iLaser.setAlpha(64);
				tLaserPrice.setTextColor(Color.RED);
			}
			
			// While the upgrade overlay is open, each price label turns black once the cash
			// reaches a fixed threshold per turret type and level. The red state was set when the
			// overlay opened.
			if (upgrading){
			
				switch(turret.type){
					case Turret.MACHINEGUN:
						if (turret.level == 1){
							if (cash >=500){
								tUpgrade2Price.setTextColor(Color.BLACK);
							}
							if (cash >=1500){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}else if (turret.level == 2){
							
							if (cash >=1000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}
						break;
					case Turret.CANNON:
						if (turret.level == 1){
							if (cash >=3000){
								tUpgrade2Price.setTextColor(Color.BLACK);
							}
							if (cash >=9000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}else if (turret.level == 2){
							
							if (cash >=6000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}
						break;
					case Turret.MISSILE:
						if (turret.level == 1){
							if (cash >=4000){
								tUpgrade2Price.setTextColor(Color.BLACK);
							}
							if (cash >=12000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}else if (turret.level == 2){
							
							if (cash >=8000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}
						break;
					case Turret.LASER:
						if (turret.level == 1){
							if (cash >=12000){
								tUpgrade2Price.setTextColor(Color.BLACK);
							}
							if (cash >=36000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}else if (turret.level == 2){
							
							if (cash >=24000){
								tUpgrade3Price.setTextColor(Color.BLACK);
							}
						}
						break;
				}
			}
			
			break;

		// The engine's state is given to an editor before the score screen replaces the game
		// layout.
		case GameEngine.GAME_OVER://scores
			int difficulty = Integer.parseInt(text.trim());
			
        	SharedPreferences.Editor ed = mPrefs.edit();
        	
        	if (mView != null){
        		mView.gEngine.saveState(ed);
        	}
			
			runScore();
			break;
		// The payload is "score,difficulty,level,map". The score goes to the leaderboard for that
		// map, and finishing at MAX_LEVEL unlocks a per-map achievement, plus further per-map ones
		// at difficulty 5 or above and at difficulty 10.
		case GameEngine.NEW_SCORE://score and level
			String [] mapnames = new String[7];
			
			String [] tokens = text.split(",");
			
			int score = Integer.parseInt(tokens[0]);
			difficulty = Integer.parseInt(tokens[1]);
			level= Integer.parseInt(tokens[2]);
			int map= Integer.parseInt(tokens[3]);
			
			
			doHighScore(score,map);
			
			if (level == GameEngine.MAX_LEVEL){
				switch(map){
				case 1:
					doAchievement(642102);
					break;
				case 2:
					doAchievement(642112);
					break;
				case 3:
					doAchievement(642122);
					break;
				case 4:
					doAchievement(642132);
					break;
				case 5:
					doAchievement(642142);
					break;
				case 6:
					doAchievement(642152);
					break;
				}
				
				
				if (difficulty >= 5){
					switch(map){
					case 1:
						doAchievement(642162);
						break;
					case 2:
						doAchievement(642172);
						break;
					case 3:
						doAchievement(642182);
						break;
					case 4:
						doAchievement(642192);
						break;
					case 5:
						doAchievement(642202);
						break;
					case 6:
						doAchievement(642212);
						break;
					
					}
					
				}
				
				if (difficulty == 10){
					switch(map){
					case 1:
						doAchievement(642222);
						break;
					case 2:
						doAchievement(642232);
						break;
					case 3:
						doAchievement(642242);
						break;
					case 4:
						doAchievement(642252);
						break;
					case 5:
						doAchievement(642262);
						break;
					case 6:
						doAchievement(642272);
						break;
					
					}
					
				}
			}
		
			// Index 0 of mapnames is unused because maps are counted from 1.
			mapnames[1] = res.getString(R.string.map1_title);
			mapnames[2] = res.getString(R.string.map2_title);
			mapnames[3] = res.getString(R.string.map3_title);
			mapnames[4] = res.getString(R.string.map4_title);
			mapnames[5] = res.getString(R.string.map5_title);
			mapnames[6] = res.getString(R.string.map6_title);	
			
			lastScore[0] = mapnames[map];
			lastScore[1] = "L"+level;
			lastScore[2] = "D"+difficulty;
			lastScore[3] = ""+score;
			
			// Finds the first empty slot or the first score strictly lower than the new one, so
			// ties rank below older scores. With stored scores 900, 500 and empty, a new 500 gives
			// i = 2; the rows below move down one, the last row drops off and the new row is
			// saved. A score below all ten rows gives i = NUM_SCORES and nothing changes.
			int i=0;
			while (i < NUM_SCORES && !"".equals(hiScores[i][3]) && score <= Integer.parseInt(hiScores[i][3])){
				i++;
			}
			if (i!= NUM_SCORES){
				for (int j=NUM_SCORES-1; j > i;j--){
					hiScores[j][0] = hiScores[j-1][0];
					hiScores[j][1] = hiScores[j-1][1];
					hiScores[j][2] = hiScores[j-1][2];
					hiScores[j][3] = hiScores[j-1][3];
				}
				hiScores[i][0] = mapnames[map];
				hiScores[i][1] = "L"+level;
				hiScores[i][2] = "D"+difficulty;
				hiScores[i][3] = score+"";
				saveState();
			}
			
			break;
		case GameEngine.DO_SOUND://sound effect
			// Each known effect is throttled separately: a play within SOUND_LEN of the previous
			// play of the same effect is dropped by breaking out of the switch. Ids that match
			// none of the five still play, without a throttle.
			int soundId = Integer.parseInt(text.trim());
			if (!silenced && sound){		
				long now = System.nanoTime();
				if (soundId == machinegunSound){
					if (now - machinegunCount < SOUND_LEN){
						break;
					}else{
						machinegunCount = now;
					}
				}else if (soundId == cannonSound){
					if (now - cannonCount < SOUND_LEN){
						break;
					}else{
						cannonCount = now;
					}
				}else if (soundId == missileSound){
					if (now - missileCount < SOUND_LEN){
						break;
					}else{
						missileCount = now;
					}
				}else if (soundId == laserSound){
					if (now - laserCount < SOUND_LEN){
						break;
					}else{
						laserCount = now;
					}
				}else if (soundId == explosionSound){
					if (now - explosionCount < SOUND_LEN){
						break;
					}else{
						explosionCount = now;
					}
				}
				
				soundPool.play(soundId, 1, 1, 0, 0, 1);
			}
			break;
		// The track id is remembered only when music is on; when it is off the request is ignored.
		case GameEngine.BACKGROUND_MUSIC://music
			if (music){
				final int musicId = Integer.parseInt(text.trim());
				backgroundMusic = musicId;
				changeMusic(musicId);
			}
			break;
		default:

			break;
		}
	}

	/**
	 * Fills and animates the between-level panel: the completed level, the interest earned on the
	 * current cash, the trophies earned and a picture for the next level. The interest line uses
	 * the rate from the player's interest upgrade, so at rate 0.05 and cash 1000 it shows $50,
	 * truncated to whole dollars.
	 */
	private void doSlideout(int level, int cash,int difficulty,int map,boolean trophy) {
			
		tCompletedLevel.setText(res.getString(R.string.completed_level)+" "+level);
		tInterest.setText(res.getString(R.string.interest_at)+" "+GameEngine.interestUpgrade[turretUpgradeA[Turret.INTEREST]]*100+"% : $"+(int)(cash*GameEngine.interestUpgrade[turretUpgradeA[Turret.INTEREST]]));
    	int trophies = trophiesPerLevel(difficulty);
    	if (!trophy){
    		trophies = 0;
    	}
		tTrophiesEarned.setText(res.getString(R.string.trophies_earned)+" "+trophies);
		tNextLevel.setText(res.getString(R.string.next_level)+" "+(level+1));
		
		// The next level number modulo 6 picks the vehicle picture by comparing with the Target
		// constants, and any remainder that matches none shows the jeep. Maps 1-3 use the desert
		// picture and maps 4-6 the arctic one.
		switch ((level+1)%6){
			case Target.TANK:
				if (map <= 3){
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.tank_slideout_desert));
				}else{
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.tank_slideout_arctic));

				}
				break;
			case Target.APC:
				if (map <= 3){
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.apc_slideout_desert));
				}else{
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.apc_slideout_arctic));

				}
				break;
			case Target.MOTORCYCLE:
				if (map <= 3){
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.bike_slideout_desert));
				}else{
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.bike_slideout_arctic));

				}
				break;
			case Target.HUMVEE:
				if (map <= 3){
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.humvee_slideout_desert));
				}else{
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.humvee_slideout_arctic));

				}
				break;
			case Target.HELI:
				if (map <= 3){
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.chopper_slideout_desert));
				}else{
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.chopper_slideout_arctic));

				}
				break;
				
			default:
				if (map <= 3){
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.jeep_slideout_desert));
				}else{
					iSlideout.setImageDrawable(res.getDrawable(R.drawable.jeep_slideout_arctic));

				}
		}
		// Every 20th level replaces the chosen vehicle picture with the logo, for example when
		// level 19 is cleared and 20 is next.
		if ((level+1) % 20 == 0){
			iSlideout.setImageDrawable(res.getDrawable(R.drawable.plain_logo_small));
		}
		
		// show the slideout panel while the animation runs
		Animation animation = AnimationUtils.loadAnimation(fSlideout.getContext(), R.anim.slideout);
		// The panel is visible only while the animation runs, from start to end.
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				fSlideout.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
				fSlideout.setVisibility(View.VISIBLE);			
			}
		});
		fSlideout.startAnimation(animation);
	}

	/**
	 * Trophies per level by difficulty: 1 for difficulties 1-2, 2 for 3-8 and 3 for 9 and above.
	 * This value is used both when awarding trophies and when computing the per-map maximum.
	 */
	private int trophiesPerLevel(int difficulty) {
		int increment = 1;
		if (difficulty <=2 ){
			increment = 1;
		}else if(difficulty >=9){
			increment = 3;
		}else{
			increment = 2;
		}
		return increment;
	}

	/**
	 * Any current player is released first, so at most one track exists. A new player is created
	 * only when music is allowed and a game view exists, so in every other case the music simply
	 * stops.
	 */
	private void changeMusic(int musicId) {
		if (mediaPlayer != null){
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (!silenced && music && mView != null){
			Context context = mView.getContext();
			switch (musicId){		
				case HELI:
					mediaPlayer = MediaPlayer.create(context,R.raw.helicopter_idle_on_ground_2);
					break;
				case BACKGROUND_B:
					mediaPlayer = MediaPlayer.create(context,R.raw.heroes_arrive);
					break;
				case BACKGROUND_A:
				default:
					mediaPlayer = MediaPlayer.create(context,R.raw.sound_the_charge);
					break;											
			}
			
			// The track loops until changeMusic releases it, onDestroy releases it, or a pause
			// path pauses it.
			mediaPlayer.setLooping(true);
			mediaPlayer.start();
			
			if (silenced || !music){
				this.mediaPlayer.pause();
			}
		}
		
	}

	/**
	 * Unlocks an achievement by its numeric id through OpenFeint. A failure is reported to the
	 * player in a short Toast, and success is silent.
	 */
	private void doAchievement(int id) {
		new Achievement(""+id).unlock(new Achievement.UnlockCB() {
			
			@Override
			public void onSuccess(boolean newUnlock) {
			}
			
			@Override
			public void onFailure(String exceptionMessage) {
				int duration = Toast.LENGTH_SHORT;
				
				Toast toast = Toast.makeText(TNT.this, "Error ("+exceptionMessage+") unlocking achievement.", duration);
				toast.show();

			}
		});
		
	}

	/**
	 * Leaderboard ids are indexed by map 1-6, with index 0 unused, and the score is submitted to
	 * the one for the map just played.
	 */
	private void doHighScore(int score, int map) {
		int [] leaderboardIds = new int[7];
		
		leaderboardIds[1] = 448864;
		leaderboardIds[2] = 508994;
		leaderboardIds[3] = 509004;
		leaderboardIds[4] = 509014;
		leaderboardIds[5] = 492543;
		leaderboardIds[6] = 509024;
		
		Leaderboard leaderboard = new Leaderboard(""+leaderboardIds[map]);

		new Score(score).submitTo(leaderboard, new Score.SubmitToCB() {
		    @Override
		    public void onSuccess(boolean newHighScore){
		    }
		});
	}
	
	/**
	 * Music and effects are silenced when the window loses focus or the ringer is in silent or
	 * vibrate mode. In a game the track is then rebuilt through changeMusic, which plays it only
	 * when not silenced.
	 */
	@SuppressWarnings({ "deprecation" })
	@Override
    public void onWindowFocusChanged (boolean hasFocus){ 
		super.onWindowFocusChanged(hasFocus);
		  
		   AudioManager audioManager =
		         (AudioManager) getSystemService(AUDIO_SERVICE);
		   if (hasFocus)
		   {
			   silenced = false;
		   }else{
			   silenced = true;
		   }
		   switch( audioManager.getRingerMode() )
		   {
		      case AudioManager.RINGER_MODE_SILENT:
		         silenced = true;
		         break;     
		      case AudioManager.RINGER_MODE_NORMAL:
		    	  break;
		      case AudioManager.RINGER_MODE_VIBRATE:
		    	  silenced = true;
		    	 break;
		   }
		   
		   if (currentMenu == GAME){
			   changeMusic(backgroundMusic);
		   }
	  }
	
	/**
	 * Adds bought trophies to the static pending count; they are credited by the next
	 * creditPurchase in restoreState or onActivityResult.
	 */
	public static void doPurchase(int count){		 		
	    trophiesPending += count;
	}
	/**
	 * Moves any pending trophies into trophiesBought and saves at once, so the credit is stored
	 * even if the app is closed right after.
	 */
	private void creditPurchase(){
		if (trophiesPending>0){
			trophiesBought += trophiesPending;
			trophiesPending = 0;
			saveState();
		}
	}


	/**
	 * Shows the purchase screen with a progress animation and initializes the PayPal library off
	 * the main thread. The result is posted to hRefresh, which then either adds the checkout
	 * button or shows a failure message.
	 */
	private void doInAppPurchase() {
		setContentView(R.layout.purchase);
		currentMenu = PURCHASE;
		tPurchase =(TextView)findViewById(R.id.purchase_text);
		lPurchase =(LinearLayout)findViewById(R.id.purchase_layout);
		fPurchase =(FrameLayout)findViewById(R.id.purchase_frame);
		bBack=(Button) findViewById(R.id.back_button);
		iRacetrack =(ImageView) findViewById(R.id.racetrack);
		tPurchase.setText(getString(R.string.purchase_text));
		fPurchase.setVisibility(View.VISIBLE);

		bBack.setOnClickListener(this);
		
		iRacetrack.setBackgroundResource(R.drawable.of_native_loader_progress);
   		AnimationDrawable anim = (AnimationDrawable) iRacetrack.getBackground();
   		anim.start();
		
		Thread libraryInitializationThread = new Thread() {
	        public void run() {
	            initLibrary();
	 
	            // The outcome is reported through hRefresh because views may only be changed from
	            // the main thread.
	            if(PayPal.getInstance().isLibraryInitialized()) {
	                hRefresh.sendEmptyMessage(INITIALIZE_SUCCESS);
	            } else {
	                hRefresh.sendEmptyMessage(INITIALIZE_FAILURE);
	            }
	        }
	    };
	    libraryInitializationThread.start();

	}
	

	/**
	 * Hides the waiting layout and adds the library's checkout button to the purchase frame; its
	 * clicks go to onClick.
	 */
	private void setupButtons() {
		lPurchase.setVisibility(View.INVISIBLE);
	    bCheckout = PayPal.getInstance().getCheckoutButton(this,
	            2, 0);
	    bCheckout.setOnClickListener(this);
	    fPurchase.addView(bCheckout);
		 
	}

	/**
	 * Shows the failure text and shuts the library down, also clearing PayPalActivity._paypal, so
	 * the next visit to this screen goes through initLibrary again.
	 */
	private void showFailure() {
		tPurchase.setText(res.getString(R.string.purchase_fail));
		PayPal.getInstance().shutdown();
		PayPalActivity._paypal = null;
	}
	
	/**
	 * The library is set up only when no instance exists yet, so later visits to the purchase
	 * screen reuse the first configuration.
	 */
	private void initLibrary() {
	    PayPal pp = PayPal.getInstance();     
	 
	    if(pp == null ) {       
	        pp = PayPal.initWithAppID(this, "APP-sdfsdsggsgsg", 1);
	        pp.setLanguage("en_US");
	        
	        // Sets who pays any transaction fees.
	        pp.setFeesPayer(0);
	        
	        // Set to true if the application will provide shipping information for the payment.
	        pp.setShippingEnabled(false);
	        
	        pp.setDynamicAmountCalculationEnabled(false);
	    }
	}
	
	/**
	 * Builds a single-item payment of 0.99 USD with no tax or shipping for one trophy pack, with
	 * an invoice total equal to the subtotal.
	 */
	private PayPalPayment payment() {
	    
	    //(1) Create a Payment Object. You can use the PayPalPayment constructor.
	    PayPalPayment payment = new PayPalPayment();
	    
	    //(2) Set the currency type.
	    payment.setCurrencyType("USD");
	 
	    //(3) Payment recipient.
	    payment.setRecipient(PAYEE);
	 
	    //(4) Set the payment amount. Do not include the tax or shipping amounts.
	    payment.setSubtotal(new BigDecimal("0.99"));
	 
	    //(5) Payment type.
	    payment.setPaymentType(1);
	 
	    //(6) PayPal Invoice Data
	    PayPalInvoiceData invoice = new PayPalInvoiceData();
	 
	    //(7) Tax and shipping amounts
	    invoice.setTax(new BigDecimal("0"));
	    invoice.setShipping(new BigDecimal("0"));
	 
	 
	    //(8) Create and add individual PayPal Invoice Items
	    PayPalInvoiceItem item1 = new PayPalInvoiceItem();
	    item1.setName("1000 upgrade trophies");
	    item1.setID("1000");
	    item1.setTotalPrice(new BigDecimal("0.99"));
	    item1.setUnitPrice(new BigDecimal("0.99"));
	    item1.setQuantity(1);
	 
	    //(9) Add item to the invoice
	    invoice.getInvoiceItems().add(item1);
	 
	    //(10) Add the payment details
	    payment.setInvoiceData(invoice);
	 
	    //(11) Set any custom fields. This is an optional value.
	    payment.setMerchantName("");
	    payment.setDescription("1000 upgrade trophies");
	    payment.setCustomID("89097569");
	    payment.setMemo("Hi! I'm making a memo for a simple payment.");
	 
	    return payment;
	}

	/**
	 * Handles the purchase screen's two buttons. Checkout starts the library's checkout activity
	 * with REQUEST as its request code, and back returns to the upgrade shop.
	 */
	public void onClick(View v) {
		if (currentMenu == PURCHASE){
		
			if (v == bCheckout) {
				  PayPalPayment payment = payment();
				  Intent checkoutIntent = PayPal.getInstance().checkout(payment, this, new ResultDelegate());
				  startActivityForResult(checkoutIntent, REQUEST);
			}else if (v == bBack){
					runUpgradeMenu();
			}
		}
	}
	
	/**
	 * Runs for any result code of the checkout request, including a cancel. It credits whatever is
	 * pending, refreshes the checkout button and shows the result text.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	   
		if (requestCode == REQUEST) {
			
			  creditPurchase();

			  bCheckout.updateButton();
			  tPurchase.setText(result);
			         
		}
	    
	}

	
}
