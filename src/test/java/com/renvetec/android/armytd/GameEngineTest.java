/*
 * Each test reaches a GameEngine through the TNT activity, either by starting a new game from a
 * map button or by writing a saved game into preferences and tapping Resume. It then calls engine
 * methods directly (snapTurret, escaped, died, setState) and checks cash, score, level, routes,
 * health and the game-over screen. road() builds a cell grid from Path routes so placement can be
 * checked against the roads. endLevel() marks every target DONE and runs the loop until the level
 * changes or the game pauses, so the level-end tests read state just after the engine's own
 * level-up step.
 */
package com.renvetec.android.armytd;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.Test;

/** GameEngine's rules: placement, escapes, kills, interest, levels and their targets. */
public class GameEngineTest extends TntTest {

	/**
	 * Maps are 1-based, so map 1 uses MAP_BUTTONS[0].
	 */
	private GameEngine game(int map) {
		startTnt();
		return newGame(MAP_BUTTONS[map - 1]);
	}

	/** The engine as Resume leaves it, for a saved game at this level. */
	private GameEngine saved(int map, int difficulty, int level) {
		startTnt();
		// The preferences are cleared first so keys left by an earlier game cannot leak into this
		// one; fNewGame false is what makes Resume load these values.
		SharedPreferences prefs = tnt.getPreferences(0);
		// The cash of 1000 is the base the interest test counts from: 1000 plus 7% gives its 1070.
		prefs.edit().clear().putBoolean("fNewGame", false).putInt("map", map).putInt("difficulty", difficulty)
				.putInt("level", level).putInt("cash", 1000).commit();
		// Resume loads the saved game, and surface() returns the engine of the view that opens.
		tap(R.id.resume_button);
		return surface();
	}

	/**
	 * The grid is indexed [x][y], GRID_WIDTH by GRID_HEIGHT, and marks every cell a listed route
	 * passes through.
	 */
	private static boolean[][] road(int[][]... routes) {
		boolean[][] road = new boolean[GameEngine.GRID_WIDTH][GameEngine.GRID_HEIGHT];
		for (int[][] route : routes) {
			// The loop runs up to the step count in row 3, not the row length, matching the way
			// routes store their length.
			for (int i = 0; i < route[3][0]; i++) {
				road[route[0][i]][route[1][i]] = true;
			}
		}
		return road;
	}

	@Test
	public void turretsSnapToAnyFreeCellOffTheRoadAndRowZeroButOnNoneOfThem() {
		// Map 6 includes map6rtUnused, because that stretch is road too and must refuse turrets
		// even though no target drives it.
		int[][][][] roads = {{Path.map1rtA}, {Path.map2rtA, Path.map2rtB}, {Path.map3rtA, Path.map3rtB},
				{Path.map4rtA}, {Path.map5rtA, Path.map5rtB},
				{Path.map6rtA, Path.map6rtB, Path.map6rtC, Path.map6rtUnused}};
		startTnt();
		for (int map = 1; map <= 6; map++) {
			GameEngine g = newGame(MAP_BUTTONS[map - 1]);
			boolean[][] road = road(roads[map - 1]);
			// One turret is snapped to every cell in turn, so each snap starts from wherever the
			// last one left it.
			Turret t = g.addTurret(Turret.CANNON);
			for (int x = 0; x < GameEngine.GRID_WIDTH; x++) {
				for (int y = 0; y < GameEngine.GRID_HEIGHT; y++) {
					assertTrue(g.snapTurret(t, cellX(g, x), cellY(g, y)));
					// A cell is free only when it is off every road and above row 0.
					boolean free = !road[x][y] && y > 0;
					assertEquals("map " + map + " cell " + x + "," + y, free, t.gX == x && t.gY == y);
					assertFalse(road[t.gX][t.gY]);
					assertTrue(t.gY > 0);
					if (!free) {
						// When the touched cell is taken, the turret must land within two cells of
						// it in both x and y.
						assertTrue(Math.max(Math.abs(t.gX - x), Math.abs(t.gY - y)) <= 2);
					}
				}
			}
			// The pending turret is cancelled and the game left so the next map starts with an
			// empty grid.
			g.cancelTurret(t);
			tap(R.id.menu_button);
		}
	}

	@Test
	public void deletingATurretFreesItsCellAndKeepsTheOthers() {
		GameEngine g = game(1);
		g.addCash(1000);
		// Cells 3, 4 and 5 in row 11 are off map 1's road, which crosses row 11 only at x 1 and 7.
		Turret a = build(g, R.id.machinegun_button, 3, 11);
		Turret b = build(g, R.id.machinegun_button, 4, 11);
		Turret c = build(g, R.id.machinegun_button, 5, 11);
		assertSame(b, g.findTurret(cellX(g, 4), cellY(g, 11)));
		assertNull(g.findTurret(cellX(g, 6), cellY(g, 11)));
		g.deleteTurret(b);
		assertSame(a, g.findTurret(cellX(g, 3), cellY(g, 11)));
		assertNull(g.findTurret(cellX(g, 4), cellY(g, 11)));
		assertSame(c, g.findTurret(cellX(g, 5), cellY(g, 11)));
		// A new turret snapping to x 4, y 11 and staying there shows the deleted turret released
		// the cell.
		Turret d = g.addTurret(Turret.MACHINEGUN);
		assertTrue(g.snapTurret(d, cellX(g, 4), cellY(g, 11)));
		assertEquals(4, d.gX);
		assertEquals(11, d.gY);
	}

	@Test
	public void escapesCountOnlyGroundTargetsAndTheTenthEndsTheGame() {
		// At level 5 on map 1 the first target is a helicopter, which is checked next.
		GameEngine g = saved(1, 1, 5);
		assertEquals(Target.HELI, g.targets[0].type);
		g.escaped(g.targets[0]);
		idle();
		assertEquals("Escapes:0/10", text(R.id.escapes));
		tap(R.id.menu_button);
		// A fresh game is started so the nine ground escapes count from zero.
		g = game(1);
		for (int i = 1; i <= 9; i++) {
			g.escaped(g.targets[i]);
			idle();
			assertEquals("Escapes:" + i + "/10", text(R.id.escapes));
		}
		// This is the tenth escape: it shows the score screen, pauses, marks the next game as new
		// and resets the level to 1.
		g.escaped(g.targets[0]);
		idle();
		assertNotNull(tnt.findViewById(R.id.score_last));
		assertTrue(g.paused);
		assertTrue(g.fNewGame);
		assertEquals(1, g.level);
	}

	@Test
	public void killsScoreByMapLevelAndDifficultyAndPayByLevel() {
		// Indexed by map, with 0 unused; the score per kill is level times difficulty times this
		// value, so map 3 at level 4, difficulty 3 gives 4 * 3 * 3 = 36.
		int[] perKill = {0, 1, 2, 3, 1, 2, 1};
		for (int map = 1; map <= 6; map++) {
			GameEngine g = saved(map, 3, 4);
			int cash = g.cash;
			g.died(g.targets[0]);
			idle();
			assertEquals("map " + map, "Score:" + 4 * 3 * perKill[map], text(R.id.score));
			// At level 4 a kill pays $50 on every map.
			assertEquals(cash + 50, g.cash);
			// The activity is torn down before the next saved game is loaded.
			controller.pause().stop().destroy();
		}
		// Level and the cash one kill pays at that level: $50 up to level 9, $100 at level 10 and
		// $150 at level 25.
		int[][] rewards = {{9, 50}, {10, 100}, {25, 150}};
		for (int[] reward : rewards) {
			GameEngine g = saved(1, 1, reward[0]);
			int cash = g.cash;
			g.died(g.targets[0]);
			assertEquals(cash + reward[1], g.cash);
			controller.pause().stop().destroy();
		}
	}

	private void endLevel(GameEngine g) throws InterruptedException {
		// A paused game would not move on, so it is resumed first.
		if (g.paused) {
			tap(R.id.pause_button);
		}
		for (Target t : g.targets) {
			t.setState(Mob.DONE);
		}
		int level = g.level;
		// The pause condition also ends the wait when the level end finishes the game.
		assertTrue(playUntil(g, 2000, () -> g.level != level || g.paused));
	}

	@Test
	public void aLevelEndAddsTheUpgradedInterestAndLevelHundredEndsTheGameBelowDifficultyTen()
			throws Exception {
		GameEngine g = saved(2, 4, 7);
		// Interest upgrade level 2 is interest L3, 7%, so 1000 grows by 70 to 1070.
		tnt.turretUpgradeA[4] = 2;
		endLevel(g);
		assertEquals(8, g.level);
		assertEquals(1070, g.cash);
		// some escaped: no trophy, no panel text of a cleared level
		assertEquals("0", text(R.id.trophy));
		controller.pause().stop().destroy();

		// Ending level 100 at difficulty 9 finishes the game and shows L100 on the score screen.
		g = saved(3, 9, 100);
		endLevel(g);
		assertNotNull(tnt.findViewById(R.id.score_last));
		assertEquals("L100", text(R.id.score_last_level));
		controller.pause().stop().destroy();

		// At difficulty 10 the game goes on past level 100.
		g = saved(3, 10, 100);
		endLevel(g);
		assertEquals(101, g.level);
	}

	/** The first target's health when the level before ends. */
	private double health(int map, int difficulty, int level) throws InterruptedException {
		// The game is saved one level earlier and ended, so the asked level's targets come from
		// the engine's level-up path.
		GameEngine g = saved(map, difficulty, level - 1);
		endLevel(g);
		return g.targets[0].health;
	}

	@Test
	public void healthGrowsWithLevelAndDifficultyByTypeAndMap() throws Exception {
		// level 5, difficulty 3: effective level 6, (36 + 3) * 2 * 3 = 234 for helicopters
		assertEquals(234, health(1, 3, 5), 0);
		// At the same level and difficulty, map 5 gives 210 and map 6 gives 187, both below map
		// 1's 234.
		assertEquals(210, health(5, 3, 5), 0);
		assertEquals(187, health(6, 3, 5), 0);
		// difficulty 2 uses 1.75 for 2 * difficulty: (25 + 3) * 3.5 = 98
		assertEquals(98, health(1, 2, 5), 0);
		// tanks have 1.5 times, motorcycles 0.75 times: level 6 (39 * 2 = 78), level 2 (7 * 2 = 14)
		assertEquals(117, health(1, 1, 6), 0);
		assertEquals(10.5, health(1, 1, 2), 0);
		// past level 100 it doubles every 20 levels: level 121, difficulty 10: 15628 * 20 * 2
		assertEquals(625120, health(4, 10, 121), 0);
	}

	@Test
	public void levelsPickTheirTargetsRoutesAndMusic() {
		// On map 6 at level 5, targets 0 and 1 use the two horizontal helicopter routes.
		GameEngine g = saved(6, 1, 5);
		assertSame(Path.heliHorizRtA, g.targets[0].route);
		assertSame(Path.heliHorizRtB, g.targets[1].route);
		assertEquals(1500000000L, g.targets[0].startTime);
		// The newest media player holds the level's music.
		assertEquals(R.raw.helicopter_idle_on_ground_2, players.get(players.size() - 1).getSourceResId());
		g = saved(1, 1, 11);
		assertSame(Path.heliVertRtB, g.targets[1].route);
		g = saved(6, 1, 7);
		assertSame(Path.map6rtB, g.targets[0].route);
		assertEquals(Target.APC, g.targets[0].type);
		g = saved(6, 1, 12);
		assertSame(Path.map6rtA, g.targets[0].route);
		assertSame(Path.map6rtC, g.targets[1].route);
		assertSame(Path.map6rtB, g.targets[2].route);
		assertEquals(Target.TANK, g.targets[0].type);
		assertEquals(R.raw.heroes_arrive, players.get(players.size() - 1).getSourceResId());
		g = saved(2, 1, 40);
		assertSame(Path.map2rtA, g.targets[0].route);
		assertSame(Path.map2rtB, g.targets[1].route);
		assertEquals(Target.MOTORCYCLE, g.targets[0].type);
		assertEquals(Target.TANK, g.targets[9].type);
		g = saved(3, 1, 3);
		assertSame(Path.map3rtB, g.targets[0].route);
		assertSame(Path.map3rtB, g.targets[9].route);
		assertEquals(Target.HUMVEE, g.targets[0].type);
		assertEquals(30000000000L, g.targets[9].startTime);
	}

	/**
	 * The test runs GameThread through a surface lost and made again while the activity is paused.
	 */
	@Test
	public void theGameLoopStartsAgainWhenTheSurfaceComesBack() {
		startTnt();
		newGame(R.id.map1_button);
		TNTView view = (TNTView) tnt.findViewById(R.id.tntview);
		Thread first = view.thread;
		assertTrue(first.isAlive());
		// surfaceDestroyed joins the thread, so it has ended when the call returns.
		view.surfaceDestroyed(view.getHolder());
		assertFalse(first.isAlive());
		controller.pause();
		// A Thread cannot start twice, so the new surface gets a new thread, and that thread keeps
		// the paused flag.
		view.surfaceCreated(view.getHolder());
		assertNotSame(first, view.thread);
		assertTrue(view.thread.isAlive());
		assertTrue(view.thread.mPaused);
		assertTrue(view.gEngine.paused);
		// Resuming the activity clears the new thread's paused flag.
		controller.resume();
		assertFalse(view.thread.mPaused);
		view.surfaceDestroyed(view.getHolder());
		assertFalse(view.thread.isAlive());
	}
}
