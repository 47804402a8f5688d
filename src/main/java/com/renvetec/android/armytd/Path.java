package com.renvetec.android.armytd;

/**
 * The maps' routes. A route's rows 0 and 1 hold each step's grid cell x and y (x 0 to 8, y 0 to 13
 * from the bottom), row 2 the id of the in-cell path that getMap gives for that step, and [3][0]
 * the number of steps. Each id is a heading: 0 up, 1 right, 2 down, 3 left. The ground routes are
 * roads, which setRoad keeps turrets off; the heli routes are flights.
 */
public class Path {

	// Desert map 1: in at the top, winding down, out on the right.
	public static final int[][] map1rtA = {
			{1, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 8},
			{13, 12, 11, 10, 9, 9, 9, 9, 9, 9, 9, 8, 7, 6, 5, 5, 5, 5, 5, 5, 5, 4, 3, 2, 2, 2, 2, 2, 2, 2, 2},
			{2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1},
			{31}};

	// Desert map 2: in at the top, round the left side of the diamond, out at the bottom.
	public static final int[][] map2rtA = {
			{4, 4, 4, 4, 3, 2, 1, 1, 1, 1, 1, 1, 2, 3, 4, 4, 4, 4, 4, 4},
			{13, 12, 11, 10, 10, 10, 10, 9, 8, 7, 6, 5, 5, 5, 5, 4, 3, 2, 1, 0},
			{2, 2, 2, 3, 3, 3, 2, 2, 2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 2},
			{20}};

	// Desert map 2: the same ends, round the right side.
	public static final int[][] map2rtB = {
			{4, 4, 4, 4, 5, 6, 7, 7, 7, 7, 7, 7, 6, 5, 4, 4, 4, 4, 4, 4},
			{13, 12, 11, 10, 10, 10, 10, 9, 8, 7, 6, 5, 5, 5, 5, 4, 3, 2, 1, 0},
			{2, 2, 2, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 2, 2, 2, 2, 2, 2},
			{20}};

	// Desert map 3: in on the left, the long way round, out on the right.
	public static final int[][] map3rtA = {
			{0, 1, 2, 3, 4, 5, 6, 6, 6, 6, 6, 5, 4, 3, 2, 2, 2, 2, 2, 3, 4, 5, 6, 7, 8},
			{12, 12, 12, 12, 12, 12, 12, 11, 10, 9, 8, 8, 8, 8, 8, 7, 6, 5, 4, 4, 4, 4, 4, 4, 4},
			{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1},
			{25}};

	// Desert map 3: the same ends, the short cut down column 2.
	public static final int[][] map3rtB = {
			{0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 5, 6, 7, 8},
			{12, 12, 12, 11, 10, 9, 8, 7, 6, 5, 4, 4, 4, 4, 4, 4, 4},
			{1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1},
			{17}};

	// Arctic map 4: in at the top, zig-zagging down, out at the bottom.
	public static final int[][] map4rtA = {
			{7, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 1, 2, 3, 4, 5, 6, 7, 7, 7, 7, 6, 5, 4, 3, 2, 1, 1, 1, 1, 2, 3, 4, 5, 5, 5},
			{13, 12, 11, 11, 11, 11, 11, 11, 11, 10, 9, 8, 8, 8, 8, 8, 8, 8, 7, 6, 5, 5, 5, 5, 5, 5, 5, 4, 3, 2, 2, 2, 2, 2, 1, 0},
			{2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 2, 2, 2},
			{36}};

	// Arctic map 5: in at the bottom, turning right low, out at the top.
	public static final int[][] map5rtA = {
			{2, 2, 2, 2, 2, 2, 3, 4, 5, 6, 6, 6, 6, 6, 6, 6, 6, 6},
			{0, 1, 2, 3, 4, 5, 5, 5, 5, 5, 6, 7, 8, 9, 10, 11, 12, 13},
			{0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0},
			{18}};

	// Arctic map 5: the same ends, turning right high.
	public static final int[][] map5rtB = {
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 4, 5, 6, 6, 6, 6},
			{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 10, 10, 10, 10, 11, 12, 13},
			{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0},
			{18}};

	// Arctic map 6: in on the left, down the middle, out at the bottom.
	public static final int[][] map6rtA = {
			{0, 1, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
			{10, 10, 10, 10, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
			{1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{15}};

	// Arctic map 6: in on the right, down the middle.
	public static final int[][] map6rtB = {
			{8, 7, 6, 5, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
			{10, 10, 10, 10, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
			{3, 3, 3, 3, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{15}};

	// Arctic map 6: in at the top, straight down the middle.
	public static final int[][] map6rtC = {
			{4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4},
			{13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{14}};

	// Arctic map 6: a stretch of road off the middle that no target takes.
	public static final int[][] map6rtUnused = {
			{8, 7, 6, 5},
			{4, 4, 4, 4},
			{3, 3, 3, 3},
			{4}};

	// Helicopters: left to right across the upper grid.
	public static final int[][] heliHorizRtA = {
			{0, 1, 2, 3, 4, 5, 6, 7, 8},
			{10, 10, 10, 10, 10, 10, 10, 10, 10},
			{1, 1, 1, 1, 1, 1, 1, 1, 1},
			{9}};

	// Helicopters: right to left across the lower grid.
	public static final int[][] heliHorizRtB = {
			{8, 7, 6, 5, 4, 3, 2, 1, 0},
			{4, 4, 4, 4, 4, 4, 4, 4, 4},
			{3, 3, 3, 3, 3, 3, 3, 3, 3},
			{9}};

	// Helicopters: top to bottom down column 2.
	public static final int[][] heliVertRtA = {
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{14}};

	// Helicopters: top to bottom down column 6.
	public static final int[][] heliVertRtB = {
			{6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
			{13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0},
			{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
			{14}};

	// One straight per heading: 30 positions in thirtieths of a cell, from the cell's centre
	// towards the next cell's centre, with the heading in degrees.
	private static final int[][][] MAPS = new int[4][4][30];
	static {
		for (int id = 0; id < 4; id++) {
			for (int i = 0; i < 30; i++) {
				MAPS[id][0][i] = 15 + (id == 1 ? i : id == 3 ? -i : 0);
				MAPS[id][1][i] = 15 + (id == 0 ? i : id == 2 ? -i : 0);
				MAPS[id][2][i] = id * 90;
			}
			MAPS[id][3][0] = 30;
		}
	}

	/**
	 * The path inside a cell for one route step, as route row 2 names it.
	 */
	public static int[][] getMap(int id) {
		return MAPS[id];
	}
}
