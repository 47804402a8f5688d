package com.renvetec.android.armytd;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives TNT as a player does: touches on its buttons and on the game screen, with the device's
 * part (the surface and its frames) done here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TntTest {
	protected ActivityController<TNT> controller;
	protected TNT tnt;
	protected final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));

	@Before
	public void registerMusic() {
		// A device has the real files; Robolectric's MediaPlayer needs to be told about them.
		for (int raw : new int[] {R.raw.helicopter_idle_on_ground_2, R.raw.heroes_arrive, R.raw.sound_the_charge}) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
					"android.resource://com.renvetec.android.armytd/" + raw), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// the payment stand-in keeps its state across tests, as a library does across screens
		if (PayPal.getInstance() != null) {
			PayPal.getInstance().shutdown();
		}
		PayPalActivity.setPaidForTest(false);
	}

	protected TNT startTnt() {
		controller = Robolectric.buildActivity(TNT.class).setup();
		tnt = controller.get();
		idle();
		return tnt;
	}

	/** Leaves the app and starts it again, as the system does. */
	protected TNT restart() {
		controller.pause().stop().destroy();
		return startTnt();
	}

	/** Runs what the main thread has to do, and the next frame's layout and drawing. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
	}

	/** A touch at screen coordinates, sent through the activity's window. */
	protected void touchAt(int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		tnt.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	protected void press(int id, int action) {
		View v = tnt.findViewById(id);
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		touchAt(action, at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/** A tap that the code acts on when the finger lifts. */
	protected void tap(int id) {
		press(id, MotionEvent.ACTION_DOWN);
		press(id, MotionEvent.ACTION_UP);
	}

	protected String text(int id) {
		return ((TextView) tnt.findViewById(id)).getText().toString();
	}

	protected boolean shown(int id) {
		return tnt.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Level select's button for each map, 1 to 6, at index map - 1. */
	protected static final int[] MAP_BUTTONS = {R.id.map1_button, R.id.map2_button, R.id.map3_button,
			R.id.map4_button, R.id.map5_button, R.id.map6_button};

	/** Main menu, New game, then the map's button; the surface comes up as on a device. */
	protected GameEngine newGame(int mapButton) {
		tap(R.id.new_game_button);
		tap(mapButton);
		return surface();
	}

	protected GameEngine surface() {
		TNTView view = (TNTView) tnt.findViewById(R.id.tntview);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, view.getWidth(), view.getHeight());
		idle();
		return view.gEngine;
	}

	/** What the game thread does for ms milliseconds: Update, then Draw a frame. */
	protected void play(GameEngine g, long ms) throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			frame(g);
			Thread.sleep(4);
		}
	}

	protected void frame(GameEngine g) {
		g.Update();
		g.Draw(canvas);
		idle();
	}

	/** Plays until the condition holds, for at most ms milliseconds. */
	protected boolean playUntil(GameEngine g, long ms, java.util.function.BooleanSupplier done)
			throws InterruptedException {
		long end = System.nanoTime() + ms * 1000000L;
		while (!done.getAsBoolean() && System.nanoTime() < end) {
			frame(g);
			Thread.sleep(4);
		}
		return done.getAsBoolean();
	}

	/** The screen centre of a grid cell. */
	protected static float cellX(GameEngine g, int x) {
		return (float) (g.xOffset + (x + 0.5) * g.gridSizeX);
	}

	protected static float cellY(GameEngine g, int y) {
		return (float) (g.yOffset + (13.5 - y) * g.gridSizeY);
	}

	/** Drags a new turret from its button to the cell and accepts it. */
	protected Turret build(GameEngine g, int button, int x, int y) {
		press(button, MotionEvent.ACTION_DOWN);
		// the finger is a cell below the turret, so the player can see it
		float fy = (float) (cellY(g, y) + g.gridSizeY);
		MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cellX(g, x), fy, 0);
		tnt.dispatchTouchEvent(move);
		MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, cellX(g, x), fy, 0);
		tnt.dispatchTouchEvent(up);
		idle();
		Turret t = g.findTurret(cellX(g, x), cellY(g, y));
		press(R.id.accept_button, MotionEvent.ACTION_DOWN);
		press(R.id.accept_button, MotionEvent.ACTION_UP);
		return t;
	}
}
