import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
   public static int lineHeight;
   static byte menuMode;
   static byte backCode;
   static byte materialType;
   static int frameCount;
   public static int tickCount;
   public static short scrollOffset;
   static byte cooldown2;
   private GameEngine game;
   static GameCanvas instance;
   static PlayerData inputHandler;
   static byte mapIndex2;
   static boolean dirty2;
   private static boolean textDone;
   private static boolean pageChanged;
   static int gold;
   static String hintText;
   static String[] menuItems;
   static boolean paused;
   private int maxLevel;
   // Game titles offered on the download page
   private String[] promoTitles = {"\u7bee\u7403\u9ad8\u624b-\u5927\u704c\u7bee", "\u6b66\u72b6\u5143\u82cf\u4e5e\u513f",
         "\u62f3\u738b2009-\u5357\u62f3\u5317\u817f"};
   static byte flashTimer;
   byte[][] frameRects = {{0, 0, 16, 16}, {16, 0, 16, 16}, {32, 0, 16, 16}, {48, 0, 16, 16}, {64, 0, 16, 16}, {80, 0, 16, 16},
         {96, 0, 16, 16}};
   private byte activeMember;
   private byte itemCount;
   private int selectedIndex = 0;
   private int charIndex = 0;
   private static byte level2;
   static short lastKey;
   static byte colorShift;
   private byte menuCursor;
   short cursor2;
   short itemCount2;
   private byte listMode;
   byte iconIndex;
   private byte scrollSpeed;
   private byte menuLength;
   private byte cursor;
   private byte listCursor;
   private byte listCount;
   byte scrollOffset2;
   byte colCount;
   boolean detailShown;
   boolean saving;
   private byte targetMember;
   boolean confirmPending;
   static int animTick;
   byte amount;
   byte[][] entries;
   private byte[][] equipEntries;
   private byte[][] potionEntries;
   private static byte direction;
   public static boolean popupShown;
   static boolean pendingMessageFlag;
   private Vector entityList;
   private Vector itemList;
   private Vector bagList;
   byte[][] equipSlots;
   private byte level;
   private static boolean resetRequested;
   public static boolean isLoading;
   private byte cooldown;
   private byte lives = 3;
   // Shop entries opened by the items of the shop menu
   private int[] statValues = {6, 50, 5, 4};

   public final void keyPressed(int keyCode) {
      if (!pendingMessageFlag) {
         if (flashTimer <= 0) {
            if (cooldown2 <= 0) {
               if (!popupShown) {
                  if (keyCode == -5 || keyCode == 53 || keyCode == -6) {
                     isLoading = true;
                  }

                  resetRequested = true;
                  switch(menuMode) {
                  case -5:
                     oopsshit((byte)-4);
                     return;
                  case -4:
                     oopsshit((byte)-3);
                     SpriteQueue.unloadImage(253);
                     return;
                  case -3:
                     oopsshit((byte)-1);
                     return;
                  case -2:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)-1);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        oopsshit((byte)-1);
                        return;
                     default:
                        return;
                     }
                  case 0:
                     switch(keyCode) {
                     case -6:
                        oopsshit((byte)2);
                        return;
                     default:
                        return;
                     }
                  case 2:
                     switch(keyCode) {
                     case -6:
                     case -5:
                     case 53:
                        switch(frameCount) {
                        case 0:
                           loadRecord();
                           return;
                        case 1:
                           GameEngine.resetWorld();
                           oopsshit((byte)1);
                           GameEngine.saveRequested = true;
                           return;
                        case 2:
                           oopsshit((byte)5);
                           return;
                        case 3:
                           oopsshit((byte)6);
                           return;
                        case 4:
                           oopsshit((byte)17);
                           return;
                        case 5:
                           GameMIDlet.instance.openAdPage();
                           return;
                        case 6:
                           SpriteQueue.unloadImage(203);
                           oopsshit((byte)115);
                           return;
                        default:
                           return;
                        }
                     case -4:
                     case 54:
                        frameCount = frameCount == 6?0:frameCount + 1;
                        return;
                     case -3:
                     case 52:
                        frameCount = frameCount == 0?6:frameCount - 1;
                        return;
                     default:
                        return;
                     }
                  case 3:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        oopsshit((byte)29);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        switch(frameCount) {
                        case 0:
                           oopsshit((byte)12);
                           saving = true;
                           return;
                        case 1:
                           oopsshit((byte)29);
                           oopsshit((byte)28);
                           menuCursor = 0;
                           mapIndex2 = 7;
                           return;
                        case 2:
                           oopsshit((byte)5);
                           return;
                        case 3:
                           oopsshit((byte)18);
                           return;
                        default:
                           return;
                        }
                     case -2:
                     case 56:
                        frameCount = frameCount == 3?0:frameCount + 1;
                        return;
                     case -1:
                     case 50:
                        frameCount = frameCount == 0?3:frameCount - 1;
                        return;
                     default:
                        return;
                     }
                  case 4:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        oopsshit(backCode);
                     case -4:
                     case -3:
                     case 52:
                     case 54:
                        return;
                     default:
                        return;
                     }
                  case 5:
                  case 6:
                     switch(keyCode) {
                     case -7:
                        oopsshit(backCode);
                        return;
                     case -4:
                     case 54:
                        if(frameCount < maxLevel - 1) {
                           ++frameCount;
                           return;
                        }
                        break;
                     case -3:
                     case 52:
                        if(frameCount > 0) {
                           --frameCount;
                           return;
                        }
                        break;
                     default:
                        return;
                     }
                     return;
                  case 7:
                     if(GameEngine.screen.mapId == 80) {
                        GameEngine.screen.onKey(keyCode);
                     } else {
                        GameEngine.dispatchNpcAction(keyCode);
                     }

                     if(SceneLoader.ready) {
                        if(GameEngine.screen.mapId == 80 || GameEngine.npcs[GameEngine.currentNpc].atCell) {
                           switch(keyCode) {
                           case -7:
                              if(PlayerData.slotCounts[0] == 0) {
                                 if(SceneLoader.tempBuffer[151] == 1) {
                                    lives = 4;
                                 }

                                 SpriteQueue.unloadImagesExcept(new int[0]);
                                 SpriteQueue.reset(150);
                                 oopsshit((byte)59);
                              }

                              return;
                           case -6:
                              oopsshit((byte)28);
                              mapIndex2 = 29;
                              return;
                           case 48:
                              if(SceneLoader.tempBuffer[241] == 1) {
                                 EventScript.schedule(83, 160, 288, 0, true);
                                 GameEngine.resetNpcIfFinished();
                                 EventScript.applyPending();
                              }
                           case 57:
                              return;
                           default:
                              return;
                           }
                        }

                        return;
                     }

                     return;
                  case 8:
                     oopsshit((byte)18);
                     return;
                  case 9:
                     menuMode = cooldown;
                     return;
                  case 10:
                  case 21:
                     switch(keyCode) {
                     case -5:
                     case 53:
                        if(!dirty2) {
                           pageChanged = true;
                           return;
                        } else {
                           if(textDone) {
                              pageChanged = true;
                              return;
                           }

                           return;
                        }
                     default:
                        return;
                     }
                  case 11:
                     switch(keyCode) {
                     case -7:
                        if(paused) {
                           oopsshit((byte)7);
                           gold = -1;
                        }

                        return;
                     case -6:
                     case -5:
                     case 53:
                        oopsshit((byte)7);
                        return;
                     case -2:
                     case 56:
                        gold = Math.min(gold + 1, menuItems.length - 1);
                        return;
                     case -1:
                     case 50:
                        gold = Math.max(gold - 1, 0);
                        return;
                     default:
                        return;
                     }
                  case 19:
                     this.game.actionController.handleKey(keyCode);
                     return;
                  case 24:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)14);
                        return;
                     case -6:
                        switchScene(2);
                        return;
                     default:
                        return;
                     }
                  case 25:
                     switch(keyCode) {
                     case -6:
                        oopsshit((byte)7);
                        return;
                     case -2:
                     case 56:
                        --frameCount;
                        return;
                     case -1:
                     case 50:
                        ++frameCount;
                        return;
                     default:
                        return;
                     }
                  case 26:
                     if(direction == 4) {
                        direction = 10;
                        return;
                     }
                     break;
                  case 29:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)28);
                        menuCursor = 0;
                        mapIndex2 = 7;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        switch(menuCursor) {
                        case 0:
                           oopsshit((byte)31);
                           return;
                        case 1:
                           oopsshit((byte)32);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           this.listMode = 0;
                           this.iconIndex = 4;
                           animTick = 100;
                           this.itemCount2 = getItemCount(this.listMode);
                           return;
                        case 2:
                           oopsshit((byte)36);
                           listCount = getMoveCost(GameEngine.sceneId, cursor);
                           return;
                        case 3:
                           oopsshit((byte)40);
                           this.initSlots();
                           return;
                        case 4:
                           oopsshit((byte)43);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           this.listMode = 0;
                           this.iconIndex = 2;
                           this.itemCount2 = (short)getOwnedCount(this.listMode);
                           this.amount = 1;
                           return;
                        case 5:
                           oopsshit((byte)28);
                           mapIndex2 = 30;
                           this.listMode = 0;
                           this.itemCount = getTypeCount(this.listMode);
                           this.activeMember = (byte)(this.itemCount - 1);
                           this.scrollOffset2 = (byte)(this.activeMember >= 2?2:this.activeMember);
                           this.iconIndex = 2;
                           return;
                        case 6:
                           oopsshit((byte)3);
                           return;
                        default:
                           return;
                        }
                     case -2:
                     case 56:
                        menuCursor = (byte)(menuCursor == 6?0:menuCursor + 1);
                        return;
                     case -1:
                     case 50:
                        menuCursor = (byte)(menuCursor == 0?6:menuCursor - 1);
                        return;
                     default:
                        return;
                     }
                  case 30:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        this.selectedIndex = 0;
                        this.charIndex = 0;
                        this.listMode = 0;
                        if(backCode == 29) {
                           mapIndex2 = 29;
                           oopsshit((byte)28);
                        } else {
                           mapIndex2 = 7;
                           oopsshit((byte)28);
                        }

                        return;
                     case -4:
                     case 54:
                        this.selectedIndex = 0;
                        this.charIndex = 0;
                        this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                        this.activeMember = 0;
                        this.scrollOffset2 = 0;
                        this.itemCount = getTypeCount(this.listMode);
                        return;
                     case -3:
                     case 52:
                        this.selectedIndex = 0;
                        this.charIndex = 0;
                        this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                        this.activeMember = (byte)(this.itemCount - 1);
                        this.listMode = 0;
                        this.itemCount = getTypeCount(this.listMode);
                        this.activeMember = (byte)(this.itemCount - 1);
                        this.scrollOffset2 = (byte)(this.activeMember >= 2?2:this.activeMember);
                        this.iconIndex = 2;
                        return;
                     case -2:
                     case 56:
                        this.selectedIndex = 0;
                        this.charIndex = 0;
                        if(this.itemCount == 0) {
                           return;
                        }

                        this.activeMember = (byte)Math.min(this.itemCount - 1, this.activeMember + 1);
                        this.scrollOffset2 = (byte)Math.min(this.scrollOffset2 + 1, Math.min(this.itemCount - 1, 2));
                        return;
                     case -1:
                     case 50:
                        this.selectedIndex = 0;
                        this.charIndex = 0;
                        this.activeMember = (byte)(this.activeMember == 0?0:this.activeMember - 1);
                        this.scrollOffset2 = (byte)Math.max(this.scrollOffset2 - 1, 0);
                        return;
                     default:
                        return;
                     }
                  case 31:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        GameEngine.sceneId = 0;
                        oopsshit((byte)29);
                        return;
                     case -4:
                     case 54:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == GameEngine.partySlots.length - 1?0:GameEngine.sceneId + 1);
                        return;
                     case -3:
                     case 52:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == 0?GameEngine.partySlots.length - 1:GameEngine.sceneId - 1);
                        return;
                     default:
                        return;
                     }
                  case 32:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        this.listMode = 0;
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        if(menuMode == 32) {
                           oopsshit((byte)(GameEngine.paused?19:29));
                           return;
                        }

                        if(menuMode == 50) {
                           oopsshit((byte)7);
                           this.potionEntries = null;
                           return;
                        }

                        if(menuMode == 48) {
                           oopsshit((byte)7);
                           this.equipEntries = null;
                           return;
                        }

                        if(menuMode == 46) {
                           oopsshit((byte)(GameEngine.paused?19:7));
                           this.entries = null;
                           return;
                        }

                        return;
                     case -5:
                     case 53:
                     case -6:
                        if(menuMode == 32 && this.listMode == 3) {
                           return;
                        }

                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(menuMode == 32) {
                           this.scrollSpeed = 0;
                           this.menuLength = getItemKind(cursor2);
                           oopsshit((byte)33);
                           return;
                        }

                        if(menuMode == 50) {
                           this.amount = 1;
                           oopsshit((byte)51);
                           return;
                        }

                        if(menuMode == 48) {
                           this.amount = 1;
                           oopsshit((byte)49);
                           return;
                        }

                        if(menuMode == 46) {
                           this.amount = 1;
                           oopsshit((byte)47);
                           return;
                        }

                        return;
                     case -4:
                     case 54:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -3:
                     case 52:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -2:
                     case 56:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == this.itemCount2 - 1) {
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }

                        cursor2 = (short)Math.min(this.itemCount2 - 1, cursor2 + 1);
                        scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemCount2 - 1, 2));
                        return;
                     case -1:
                     case 50:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == 0) {
                           cursor2 = (short)(this.itemCount2 - 1);
                           scrollOffset2 = (byte)Math.min(this.itemCount2 - 1, 2);
                           return;
                        }

                        cursor2 = (short)(cursor2 == 0?0:cursor2 - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }
                  case 33:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)32);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        switch(this.scrollSpeed) {
                        case 0:
                           if(this.menuLength == 2) {
                              this.handleItemUse();
                              return;
                           }

                           oopsshit((byte)35);
                           this.amount = getItemId(cursor2);
                           return;
                        case 1:
                           if(this.menuLength == 2) {
                              oopsshit((byte)35);
                              this.amount = getItemId(cursor2);
                              return;
                           }

                           oopsshit((byte)32);
                           return;
                        case 2:
                           oopsshit((byte)32);
                           return;
                        default:
                           return;
                        }
                     case -2:
                     case 56:
                        this.scrollSpeed = (byte)(this.scrollSpeed == this.menuLength?0:this.scrollSpeed + 1);
                        this.menuLength = getItemKind(cursor2);
                        return;
                     case -1:
                     case 50:
                        this.scrollSpeed = (byte)(this.scrollSpeed == 0?this.menuLength:this.scrollSpeed - 1);
                        this.menuLength = getItemKind(cursor2);
                        return;
                     default:
                        return;
                     }
                  case 34:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)32);
                        this.itemCount2 = getItemCount(this.listMode);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        this.confirmPending = true;
                        return;
                     case -2:
                     case 56:
                        this.targetMember = (byte)(this.targetMember == GameEngine.partySlots.length - 1?0:this.targetMember + 1);
                        return;
                     case -1:
                     case 50:
                        this.targetMember = (byte)(this.targetMember == 0?GameEngine.partySlots.length - 1:this.targetMember - 1);
                        return;
                     default:
                        return;
                     }
                  case 35:
                  case 47:
                  case 49:
                  case 51:
                     switch(keyCode) {
                     case -7:
                        if(menuMode == 35) {
                           oopsshit((byte)33);
                           return;
                        }

                        oopsshit(backCode);
                     default:
                        return;
                     case -6:
                     case -5:
                     case 53:
                        this.confirmPending = true;
                        return;
                     case -4:
                     case 54:
                        if(menuMode == 35) {
                           this.amount = (byte)(this.amount == getItemId(cursor2)?1:this.amount + 1);
                           return;
                        }

                        this.amount = (byte)Math.min(99, this.amount + 1);
                        return;
                     case -3:
                     case 52:
                        if(menuMode == 35) {
                           this.amount = (byte)(this.amount == 1?getItemId(cursor2):this.amount - 1);
                           return;
                        }

                        this.amount = (byte)Math.max(1, this.amount - 1);
                        return;
                     case -2:
                     case 56:
                        this.amount = (byte)Math.max(1, this.amount - 10);
                        return;
                     case -1:
                     case 50:
                        if(menuMode == 35) {
                           this.amount = (byte)Math.min((int)getItemId(cursor2), this.amount + 10);
                           return;
                        }

                        this.amount = (byte)Math.min(99, this.amount + 10);
                        return;
                     }
                  case 36:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        oopsshit((byte)29);
                        this.itemList = null;
                        this.entityList = null;
                        this.bagList = null;
                        this.entityList = null;
                        GameEngine.sceneId = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        oopsshit((byte)37);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -4:
                     case 54:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == GameEngine.partySlots.length - 1?0:GameEngine.sceneId + 1);
                        listCount = getMoveCost(GameEngine.sceneId, cursor);
                        return;
                     case -3:
                     case 52:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == 0?GameEngine.partySlots.length - 1:GameEngine.sceneId - 1);
                        listCount = getMoveCost(GameEngine.sceneId, cursor);
                        return;
                     case -2:
                     case 56:
                        cursor = (byte)(cursor == 3?0:cursor + 1);
                        listCount = getMoveCost(GameEngine.sceneId, cursor);
                        return;
                     case -1:
                     case 50:
                        cursor = (byte)(cursor == 0?3:cursor - 1);
                        listCount = getMoveCost(GameEngine.sceneId, cursor);
                     default:
                        return;
                     }
                  case 37:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)36);
                        scrollOffset2 = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        if(scrollOffset2 == 0) {
                           oopsshit((byte)38);
                           this.filterInventory(getCurrentTable());
                           listCursor = 0;
                           scrollOffset2 = 0;
                           return;
                        } else {
                           filterByType();
                           if(!this.bagList.isEmpty()) {
                              oopsshit((byte)39);
                              listCursor = 0;
                              scrollOffset2 = 0;
                              return;
                           }

                           showText(new String[]{"\u6ca1\u6709\u9644\u9b54\u6cb9\uff01"});
                           return;
                        }
                     case -2:
                     case -1:
                     case 50:
                     case 56:
                        scrollOffset2 = (byte)(scrollOffset2 == 0?1:0);
                        scrollOffset2 = (byte)Math.min(listCount - 1, scrollOffset2);
                     default:
                        return;
                     }
                  case 38:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)37);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        applyItem(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                        oopsshit((byte)36);
                        listCount = getMoveCost(GameEngine.sceneId, cursor);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -2:
                     case 56:
                        if(!this.itemList.isEmpty()) {
                           listCursor = (byte)Math.min(this.itemList.size(), listCursor + 1);
                           scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemList.size(), 3));
                           return;
                        }
                        break;
                     case -1:
                     case 50:
                        listCursor = (byte)Math.max(0, listCursor - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }

                     return;
                  case 39:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)37);
                        listCursor = 0;
                        scrollOffset2 = 0;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        oopsshit((byte)57);
                        return;
                     case -2:
                     case 56:
                        if(!this.bagList.isEmpty()) {
                           listCursor = (byte)Math.min(this.bagList.size() - 1, listCursor + 1);
                           scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.bagList.size() - 1, 3));
                           return;
                        }
                        break;
                     case -1:
                     case 50:
                        listCursor = (byte)Math.max(0, listCursor - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }

                     return;
                  case 40:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        GameEngine.sceneId = 0;
                        oopsshit((byte)29);
                        this.equipSlots = null;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        oopsshit((byte)41);
                        this.colCount = 0;
                        return;
                     case -4:
                     case 54:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == GameEngine.partySlots.length - 1?0:GameEngine.sceneId + 1);
                        this.buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                        return;
                     case -3:
                     case 52:
                        GameEngine.sceneId = (byte)(GameEngine.sceneId == 0?GameEngine.partySlots.length - 1:GameEngine.sceneId - 1);
                        this.buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                     default:
                        return;
                     }
                  case 41:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        oopsshit((byte)40);
                        GameEngine.skillPoints += this.level;
                        this.buildSlotTable(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]]);
                        return;
                     case -6:
                        if(GameEngine.skillPoints == 0) {
                           showText(new String[]{"\u6280\u80fd\u70b9\u4e0d\u8db3\uff01"});
                        } else {
                           byte skillId = this.equipSlots[GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].roleIndex][this.colCount];
                           if(this.game.canCastSkill(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]], skillId)) {
                              this.consumeMove(this.colCount);
                           }
                        }

                        applyPending(GameEngine.sceneId);
                        return;
                     case -5:
                     case 53:
                        if(GameEngine.skillPoints == 0) {
                           showText(new String[]{"\u6280\u80fd\u70b9\u4e0d\u8db3\uff01"});
                        } else {
                           byte skillId = this.equipSlots[GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]].roleIndex][this.colCount];
                           if(this.game.canCastSkill(GameEngine.party[GameEngine.partySlots[GameEngine.sceneId]], skillId)) {
                              this.consumeMove(this.colCount);
                           }
                        }

                        applyPending(GameEngine.sceneId);
                        return;
                     case -4:
                     case -3:
                     case -2:
                     case -1:
                     case 50:
                     case 52:
                     case 54:
                     case 56:
                        this.colCount = moveSlotCursor(keyCode, GameEngine.partySlots[GameEngine.sceneId], this.colCount);
                        return;
                     default:
                        return;
                     case 48:
                        oopsshit((byte)42);
                        level2 = 0;
                        return;
                     }
                  case 42:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        oopsshit((byte)41);
                        return;
                     case -4:
                     case 54:
                        if(level2 < maxLevel - 1) {
                           ++level2;
                           return;
                        }
                        break;
                     case -3:
                     case 52:
                        if(level2 > 0) {
                           --level2;
                           return;
                        }
                        break;
                     default:
                        return;
                     }

                     return;
                  case 43:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[]{256, 276, 274});
                        oopsshit((byte)29);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        if(this.listMode == 0 && GameEngine.learnedDishes.isEmpty() || this.listMode == 1 && GameEngine.learnedFormulas.isEmpty()) {
                           return;
                        }

                        if(canEquip(this.listMode, (byte)cursor2, amount)) {
                           oopsshit((byte)44);
                           return;
                        }

                        showText(new String[]{"\u6750\u6599\u4e0d\u8db3\uff01"});
                        return;
                     case -4:
                     case 54:
                        this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                        this.itemCount2 = (short)getOwnedCount(this.listMode);
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        return;
                     case -3:
                     case 52:
                        this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                        this.itemCount2 = (short)getOwnedCount(this.listMode);
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        return;
                     case -2:
                     case 56:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == this.itemCount2 - 1) {
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }

                        cursor2 = (short)Math.min(this.itemCount2 - 1, cursor2 + 1);
                        scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemCount2 - 1, 3));
                        return;
                     case -1:
                     case 50:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == 0) {
                           cursor2 = (short)(this.itemCount2 - 1);
                           scrollOffset2 = (byte)Math.min(this.itemCount2 - 1, 3);
                           return;
                        }

                        cursor2 = (short)(cursor2 == 0?0:cursor2 - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }
                  case 44:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)43);
                        this.amount = 1;
                        return;
                     case -6:
                     case -5:
                     case 53:
                        if(canEquip(this.listMode, (byte)cursor2, amount)) {
                           oopsshit((byte)45);
                           return;
                        }

                        showText(new String[]{"\u6750\u6599\u4e0d\u8db3\uff01"});
                        return;
                     case -4:
                     case 54:
                        this.amount = (byte)(this.amount == 99?1:this.amount + 1);
                        return;
                     case -3:
                     case 52:
                        this.amount = (byte)(this.amount == 1?99:this.amount - 1);
                        return;
                     case -2:
                     case 56:
                        this.amount = (byte)Math.max(1, this.amount - 10);
                        return;
                     case -1:
                     case 50:
                        this.amount = (byte)Math.min(99, this.amount + 10);
                     default:
                        return;
                     }
                  case 46:
                  case 48:
                  case 50:
                     switch(keyCode) {
                     case -11:
                     case -7:
                        this.listMode = 0;
                        cursor2 = 0;
                        scrollOffset2 = 0;
                        if(menuMode == 32) {
                           oopsshit((byte)(GameEngine.paused?19:29));
                           return;
                        }

                        if(menuMode == 50) {
                           oopsshit((byte)7);
                           this.potionEntries = null;
                           return;
                        }

                        if(menuMode == 48) {
                           oopsshit((byte)7);
                           this.equipEntries = null;
                           return;
                        }

                        if(menuMode == 46) {
                           oopsshit((byte)(GameEngine.paused?19:7));
                           this.entries = null;
                           return;
                        }

                        return;
                     case -6:
                     case -5:
                     case 53:
                        if(menuMode == 32 && this.listMode == 3) {
                           return;
                        }

                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(menuMode == 32) {
                           this.scrollSpeed = 0;
                           this.menuLength = getItemKind(cursor2);
                           oopsshit((byte)33);
                           return;
                        }

                        if(menuMode == 50) {
                           this.amount = 1;
                           oopsshit((byte)51);
                           return;
                        }

                        if(menuMode == 48) {
                           this.amount = 1;
                           oopsshit((byte)49);
                           return;
                        }

                        if(menuMode == 46) {
                           this.amount = 1;
                           oopsshit((byte)47);
                           return;
                        }

                        return;
                     case -4:
                     case 54:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)Math.min(this.iconIndex - 1, this.listMode + 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -3:
                     case 52:
                        if(menuMode != 48 && menuMode != 46 && menuMode != 50) {
                           this.listMode = (byte)(this.listMode == 0?0:this.listMode - 1);
                           this.itemCount2 = getItemCount(this.listMode);
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }
                        return;
                     case -2:
                     case 56:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == this.itemCount2 - 1) {
                           cursor2 = 0;
                           scrollOffset2 = 0;
                           return;
                        }

                        cursor2 = (short)Math.min(this.itemCount2 - 1, cursor2 + 1);
                        scrollOffset2 = (byte)Math.min(scrollOffset2 + 1, Math.min(this.itemCount2 - 1, 3));
                        return;
                     case -1:
                     case 50:
                        if(this.itemCount2 == 0) {
                           return;
                        }

                        if(cursor2 == 0) {
                           cursor2 = (short)(this.itemCount2 - 1);
                           scrollOffset2 = (byte)Math.min(this.itemCount2 - 1, 3);
                           return;
                        }

                        cursor2 = (short)(cursor2 == 0?0:cursor2 - 1);
                        scrollOffset2 = (byte)Math.max(scrollOffset2 - 1, 0);
                     default:
                        return;
                     }
                  default:
                     return;
                  case 52:
                     this.game.onCookEvent(keyCode);
                     return;
                  case 53:
                     if(frameCount > 20) {
                        oopsshit((byte)28);
                        mapIndex2 = 7;
                        this.game.finishMiniGame();
                        this.game.clearMiniGameState();
                        return;
                     }
                     break;
                  case 54:
                     GameEngine.openCookingMenu();
                     return;
                  case 55:
                     this.game.onMiniGameKey(keyCode);
                     return;
                  case 56:
                     if(frameCount > 20) {
                        oopsshit((byte)7);
                        this.game.resetMemoryGame();
                        return;
                     }
                     break;
                  case 57:
                     switch(keyCode) {
                     case -7:
                        oopsshit((byte)39);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        oopsshit((byte)58);
                        return;
                     default:
                        return;
                     }
                  case 59:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImagesExcept(new int[0]);
                        if(GameEngine.paused) {
                           oopsshit((byte)19);
                           return;
                        }

                        SpriteQueue.reset(150);
                        oopsshit((byte)7);
                        return;
                     case -6:
                     case -5:
                     case 53:
                        switch(frameCount) {
                        case 2:
                           if(GameEngine.isMaxLevel()) {
                              switchScene(this.statValues[frameCount]);
                              return;
                           }

                           showText(new String[]{"\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650"});
                           return;
                        case 3:
                           if(PlayerData.isUnlocked(4)) {
                              switchScene(this.statValues[frameCount]);
                              return;
                           }

                           showText(new String[]{"\u529f\u80fd\u5df2\u5f00\u901a"});
                           return;
                        default:
                           switchScene(this.statValues[frameCount]);
                           return;
                        }
                     case -2:
                     case 56:
                        frameCount = frameCount == this.lives - 1?0:frameCount + 1;
                        return;
                     case -1:
                     case 50:
                        frameCount = frameCount == 0?this.lives - 1:frameCount - 1;
                     default:
                        return;
                     }
                  case 99:
                     inputHandler.handleKey(keyCode);
                     return;
                  case 115:
                     switch(keyCode) {
                     case -7:
                        SpriteQueue.unloadImage(202);
                        oopsshit((byte)2);
                        return;
                     case -6:
                        GameMIDlet.instance.openDownloadPage(frameCount);
                        return;
                     case -4:
                     case 54:
                        if(frameCount < promoTitles.length - 1) {
                           ++frameCount;
                        }

                        SpriteQueue.unloadImage(202);
                        return;
                     case -3:
                     case 52:
                        if(frameCount > 0) {
                           --frameCount;
                        }

                        SpriteQueue.unloadImage(202);
                     default:
                        return;
                     }
                  }
               }
            }
         }
      }
   }

   public final void keyReleased(int keyCode) {
      resetRequested = false;
      isLoading = false;
      switch(menuMode) {
      case 7:
         GameEngine.update();
         return;
      case 52:
         this.game.onKeyReleased(keyCode);
         return;
      default:
      }
   }

   public final void showNotify() {
      if(menuMode > 0 && menuMode != 9 && menuMode != 99) {
         cooldown = menuMode;
         menuMode = 9;
      }

      this.repaint();
   }

   public final void hideNotify() {
      this.repaint();
   }

   private void drawButton(int cx, int cy, int w, int h, int glyph, boolean selected, String label) {
      drawFrame((short)257, this.frameRects, cx, cy, 160, 25, 4352884, 11);
      SpriteQueue.addText((byte)4, label, cx + 80 + 1, cy + 12 - 1, 33, selected?16777215:7208956, 11);
   }

   private void drawShopMenu(int x, int y) {
      SpriteQueue.addRect((byte)1, GameMap.cameraX, GameMap.cameraY, 176, 220, true, 20, 2636612, 0);
      String[] labels = new String[]{"\u8d2d\u4e70\u91d1\u94b1", "\u8d2d\u4e70\u6280\u80fd\u70b9", "\u8d2d\u4e70\u4e09\u7ea7", "\u8e0f\u96ea\u65e0\u75d5"};

      for(int idx = 0; idx < this.lives; ++idx) {
         if(idx == 3) {
            if(!PlayerData.isUnlocked(4)) {
               labels[idx] = (new StringBuffer()).append(labels[idx]).append("\u5df2\u5f00\u901a").toString();
            }

            this.drawButton(x + 88 - 80, y + 50 + idx * 27, 160, 25, 11, frameCount == idx, labels[idx]);
         } else {
            this.drawButton(x + 88 - 80, y + 50 + idx * 27, 160, 25, 11, frameCount == idx, labels[idx]);
         }
      }

      SpriteQueue.addText((byte)4, "\u5546   \u57ce", x + 88, y + 10, 33, 16637824, 1);
      drawFooterLabels("\u67e5\u770b", "\u53d6\u6d88");
   }

   private static void drawFooterLabels(String leftLabel, String rightLabel) {
      if(leftLabel != null) {
         SpriteQueue.addText((byte)4, leftLabel, GameMap.cameraX + 2, GameMap.cameraY + 220 - 2, 36, 16775337, 500);
      }

      if(rightLabel != null) {
         SpriteQueue.addText((byte)4, rightLabel, GameMap.cameraX + 176 - 2, GameMap.cameraY + 220 - 2, 40, 16775337, 500);
      }
   }

   public static void switchScene(int scene) {
      materialType = menuMode;
      inputHandler.applyEntry(PlayerData.getEntry(scene));
   }
}
