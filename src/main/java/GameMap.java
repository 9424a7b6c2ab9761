/*
 * Loads a two-layer tile map and its placed objects, draws the visible part around a scrolling
 * camera, and tracks gatherable slots on the map. load() reads both layer files, the object grid
 * and the slot grid. render() then draws tile cells directly and queues object sprites with depth
 * values, slot markers and a gathering overlay, while update() finds which slot the current
 * character faces and ages saved slot records. Layers, camera, object list and tower selection are
 * static, so every instance shares them. Slot states outlive a map as byte arrays in
 * GameEngine.messageQueue, matched by index to map ids in GameEngine.pendingEvents. Map id 80
 * instead shows a tower selection screen built from towerTable and driven by onKey.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameMap {
   /**
    * Viewport size in pixels, fixed at 176x220 by the constructor; it sets the visible column and
    * row counts and the camera clamp limits.
    */
   static int tileWidth;
   static int tileHeight;
   /**
    * Cell size in pixels, read from each layer file header; the layer loaded last decides the
    * value.
    */
   static byte tileSizeX;
   static byte tileSizeY;
   /**
    * Map size in cells, [0] columns and [1] rows. Cells are stored column by column, so a cell's
    * index is column * mapSize[1] + row.
    */
   static int[] mapSize = new int[2];
   /**
    * Per layer, one id per tile index read from the file; isWalkable tests flag 15 on these ids.
    */
   private short[][] tileIds = new short[2][];
   private String[][] tileNames = new String[2][];
   static int cameraX;
   static int cameraY;
   /**
    * Index 0 comes from "b.dat" and index 1 from "a.dat". In each cell byte the low 6 bits select
    * a tile and the top 2 bits a transform, and -1 marks an empty cell.
    */
   private static byte[][] layers = new byte[2][];
   private static GameEngine game;
   byte mapId;
   String title;
   private String basePath;
   byte type;
   short[] tags;
   String[] extraTags;
   byte level;
   /**
    * Animation state for objects whose type maps to row 55: one frame offset and one countdown per
    * such object, with spawnIndex stepping through them in draw order.
    */
   private byte spawnIndex;
   private byte[] spawnOffsets;
   private byte[] spawnCounters;
   /**
    * While true, render draws nothing at all.
    */
   public static boolean paused = false;
   public static byte stateCode;
   /**
    * Each row holds {type id, image id, x offset, y offset, hit width, hit height, depth mode}.
    * Depth mode -2 gives depth 21, -1 gives 22, 0 gives y+30, 1 gives 2000, 2 gives y+78, and any
    * other value keeps y. findObjectAt skips rows with zero width or height. Each row's id equals
    * its row index.
    */
   private short[][] objectTypes = {{0, 144, 10, 10, 0, 0, -2}, {1, 145, 0, 0, 48, 16, 0}, {2, 144, 0, 0, 0, 0, 0},
         {3, 148, 0, 0, 80, 48, -1}, {4, 148, 0, 0, 80, 48, -1}, {5, 148, 0, 0, 80, 48, -1},
         {6, 148, 0, 0, 80, 48, -1}, {7, 148, 0, 0, 80, 48, -1}, {8, 148, 0, 0, 80, 48, -1},
         {9, 148, 0, 0, 80, 48, -1}, {10, 148, 0, 0, 80, 48, -1}, {11, 148, 0, 0, 80, 48, -1},
         {12, 151, 0, 0, 16, 16, 0}, {13, 152, 0, 0, 16, 16, 0}, {14, 153, 8, -2, 0, 0, -1},
         {15, 154, 6, 0, 0, 0, 2}, {16, 154, 0, 0, 0, 0, 2}, {17, 155, 0, 0, 0, 0, 2}, {18, 156, 6, 0, 0, 0, 2},
         {19, 156, 0, 0, 0, 0, 2}, {20, 157, 0, 0, 0, 0, 2}, {21, 158, 0, 0, 0, 0, 2}, {22, 159, 0, 0, 0, 0, 2},
         {23, 160, 6, 0, 0, 0, 2}, {24, 160, 0, 0, 0, 0, 2}, {25, 161, 0, 0, 0, 0, 2}, {26, 162, -2, -6, 0, 0, -2},
         {27, 163, 0, 0, 0, 0, 0}, {28, 164, 0, 0, 0, 0, -2}, {29, 166, -16, 8, 0, 0, 1}, {30, 167, 0, 0, 16, 16, 0},
         {31, 168, 0, 0, 0, 0, -1}, {32, 169, -21, -6, 16, 16, 0}, {33, 169, -16, -6, 16, 16, 0},
         {34, 170, 0, 0, 16, 16, 0}, {35, 171, -7, 3, 0, 0, -2}, {36, 172, 6, 2, 16, 16, 0},
         {37, 172, -56, 2, 16, 16, 0}, {38, 172, 6, -1, 16, 16, 0}, {39, 172, -56, -1, 16, 16, 0},
         {40, 173, 0, 0, 16, 16, 0}, {41, 174, -29, 1, 32, 16, 0}, {42, 175, -16, -1, 48, 32, 0},
         {43, 176, -16, -1, 48, 32, 0}, {44, 177, -25, -4, 48, 32, 0}, {45, 178, -7, 0, 0, 0, -2},
         {46, 178, -16, 0, 0, 0, -2}, {47, 182, -3, -8, 0, 0, -2}, {48, 183, -11, -8, 0, 0, -2},
         {49, 184, -11, -8, 0, 0, -2}, {50, 181, 8, 8, 0, 0, -2}, {51, 165, 0, 0, 32, 32, 0},
         {52, 147, 0, 0, 0, 0, -2}, {53, 146, 0, 7, 0, 0, 1}, {54, 180, 0, 0, 48, 16, 0},
         {55, 179, 0, 0, 16, 16, -1}, {56, 150, 0, -2, 0, 0, -1}, {57, 149, -1, -1, 0, 0, -2},
         {58, 149, -1, -1, 0, 0, -2}};
   /**
    * Rows of {type id, x, y, transform} loaded from "/data/<basePath>.bin".
    */
   private static short[][] objectList;
   /**
    * Slot data from "/data/h<mapId>.bin": a type per slot, an {x, y} per slot, and slotActive,
    * where 1 means the slot can still be gathered and 0 means it has been gathered.
    */
   private byte[] slotTypes;
   private short[][] slotPositions;
   private boolean touching;
   private byte touchedIndex = -1;
   /**
    * Counts frames while confirm is held on a touched slot; gathering completes at 50.
    */
   private byte gatherTicks;
   private byte[] slotActive;
   /**
    * Counts update calls; at 5000 every slot of this map becomes active again.
    */
   private short idleTicks;
   /**
    * Marker drawn only on the map whose id equals markedStage; -1 turns it off.
    */
   static int markerX;
   static int markerY;
   static int markedStage = -1;
   /**
    * Largest step, in pixels per axis, that dragTo moves the camera in one call.
    */
   public static byte scrollSpeed = 10;
   /**
    * Offset from the camera's top-left corner to the point it centres on, set by load to 88 and
    * 130 for the 176x220 viewport.
    */
   private int centerOffsetX;
   private int centerOffsetY;
   /**
    * While set, dragTo runs the listener once the camera reaches its goal.
    */
   static boolean dragging;
   private EventScript listener;
   private short listenerArg;
   /**
    * Each row holds {x, y, up link, right link, down link, left link, scene id, then three values
    * for GameEngine.setTarget}. A link is a row index or -1. hasTower(d) reads column d+2, so
    * direction 0 is up, 1 right, 2 down and 3 left, matching onKey.
    */
   static final short[][] towerTable = {{62, 258, -1, 1, -1, -1, 7, 288, 64, 3}, {89, 235, -1, -1, -1, 0, 8, 16, 192, 1},
         {114, 213, -1, 3, -1, -1, 10, 496, 384, 0}, {147, 237, -1, -1, -1, 2, 12, 16, 192, 1},
         {162, 199, -1, 5, -1, -1, 32, 688, 144, 3}, {192, 197, -1, -1, -1, 4, 34, 16, 96, 1},
         {192, 197, -1, -1, 7, -1, 35, 480, 176, 3}, {197, 245, 6, -1, -1, -1, 43, 16, 192, 1},
         {192, 197, 9, -1, 7, -1, 35, 480, 176, 3}, {214, 135, -1, -1, 8, -1, 48, 224, 336, 0},
         {192, 197, 9, 11, 7, -1, 35, 480, 176, 3}, {213, 187, -1, -1, -1, 10, 46, 16, 80, 1},
         {138, 101, -1, -1, -1, 13, 59, 16, 176, 1}, {79, 130, -1, 12, -1, -1, 51, 608, 128, 3},
         {94, 162, 15, -1, -1, -1, 56, 144, 416, 0}, {79, 130, -1, -1, 14, -1, 51, 320, 640, 0},
         {55, 58, -1, -1, 17, -1, 62, 432, 496, 3}, {79, 130, 16, -1, -1, -1, 51, 16, 144, 1}};
   /**
    * Row of towerTable that is currently selected; slotCount is how many rows, from row 0, get a
    * small marker on screen 80.
    */
   static byte selectedTower;
   static byte slotCount;

   /**
    * Fixes the viewport at 176x220 and stores the engine in a static field, so the last
    * constructed map decides which engine every instance uses.
    */
   public GameMap(GameEngine player, int width, int height) {
      tileWidth = 176;
      tileHeight = 220;
      resetCamera(0, 0);
      game = player;
   }

   /**
    * Drops both tile layers, the spawn animation state and all slot state. objectList is kept
    * until load replaces it.
    */
   public final void unloadMap() {
      layers = new byte[2][];
      clearSpawns();
      this.slotTypes = null;
      this.slotPositions = null;
      this.slotActive = null;
      this.gatherTicks = 0;
      this.touching = false;
      this.touchedIndex = -1;
      System.gc();
   }

   /**
    * Each config entry is a handle decoded through EventScript: 0 map id, 1 title, 2 base path, 3
    * type, 4 decoded but not kept, 5 level, 6 tag array, 7 a comma list or the literal "null".
    * Type 6 becomes 0 when SpriteQueue.rollChance(70) returns true and 4 otherwise.
    */
   public final void applyConfig(short[] config) {
      this.mapId = (byte)EventScript.decodeInt(config[0]);
      this.title = EventScript.decodeString(config[1]);
      this.basePath = EventScript.decodeString(config[2]);
      this.type = (byte)EventScript.decodeInt(config[3]);
      if (this.type == 6) {
         if (SpriteQueue.rollChance(70)) {
            this.type = 0;
         } else {
            this.type = 4;
         }
      }
      EventScript.decodeInt(config[4]);
      this.level = (byte)EventScript.decodeInt(config[5]);
      this.tags = EventScript.decodeArray(config[6]);
      if (EventScript.decodeString(config[7]).equals("null")) {
         this.extraTags = null;
      } else {
         this.extraTags = EventScript.split(EventScript.decodeString(config[7]), ",");
      }

   }

   /**
    * Needs applyConfig first, since basePath and mapId pick the files. For example, base path "m1"
    * reads "/map/m1b.dat", "/map/m1a.dat", "/data/m1.bin" and "/data/h<mapId>.bin".
    */
   public final void load() {
      unloadMap();
      this.centerOffsetX = tileWidth / 2;
      this.centerOffsetY = tileHeight / 2 + 20;
      this.loadLayer(this.basePath + "b.dat", 0);
      this.loadLayer(this.basePath + "a.dat", 1);
      String path = this.basePath;
      objectList = null;
      this.clearSpawns();
      objectList = game.loadShortGrid("/data/" + path + ".bin");
      // Must follow loading objectList, because it sizes the spawn arrays from the objects of type
      // row 55.
      this.initSpawns();
      this.loadSlots();
      // Slot states are only set up when the map has a slot file.
      if (this.slotTypes != null) {
         this.initSlotStates();
         this.gatherTicks = 0;
         this.touching = false;
         this.touchedIndex = -1;
      }

   }

   /**
    * File format: unsigned byte columns, unsigned byte rows, signed byte cell width and height,
    * then columns*rows cell bytes, a short tile count, and for each tile a length-prefixed name
    * followed by a short id. A missing resource sets this layer's arrays to null. For example, a
    * 20x30 map holds 600 cell bytes.
    */
   private void loadLayer(String name, int layer) {
      InputStream in;
      if ((in = this.getClass().getResourceAsStream("/map/" + name)) == null) {
         layers[layer] = null;
         this.tileNames[layer] = null;
         this.tileIds[layer] = null;
      } else {
         DataInputStream stream = new DataInputStream(in);

         try {
            // mapSize and the tile sizes are static, so the second layer's header overwrites the
            // first's.
            mapSize[0] = SpriteQueue.toUnsigned(stream.readByte());
            mapSize[1] = SpriteQueue.toUnsigned(stream.readByte());
            tileSizeX = stream.readByte();
            tileSizeY = stream.readByte();
            int cellCount = mapSize[0] * mapSize[1];
            layers[layer] = new byte[cellCount];
            stream.readFully(layers[layer]);
            short tileCount = stream.readShort();
            this.tileNames[layer] = new String[tileCount];
            this.tileIds[layer] = new short[tileCount];

            for(int tile = 0; tile < tileCount; ++tile) {
               byte nameLength = stream.readByte();
               byte[] nameBytes = new byte[nameLength];
               stream.readFully(nameBytes);
               this.tileNames[layer][tile] = new String(nameBytes);
               this.tileIds[layer][tile] = stream.readShort();
            }

            stream.close();
            // Hands the tile names to SpriteQueue under group layer+1; render draws layer 0 with
            // ids from 1000 and layer 1 with ids from 2000.
            SpriteQueue.loadTiles(this.tileNames[layer], layer + 1);
            return;
         } catch (Exception e) {
            System.out.println("map error:" + layer);
            e.printStackTrace();
         }
      }

   }

   /**
    * Gives each object of type row 55 a start frame from GameEngine.randomInt of the frame count
    * minus one. The counters start at 0, so the first render loads each one from its frame row.
    */
   private void initSpawns() {
      if (objectList == null) {
         return;
      } else {
         int count = 0;

         for(int n = 0; n < objectList.length; ++n) {
            if (this.indexOfObjectType(objectList[n][0]) == 55) {
               ++count;
            }
         }

         this.spawnOffsets = new byte[count];

         for(int n = 0; n < this.spawnOffsets.length; ++n) {
            this.spawnOffsets[n] = (byte)GameEngine.randomInt(GameTables.layerE[0].length - 1);
         }

         this.spawnCounters = new byte[count];
         this.spawnIndex = 0;
      }
   }

   void clearSpawns() {
      this.spawnOffsets = null;
      this.spawnCounters = null;
      this.spawnIndex = 0;
   }

   /**
    * Draws tiles straight to graphics and queues everything else in SpriteQueue with a depth
    * value. Slot gathering also advances here, one step per call while confirm is held.
    */
   public final void render(Graphics graphics) {
      if (layers != null && !paused) {
         // The tile grid is skipped when saveSlot is 0 and on map 80, which shows fixed images
         // instead.
         if (GameEngine.saveSlot != 0 && this.mapId != 80) {
            // Index of the top-left visible cell. For example, a camera at (40,24) with 16x16
            // cells and 30 rows gives 2*30 + 1 = 61. The visible area is then 176/16 + 2 = 13
            // columns by 220/16 + 2 = 15 rows, and the extra two cover partly visible cells at the
            // edges.
            int firstCell = cameraX / tileSizeX * mapSize[1] + cameraY / tileSizeY;
            int columns = tileWidth / tileSizeX + 2;
            int rows = tileHeight / tileSizeY + 2;

            for(int col = 0; col < columns; ++col) {
               int columnStart = firstCell + col * mapSize[1];
               // each cell byte: low 6 bits select the tile, the top 2 bits its transform
               for(int cell = columnStart; cell < columnStart + rows && layers[1] != null; ++cell) {
                  // The range check keeps runs near the map's right or bottom edge inside the
                  // array.
                  if (cell < layers[1].length && cell >= 0) {
                     int tile = layers[1][cell] & 0x3f;
                     int x = cell / mapSize[1] * tileSizeY;
                     int y = cell % mapSize[1] * tileSizeX;
                     if (layers[1][cell] == -1) {
                        graphics.setColor(0);
                        graphics.fillRect(x - cameraX, y - cameraY, tileSizeX, tileSizeY);
                     } else {
                        SpriteQueue.drawImageRegion(graphics, tile + 2000, x - cameraX, y - cameraY, 0, 0, tileSizeX, tileSizeY, 20, layers[1][cell] >> 6 & 3);
                     }
                  }
               }

               // Layer 0 is drawn second and skips empty cells, so layer 1 shows through them.
               for(int cell = columnStart; cell < columnStart + rows && layers[0] != null; ++cell) {
                  if (cell < layers[0].length && cell >= 0 && layers[0][cell] != -1) {
                     int tile = layers[0][cell] & 0x3f;
                     int x = cell / mapSize[1] * tileSizeY;
                     int y = cell % mapSize[1] * tileSizeX;
                     SpriteQueue.drawImageRegion(graphics, tile + 1000, x - cameraX, y - cameraY, 0, 0, tileSizeX, tileSizeY, 20, layers[0][cell] >> 6 & 3);
                  }
               }
            }
         }

         // Tower selection screen: a backdrop and images gated by SceneLoader.tempBuffer flags.
         if (this.mapId == 80) {
            SpriteQueue.addImage(190, 0, 0, 20, (byte)0, 30);
            SpriteQueue.addImage(186, 39, 273, 36, (byte)0, 30);
            if (SceneLoader.tempBuffer[48] == 1) {
               SpriteQueue.addImage(187, 139, 273, 36, (byte)0, 30);
            }

            if (SceneLoader.tempBuffer[97] == 1) {
               SpriteQueue.addImage(188, 31, 180, 36, (byte)0, 30);
            }

            // Regions of image 189 as {source x, source y, width, height}: selection mark, small
            // marker, vertical arrow, horizontal arrow.
            byte[][] markerFrames = new byte[][]{{0, 0, 15, 21}, {15, 0, 12, 12}, {27, 0, 18, 18}, {45, 0, 18, 18}};

            for(int n = 0; n < slotCount; ++n) {
               SpriteQueue.addTiledImage(189, towerTable[n][0] - 6, towerTable[n][1] + 6, markerFrames[1], 36, (byte)0, 30);
            }

            // Each linked direction of the selected row gets an arrow that shifts 1 px on
            // alternate pairs of ticks. Down and left reuse the up and right frames with
            // transforms 2 and 1.
            SpriteQueue.addTiledImage(189, towerTable[selectedTower][0] - 8, towerTable[selectedTower][1] + 10, markerFrames[0], 36, (byte)0, 30);
            if (hasTower((byte)0)) {
               SpriteQueue.addTiledImage(189, towerTable[selectedTower][0] - 9, towerTable[selectedTower][1] - 14 - (GameCanvas.animTick % 4 < 2 ? 0 : 1), markerFrames[2], 36, (byte)0, 30);
            }

            if (hasTower((byte)1)) {
               SpriteQueue.addTiledImage(189, towerTable[selectedTower][0] + 14 + (GameCanvas.animTick % 4 < 2 ? 0 : 1), towerTable[selectedTower][1] + 9, markerFrames[3], 36, (byte)0, 30);
            }

            if (hasTower((byte)2)) {
               SpriteQueue.addTiledImage(189, towerTable[selectedTower][0] - 9, towerTable[selectedTower][1] + 32 + (GameCanvas.animTick % 4 < 2 ? 0 : 1), markerFrames[2], 36, (byte)2, 30);
            }

            if (hasTower((byte)3)) {
               SpriteQueue.addTiledImage(189, towerTable[selectedTower][0] - 32 - (GameCanvas.animTick % 4 < 2 ? 0 : 1), towerTable[selectedTower][1] + 9, markerFrames[3], 36, (byte)1, 30);
            }

            // These flags rewrite links every frame: flag 63 sends up from row 7 to row 8, and
            // flag 69 sends up from row 7 to row 10 and down from row 9 to row 10.
            if (SceneLoader.tempBuffer[63] == 1) {
               towerTable[7][2] = 8;
            }

            if (SceneLoader.tempBuffer[69] == 1) {
               towerTable[7][2] = 10;
               towerTable[9][4] = 10;
            }
         }

         if (objectList != null) {
            for(int n = 0; n < objectList.length; ++n) {
               short objectId = objectList[n][0];
               short objectX = objectList[n][1];
               short objectY = objectList[n][2];
               byte transform = (byte)objectList[n][3];
               int row;
               // Objects whose type is unknown or whose image is listed in noLoadIds get -1 and
               // are skipped.
               if ((row = this.indexOfObjectType(objectId)) != -1) {
                  short offsetX = this.objectTypes[row][2];
                  short offsetY = this.objectTypes[row][3];
                  short imageId = this.objectTypes[row][1];
                  short depthMode = this.objectTypes[row][6];
                  short depth = objectY;
                  switch(depthMode) {
                  case -2:
                     depth = 21;
                     break;
                  case -1:
                     depth = 22;
                     break;
                  case 0:
                     depth = (short)(objectY + 30);
                     break;
                  case 1:
                     depth = 2000;
                     break;
                  case 2:
                     depth = (short)(objectY + 30 + 48);
                     break;
                  default:
                     break;
                  }

                  // Rows 3 to 11 share image 148 and draw frame row-3, from 0 to 8, through tableA
                  // and tableB.
                  switch(row) {
                  case 3:
                  case 4:
                  case 5:
                  case 6:
                  case 7:
                  case 8:
                  case 9:
                  case 10:
                  case 11:
                     SpriteQueue.drawSprites((short)148, GameTables.tableA, GameTables.tableB, objectX + offsetX, objectY + offsetY, row - 3, false, depth);
                     break;
                  case 35:
                     // animTick % 9 / 3 cycles through frames 0, 1 and 2, each held for three
                     // ticks.
                     SpriteQueue.drawSprites(imageId, GameTables.tableC, GameTables.tableD, objectX + offsetX, objectY + offsetY, GameCanvas.animTick % 9 / 3, false, depth);
                     break;
                  case 55:
                     // One counter is shared per such object, taken in list order, because
                     // spawnIndex advances on every draw. When the counter runs out it is reloaded
                     // from column 2 of the current frame's layerE row.
                     if (this.spawnCounters[this.spawnIndex] <= 0) {
                        this.spawnCounters[this.spawnIndex] = GameTables.layerE[0][this.spawnOffsets[this.spawnIndex]][2];
                     }

                     // The draw position shifts by the negated columns 3 and 5 of the frame's
                     // layerE row, plus 8 in x.
                     SpriteQueue.addTiledImage(179, objectX + offsetX + (byte)(-GameTables.layerE[0][this.spawnOffsets[this.spawnIndex]][3]) + 8, objectY + offsetY + (byte)(-GameTables.layerE[0][this.spawnOffsets[this.spawnIndex]][5]), GameTables.tableE[this.spawnOffsets[this.spawnIndex]], 36, (byte)0, depth);
                     this.spawnCounters[this.spawnIndex]--;
                     if (this.spawnCounters[this.spawnIndex] <= 0) {
                        // The frame advances only when its countdown reaches 0 and wraps to 0
                        // after the last frame.
                        this.spawnOffsets[this.spawnIndex]++;
                     }

                     if (this.spawnOffsets[this.spawnIndex] >= GameTables.layerE[0].length) {
                        this.spawnOffsets[this.spawnIndex] = 0;
                     }

                     ++this.spawnIndex;
                     if (this.spawnIndex >= this.spawnOffsets.length) {
                        this.spawnIndex = 0;
                     }
                     break;
                  case 56:
                     // Each frameSizes entry is {source x, width} in a strip 21 px tall, and
                     // frameOffsets nudges the draw point so each frame lines up.
                     byte[][] frameSizes = new byte[][]{{28, 7}, {17, 11}, {0, 17}};
                     byte[][] frameOffsets = new byte[][]{{5, -3}, {3, -2}, {0, 0}};
                     byte frame = (byte)(GameCanvas.animTick % 9 / 3);
                     SpriteQueue.addImageRegion(imageId, objectX + offsetX + frameOffsets[frame][0], objectY + offsetY + frameOffsets[frame][1], frameSizes[frame][0], 0, frameSizes[frame][1], 21, 36, transform, depth);
                     break;
                  case 57:
                  case 58:
                     // Frames are 18x14 regions placed side by side; for example, animTick 7 gives
                     // frame 2 at source x 36.
                     SpriteQueue.addImageRegion(imageId, objectX + offsetX, objectY + offsetY, GameCanvas.animTick % 9 / 3 * 18, 0, 18, 14, 36, transform, depth);
                     break;
                  default:
                     SpriteQueue.addImage(imageId, objectX + offsetX, objectY + offsetY, 36, transform, depth);
                  }
               }
            }
         }

         // Type 5 maps request hint 30 on every frame.
         switch(this.type) {
         case 5:
            GameEngine.showHint(30);
            break;
         default:
            break;
         }

         if (this.slotActive != null) {
            for(int n = 0; n < this.slotActive.length; ++n) {
               if (this.slotActive[n] != 0) {
                  short slotX = this.slotPositions[n][0];
                  short slotY = this.slotPositions[n][1];
                  byte slotType = this.slotTypes[n];
                  int slotDepth = 30 + this.slotPositions[n][1];
                  SpriteQueue.addImage(143, slotX - 2, slotY, 36, (byte)0, slotDepth);
                  // Adding slotType staggers the sparkle so slots of different types don't flash
                  // on the same tick.
                  if ((GameCanvas.animTick + slotType) % 6 == 0) {
                     EffectTable.addEffect(slotX + 8, slotY - 8, 29, 0, slotDepth);
                  }
               }
            }

            // touching and touchedIndex come from the last update call.
            if (this.touching) {
               if (GameCanvas.confirmHeld) {
                  SpriteQueue.addRect((byte)1, cameraX + tileWidth / 2 - 85, cameraY + tileHeight / 2 + 20 - 50, 170, 50, true, 20, 4352884, 9000);
                  SpriteQueue.addText((byte)4, "\u91c7\u96c6\u4e2d", cameraX + tileWidth / 2, cameraY + tileHeight / 2 + 20 - 50 + 15, 33, 13238271, 9000);
                  GameCanvas.drawProgressBar(cameraX + 11, cameraY + 110, this.gatherTicks, 50, 9000);
                  // Fifty held frames complete a gather. The slot is cleared in the saved record,
                  // at the same index as this map's entry in pendingEvents, and in slotActive.
                  // Types 0 to 2 give GameEngine.randomRange(2, 3) items and other types give 1.
                  if (++this.gatherTicks == 50) {
                     this.gatherTicks = 0;
                     byte slot = this.touchedIndex;
                     if (this.slotActive != null) {
                        int record = this.findSlotRecord();
                        byte[] states;
                        (states = (byte[])GameEngine.messageQueue.elementAt(record))[slot] = 0;
                        GameEngine.messageQueue.setElementAt(states, record);
                        this.slotActive[slot] = 0;
                        int amount;
                        if (this.slotTypes[slot] < 3) {
                           amount = GameEngine.randomRange(2, 3);
                        } else {
                           amount = 1;
                        }

                        GameEngine.addItem(amount, this.slotTypes[slot], (byte)2);
                        GameCanvas.showText(new String[]{"\u83b7\u5f97#B" + GameTables.materialNames[this.slotTypes[slot]] + "#AX" + amount});
                     }
                  }
               } else {
                  // Without confirm held, a prompt bubble shows above the touched slot and
                  // gathering progress resets to 0.
                  SpriteQueue.addImageRegion(32, this.slotPositions[this.touchedIndex][0] - 14, this.slotPositions[this.touchedIndex][1] - 20, 0, GameCanvas.animTick % 2 == 0 ? 0 : 25, 41, GameCanvas.animTick % 2 == 0 ? 25 : 16, 36, (byte)0, 30 + this.slotPositions[this.touchedIndex][1]);
                  this.gatherTicks = 0;
               }
            }
         }

         if (markedStage != -1 && this.mapId == markedStage) {
            SpriteQueue.addImageRegion(191, markerX + 1, markerY, GameCanvas.animTick % 6 / 2 * 17, 0, 17, 32, 36, (byte)0, markerY + 30 + 1);
         }
      }
   }

   /**
    * Each row is {type, x, y}. With no file the slot arrays stay null, and update and render skip
    * slots.
    */
   private void loadSlots() {
      short[][] rows = game.loadShortGrid("/data/h" + this.mapId + ".bin");
      this.slotTypes = null;
      this.slotPositions = null;
      if (rows == null) {
         return;
      } else {
         this.slotTypes = new byte[rows.length];
         this.slotPositions = new short[rows.length][2];

         for(int n = 0; n < rows.length; ++n) {
            this.slotTypes[n] = (byte)rows[n][0];
            this.slotPositions[n][0] = rows[n][1];
            this.slotPositions[n][1] = rows[n][2];
         }

      }
   }

   /**
    * A slot record holds one byte per slot followed by two extra bytes. On the first visit all
    * slots start active, or all inactive when saveSlot is 83, and mapId and the record are
    * appended together so their indexes stay paired. On a later visit the states and idleTicks
    * come from the existing record.
    */
   private void initSlotStates() {
      if (this.slotTypes != null) {
         this.slotActive = new byte[this.slotTypes.length];
         int record;
         if ((record = this.findSlotRecord()) == -1) {
            byte[] states = new byte[this.slotTypes.length + 2];

            for(int n = 0; n < states.length; ++n) {
               if (n < this.slotTypes.length) {
                  if (GameEngine.saveSlot == 83) {
                     this.slotActive[n] = 0;
                  } else {
                     this.slotActive[n] = 1;
                  }

                  states[n] = this.slotActive[n];
               } else if (n != states.length - 2) {
                  // Reached only for the record's last index, which resets idleTicks to 0.
                  this.idleTicks = 0;
               }
            }

            GameEngine.pendingEvents.addElement(new Integer(this.mapId));
            GameEngine.messageQueue.addElement(states);
         } else {
            byte[] states = (byte[])GameEngine.messageQueue.elementAt(record);

            for(int n = 0; n < this.slotActive.length; ++n) {
               if (GameEngine.saveSlot == 83) {
                  this.slotActive[n] = 0;
               } else {
                  this.slotActive[n] = states[n];
               }
            }

            this.idleTicks = (short)states[this.slotActive.length + 1];
         }
      }
   }

   /**
    * Returns the shared index into pendingEvents and messageQueue for this map, or -1. Ids are
    * compared as bytes.
    */
   private int findSlotRecord() {
      if (GameEngine.pendingEvents.isEmpty()) {
         return -1;
      } else {
         for(int n = 0; n < GameEngine.pendingEvents.size(); ++n) {
            byte recordMap = ((Integer)GameEngine.pendingEvents.elementAt(n)).byteValue();
            if (this.mapId == recordMap) {
               return n;
            }
         }

         return -1;
      }
   }

   /**
    * Requires a record for mapId and a non-null slotActive. Otherwise elementAt(-1) or the loop
    * throws.
    */
   private void resetSlots() {
      int record = this.findSlotRecord();
      byte[] states = (byte[])GameEngine.messageQueue.elementAt(record);

      for(int n = 0; n < this.slotActive.length; ++n) {
         this.slotActive[n] = 1;
         states[n] = 1;
      }

      GameEngine.messageQueue.setElementAt(states, record);
   }

   /**
    * Runs once per game tick. It first drops records of other maps whose last byte plus this map's
    * idleTicks equals 4999, then finds the slot the character faces.
    */
   public final void update() {
      for(int n = 0; n < GameEngine.pendingEvents.size(); ++n) {
         byte recordMap;
         byte[] states;
         if ((recordMap = ((Integer)GameEngine.pendingEvents.elementAt(n)).byteValue()) != this.mapId && (states = (byte[])GameEngine.messageQueue.elementAt(n))[states.length - 1] + this.idleTicks == 4999) {
            GameEngine.pendingEvents.removeElementAt(n);
            GameEngine.messageQueue.removeElementAt(n);
            // Removal shifts later entries down one place, so the same index is checked again.
            --n;
         }
      }

      if (this.slotTypes == null) {
         return;
      } else {
         this.touchedIndex = -1;
         this.touching = false;

         // The first active slot whose 16x16 box overlaps the probe point wins. For example, a
         // character at (100,50) facing direction 1 probes (124,42).
         for(int n = 0; n < this.slotPositions.length; ++n) {
            if (this.slotActive[n] != 0) {
               // probe point in front of the current character, by facing direction
               int probeX = GameEngine.npcs[GameEngine.currentNpc].cellX;
               int probeY = GameEngine.npcs[GameEngine.currentNpc].cellY;
               switch(GameEngine.npcs[GameEngine.currentNpc].lastDirection) {
               case 0:
                  probeX += 8;
                  probeY -= 24;
                  break;
               case 1:
                  probeX += 24;
                  probeY -= 8;
                  break;
               case 2:
                  probeX += 8;
                  probeY += 8;
                  break;
               case 3:
                  probeX -= 8;
                  probeY -= 8;
                  break;
               default:
                  break;
               }

               boolean hit;
               if (SpriteQueue.rectsOverlap(probeX, probeY, 0, 0, this.slotPositions[n][0], this.slotPositions[n][1], 16, 16)) {
                  this.touching = true;
                  this.touchedIndex = (byte)n;
                  hit = true;
               } else {
                  hit = false;
               }

               if (hit) {
                  break;
               }
            }
         }

         // Only maps with slots count idle ticks. At 5000 calls every slot comes back.
         ++this.idleTicks;
         if (this.idleTicks == 5000) {
            this.resetSlots();
            this.idleTicks = 0;
         }

      }
   }

   /**
    * Reactivates every slot at once; it needs the same saved record as resetSlots.
    */
   public final void reset() {
      this.resetSlots();
      this.idleTicks = 0;
   }

   /**
    * Returns an active slot whose x equals x and whose y is one more than y, or -1.
    */
   public final int findSlotAt(int x, int y) {
      if (this.slotActive == null) {
         return -1;
      } else {
         for(int n = 0; n < this.slotActive.length; ++n) {
            if (this.slotActive[n] != 0 && x == this.slotPositions[n][0] && y == this.slotPositions[n][1] - 1) {
               return n;
            }
         }

         return -1;
      }
   }

   /**
    * Puts the camera at the map's top-left corner.
    */
   public static void resetCamera(int x, int y) {
      cameraX = 0;
      cameraY = 0;
   }

   /**
    * Camera x that centres on x, limited to the range from 0 to map width minus viewport width.
    * For example, with 30 columns of 16 px the limit is 480 - 176 = 304, and x = 100 gives 100 -
    * 88 = 12.
    */
   public final int clampCameraX(int x) {
      return (short)Math.min((short)Math.max((short)(x - centerOffsetX), 0), mapSize[0] * tileSizeX - tileWidth);
   }

   public final int clampCameraY(int y) {
      return (short)Math.min((short)Math.max((short)(y - centerOffsetY), 0), mapSize[1] * tileSizeY - tileHeight);
   }

   /**
    * Moves the camera toward centring on the target by at most scrollSpeed per axis per call, and
    * snaps to it once it is within that distance. For example, cameraX 0 with target 200 is 112
    * away, so the camera moves 10.
    */
   public final void dragTo(int targetX, int targetY) {
      if (Math.abs(targetX - cameraX - centerOffsetX) > scrollSpeed) {
         if (targetX - cameraX - centerOffsetX >= scrollSpeed) {
            cameraX += scrollSpeed;
         } else {
            cameraX -= scrollSpeed;
         }
      } else {
         cameraX = (short)(targetX - centerOffsetX);
      }

      cameraX = (short)Math.min(cameraX = (short)Math.max(cameraX, 0), mapSize[0] * tileSizeX - tileWidth);
      if (Math.abs(targetY - cameraY - centerOffsetY) > scrollSpeed) {
         if (targetY - cameraY - centerOffsetY >= scrollSpeed) {
            cameraY += scrollSpeed;
         } else {
            cameraY -= scrollSpeed;
         }
      } else {
         cameraY = (short)(targetY - centerOffsetY);
      }

      cameraY = (short)Math.min(cameraY = (short)Math.max(cameraY, 0), mapSize[1] * tileSizeY - tileHeight);
      // Arrival is judged against the clamped goal, so a target near a map edge still completes.
      // The listener, set earlier through setListener, runs once and is then cleared.
      if (dragging) {
         short goalX = (short)this.clampCameraX(targetX);
         short goalY = (short)this.clampCameraY(targetY);
         boolean arrived;
         if (Math.abs(cameraX - goalX) < 6 && Math.abs(cameraY - goalY) < 6) {
            arrived = true;
         } else {
            arrived = false;
         }

         if (arrived) {
            dragging = false;
            this.listener.runEntry(this.listenerArg);
            this.listener = null;
         }
      }

   }

   public final void setListener(EventScript script, short entry) {
      this.listener = script;
      this.listenerArg = entry;
   }

   /**
    * A point is walkable only inside the map bounds, the right and bottom edges included. Its
    * layer 1 tile must carry flag 15, and layer 0 must be absent, empty at that point, or also
    * flagged 15. If layer 1 is null the method returns false.
    */
   public final boolean isWalkable(int x, int y) {
      if (layers == null) {
         return true;
      } else if (x >= 0 && x <= mapSize[0] * tileSizeX && y >= 0 && y <= mapSize[1] * tileSizeY) {
         if (layers[1] != null && tileAt(x, y, 1) == -1) {
            return false;
         } else {
            if (layers[1] != null && SpriteQueue.isFlagSet(this.tileIds[1][tileAt(x, y, 1) & 0x3f], (byte)15)) {
               if (layers[0] == null) {
                  return true;
               }

               if (tileAt(x, y, 0) == -1) {
                  return true;
               }

               if (SpriteQueue.isFlagSet(this.tileIds[0][tileAt(x, y, 0) & 0x3f], (byte)15)) {
                  return true;
               }
            }

            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Uses the same column-by-column index as render. Out-of-range cells return -1, which callers
    * treat like an empty cell. The chosen layer must not be null.
    */
   private static byte tileAt(int x, int y, int layer) {
      int cell;
      return (cell = x / tileSizeX * mapSize[1] + y / tileSizeY) >= 0 && cell < layers[layer].length ? layers[layer][cell] : -1;
   }

   public static void stopSounds() {
      SpriteQueue.stopAll(1);
   }

   /**
    * The id also serves directly as a row index for the noLoadIds check, so it must lie within 0
    * to 58. Objects whose image is listed there are never drawn, hit-tested or animated.
    */
   private int indexOfObjectType(int id) {
      for(int n = 0; n < SpriteQueue.noLoadIds.length; ++n) {
         if (this.objectTypes[id][1] == SpriteQueue.noLoadIds[n]) {
            return -1;
         }
      }

      for(int n = 0; n < this.objectTypes.length; ++n) {
         if (this.objectTypes[n][0] == id) {
            return n;
         }
      }

      return -1;
   }

   /**
    * Hit box spans x from the object's x up to x + width, excluding the end, and y strictly
    * between y - height and y. For example, type 1 at (100,200) covers x 100 to 147 and y 185 to
    * 199. The first match in list order is returned.
    */
   public final int findObjectAt(int x, int y) {
      if (objectList == null) {
         return -1;
      } else {
         for(int n = 0; n < objectList.length; ++n) {
            int row;
            if ((row = this.indexOfObjectType(objectList[n][0])) != -1) {
               short width = this.objectTypes[row][4];
               short height = this.objectTypes[row][5];
               if (width != 0 && height != 0 && x >= objectList[n][1] && x < objectList[n][1] + width && y < objectList[n][2] && y > objectList[n][2] - height) {
                  return n;
               }
            }
         }

         return -1;
      }
   }

   private static boolean hasTower(byte direction) {
      return towerTable[selectedTower][direction + 2] != -1;
   }

   /**
    * Select keys (-5 or 53) set the engine target from columns 7 to 9 and request the row's scene.
    * Direction keys follow a link only when one exists. For example, key 54 on row 0 follows its
    * right link to row 1.
    */
   public final void onKey(int key) {
      switch(key) {
      case -5:
      case 53:
         GameEngine.setTarget(towerTable[selectedTower][7], towerTable[selectedTower][8], towerTable[selectedTower][9], true);
         GameEngine.requestScene(towerTable[selectedTower][6]);
         return;
      case -4:
      case 54:
         if (hasTower((byte)1)) {
            selectedTower = (byte)towerTable[selectedTower][3];
            return;
         }
         break;
      case -3:
      case 52:
         if (hasTower((byte)3)) {
            selectedTower = (byte)towerTable[selectedTower][5];
            return;
         }
         break;
      case -2:
      case 56:
         if (hasTower((byte)2)) {
            selectedTower = (byte)towerTable[selectedTower][4];
            return;
         }
         break;
      case -1:
      case 50:
         if (hasTower((byte)0)) {
            selectedTower = (byte)towerTable[selectedTower][2];
         }
      }

   }
}
