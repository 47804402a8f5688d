/*
 * Checks Path's route tables and a Target moving along them. A route is four rows: x cells, y
 * cells, a heading index for each cell into DX and DY, and the cell count in r[3][0]. checkRoute
 * tests that shape on every ground and helicopter route, and further tests check the straight runs
 * of getMap and drive targets with move until they finish and count as escapes.
 */
package com.renvetec.android.armytd;

import static org.junit.Assert.*;

import org.junit.Test;

/** The routes of Path, and a Target moving along one. */
public class PathTest extends TntTest {
	private static final int[][][] GROUND = {Path.map1rtA, Path.map2rtA, Path.map2rtB, Path.map3rtA, Path.map3rtB,
			Path.map4rtA, Path.map5rtA, Path.map5rtB, Path.map6rtA, Path.map6rtB, Path.map6rtC};
	/**
	 * Heading index to a one-cell step: 0 is +y, 1 is +x, 2 is -y and 3 is -x, so two headings
	 * apart are opposite.
	 */
	private static final int[] DX = {0, 1, 0, -1};
	private static final int[] DY = {1, 0, -1, 0};

	/** Whether the heading leads off the grid from the cell. */
	private static boolean onEdgeFacing(int x, int y, int heading) {
		int nx = x + DX[heading];
		int ny = y + DY[heading];
		return nx < 0 || nx >= GameEngine.GRID_WIDTH || ny < 0 || ny >= GameEngine.GRID_HEIGHT;
	}

	private static void checkRoute(int[][] r) {
		int n = r[3][0];
		assertEquals(n, r[0].length);
		assertEquals(n, r[1].length);
		assertEquals(n, r[2].length);
		for (int i = 0; i < n; i++) {
			assertTrue(r[0][i] >= 0 && r[0][i] < GameEngine.GRID_WIDTH && r[1][i] >= 0 && r[1][i] < GameEngine.GRID_HEIGHT);
			if (i + 1 < n) {
				// each step heads for the next cell, next to it
				assertEquals(r[0][i + 1], r[0][i] + DX[r[2][i]]);
				assertEquals(r[1][i + 1], r[1][i] + DY[r[2][i]]);
			}
		}
		// it comes in at an edge and leaves over another one
		int in = (r[2][0] + 2) % 4;
		assertTrue(onEdgeFacing(r[0][0], r[1][0], in));
		assertTrue(onEdgeFacing(r[0][n - 1], r[1][n - 1], r[2][n - 1]));
		// Unequal headings forbid leaving over the same side the route came in by.
		assertNotEquals(in, r[2][n - 1]);
	}

	@Test
	public void routesRunFromEdgeToEdgeThroughNeighbouringCells() {
		for (int[][] r : GROUND) {
			checkRoute(r);
		}
		assertFalse(java.util.Arrays.deepEquals(Path.map2rtA, Path.map2rtB));
		assertFalse(java.util.Arrays.deepEquals(Path.map3rtA, Path.map3rtB));
		assertFalse(java.util.Arrays.deepEquals(Path.map5rtA, Path.map5rtB));
		assertFalse(java.util.Arrays.deepEquals(Path.map6rtA, Path.map6rtC));
		for (int[][] heli : new int[][][] {Path.heliHorizRtA, Path.heliHorizRtB}) {
			checkRoute(heli);
			assertEquals(GameEngine.GRID_WIDTH, heli[3][0]);
		}
		assertNotEquals(Path.heliHorizRtA[1][0], Path.heliHorizRtB[1][0]);
		for (int[][] heli : new int[][][] {Path.heliVertRtA, Path.heliVertRtB}) {
			checkRoute(heli);
			assertEquals(GameEngine.GRID_HEIGHT, heli[3][0]);
			assertEquals(13, heli[1][0]);
		}
		assertNotEquals(Path.heliVertRtA[0][0], Path.heliVertRtB[0][0]);
		// the unused stretch is road beside the middle of map 6
		int[][] unused = Path.map6rtUnused;
		// Only adjacency is checked here; this stretch need not start or end at an edge, so
		// checkRoute is not applied to it.
		for (int i = 0; i + 1 < unused[3][0]; i++) {
			assertEquals(1, Math.abs(unused[0][i + 1] - unused[0][i]) + Math.abs(unused[1][i + 1] - unused[1][i]));
		}
	}

	@Test
	public void eachHeadingGoesStraightFromTheCellCentreToTheNext() {
		for (int id = 0; id < 4; id++) {
			int[][] map = Path.getMap(id);
			assertEquals(30, map[3][0]);
			for (int i = 0; i < 30; i++) {
				// For id 1, x runs from 15 to 44 while y stays at 15 and the rotation at 90, with
				// thirty positions to a cell.
				assertEquals(15 + DX[id] * i, map[0][i]);
				assertEquals(15 + DY[id] * i, map[1][i]);
				assertEquals(90 * id, map[2][i]);
			}
		}
	}

	@Test
	public void aTargetFollowsItsRouteAndEscapesOnceAtTheEnd() {
		startTnt();
		GameEngine g = newGame(R.id.map1_button);
		Target t = g.targets[0];
		assertSame(Path.map1rtA, t.route);
		t.setState(Mob.ALIVE);
		// an APC at speed 1x takes 1 / (1.35 * 30) s a position: 40 positions in 0.9877 s
		t.move(987700000L);
		// 40 positions are one full cell of 30 plus 10 into the next, which gives route step 1,
		// position 10.
		assertEquals(1, t.routePos);
		assertEquals(10, t.mapPos);
		// on (1, 12), heading down: 10/30 of a cell below its centre, turned to face down the screen
		assertEquals(g.xOffset + (int) (15 * g.gridMultX + 1 * g.gridSizeX), t.X, 0);
		assertEquals(g.yOffset + (int) (14 * g.gridSizeY - 5 * g.gridMultY - 12 * g.gridSizeY), t.Y, 0);
		assertEquals(360, t.rotation, 0);
		// the time left over carries into the next move
		t.move(24700000L);
		assertEquals(11, t.mapPos);
		t.setPosition(30, 20);
		assertEquals(270, t.rotation, 0);
		t.move(987700000L);
		idle();
		assertEquals(Mob.DONE, t.state);
		assertEquals("Escapes:1/10", text(R.id.escapes));
		// A move after DONE must not count a second escape.
		t.move(987700000L);
		idle();
		assertEquals("Escapes:1/10", text(R.id.escapes));
	}

	@Test
	public void targetsCrossEveryRouteOfEveryMapToItsEnd() {
		int[][][][] routes = {{Path.map1rtA, Path.heliVertRtA, Path.heliVertRtB},
				{Path.map2rtA, Path.map2rtB, Path.heliHorizRtA, Path.heliHorizRtB}, {Path.map3rtA, Path.map3rtB},
				{Path.map4rtA}, {Path.map5rtA, Path.map5rtB}, {Path.map6rtA, Path.map6rtB, Path.map6rtC}};
		java.util.List<int[][]> helis = java.util.Arrays.asList(Path.heliVertRtA, Path.heliVertRtB,
				Path.heliHorizRtA, Path.heliHorizRtB);
		startTnt();
		for (int map = 0; map < 6; map++) {
			GameEngine g = newGame(MAP_BUTTONS[map]);
			int escapes = 0;
			for (int[][] route : routes[map]) {
				Target t = g.targets[0];
				t.setRoute(route);
				// Helicopter routes get HELI and the rest get JEEP; a HELI reaching its end leaves
				// the escape count where it was.
				t.setType(helis.contains(route) ? Target.HELI : Target.JEEP, map + 1);
				t.setState(Mob.ALIVE);
				int moves = 0;
				// The cap of 1000 moves (100 s of game time) makes a target that never finishes
				// fail the DONE check instead of looping forever.
				while (t.state == Mob.ALIVE && moves++ < 1000) {
					t.move(100000000L);
				}
				assertEquals(Mob.DONE, t.state);
				escapes += t.type == Target.HELI ? 0 : 1;
				idle();
				assertEquals("Escapes:" + escapes + "/10", text(R.id.escapes));
			}
			// Back to the menu, so that newGame can start from it for the next map.
			tap(R.id.menu_button);
		}
	}
}
