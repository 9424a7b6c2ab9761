/*
 * Queues draw commands for a 176 by 220 pixel screen, replays them, and caches the images they
 * use. Each add method culls its box against the GameMap camera through isVisible, fills one slot
 * of the parallel per-slot arrays at writeIndex and calls advance, which appends the slot to
 * order. drawEntry later replays one slot, subtracting the camera again to get screen coordinates.
 * Images are indexes into imageNames, loaded lazily by getImage, while tile groups come from
 * loadTiles and use ids of 1000 and up. Small helpers cover digit strips, random chances and box
 * overlap.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteQueue {
	/**
	 * An image id is an index into this array; getImage builds the resource path from the name at
	 * that index.
	 */
	public static final String[] imageNames = {"bbg1","bbg2","bbg3","bbg4","bbg_boat","bbg_drip","bbg_fog","bbg_mouse","bbg_spider","bbg_sunlight","bbg_tree","bbg_wave","bbg_wf","bbg_xh","bomb","bt_arrow1","bt_arrow2","bt_iscon","bt_line","bt_mainbox","bt_mainboxdec","bt_menuword","bt_num1","bt_num2","bt_speedbar","bt_speedIcon","buff2","buff4","buff5","buff6","buff8_0","buff8_1","button","cg1_1","cg1_2","cg2_1","cg2_4","cg3_1","cg3_2","cp","eft1","eft10","eft11","eft12","eft13","eft14","eft15","eft17","eft19","eft20","eft21","eft22","eft23","eft24","eft25","eft26","eft27","eft28","eft29","eft3","eft30","eft31","eft32","eft33","eft34","eft35","eft36","eft37","eft37extra","eft38","eft39","eft4","eft40","eft41","eft42","eft43","eft44","eft45","eft46","eft47","eft48","eft49","eft5","eft6","eft7","eft8","eft9","f0","f1","f10","f11","f12","f13","f14","f15","f16","f17","f18","f19","f2","f20","f21","f22","f23","f24","f25","f3","f4","f5","f6","f7","f8","f9","fg_bg0","fg_bg1","fg_box","fg_bubble","fg_cloud","fg_coral","fg_fish0","fg_fish1","fg_fish2","fg_fish3","fg_fish4","fg_fish5","fg_lakegrass0","fg_lakegrass1","fg_lakegrass2","fg_role","fg_rubbish","fg_seagrass0","fg_seagrass1","fg_water","g_drug","g_result","head1","head2","head3","head4","head5","head6","head7","head8","herb","i_cai","i_chu","i_chuancang","i_chuandi","i_chuang","i_chuansong","i_chukou","i_deng1","i_deng2","i_ditan","i_fangding1","i_fangding2","i_fangding3","i_fangding4","i_fangding5","i_fangding6","i_fangding7","i_fangding8","i_hua","i_jiashan","i_louti","i_luzi","i_menmei","i_musuan","i_mutou","i_paifang","i_pinfeng","i_pubu","i_shensuo","i_shishi","i_shu1","i_shu2","i_shu3","i_shu4","i_yinying","i_yudian","i_yutan","i_zhaopai","i_zi1","i_zi2","i_zi3","loading","map_part1","map_part2","map_part3","map_ui","map_world","mapMark","menuword","mg_bg","mg_paper","mg_sel","mg_word","mixg_num","money","more_0","more_1","more_2","more_word","opening","r0","r1","r2","r3","s0","s1","s10","s11","s12","s13","s14","s15","s16","s17","s18","s19","s2","s20","s21","s22","s23","s24","s25","s26","s27","s28","s29","s3","s30","s31","s32","s33","s34","s35","s36","s37","s38","s38extra","s39","s4","s40","s41","s42","s5","s6","s7","s8","s9","skillreduce","sp","tasktype","ui_arrow","ui_back","ui_bar","ui_bar1","ui_dec","ui_equIcon","ui_expline","ui_head","ui_info","ui_info1","ui_levnum","ui_line","ui_linenum","ui_mainmenubg","ui_menubg","ui_menuFrame","ui_midmenu","ui_midSel","ui_name","ui_num","ui_scrollHead","ui_sel","ui_selection","ui_skillArr","ui_skillIcon","ui_skillIconR0","ui_skillIconR1","ui_skillIconR2","ui_skillIconR3","ui_skillIconSel","ui_subTitle","ui_subTitlef","ui_value","ui_valueTile","ui_word","w_butterfly","w_cloud","w_flower","w_rain","w_river"};
	/**
	 * Cache parallel to imageNames; a slot is null until getImage loads it and again after an
	 * unload.
	 */
	private static Image[] images;
	/**
	 * Three tile groups, each replaced as a whole by loadTiles; drawImageRegion reaches them
	 * through ids of the form group * 1000 + index.
	 */
	private static Image[][] tiles;
	// image ids that getImage never loads on demand
	static short [] noLoadIds={144,145,151,152,162,163,165,170,171,173,174,175,176,177,182,183,184,153,178};
	/**
	 * Scratch flag that getImage recomputes on every cache miss; it carries no meaning between
	 * calls.
	 */
	private static boolean loadable=false;
	/**
	 * Size of every per-slot array; reset is the only place it changes.
	 */
	private static int capacity = 150;
	/**
	 * Next slot to fill; it wraps to 0 at capacity, so older slots are overwritten once capacity
	 * entries have been added.
	 */
	private static int writeIndex = 0;
	/**
	 * Slot indexes in the order they were added; only the first orderCount entries are valid, and
	 * advance never wraps orderCount, so at most capacity entries fit before it is zeroed again.
	 */
	public static short[] order = new short[capacity];
	public static short orderCount = 0;
	private static short[] srcX = new short[capacity];
	private static short[] srcY = new short[capacity];
	private static short[] regionW = new short[capacity];
	private static short[] regionH = new short[capacity];
	private static short[] posX = new short[capacity];
	private static short[] posY = new short[capacity];
	private static short[] width = new short[capacity];
	private static short[] height = new short[capacity];
	private static short[] arcW = new short[capacity];
	private static short[] arcH = new short[capacity];
	/**
	 * Stored for every entry but not read by drawEntry.
	 */
	static short[] layer = new short[capacity];
	private static short[] imageId = new short[capacity];
	private static byte[] anchor = new byte[capacity];
	private static byte[] flip = new byte[capacity];
	private static boolean[] filled = new boolean[capacity];
	private static int[] color = new int[capacity];
	private static String[] text = new String[capacity];
	/**
	 * Entry type as read by drawEntry: 0 round rect, 1 rect, 2 arc, 4 text, 5 image region; any
	 * other value draws nothing.
	 */
	private static byte[] kind = new byte[capacity];

	static {
		// Sized to imageNames, so every name index has a cache slot.
		SpriteQueue.images = new Image[SpriteQueue.imageNames.length];
		// Only groups 0 to 2 exist; the inner arrays are created by loadTiles.
		tiles = new Image[3][];
	}


	/**
	 * frames[frame] is a flat list of five-byte records, and each record is queued through
	 * addTiledImage with anchor 36 (bottom-left). When mirrored, the x offset is taken from the
	 * fourth byte instead of the second and the low bit of the flip code is toggled.
	 */
	public static void drawSprites(final short imageIndex, final byte[][] frames, final byte[][] clips,
			final int x, final int y, final int frame, final boolean mirrored, final int layer) {
		final byte[] parts = frames[frame];
		// each part: clip index, x, y, mirrored x, flip
		for (int i = 0; i < parts.length; i += 5) {
			// Example: record {2, -10, -40, 4, 0} at x 100, y 200, mirrored, queues clip 2 at
			// (104, 160) with flip 1; unmirrored it would be (90, 160) with flip 0.
			addTiledImage(imageIndex, x + parts[i + (mirrored ? 3 : 1)], y + parts[i + 2], clips[parts[i]],
					36, (byte)(mirrored ? (parts[i + 4] ^ 1) : (parts[i + 4])), layer);
		}
	}

	/**
	 * Returns the cached image or loads it on a miss, but ids listed in noLoadIds are never loaded
	 * and return null until something stores them. A failed load also returns null and leaves the
	 * slot empty, so the next call tries again. index must be within imageNames.
	 */
	public static Image getImage(final int index) {
		Image image;
		if ((image = SpriteQueue.images[index]) == null) {
			loadable=true;
			// The scan does not stop at a match; any match clears the flag.
			for(int i=0;i<noLoadIds.length;++i){
				if(index==noLoadIds[i]){
					loadable=false;
				}
			}
			if(loadable){
				image = (SpriteQueue.images[index] = loadImage(SpriteQueue.imageNames[index]));
			}
		}
		return image;
	}

	/**
	 * Reads "/images/<name>.png" from the application resources; any exception is printed and
	 * turned into null.
	 */
	private static Image loadImage(final String name) {
		try {
			return Image.createImage("/images/" + name + ".png");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Drops only the cache reference; the next getImage call loads the file again.
	 */
	public static void unloadImage(final int index) {
		SpriteQueue.images[index] = null;
	}

	/**
	 * Linear search of keep for each cached id; every id not in keep is cleared, so an empty keep
	 * clears the whole cache.
	 */
	public static void unloadImagesExcept(final int[] keep) {
		for (int i = 0; i < SpriteQueue.images.length; ++i) {
			boolean unload = true;
			for (int j = 0; j < keep.length; ++j) {
				if (keep[j] == i) {
					unload = false;
					break;
				}
			}
			if (unload) {
				SpriteQueue.images[i] = null;
			}
		}
	}

	/**
	 * Same rule as unloadImagesExcept, applied to the three tile groups by group number.
	 */
	public static void unloadTilesExcept(final int[] keep) {
		for (int i = 0; i < SpriteQueue.tiles.length; ++i) {
			boolean unload = true;
			for (int j = 0; j < keep.length; ++j) {
				if (keep[j] == i) {
					unload = false;
					break;
				}
			}
			if (unload) {
				SpriteQueue.tiles[i] = null;
			}
		}
	}

	/**
	 * Queued as kind 4 with no visibility test, so text is never culled; drawEntry clears the
	 * string once it has been drawn.
	 */
	public static void addText(final byte kind, final String str, final int x, final int y,
			final int anchor, final int color, final int layer) {
		SpriteQueue.text[SpriteQueue.writeIndex] = str;
		SpriteQueue.kind[SpriteQueue.writeIndex] = 4;
		SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
		SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
		SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
		SpriteQueue.color[SpriteQueue.writeIndex] = color;
		SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
		advance();
	}

	/**
	 * Queued as kind 1 only if isVisible accepts the box for the given anchor.
	 */
	public static void addRect(final byte kind, final int x, final int y, final int width, final int height, final boolean filled, final int anchor, final int color, final int layer) {
		if (isVisible(x, y, width, height, anchor)) {
			SpriteQueue.kind[SpriteQueue.writeIndex] = 1;
			SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
			SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
			SpriteQueue.width[SpriteQueue.writeIndex] = (short)width;
			SpriteQueue.height[SpriteQueue.writeIndex] = (short)height;
			SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
			SpriteQueue.color[SpriteQueue.writeIndex] = color;
			SpriteQueue.filled[SpriteQueue.writeIndex] = filled;
			SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
			advance();
		}
	}

	/**
	 * The kind argument is stored unchanged, so one method queues both round rects (0) and arcs
	 * (2); for an arc, arcW and arcH become the start angle and arc angle passed to fillArc or
	 * drawArc.
	 */
	public static void addRoundRect(final byte kind, final int x, final int y, final int width, final int height,
			final int arcW, final int arcH, final boolean filled, final int anchor, final int color, final int layer) {
		if (isVisible(x, y, width, height, anchor)) {
			SpriteQueue.kind[SpriteQueue.writeIndex] = kind;
			SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
			SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
			SpriteQueue.width[SpriteQueue.writeIndex] = (short)width;
			SpriteQueue.height[SpriteQueue.writeIndex] = (short)height;
			SpriteQueue.arcW[SpriteQueue.writeIndex] = (short)arcW;
			SpriteQueue.arcH[SpriteQueue.writeIndex] = (short)arcH;
			SpriteQueue.filled[SpriteQueue.writeIndex] = filled;
			SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
			SpriteQueue.color[SpriteQueue.writeIndex] = color;
			SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
			advance();
		}
	}

	/**
	 * Uses five slots: four copies in color shifted one pixel right, left, down and up, then one
	 * in textColor at the exact position, so drawing the slots in order leaves the main text on
	 * top of a one-pixel outline.
	 */
	public static void addOutlinedText(final byte kind, final String str, final int x, final int y, final int anchor,
			final int color, final int textColor, final int layer) {
		SpriteQueue.text[SpriteQueue.writeIndex] = str;
		SpriteQueue.kind[SpriteQueue.writeIndex] = 4;
		SpriteQueue.posX[SpriteQueue.writeIndex] = (short)(x + 1);
		SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
		SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
		SpriteQueue.color[SpriteQueue.writeIndex] = color;
		SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
		advance();
		SpriteQueue.text[SpriteQueue.writeIndex] = str;
		SpriteQueue.kind[SpriteQueue.writeIndex] = 4;
		SpriteQueue.posX[SpriteQueue.writeIndex] = (short)(x - 1);
		SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
		SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
		SpriteQueue.color[SpriteQueue.writeIndex] = color;
		SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
		advance();
		SpriteQueue.text[SpriteQueue.writeIndex] = str;
		SpriteQueue.kind[SpriteQueue.writeIndex] = 4;
		SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
		SpriteQueue.posY[SpriteQueue.writeIndex] = (short)(y + 1);
		SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
		SpriteQueue.color[SpriteQueue.writeIndex] = color;
		SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
		advance();
		SpriteQueue.text[SpriteQueue.writeIndex] = str;
		SpriteQueue.kind[SpriteQueue.writeIndex] = 4;
		SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
		SpriteQueue.posY[SpriteQueue.writeIndex] = (short)(y - 1);
		SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
		SpriteQueue.color[SpriteQueue.writeIndex] = color;
		SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
		advance();
		// Last of the five entries, so it is drawn over the four outline copies.
		SpriteQueue.text[SpriteQueue.writeIndex] = str;
		SpriteQueue.kind[SpriteQueue.writeIndex] = 4;
		SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
		SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
		SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
		SpriteQueue.color[SpriteQueue.writeIndex] = textColor;
		SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
		advance();
	}

	/**
	 * clip holds source x, source y, width and height as bytes read unsigned, so each value ranges
	 * from 0 to 255; for example a stored -56 becomes 200.
	 */
	public static void addTiledImage(final int imageIndex, final int x, final int y, final byte[] clip, final int anchor, final byte flip, final int layer) {
		if (isVisible(x, y, toUnsigned(clip[2]), toUnsigned(clip[3]), anchor)) {
			SpriteQueue.imageId[SpriteQueue.writeIndex] = (short)imageIndex;
			SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
			SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
			SpriteQueue.srcX[SpriteQueue.writeIndex] = (short)toUnsigned(clip[0]);
			SpriteQueue.srcY[SpriteQueue.writeIndex] = (short)toUnsigned(clip[1]);
			SpriteQueue.regionW[SpriteQueue.writeIndex] = (short)toUnsigned(clip[2]);
			SpriteQueue.regionH[SpriteQueue.writeIndex] = (short)toUnsigned(clip[3]);
			SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
			SpriteQueue.flip[SpriteQueue.writeIndex] = flip;
			SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
			SpriteQueue.kind[SpriteQueue.writeIndex] = 5;
			advance();
		}
	}

	/**
	 * Queues the whole image; getImage must return an image for imageIndex, because its width and
	 * height are read before anything is stored.
	 */
	public static void addImage(final int imageIndex, final int x, final int y, final int anchor, final byte flip, final int layer) {
		if (isVisible(x, y, getImage(imageIndex).getWidth(), getImage(imageIndex).getHeight(), anchor)) {
			SpriteQueue.imageId[SpriteQueue.writeIndex] = (short)imageIndex;
			SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
			SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
			SpriteQueue.srcX[SpriteQueue.writeIndex] = 0;
			SpriteQueue.srcY[SpriteQueue.writeIndex] = 0;
			SpriteQueue.regionW[SpriteQueue.writeIndex] = (short)getImage(imageIndex).getWidth();
			SpriteQueue.regionH[SpriteQueue.writeIndex] = (short)getImage(imageIndex).getHeight();
			SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
			SpriteQueue.flip[SpriteQueue.writeIndex] = flip;
			SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
			SpriteQueue.kind[SpriteQueue.writeIndex] = 5;
			advance();
		}
	}

	/**
	 * Queues an explicit source region; drawNumber uses this to pick one digit out of a strip.
	 */
	public static void addImageRegion(final int imageIndex, final int x, final int y, final int srcX, final int srcY, final int regionW,
			final int regionH, final int anchor, final byte flip, final int layer) {
		if (isVisible(x, y, regionW, regionH, anchor)) {
			SpriteQueue.imageId[SpriteQueue.writeIndex] = (short)imageIndex;
			SpriteQueue.posX[SpriteQueue.writeIndex] = (short)x;
			SpriteQueue.posY[SpriteQueue.writeIndex] = (short)y;
			SpriteQueue.srcX[SpriteQueue.writeIndex] = (short)srcX;
			SpriteQueue.srcY[SpriteQueue.writeIndex] = (short)srcY;
			SpriteQueue.regionW[SpriteQueue.writeIndex] = (short)regionW;
			SpriteQueue.regionH[SpriteQueue.writeIndex] = (short)regionH;
			SpriteQueue.anchor[SpriteQueue.writeIndex] = (byte)anchor;
			SpriteQueue.flip[SpriteQueue.writeIndex] = flip;
			SpriteQueue.layer[SpriteQueue.writeIndex] = (short)layer;
			SpriteQueue.kind[SpriteQueue.writeIndex] = 5;
			advance();
		}
	}

	/**
	 * Flip codes map to MIDP Sprite transforms: 1 gives TRANS_MIRROR (horizontal flip), 2 gives
	 * TRANS_MIRROR_ROT180 (vertical flip) and 3 gives TRANS_ROT180 (both); any other code draws
	 * with no transform.
	 */
	public static void drawImageRegion(final Graphics g, final int imageIndex, final int x, final int y, int srcX, int srcY,
			int regionW, int regionH, final int anchor, final int flip) {
		// ids from 1000 up address tile groups: group * 1000 + index
		final Image image = (imageIndex >= 1000) ? tiles[imageIndex / 1000][imageIndex % 1000] : getImage(imageIndex);
		int transform = 0;
		switch (flip) {
			case 1: {
				transform = 2;
				break;
			}
			case 2: {
				transform = 1;
				break;
			}
			case 3: {
				transform = 3;
				break;
			}
		}
		// Empty regions and negative source offsets draw nothing. A region that runs past the
		// image's right or bottom edge is cut to fit, so drawRegion gets valid bounds: an image 64
		// wide with srcX 48 and regionW 32 draws 16 columns.
		if (regionW > 0 && regionH > 0 && srcX >= 0 && srcY >= 0) {
			if (srcX + regionW > image.getWidth()) {
				regionW = image.getWidth() - srcX;
			}
			if (srcY + regionH > image.getHeight()) {
				regionH = image.getHeight() - srcY;
			}
			g.drawRegion(image, srcX, srcY, regionW, regionH, transform, x, y, anchor);
		}
	}

	/**
	 * Anchor values are MIDP Graphics combinations: 20 TOP|LEFT, 36 BOTTOM|LEFT, 3
	 * HCENTER|VCENTER, 17 TOP|HCENTER, 24 TOP|RIGHT, 33 BOTTOM|HCENTER, 40 BOTTOM|RIGHT. Only 20
	 * and 36 are tested against the camera; the other five always pass, and any other anchor
	 * returns false, so the entry is dropped.
	 */
	private static boolean isVisible(final int x, final int y, final int width, final int height, final int anchor) {
		switch (anchor) {
			case 20: {
				// Top-left box: visible if it overlaps the screen at all, for example width 30 is
				// kept at screen x -29 and culled at -30.
				if (x - GameMap.cameraX > -width && x - GameMap.cameraX < 176 && y - GameMap.cameraY > -height
						&& y - GameMap.cameraY < 220) {
					return true;
				}
				break;
			}
			case 36: {
				// Here y is the bottom edge: with height 40, a bottom at screen y 250 is kept (250
				// < 260), so its top at 210 still shows.
				if (x - GameMap.cameraX > -width && x - GameMap.cameraX < 176 && y - GameMap.cameraY > 0
						&& y - GameMap.cameraY < 220 + height) {
					return true;
				}
				break;
			}
			case 3:
			case 17:
			case 24:
			case 33:
			case 40: {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each successful add passes through here once, so orderCount grows by one per queued slot.
	 */
	private static void advance() {
		SpriteQueue.order[SpriteQueue.orderCount++] = (short)SpriteQueue.writeIndex;
		if (++SpriteQueue.writeIndex == capacity) {
			SpriteQueue.writeIndex = 0;
		}
	}

	/**
	 * Reallocates every per-slot array and zeroes both counters, which also discards anything
	 * still queued.
	 */
	public static void reset(final int newCapacity) {
		capacity = newCapacity;
		SpriteQueue.writeIndex = 0;
		SpriteQueue.order = new short[newCapacity];
		SpriteQueue.orderCount = 0;
		SpriteQueue.srcX = new short[newCapacity];
		SpriteQueue.srcY = new short[newCapacity];
		SpriteQueue.regionW = new short[newCapacity];
		SpriteQueue.regionH = new short[newCapacity];
		SpriteQueue.posX = new short[newCapacity];
		SpriteQueue.posY = new short[newCapacity];
		SpriteQueue.width = new short[newCapacity];
		SpriteQueue.height = new short[newCapacity];
		SpriteQueue.arcW = new short[newCapacity];
		SpriteQueue.arcH = new short[newCapacity];
		SpriteQueue.layer = new short[newCapacity];
		SpriteQueue.imageId = new short[newCapacity];
		SpriteQueue.anchor = new byte[newCapacity];
		SpriteQueue.flip = new byte[newCapacity];
		SpriteQueue.filled = new boolean[newCapacity];
		SpriteQueue.color = new int[newCapacity];
		SpriteQueue.text = new String[newCapacity];
		SpriteQueue.kind = new byte[newCapacity];
	}

	/**
	 * Turns world coordinates into screen coordinates by subtracting the camera, then draws by
	 * kind.
	 */
	public static void drawEntry(final Graphics g, final int index) {
		final int screenX = SpriteQueue.posX[index] - GameMap.cameraX;
		final int screenY = SpriteQueue.posY[index] - GameMap.cameraY;
		switch (SpriteQueue.kind[index]) {
			case 0: {
				// Shape and text entries reset the clip to the full screen; image entries (kind 5)
				// draw under whatever clip g already has.
				g.setClip(0, 0, 176, 220);
				int top = screenY;
				// Only anchor 20 treats y as the top; for any other anchor y is the bottom, so a
				// rect at screen y 100 with height 20 is drawn from y 80.
				if (SpriteQueue.anchor[index] != 20) {
					top = screenY - SpriteQueue.height[index];
				}
				g.setColor(SpriteQueue.color[index]);
				if (SpriteQueue.filled[index]) {
					g.fillRoundRect(screenX, top, SpriteQueue.width[index], SpriteQueue.height[index], SpriteQueue.arcW[index], SpriteQueue.arcH[index]);
					break;
				}
				g.drawRoundRect(screenX, top, SpriteQueue.width[index], SpriteQueue.height[index], SpriteQueue.arcW[index], SpriteQueue.arcH[index]);
				break;
			}
			case 1: {
				g.setClip(0, 0, 176, 220);
				int top = screenY;
				if (SpriteQueue.anchor[index] != 20) {
					top = screenY - SpriteQueue.height[index];
				}
				g.setColor(SpriteQueue.color[index]);
				if (SpriteQueue.filled[index]) {
					g.fillRect(screenX, top, SpriteQueue.width[index], SpriteQueue.height[index]);
					break;
				}
				g.drawRect(screenX, top, SpriteQueue.width[index], SpriteQueue.height[index]);
				break;
			}
			case 2: {
				g.setClip(0, 0, 176, 220);
				int top = screenY;
				if (SpriteQueue.anchor[index] != 20) {
					top = screenY - SpriteQueue.height[index];
				}
				g.setColor(SpriteQueue.color[index]);
				if (SpriteQueue.filled[index]) {
					g.fillArc(screenX, top, SpriteQueue.width[index], SpriteQueue.height[index], SpriteQueue.arcW[index], SpriteQueue.arcH[index]);
					break;
				}
				g.drawArc(screenX, top, SpriteQueue.width[index], SpriteQueue.height[index], SpriteQueue.arcW[index], SpriteQueue.arcH[index]);
				break;
			}
			case 4: {
				final String label = SpriteQueue.text[index];
				// Bottom-centred text (anchor 33) is lowered by half a line height.
				final int offsetY = (SpriteQueue.anchor[index] == 33) ? (GameCanvas.lineHeight / 2) : 0;
				g.setClip(0, 0, 176, 220);
				g.setColor(SpriteQueue.color[index]);
				g.drawString(label, screenX, screenY + offsetY, SpriteQueue.anchor[index]);
				// Frees the string so the slot holds no text after it is drawn.
				SpriteQueue.text[index] = null;
				break;
			}
			case 5: {
				drawImageRegion(g, SpriteQueue.imageId[index], screenX, screenY, SpriteQueue.srcX[index], SpriteQueue.srcY[index],
						SpriteQueue.regionW[index], SpriteQueue.regionH[index], SpriteQueue.anchor[index], SpriteQueue.flip[index]);
				break;
			}
		}
	}

	/**
	 * Reads only bit 15 of value: (short)0x8000 gives true and 0x7FFF gives false.
	 */
	public static boolean isFlagSet(final short value, final byte flag) {
		if ((value >> 15 & 0x1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Replaces group with a fresh array sized to names and loads each "/tile/<name>.png" into it;
	 * a file that fails to load leaves its slot null. The method always returns null, so the
	 * images are reached only through tiles. group must be 0, 1 or 2.
	 */
	public static Image[] loadTiles(final String[] names, final int group) {
		SpriteQueue.tiles[group] = null;
		SpriteQueue.tiles[group] = new Image[names.length];
		for (int i = 0; i < names.length; ++i) {
			try {
				SpriteQueue.tiles[group][i] = Image.createImage("/tile/" + names[i] + ".png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Maps -128 to -1 onto 128 to 255 and leaves 0 to 127 unchanged; for example -1 becomes 255.
	 */
	public static int toUnsigned(final byte value) {
		int result = value;
		if (value < 0) {
			result += 256;
		}
		return result;
	}

	/**
	 * A draw of 0 always fails; any other draw succeeds when it is at most percent, so percent 30
	 * succeeds on draws 1 through 30.
	 */
	public static boolean rollChance(final int percent) {
		final int randomInt;
		if ((randomInt = GameEngine.randomInt(100)) == 0) {
			return false;
		}
		if (randomInt <= percent) {
			return true;
		}
		return false;
	}

	// always raises 10, whatever base is passed
	private static int pow10(final int base, final int exponent) {
		// Exponent 0 gives 1; the result fits in an int only up to exponent 9.
		int result = 1;
		for (int i = 0; i < exponent; ++i) {
			result *= 10;
		}
		return result;
	}

	/**
	 * Draws digits from a strip image in which digit d sits at source x d * digitW and row picks
	 * source y row * digitH, each queued with anchor 36. Mode 1 right-aligns on x; any other mode
	 * left-aligns from x. A negative number gives a negative source x, which drawImageRegion
	 * skips, so it shows nothing, while 0 draws a single "0".
	 */
	public static void drawNumber(final int number, final int imageIndex, final int row, final int x, final int y, final int digitW, final int digitH, final int spacing, final int mode, final int layer) {
		if (mode == 1) {
			// right-aligned: draw the last digit, then the rest to its left
			addImageRegion(imageIndex, x, y, number % 10 * digitW, row * digitH, digitW, digitH, 36, (byte)0, layer);
			if (number / 10 > 0) {
				// Example with digitW 8, spacing 1: 507 in mode 1 puts 7 at x, 0 at x - 9 and 5 at
				// x - 18.
				drawNumber(number / 10, imageIndex, row, x - digitW - spacing, y, digitW, digitH, spacing, 1, layer);
			}
		} else {
			int remaining = number;
			int offset = 0;
			// Example with digitW 8, spacing 1: 507 in mode 0 gives three digits, 507 / 100 = 5 at
			// x, then 7 / 10 = 0 at x + 9, then 7 at x + 18.
			for (int i = digitCount(number) - 1; i >= 0; --i) {
				addImageRegion(imageIndex, x + offset, y, remaining / pow10(10, i) * digitW, row * digitH, digitW, digitH, 36, (byte)0, layer);
				remaining %= pow10(10, i);
				offset += digitW + spacing;
			}
		}
	}

	/**
	 * Always returns at least 1: 0 and any negative value give 1, 9 gives 1, 99 gives 2.
	 */
	static int digitCount(final int value) {
		int i = 1;
		int rest = value;
		while (rest / 10 > 0) {
			rest /= 10;
			++i;
		}
		return i;
	}

	/**
	 * Each box is given by its left x and bottom y, and the top edge is derived from them.
	 * Comparisons are strict, so boxes that only touch do not overlap: box 1 at x 0 with width 10
	 * and box 2 at x 10 fail the test 10 < 10.
	 */
	public static boolean rectsOverlap(final int x1, final int bottom1, final int width1, final int height1, final int x2, final int bottom2,
			final int width2, final int height2) {
		final int y1=bottom1-height1;
		final int y2=bottom2-height2;
		if (x1 < x2 + width2 && x2 < x1 + width1 && y1 < y2 + height2 && y2 < y1 + height1) {
			return true;
		}
		return false;
	}

	// the game has no sound code (no javax.microedition.media): nothing to stop
	public static void stopAll(final int group) {
	}
}
