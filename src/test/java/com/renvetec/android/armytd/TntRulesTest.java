/*
 * Drives TNT through taps and engine messages and checks what its screens then show. The tests
 * cover the top-ten table after a run of NEW_SCORE messages, trophies earned for CLEARED_LEVEL at
 * each difficulty, trophy-priced upgrades and their caps, throttled and muted sound effects, and
 * the store with and without a network. Each test starts the activity with startTnt and calls
 * idle() after sending messages, before it reads any view.
 */
package com.renvetec.android.armytd;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** TNT's rules: the top ten, trophies, upgrade caps and costs, sounds and the store's failure. */
public class TntRulesTest extends TntTest {

	@Test
	public void theTopTenKeepsTheTenBestInOrderAfterEqualOnes() {
		startTnt();
		GameEngine g = newGame(R.id.map4_button);
		// Traced through: 10 (level 3) and 5 (level 11) fall out, and the second 70 (level 4)
		// ranks after the first (level 2), so a new score goes below equal ones.
		int[] scores = {50, 70, 10, 70, 20, 90, 30, 40, 60, 80, 5, 55};
		for (int i = 0; i < scores.length; i++) {
			// Each message holds score, difficulty, level and a fourth field, joined by commas;
			// the last one sent is what the score screen shows as the last score.
			g.sendMessage(GameEngine.NEW_SCORE, scores[i] + ",2," + (i + 1) + ",4");
		}
		idle();
		tap(R.id.menu_button);
		tap(R.id.score_button);
		assertEquals("90\n80\n70\n70\n60\n55\n50\n40\n30\n20\n", text(R.id.score));
		assertEquals("L6\nL10\nL2\nL4\nL9\nL12\nL1\nL8\nL7\nL5\n", text(R.id.score_level));
		assertEquals("55", text(R.id.score_last));
		assertEquals("L12", text(R.id.score_last_level));
		assertEquals("D2", text(R.id.score_last_difficulty));
		assertEquals("Arctic Zig-Zag", text(R.id.score_last_map));
	}

	@Test
	public void clearedLevelsEarnTrophiesByDifficultyOnce() {
		// Pairs of difficulty and trophies per cleared level; they rise because the loop below
		// only taps the difficulty up.
		int[][] perLevel = {{1, 1}, {2, 1}, {3, 2}, {8, 2}, {9, 3}, {10, 3}};
		startTnt();
		int total = 0;
		for (int[] d : perLevel) {
			tap(R.id.new_game_button);
			while (!text(R.id.difficulty_text).equals("" + d[0])) {
				tap(R.id.difficulty_up_button);
			}
			// Before clearing, map 5 shows 0 out of 100 times the per-level reward, for example
			// 0/300 at difficulty 9.
			assertEquals("0/" + 100 * d[1], text(R.id.map5_trophy_count));
			tap(R.id.map5_button);
			GameEngine g = surface();
			g.sendMessage(GameEngine.CLEARED_LEVEL, "7");
			idle();
			total += d[1];
			assertEquals("" + total, text(R.id.trophy));
			assertEquals("Trophies earned " + d[1], text(R.id.trophies_earned_text));
			g.sendMessage(GameEngine.CLEARED_LEVEL, "7");
			idle();
			assertEquals("" + total, text(R.id.trophy));
			assertEquals("Trophies earned 0", text(R.id.trophies_earned_text));
			tap(R.id.menu_button);
			tap(R.id.new_game_button);
			// The count is for this difficulty alone: at difficulty 2 the total is 2, but map 5
			// shows 1/100.
			assertEquals(d[1] + "/" + 100 * d[1], text(R.id.map5_trophy_count));
			tap(R.id.main_menu_button);
		}
	}

	private int color(int id) {
		return ((TextView) tnt.findViewById(id)).getCurrentTextColor();
	}

	@Test
	public void upgradesCostTheirPriceAndStopAtTheirCap() {
		// Bought trophies are stored before startTnt, so the activity reads 2650 when it starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("TNT", 0).edit()
				.putInt("trophiesBought", 2650).commit();
		startTnt();
		tap(R.id.upgrade_button);
		tap(R.id.machinegun_button);
		// Six damage upgrades cost 2280 in all, leaving 370; taps seven and eight cost nothing
		// because the cap has been reached.
		int[] costs = {20, 60, 200, 400, 600, 1000};
		int left = 2650;
		for (int i = 0; i < 8; i++) {
			tap(R.id.upgrade_A_button);
			left -= i < costs.length ? costs[i] : 0;
			assertEquals("" + left, text(R.id.trophy_total_text));
		}
		// Six upgrades read as L7, the level being the count plus one; at the cap the next-cost
		// line is hidden.
		assertEquals("Damage L7 8.0X", text(R.id.upgrade_A_text_A));
		assertFalse(shown(R.id.upgrade_A_text_B));
		// 370 left: the range upgrades cost 20, 50, 100 and 200, the last exactly what is left
		tap(R.id.upgrade_B_button);
		tap(R.id.upgrade_B_button);
		assertEquals("L4 1.75X 100pts", text(R.id.upgrade_B_text_B));
		assertEquals(Color.BLACK, color(R.id.upgrade_B_text_B));
		tap(R.id.upgrade_B_button);
		assertEquals("200", text(R.id.trophy_total_text));
		// Both colour checks are black for an affordable cost: 300 left against 100, then 200
		// against 200, so an equal amount is enough.
		assertEquals(Color.BLACK, color(R.id.upgrade_B_text_B));
		tap(R.id.upgrade_B_button);
		tap(R.id.upgrade_B_button);
		assertEquals("0", text(R.id.trophy_total_text));
		assertEquals("Range L5 2.0X", text(R.id.upgrade_B_text_A));
		assertFalse(shown(R.id.upgrade_B_text_B));
		assertEquals(6, tnt.turretUpgradeA[Turret.MACHINEGUN]);
		assertEquals(4, tnt.turretUpgradeB[Turret.MACHINEGUN]);
		tap(R.id.back_button);
		tap(R.id.cannon_button);
		// With 0 left, the cannon's first damage cost shows red, and tapping it leaves the level
		// unchanged.
		assertEquals(Color.RED, color(R.id.upgrade_A_text_B));
		tap(R.id.upgrade_A_button);
		assertEquals("Damage L1 1.0X", text(R.id.upgrade_A_text_A));
	}

	private ShadowSoundPool sounds() throws ReflectiveOperationException {
		// soundPool is private, so it is read by reflection to reach Robolectric's record of
		// playbacks.
		Field field = TNT.class.getDeclaredField("soundPool");
		field.setAccessible(true);
		return shadowOf((SoundPool) field.get(tnt));
	}

	@Test
	public void eachSoundPlaysAtMostOnceATenthOfASecondAndNotWhenSilenced() throws Exception {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		ShadowSoundPool sounds = sounds();
		g.sendMessage(GameEngine.DO_SOUND, "" + tnt.machinegunSound);
		g.sendMessage(GameEngine.DO_SOUND, "" + tnt.machinegunSound);
		// Within 0.1 s the second machine gun request is dropped, while the explosion, a different
		// sound, still plays.
		g.sendMessage(GameEngine.DO_SOUND, "" + tnt.explosionSound);
		idle();
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.gun_1).size());
		assertEquals(1, sounds.getResourcePlaybacks(R.raw.explode).size());
		Thread.sleep(110);
		g.sendMessage(GameEngine.DO_SOUND, "" + tnt.machinegunSound);
		idle();
		assertEquals(2, sounds.getResourcePlaybacks(R.raw.gun_1).size());
		// the ringer on vibrate silences the effects and the music
		ShadowMediaPlayer music = players.get(players.size() - 1);
		AudioManager audio = (AudioManager) tnt.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// The test calls the focus change so that TNT applies the new ringer mode.
		tnt.onWindowFocusChanged(true);
		// END means the music player was released, not just paused.
		assertEquals(ShadowMediaPlayer.State.END, music.getState());
		Thread.sleep(110);
		g.sendMessage(GameEngine.DO_SOUND, "" + tnt.machinegunSound);
		idle();
		// More than 0.1 s has passed, so only the silenced ringer keeps the count at 2.
		assertEquals(2, sounds.getResourcePlaybacks(R.raw.gun_1).size());
		// so does the sound setting
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		tnt.onWindowFocusChanged(true);
		tap(R.id.menu_button);
		tap(R.id.settings_button);
		// This tap turns the effects off, since the cannon sound then does not play.
		tap(R.id.sound_effects_button);
		g.sendMessage(GameEngine.DO_SOUND, "" + tnt.cannonSound);
		idle();
		assertFalse(sounds.wasResourcePlayed(R.raw.artiller));
	}

	@Test
	public void theStoreShowsItsFailureWithoutANetworkAndStartsOnceThereIsOne() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		startTnt();
		tap(R.id.upgrade_button);
		tap(R.id.buy_button);
		// Polls for up to 2 s (200 passes of 10 ms) because the failure text appears only after
		// later passes of the looper.
		for (int i = 0; i < 200 && !text(R.id.purchase_text).equals(tnt.getString(R.string.purchase_fail)); i++) {
			Thread.sleep(10);
			idle();
		}
		assertEquals(tnt.getString(R.string.purchase_fail), text(R.id.purchase_text));
		assertEquals(0, ((ViewGroup) tnt.findViewById(R.id.purchase_frame)).getChildCount());
		tnt.findViewById(R.id.back_button).performClick();
		idle();
		shadowOf(cm).setActiveNetworkInfo(network);
		tap(R.id.buy_button);
		ViewGroup frame = (ViewGroup) tnt.findViewById(R.id.purchase_frame);
		// Same 2 s bound, this time waiting for the checkout view to be added to the frame.
		for (int i = 0; i < 200 && frame.getChildCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		View checkout = frame.getChildAt(0);
		assertTrue(checkout.isShown());
	}
}
