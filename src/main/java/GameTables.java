/**
 * Static lookup tables shared as class fields. levelStats holds 23 rows of three ints, with an
 * all-zero first row. growthStats (seven bytes per row), baseStats (eight shorts per row),
 * roleNames and slotCategories each have exactly four entries, so one index from 0 to 3 is valid
 * in all of them. In slotCategories, entry n lists the single-byte groups n, 4, 5 and 6. tileInfo
 * holds 26 pairs of signed bytes. The remaining arrays have no initializer, so they stay null
 * until something assigns them.
 */
public final class GameTables {
	static int[][] levelStats = {{ 0, 0, 0 }, { 300, 22, 4 }, { 400, 66, 36 }, { 1500, 115, 100 }, { 20000, 220, 1200 }, { 3000, 200, 300 }, { 3250, 225, 350 }, { 120000, 755, 3000 }, { 3350, 225, 400 }, { 120000, 625, 5000 }, { 33000, 480, 4000 }, { 4800, 410, 600 }, { 4800, 410, 600 }, { 62000, 660, 7000 }, { 76000, 700, 9000 }, { 56000, 680, 12000 }, { 200000, 1500, 30000 }, { 120000, 950, 18000 }, { 100000, 920, 18000 }, { 42000, 770, 18000 }, { 160000, 1600, 23000 }, { 175000, 1700, 25000 }, { 7000, 650, 1000 } };
	static final byte[][] growthStats;
	static short[][] baseStats = {{ 160, 40, 28, 24, 20, 24, 26, 1 }, { 140, 48, 24, 26, 24, 24, 24, 5 }, { 130, 58, 26, 24, 28, 24, 20, 12 }, { 150, 52, 22, 22, 26, 24, 28, 22 } };
	static final String[] roleNames;
	static final byte[][][] slotCategories;
	static byte[][][] layerA;
	static byte[][][] layerB;
	static byte[][][][] animFrames;
	static byte[][][] sheetA;
	static byte[][][] sheetB;
	static byte[][][] sheetC;
	static byte[][] tileInfo;
	static byte[][] fighterSkills;
	static short[][] fighterStats;
	static String[] materialNames;
	static byte[] materialPrices;
	static byte[][][] layerC;
	static byte[][][] layerD;
	static byte[][][][] scriptTable;
	static String[][] textA;
	static String[][] textB;
	static byte[][] tableA;
	static byte[][] tableB;
	static byte[][] tableC;
	static byte[][] tableD;
	static byte[][][] layerE;
	static byte[][] tableE;
	
	static {
		growthStats = new byte[][] { { 42, 14, 10, 8, 7, 7, 4 }, { 38, 16, 8, 9, 8, 6, 4 }, { 36, 18, 9, 8, 10, 5, 4 }, { 40, 15, 8, 7, 9, 8, 4 } } ;
		roleNames = new String[] { "\u9a86\u4e91\u5929", "\u6bb5  \u82b8", "\u91c7  \u513f", "\u7f8e  \u5609" };
		slotCategories = new byte[][][] { { { 0 }, { 4 }, { 5 }, { 6 } }, { { 1 }, { 4 }, { 5 }, { 6 } }, { { 2 }, { 4 }, { 5 }, { 6 } }, { { 3 }, { 4 }, { 5 }, { 6 } } } ;
		GameTables.tileInfo = new byte[][] { { 30, 8 }, { 28, 0 }, { 23, 1 }, { 37, 6 }, { 28, 2 }, { 61, 0 }, { 15, 5 }, { 23, -5 }, { 15, -20 }, { 27, 1 }, { 23, 1 }, { 17, 0 }, { 31, 0 }, { 20, 0 }, { 21, 0 }, { 26, 0 }, { 26, 0 }, { 33, 0 }, { 55, 2 }, { 31, 3 }, { 20, 0 }, { 50, 3 }, { 26, 2 }, { 51, 0 }, { 26, 0 }, { 85, 6 } };
	}

}
