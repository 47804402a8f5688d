/*
 * These tests play the game through TNT the way a user would: they tap buttons, touch grid cells
 * through cellX and cellY, let the game loop run with playUntil, then check what the screens show,
 * what the engine holds and what preferences keep. haveTrophies writes a trophy count into the
 * "TNT" preferences before startTnt. escapeTen forces the game-over path with nine direct escapes
 * and one real one along a route. buyUpgrade goes from the main menu to one upgrade page and back.
 * pay() builds the payment activity from the intent TNT started and hands its result back between
 * a pause and a resume of TNT.
 */
package com.renvetec.android.armytd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;


import org.junit.Test;
import com.paypal.android.MEP.PayPalActivity;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The player's tasks, one test each, going through TNT as a player does. */
public class JobsTest extends TntTest {

	@Test
	public void launchShowsTheSplashThenStartsTntOnTheMainMenu() throws Exception {
		// The splash shows only an image, and no activity starts before its wait has passed.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ViewGroup content = (ViewGroup) splash.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof ImageView);
		assertNull(shadowOf(splash).getNextStartedActivity());
		// The wait is real time, so the test sleeps past it before letting the main looper run the
		// posted start.
		Thread.sleep(3300);
		idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(TNT.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// TNT is built from the splash's own intent, so the launch path is the one a user takes.
		tnt = Robolectric.buildActivity(TNT.class, next).setup().get();
		for (int id : new int[] {R.id.new_game_button, R.id.resume_button, R.id.score_button, R.id.upgrade_button,
				R.id.info_help_button, R.id.settings_button, R.id.openfeint_button}) {
			assertTrue(shown(id));
		}
	}

	@Test
	public void mainMenuButtonsOpenTheirScreens() {
		startTnt();
		// Each pair is a main-menu button and a view found only on the screen it opens;
		// main_menu_button leads back from each of them.
		int[][] screens = {{R.id.new_game_button, R.id.map1_button}, {R.id.score_button, R.id.score_map},
				{R.id.upgrade_button, R.id.buy_button}, {R.id.settings_button, R.id.sound_music_button},
				{R.id.info_help_button, R.id.main_menu_button}};
		for (int[] screen : screens) {
			tap(screen[0]);
			assertNotNull(tnt.findViewById(screen[1]));
			assertNull(tnt.findViewById(R.id.new_game_button));
			tap(R.id.main_menu_button);
			assertTrue(shown(R.id.new_game_button));
		}
		tap(R.id.resume_button);
		assertNotNull(tnt.findViewById(R.id.tntview));
		tap(R.id.menu_button);
		// With the dashboard service offline, its button shows only a toast.
		tap(R.id.openfeint_button);
		assertEquals("The dashboard is offline.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void levelSelectKeepsDifficultyInRangeAndStartsTheMap() {
		startTnt();
		tap(R.id.new_game_button);
		assertEquals("1", text(R.id.difficulty_text));
		// Difficulty 1 is the floor: pressing down there changes nothing.
		tap(R.id.difficulty_down_button);
		assertEquals("1", text(R.id.difficulty_text));
		// The map trophy totals read 0/100, 0/200 and 0/300 as difficulty goes from 1 to 5 to 10.
		assertEquals("0/100", text(R.id.map6_trophy_count));
		for (int i = 0; i < 4; i++) {
			tap(R.id.difficulty_up_button);
		}
		assertEquals("5", text(R.id.difficulty_text));
		assertEquals("0/200", text(R.id.map1_trophy_count));
		// Eight more presses from 5 would make 13; the value stops at 10.
		for (int i = 0; i < 8; i++) {
			tap(R.id.difficulty_up_button);
		}
		assertEquals("10", text(R.id.difficulty_text));
		assertEquals("0/300", text(R.id.map3_trophy_count));
		tap(R.id.map3_button);
		GameEngine g = surface();
		assertEquals(3, g.map);
		assertEquals(10, g.difficulty);
		assertEquals(1, g.level);
		assertEquals("Difficulty:10", text(R.id.difficulty));
	}

	@Test
	public void playSendsTargetsAlongTheRouteAndATurretKillsThem() throws Exception {
		startTnt();
		GameEngine g = newGame(R.id.map6_button);
		assertEquals("Cash:$500", text(R.id.cash));
		// Two presses take the speed from 1 through 2 to 4.
		tap(R.id.speed_button);
		tap(R.id.speed_button);
		assertEquals(4, g.speedMult);
		Target first = g.targets[0];
		// level 1 sends APCs down map 6's route B
		assertSame(Path.map6rtB, first.route);
		assertEquals(Target.APC, first.type);
		// The test waits until the APC is past step 9 of its 15, so the turret is built while the
		// target is under way.
		assertTrue(playUntil(g, 5000, () -> first.routePos >= 9));
		assertEquals(Mob.ALIVE, first.state);
		// Cell x 5, y 8 sits beside map 6's road down column 4; the machine gun costs $250 of the
		// starting $500.
		Turret mg = build(g, R.id.machinegun_button, 5, 8);
		assertEquals("Cash:$250", text(R.id.cash));
		// The wait ends only once both an escape and a kill have happened.
		assertTrue(playUntil(g, 10000, () -> !text(R.id.escapes).equals("Escapes:0/10")
				&& !text(R.id.score).equals("Score:0")));
		assertEquals("Escapes:1/10", text(R.id.escapes));
		assertEquals(Mob.DONE, first.state);
		assertTrue(text(R.id.score).matches("Score:[1-9]"));
		// At level 1, difficulty 1 on map 6 each kill scores 1 and pays $50, so the score is also
		// the kill count.
		assertEquals(250 + 50 * Integer.parseInt(text(R.id.score).substring(6)), g.cash);
		assertEquals("Cash:$" + g.cash, text(R.id.cash));
		assertEquals("1", text(R.id.level));
		assertTrue(text(R.id.fps).endsWith("fps"));
		assertEquals(Mob.ALIVE, mg.state);
	}

	@Test
	public void clearingALevelAddsInterestShowsThePanelAndRecordsTrophies() throws Exception {
		startTnt();
		tap(R.id.new_game_button);
		tap(R.id.difficulty_up_button);
		tap(R.id.difficulty_up_button);
		tap(R.id.map2_button);
		GameEngine g = surface();
		tap(R.id.speed_button);
		tap(R.id.speed_button);
		// Setting each target ALIVE before the damage lets all ten die at once, without waiting
		// for them to start.
		for (Target t : g.targets) {
			t.setState(Mob.ALIVE);
			t.takeDamage(1e9);
		}
		idle();
		// ten kills at level 1, difficulty 3, on map 2: 6 points and $50 each
		assertEquals("Score:60", text(R.id.score));
		// $500 plus ten kills at $50 is $1000.
		assertEquals(1000, g.cash);
		assertTrue(playUntil(g, 5000, () -> g.level == 2));
		// The level end adds 5% interest, $50 on $1000.
		assertEquals(1050, g.cash);
		assertEquals("2", text(R.id.level));
		assertEquals("Trophies earned 2", text(R.id.trophies_earned_text));
		assertTrue(text(R.id.interest_text).startsWith("Interest at 5.0% : $"));
		assertEquals("2", text(R.id.trophy));
		// the panel slid in and out
		Animation slide = shadowOf((View) tnt.findViewById(R.id.slideout)).getAnimations().get(0);
		assertTrue(slide.hasStarted() && slide.hasEnded());
		assertFalse(shown(R.id.slideout));
		tap(R.id.menu_button);
		tap(R.id.new_game_button);
		// Trophies are kept per map: map 2 shows the two earned here, map 1 none.
		assertEquals("2/200", text(R.id.map2_trophy_count));
		assertEquals("0/200", text(R.id.map1_trophy_count));
	}

	@Test
	public void buildingATurretPausesPlacesItOffTheRoadAndPaysOnAccept() {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		// With $500 a cannon press opens no placement and adds no turret, while the machine gun
		// press does.
		press(R.id.cannon_button, MotionEvent.ACTION_DOWN);
		assertFalse(shown(R.id.placement_frame));
		assertEquals(0, countTurrets(g));
		press(R.id.machinegun_button, MotionEvent.ACTION_DOWN);
		assertTrue(shown(R.id.placement_frame));
		assertFalse(shown(R.id.menu_frame));
		assertTrue(g.paused);
		assertEquals("Paused", text(R.id.overlay));
		// released over the road at (1, 11): it snaps to the nearest free cell
		touchAt(MotionEvent.ACTION_MOVE, cellX(g, 1), (float) (cellY(g, 11) + g.gridSizeY));
		touchAt(MotionEvent.ACTION_UP, cellX(g, 1), (float) (cellY(g, 11) + g.gridSizeY));
		// Cell x 1, y 11 is road on map 1, so the turret ends in the neighbouring free cell x 2, y
		// 11.
		Turret t = g.findTurret(cellX(g, 2), cellY(g, 11));
		assertNotNull(t);
		// Until accepted, the turret stays in state 0, not ALIVE, and has cost nothing.
		assertEquals(0, t.state);
		press(R.id.accept_button, MotionEvent.ACTION_DOWN);
		// The $250 is taken only on accept.
		assertEquals(250, g.cash);
		assertEquals(Mob.ALIVE, t.state);
		assertFalse(g.paused);
		assertTrue(shown(R.id.menu_frame));
		assertFalse(shown(R.id.placement_frame));
		// a second one, dropped on the first, goes next to it; cancel drops it
		press(R.id.machinegun_button, MotionEvent.ACTION_DOWN);
		// Dropped onto the first turret's cell, the second lands at x 2, y 12.
		touchAt(MotionEvent.ACTION_UP, cellX(g, 2), (float) (cellY(g, 11) + g.gridSizeY));
		Turret second = g.findTurret(cellX(g, 2), cellY(g, 12));
		assertNotNull(second);
		// Cancel removes the pending turret; cash stays at $250 because nothing was charged.
		tap(R.id.cancel_button);
		assertEquals(1, countTurrets(g));
		assertEquals(250, g.cash);
		assertFalse(g.paused);
	}

	@Test
	public void touchingATurretOffersUpgradesAndSelling() {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		Turret mg = build(g, R.id.machinegun_button, 3, 11);
		touchAt(MotionEvent.ACTION_DOWN, cellX(g, 3), cellY(g, 11));
		touchAt(MotionEvent.ACTION_UP, cellX(g, 3), cellY(g, 11));
		assertTrue(shown(R.id.upgrade_frame));
		// The sell price is three quarters of what was spent, rounded down: 250 * 0.75 = 187.5
		// gives $187.
		assertEquals("$187", text(R.id.upgrade_delete_price));
		assertEquals("$500", text(R.id.upgrade2_price));
		// From level 1, level 3 costs $1500, the $500 and $1000 steps together.
		assertEquals("$1500", text(R.id.upgrade3_price));
		// $250 is not enough for level 2: nothing happens
		tap(R.id.upgrade2_button);
		assertEquals(1, mg.level);
		assertTrue(shown(R.id.upgrade_frame));
		tap(R.id.upgrade_cancel_button);
		assertFalse(shown(R.id.upgrade_frame));
		// $250 plus $1750 is $2000; level 2 leaves $1500 and level 3 leaves $500.
		g.addCash(1750);
		touchAt(MotionEvent.ACTION_UP, cellX(g, 3), cellY(g, 11));
		tap(R.id.upgrade2_button);
		assertEquals(2, mg.level);
		assertEquals(1500, g.cash);
		touchAt(MotionEvent.ACTION_UP, cellX(g, 3), cellY(g, 11));
		// At level 2 the level-2 offer is gone, and the sell price covers $750 spent: $562.
		assertFalse(shown(R.id.upgrade2_frame));
		assertEquals("$562", text(R.id.upgrade_delete_price));
		assertEquals("$1000", text(R.id.upgrade3_price));
		tap(R.id.upgrade3_button);
		assertEquals(3, mg.level);
		assertEquals(500, g.cash);
		touchAt(MotionEvent.ACTION_UP, cellX(g, 3), cellY(g, 11));
		assertFalse(shown(R.id.upgrade3_frame));
		// After $1750 spent the sell price is $1312, so selling brings cash from $500 to $1812.
		assertEquals("$1312", text(R.id.upgrade_delete_price));
		tap(R.id.upgrade_delete_button);
		assertEquals(1812, g.cash);
		assertNull(g.findTurret(cellX(g, 3), cellY(g, 11)));
		assertFalse(shown(R.id.upgrade_frame));
	}

	@Test
	public void gameControlsPauseChangeSpeedAndSaveOnTheWayToTheMenu() {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		assertFalse(g.paused);
		assertEquals(R.drawable.pause, drawableOf(R.id.pause));
		tap(R.id.pause_button);
		assertTrue(g.paused);
		assertEquals("Paused", text(R.id.overlay));
		assertEquals(R.drawable.play, drawableOf(R.id.pause));
		tap(R.id.pause_button);
		assertFalse(g.paused);
		assertFalse(shown(R.id.overlay));
		// Each press moves the speed through 2, 4 and back to 1, and changes the button's picture
		// with it.
		int[] speeds = {R.drawable.faster, R.drawable.fastest, R.drawable.fast};
		int[] mults = {2, 4, 1};
		for (int i = 0; i < 3; i++) {
			tap(R.id.speed_button);
			assertEquals(mults[i], g.speedMult);
			assertEquals(speeds[i], drawableOf(R.id.speed));
		}
		// Leaving for the menu saves the game: fNewGame false and the map number.
		tap(R.id.menu_button);
		assertTrue(shown(R.id.new_game_button));
		assertFalse(tnt.getPreferences(0).getBoolean("fNewGame", true));
		assertEquals(1, tnt.getPreferences(0).getInt("map", 0));
		tap(R.id.resume_button);
		GameEngine again = surface();
		// The back key in a game returns to the main menu and pauses the engine.
		tnt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(R.id.new_game_button));
		assertTrue(again.paused);
	}

	private int drawableOf(int id) {
		return shadowOf(tnt.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** The tenth escape along the route, as Target.move reports it, after nine others. */
	private void escapeTen(GameEngine g) throws InterruptedException {
		// The same target is passed nine times, and each call counts as one escape.
		for (int i = 0; i < 9; i++) {
			g.escaped(g.targets[9]);
		}
		// The tenth escape is made by the engine: target 0 is set alive at position 25 of the last
		// step, close enough to the end that the loop moves it off the route.
		Target last = g.targets[0];
		last.setState(Mob.ALIVE);
		last.setPosition(last.route[3][0] - 1, 25);
		assertTrue(playUntil(g, 3000, () -> tnt.findViewById(R.id.score_last) != null));
	}

	@Test
	public void theTenthEscapeEndsTheGameAndRecordsTheScore() throws Exception {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		// One kill at level 1, difficulty 1 on map 1 scores 1, the score the game-over screen must
		// show.
		g.targets[3].setState(Mob.ALIVE);
		g.targets[3].takeDamage(1e9);
		idle();
		escapeTen(g);
		assertEquals("Desert Road", text(R.id.score_last_map));
		assertEquals("L1", text(R.id.score_last_level));
		assertEquals("D1", text(R.id.score_last_difficulty));
		assertEquals("1", text(R.id.score_last));
		assertTrue(text(R.id.score_map).startsWith("Desert Road\n"));
		assertTrue(text(R.id.score).startsWith("1\n"));
		// After game over the next Resume starts a new game.
		assertTrue(tnt.getPreferences(0).getBoolean("fNewGame", false));
		assertEquals("1", tnt.getPreferences(0).getString("hiScore3_0", ""));
		// Game over shows no toast.
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void resumeRestoresTheSavedGamePaused() throws Exception {
		startTnt();
		tap(R.id.new_game_button);
		tap(R.id.difficulty_up_button);
		tap(R.id.map4_button);
		GameEngine g = surface();
		tap(R.id.speed_button);
		// $500 plus $500 is $1000; the machine gun and its level-2 upgrade cost $750, and the kill
		// pays $50, leaving $300.
		g.addCash(500);
		Turret mg = build(g, R.id.machinegun_button, 3, 7);
		touchAt(MotionEvent.ACTION_UP, cellX(g, 3), cellY(g, 7));
		tap(R.id.upgrade2_button);
		g.targets[5].setState(Mob.ALIVE);
		g.targets[5].takeDamage(1e9);
		// One target killed and one escaped give the saved score of 2 (difficulty 2) and one
		// escape.
		g.escaped(g.targets[6]);
		// The test waits for target 0 to be some steps along, so its saved position is not where
		// it started.
		assertTrue(playUntil(g, 5000, () -> g.targets[0].routePos >= 3));
		tap(R.id.menu_button);
		Target first = g.targets[0];

		tap(R.id.resume_button);
		GameEngine r = surface();
		// Resume builds a new engine from what was saved, not the one that was left.
		assertNotSame(g, r);
		assertTrue(r.paused);
		assertEquals("Paused", text(R.id.overlay));
		assertEquals(4, r.map);
		assertEquals(2, r.difficulty);
		assertEquals(1, r.level);
		assertEquals(300, r.cash);
		assertEquals("Cash:$300", text(R.id.cash));
		assertEquals("Score:2", text(R.id.score));
		assertEquals("Escapes:1/10", text(R.id.escapes));
		// The single speed press before leaving is kept as speed 2.
		assertEquals(2, r.speedMult);
		assertEquals(first.state, r.targets[0].state);
		assertEquals(first.routePos, r.targets[0].routePos);
		assertEquals(first.mapPos, r.targets[0].mapPos);
		assertEquals(first.health, r.targets[0].health, 0.01);
		assertEquals(Mob.DONE, r.targets[5].state);
		Turret t = r.findTurret(cellX(r, 3), cellY(r, 7));
		assertEquals(2, t.level);
		assertEquals(Turret.MACHINEGUN, t.type);
		assertEquals(Mob.ALIVE, t.state);
		assertEquals(mg.X, t.X, 0.01);
	}

	@Test
	public void scoresListTheTopTenAndTheLastScore() throws Exception {
		startTnt();
		// Each game kills this many targets before escapeTen ends it; on map 5 they score 2, 6 and
		// 4.
		int[] kills = {1, 3, 2};
		for (int k : kills) {
			GameEngine g = newGame(R.id.map5_button);
			for (int i = 0; i < k; i++) {
				g.targets[i + 1].setState(Mob.ALIVE);
				g.targets[i + 1].takeDamage(1e9);
			}
			idle();
			escapeTen(g);
			tap(R.id.main_menu_button);
		}
		tap(R.id.score_button);
		// map 5 scores double: 2 points a kill at level 1, difficulty 1
		assertEquals("6\n4\n2\n\n\n\n\n\n\n\n", text(R.id.score));
		assertTrue(text(R.id.score_map).startsWith("Arctic Climb\nArctic Climb\nArctic Climb\n\n"));
		// The last score is that of the latest game, 4, not the best one.
		assertEquals("4", text(R.id.score_last));
		assertEquals("Arctic Climb", text(R.id.score_last_map));
		tap(R.id.main_menu_button);
		assertTrue(shown(R.id.new_game_button));
	}

	/** Trophies as a returning player has them. */
	private void haveTrophies(int bought) {
		RuntimeEnvironment.getApplication().getSharedPreferences("TNT", 0).edit()
				.putInt("trophiesBought", bought).commit();
	}

	@Test
	public void trophyUpgradesSpendTrophiesUpToTheirCap() {
		// 340 trophies pay for interest L2 (20), then L3 (250), leaving 70.
		haveTrophies(340);
		startTnt();
		tap(R.id.upgrade_button);
		assertEquals("340", text(R.id.trophy_total_text));
		tap(R.id.interest_button);
		assertTrue(shown(R.id.interest_button_layout));
		assertEquals("Interest L1 5%", text(R.id.upgrade_A_text_A));
		assertEquals("L2 6% 20pts", text(R.id.upgrade_A_text_B));
		assertEquals(Color.BLACK, ((TextView) tnt.findViewById(R.id.upgrade_A_text_B)).getCurrentTextColor());
		tap(R.id.upgrade_A_button);
		assertEquals("320", text(R.id.trophy_total_text));
		assertEquals("Interest L2 6%", text(R.id.upgrade_A_text_A));
		tap(R.id.upgrade_A_button);
		assertEquals("70", text(R.id.trophy_total_text));
		// level 4 costs 500: red, and a touch changes nothing
		assertEquals(Color.RED, ((TextView) tnt.findViewById(R.id.upgrade_A_text_B)).getCurrentTextColor());
		tap(R.id.upgrade_A_button);
		assertEquals("70", text(R.id.trophy_total_text));
		assertEquals("Interest L3 7%", text(R.id.upgrade_A_text_A));
		// The two start-cash upgrades spend the remaining 70, taking start cash from $500 to
		// $1000.
		tap(R.id.upgrade_B_button);
		tap(R.id.upgrade_B_button);
		assertEquals("Start cash L3 $1000", text(R.id.upgrade_B_text_A));
		assertEquals("L4 $1500 100pts", text(R.id.upgrade_B_text_B));
		assertEquals("0", text(R.id.trophy_total_text));
		// Machine gun upgrades were not bought, so both still read L1 1.0X.
		tap(R.id.back_button);
		tap(R.id.machinegun_button);
		assertEquals("Damage L1 1.0X", text(R.id.upgrade_A_text_A));
		assertEquals("Range L1 1.0X", text(R.id.upgrade_B_text_A));
		tap(R.id.back_button);
		tap(R.id.main_menu_button);
		GameEngine g = newGame(R.id.map1_button);
		// A new game starts with the upgraded $1000.
		assertEquals(1000, g.cash);
		assertEquals("Cash:$1000", text(R.id.cash));
	}

	@Test
	public void buyingTrophiesRunsTheCheckoutAndCreditsOnlyAPaidResult() throws Exception {
		startTnt();
		tap(R.id.upgrade_button);
		tap(R.id.buy_button);
		assertEquals(tnt.getString(R.string.purchase_text), text(R.id.purchase_text));
		View checkout = checkoutButton();
		// The first payment comes back cancelled, and the panel shows that result.
		pay(checkout);
		assertEquals("CANCELED\nThe transaction has been cancelled.", text(R.id.purchase_text));
		// With payment set to succeed, the second checkout reports SUCCESS.
		PayPalActivity.setPaidForTest(true);
		pay(checkout);
		assertTrue(text(R.id.purchase_text).startsWith("SUCCESS"));
		tnt.findViewById(R.id.back_button).performClick();
		// The paid purchase adds 1000 trophies, shown once the upgrade screen is back.
		assertEquals("1000", text(R.id.trophy_total_text));
	}

	private View checkoutButton() throws InterruptedException {
		ViewGroup frame = (ViewGroup) tnt.findViewById(R.id.purchase_frame);
		// The checkout button is added to the frame later, so the test waits up to about two
		// seconds for it.
		for (int i = 0; i < 200 && frame.getChildCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(shown(R.id.purchase_frame));
		assertFalse(shown(R.id.purchase_layout));
		return frame.getChildAt(0);
	}

	/** Checkout, with the payment screen and TNT's pause and resume around it. */
	private void pay(View checkout) {
		assertTrue(checkout.isEnabled());
		checkout.performClick();
		// TNT pauses while the payment screen covers it, as it would on a device.
		Intent request = shadowOf(tnt).getNextStartedActivityForResult().intent;
		controller.pause();
		PayPalActivity payment = Robolectric.buildActivity(PayPalActivity.class, request).setup().get();
		// The payment activity finishes at once with its result, which is passed back to TNT
		// before it resumes.
		assertTrue(payment.isFinishing());
		shadowOf(tnt).receiveResult(request, shadowOf(payment).getResultCode(), shadowOf(payment).getResultIntent());
		controller.resume();
		idle();
	}

	@Test
	public void settingsToggleSoundAndMusicAndResetWipesEverything() throws Exception {
		haveTrophies(100);
		startTnt();
		GameEngine g = newGame(R.id.map5_button);
		// This game is saved with a turret, so the test can show reset removes saved games too.
		build(g, R.id.machinegun_button, 3, 7);
		tap(R.id.menu_button);
		// A cannon damage upgrade is bought with the 100 trophies before the reset.
		buyUpgrade(R.id.cannon_button, R.id.upgrade_A_button);
		tap(R.id.settings_button);
		assertEquals("On", text(R.id.sound_effects_button));
		tap(R.id.sound_effects_button);
		assertEquals("Off", text(R.id.sound_effects_button));
		tap(R.id.sound_effects_button);
		assertEquals("On", text(R.id.sound_effects_button));
		tap(R.id.sound_music_button);
		assertEquals("Off", text(R.id.sound_music_button));
		assertFalse(shown(R.id.reset_game2_frame));
		// Reset asks for confirmation first: the first button swaps in a second frame, and only
		// its button wipes.
		tap(R.id.reset_game_button);
		assertTrue(shown(R.id.reset_game2_frame));
		assertFalse(shown(R.id.reset_game_frame));
		tap(R.id.reset_game2_button);
		assertTrue(shown(R.id.new_game_button));
		tap(R.id.upgrade_button);
		// After the reset the trophies are gone, the cannon upgrade is back at L1 and Resume opens
		// map 1 with no turret.
		assertEquals("0", text(R.id.trophy_total_text));
		tap(R.id.cannon_button);
		assertEquals("Damage L1 1.0X", text(R.id.upgrade_A_text_A));
		tap(R.id.back_button);
		tap(R.id.main_menu_button);
		tap(R.id.resume_button);
		GameEngine r = surface();
		assertEquals(1, r.map);
		assertNull(r.findTurret(cellX(r, 3), cellY(r, 7)));
	}

	@Test
	public void infoShowsItsScreenAndLeadsBack() {
		startTnt();
		tap(R.id.info_help_button);
		assertTrue(shown(R.id.main_menu_button));
		// None of the other screens' views are present while the info screen is up.
		for (int other : new int[] {R.id.new_game_button, R.id.map1_button, R.id.score_map, R.id.buy_button,
				R.id.sound_music_button, R.id.tntview}) {
			assertNull(tnt.findViewById(other));
		}
		tap(R.id.main_menu_button);
		assertTrue(shown(R.id.new_game_button));
		tap(R.id.info_help_button);
		// The back key on the info screen also returns to the main menu.
		tnt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shown(R.id.new_game_button));
	}

	@Test
	public void settingsTrophiesUpgradesScoresAndTheGameSurviveARestart() throws Exception {
		// The laser speed upgrade costs 20 of the 50 trophies, so 30 remain after the restart.
		haveTrophies(50);
		startTnt();
		tap(R.id.settings_button);
		tap(R.id.sound_effects_button);
		tap(R.id.main_menu_button);
		buyUpgrade(R.id.laser_button, R.id.upgrade_B_button);
		GameEngine g = newGame(R.id.map2_button);
		escapeTen(g);
		tap(R.id.main_menu_button);
		g = newGame(R.id.map3_button);
		build(g, R.id.machinegun_button, 4, 10);
		tap(R.id.menu_button);

		// Everything checked after this comes from what was saved before the activity went away.
		restart();
		tap(R.id.settings_button);
		assertEquals("Off", text(R.id.sound_effects_button));
		// Only sound effects were turned off; music keeps its On setting.
		assertEquals("On", text(R.id.sound_music_button));
		tap(R.id.main_menu_button);
		tap(R.id.upgrade_button);
		assertEquals("30", text(R.id.trophy_total_text));
		tap(R.id.laser_button);
		assertEquals("Speed L2 1.1X", text(R.id.upgrade_B_text_A));
		tap(R.id.back_button);
		tap(R.id.main_menu_button);
		tap(R.id.score_button);
		// The game that ended on map 2 is kept as the last score.
		assertEquals("Desert Diamond", text(R.id.score_last_map));
		assertTrue(text(R.id.score_map).startsWith("Desert Diamond\n"));
		tap(R.id.main_menu_button);
		tap(R.id.resume_button);
		GameEngine r = surface();
		assertEquals(3, r.map);
		// The saved map 3 game comes back with its turret ALIVE.
		assertEquals(Mob.ALIVE, r.findTurret(cellX(r, 4), cellY(r, 10)).state);
	}

	@Test
	public void soundEffectsAndMusicPlayOnlyWhenOnAndHeard() throws Exception {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		// The newest media player holds the map's music.
		ShadowMediaPlayer music = players.get(players.size() - 1);
		assertEquals(R.raw.sound_the_charge, music.getSourceResId());
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		tap(R.id.pause_button);
		assertEquals(ShadowMediaPlayer.State.PAUSED, music.getState());
		tap(R.id.pause_button);
		assertEquals(ShadowMediaPlayer.State.STARTED, music.getState());
		// a machine gun next to the road fires, with its sound
		tap(R.id.speed_button);
		tap(R.id.speed_button);
		// Cell x 2, y 12 is beside map 1's road in column 1, so targets pass within range.
		build(g, R.id.machinegun_button, 2, 12);
		ShadowSoundPool sounds = shadowOf(soundPool());
		assertTrue(playUntil(g, 4000, () -> sounds.wasResourcePlayed(R.raw.gun_1)));
		// no focus: the music stops and no sound plays
		tnt.onWindowFocusChanged(false);
		assertEquals(ShadowMediaPlayer.State.END, music.getState());
		int created = players.size();
		sounds.clearPlayed();
		// While unfocused, gunfire plays no sound and no new player is made.
		play(g, 1000);
		assertFalse(sounds.wasResourcePlayed(R.raw.gun_1));
		assertEquals(created, players.size());
		tnt.onWindowFocusChanged(true);
		// Regaining focus starts music on the newest player.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		tap(R.id.menu_button);
		// Going to the menu pauses the music.
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(players.size() - 1).getState());
	}

	private SoundPool soundPool() throws ReflectiveOperationException {
		// soundPool is private to TNT and read by reflection so its shadow can report what was
		// played.
		Field field = TNT.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return (SoundPool) field.get(tnt);
	}

	@Test
	public void achievementsAndScoresGoToTheDashboardService() throws Exception {
		haveTrophies(20);
		startTnt();
		// The missile damage upgrade uses the 20 trophies; the game over then reports to the
		// dashboard service without a toast.
		buyUpgrade(R.id.missile_button, R.id.upgrade_A_button);
		assertEquals(1, tnt.turretUpgradeA[Turret.MISSILE]);
		escapeTen(newGame(R.id.map6_button));
		assertEquals(0, ShadowToast.shownToastCount());
		tap(R.id.main_menu_button);
		tap(R.id.openfeint_button);
		assertEquals("The dashboard is offline.", ShadowToast.getTextOfLatestToast());
	}

	/** From the main menu: one upgrade on a page of the upgrade screen, and back. */
	private void buyUpgrade(int page, int upgrade) {
		tap(R.id.upgrade_button);
		tap(page);
		tap(upgrade);
		tap(R.id.back_button);
		tap(R.id.main_menu_button);
	}

	/**
	 * Each cell is probed through findTurret, and only ALIVE turrets count, so a turret still
	 * awaiting accept is left out.
	 */
	private static int countTurrets(GameEngine g) {
		int n = 0;
		for (int x = 0; x < GameEngine.GRID_WIDTH; x++) {
			for (int y = 0; y < GameEngine.GRID_HEIGHT; y++) {
				Turret t = g.findTurret(cellX(g, x), cellY(g, y));
				if (t != null && t.state == Mob.ALIVE) {
					n++;
				}
			}
		}
		return n;
	}
}
