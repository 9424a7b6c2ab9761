/*
 * Drives whole battles through the emulator. Each test builds a bare map with onMap, starts a
 * fight either by a touched roaming monster or by addEnemy and startBattle, then presses the
 * battle's keys. It checks HP, energy, bag and outcome against the damage and healing rules.
 * GameCanvas.menuMode is the state read throughout: 7 the map, 20 the battle loading, 19 the
 * battle, 14 its end, 8 game over, 24 the revive offer and 99 its confirmation. All tests share
 * one canvas and the game's static state, so each starts from onMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

// Job: battles, started by a roaming monster (GameEngine.update) or by a script (addEnemy/startBattle, ops 20/21),
// fought with the battle's keys, won (rewards, back to the map) or lost (game over, or back to the map when the
// script allows losing; with billing on, first the SMS revive offer).
public class BattleTest {
    /**
     * Started once for the class; whatever a test leaves in the static game state carries over to
     * the next test.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void toTheMainMenu() {
        canvas = EmulatorSupport.startGame();
        // startGame returns once the canvas is shown; up to 200 frames then reach state 2, the
        // main menu.
        EmulatorSupport.runUntil(canvas, 2, 200);
    }

    // A map state without scene content: scene 0 (no tiles drawn), the leader as an invisible sprite, a fresh
    // party of one, 16-pixel cells, the scene's scripts held (EventScript.counter).
    static Sprite onMap() {
        GameEngine.resetWorld();
        GameEngine.instance.initParty();
        Sprite hero = new Sprite(GameEngine.instance, 0);
        hero.setSpriteId(45);
        hero.place(64, 96, 2);
        hero.setSpeedLevel(2);
        GameMap.tileSizeX = 16;
        GameMap.tileSizeY = 16;
        GameEngine.screen.title = "野外";
        GameEngine.npcs = new Sprite[] {hero};
        GameEngine.instance.loadRoomSprites();
        EventScript.counter = 1000000;
        // State 7 is the map; one painted frame lets it take effect before the caller adds
        // monsters or enemies.
        GameCanvas.setState((byte) 7);
        EmulatorSupport.frame(canvas);
        return hero;
    }

    static BattleScene battle() {
        return GameEngine.instance.actionController;
    }

    // frames until the party's command menu is open
    static void untilCommand() {
        // At most 400 frames; battle().state 1 is the open command menu, and the assertion fails
        // the test if it never opens.
        for (int i = 0; i < 400 && battle().state != 1; i++) {
            EmulatorSupport.frame(canvas);
        }
        assertEquals(1, battle().state);
    }

    /**
     * Each code is pressed and released with no frame in between, so a whole menu path is entered
     * before the battle moves on.
     */
    static void keys(int... codes) {
        for (int code : codes) {
            EmulatorSupport.press(canvas, code);
        }
    }

    @Test
    public void aRoamingMonsterStartsABattleThatAutoBattleWinsAndTheMapComesBack() throws Exception {
        Sprite hero = onMap();
        // Tags 1 and 2 go with the names 野狗 and 山贼 at scene level 1; the battle below holds one or
        // two fighters, the first of them one of these.
        GameEngine.screen.tags = new short[] {1, 2};
        GameEngine.screen.extraTags = new String[] {"野狗", "山贼"};
        GameEngine.screen.level = 1;
        // mapNpcs is private, so reflection puts in one roaming monster 8 pixels right of and 8
        // above the hero, close enough that the next frame's touch starts loading the battle.
        Field monsters = GameEngine.class.getDeclaredField("mapNpcs");
        monsters.setAccessible(true);
        monsters.set(GameEngine.instance, new short[][] {{(short) (hero.posX + 8), (short) (hero.posY - 8), 0, 2, 0, 0, 1, 0, 0}});
        GameCanvas.flashTimer = 2; // the monster's picture (bomb) is the world's: not drawn in this frame
        EmulatorSupport.frame(canvas);
        assertEquals("touched: the battle loads", 20, GameCanvas.menuMode);
        EmulatorSupport.runUntil(canvas, 19, 40);
        assertTrue("the whole battle runs paused", GameEngine.paused);
        assertTrue(battle().enemies.length >= 1 && battle().enemies.length <= 2);
        // Field monsters take a percent of levelCost(1), 50 for 野狗 and 60 otherwise, with integer
        // division: if levelCost(1) were 150, 野狗 would get 75 HP and 山贼 90.
        assertEquals("a field monster of fighter.dat", GameEngine.levelCost(1) * (battle().enemies[0].name.equals("野狗") ? 50 : 60) / 100,
                battle().enemies[0].maxHp);

        untilCommand();
        // Key 48 hands the fight to auto battle; up to 3000 frames reach state 14, where outcome 1
        // marks the win.
        keys(48);
        EmulatorSupport.runUntil(canvas, 14, 3000);
        assertEquals(1, BattleScene.outcome);
        assertTrue("money from fighter.dat", GameEngine.money >= 8);
        assertTrue("experience", GameEngine.party[0].exp > 0 || GameEngine.party[0].level > 1);
        EmulatorSupport.runUntil(canvas, 7, 100);
        assertFalse(GameEngine.paused);
    }

    @Test
    public void aScriptedFightIsWonWithAnAttackASkillAnItemAndAutoBattleUnderTheDamageRules() {
        onMap();
        GameEngine.addItem(2, (byte) 0, (byte) 1);
        GameEngine.party[0].learnedSkills = new byte[] {1, 8};
        GameEngine.addEnemy(0, 100, 1, "武师");
        GameEngine.addEnemy(1, 100, 1, "野狗");
        GameEngine.startBattle(false, true);
        EmulatorSupport.runUntil(canvas, 19, 40);
        Unit hero = GameEngine.party[0];
        Unit fighter = battle().enemies[0];
        assertEquals("fighter 0: HP 150 % of levelCost", GameEngine.levelCost(1) * 150 / 100, fighter.maxHp);
        // Worked case: if levelCost(1) were 200, the fighter would get 300 HP.
        assertEquals("武 90 % of levelStat", GameEngine.instance.levelStat(1) * 90 / 100, fighter.statA);

        untilCommand();
        int before = fighter.hp;
        // Attack, then its target. If 武 is 40 against 防 25, the fighter loses 40 - 12 = 28 HP,
        // because 防 / 2 rounds down.
        keys(-5, -5);
        untilCommand();
        assertEquals("attack: 武 less half the target's 防", hero.statA - fighter.statB / 2, before - fighter.hp);

        before = fighter.hp;
        int energy = hero.energy;
        // -4 moves to the skill command; the OKs open it, pick the first learned skill, 破风斩, and
        // confirm the target.
        keys(-4, -5, -5, -5);
        untilCommand();
        assertEquals("破风斩 at rank 1: 110 % of 武 plus 10, less half of 防",
                BattleScene.calcDamage(110, hero.statA, 10, 0) - fighter.statB / 2, before - fighter.hp);
        assertEquals("its energy cost is paid", energy - 10, hero.energy);

        int hp = hero.hp;
        // untilCommand let the fighter take its turn, so the hero is hurt and the heal below has
        // room to show.
        assertTrue("the fighter has hit back", hp < hero.maxHp);
        // Two steps right reach the item command; the OKs pick the bag's first entry, 止血散, and
        // confirm its use.
        keys(-4, -4, -5, -5, -5);
        // Frames stop once BattleScene.stepCounter reaches 3, at most 100 frames, and the HP is
        // read there.
        for (int i = 0; i < 100 && BattleScene.stepCounter < 3; i++) {
            EmulatorSupport.frame(canvas);
        }
        // The heal goes through calcDamage with growth, the healing item bonus, and is capped at
        // maxHp. With maxHp 200 and growth 0 it is 40 + 30 = 70 as the message puts it, so 150 HP
        // becomes 200, not 220.
        assertEquals("止血散: 20 % of max HP plus 30", Math.min(hero.maxHp, hp + BattleScene.calcDamage(20, hero.maxHp, 30, hero.growth)), hero.hp);
        // An itemBag entry is {count, id}, so the first entry's count has dropped from 2 to 1.
        assertEquals("one of the two is used up", 1, ((byte[]) GameEngine.itemBag.elementAt(0))[0]);

        untilCommand();
        Unit dog = battle().enemies[1];
        before = fighter.hp;
        int dogBefore = dog.hp;
        // -2 steps down to the second learned skill, 连环鞭; both enemies are hit, each losing 武 + 20
        // less half its own 防.
        keys(-4, -5, -2, -5, -5);
        untilCommand();
        assertEquals("连环鞭 hits two: 武 plus 20, less half of 防", hero.statA + 20 - fighter.statB / 2, before - fighter.hp);
        assertEquals(hero.statA + 20 - dog.statB / 2, dogBefore - dog.hp);

        untilCommand();
        keys(48);
        EmulatorSupport.runUntil(canvas, 14, 3000);
        // The outcome is checked only once the map, state 7, is back.
        EmulatorSupport.runUntil(canvas, 7, 100);
        assertEquals("the script reads the win", 1, BattleScene.outcome);
    }

    // a scripted action (op 98) of a fighter that has fallen is not taken over by whoever acts next
    @Test
    public void aFallenFightersScriptedActionIsNotTakenByAnother() throws Exception {
        onMap();
        GameEngine.addEnemy(0, 100, 1, "武师");
        GameEngine.addEnemy(1, 100, 1, "野狗");
        GameEngine.startBattle(false, true);
        EmulatorSupport.runUntil(canvas, 19, 40);
        untilCommand();
        // Enemy 1 is set to 0 HP before setup, so the scripted action that setup prepares belongs
        // to a fighter that has fallen.
        battle().enemies[1].hp = 0;
        battle().setup((byte) 2, (byte) -1, (byte) 0);
        // scripted is private; it is read after every frame below and must stay false from the
        // hero's attack up to the hero's next command.
        Field scripted = BattleScene.class.getDeclaredField("scripted");
        scripted.setAccessible(true);
        keys(-5, -5);
        for (int i = 0; i < 400 && battle().state != 1; i++) {
            EmulatorSupport.frame(canvas);
            assertFalse(scripted.getBoolean(battle()));
        }
        assertEquals("the hero's next turn", 1, battle().state);
        // Auto battle finishes the fight, so the test ends back on the map.
        keys(48);
        EmulatorSupport.runUntil(canvas, 14, 3000);
        EmulatorSupport.runUntil(canvas, 7, 100);
    }

    @Test
    public void aLostBattleIsGameOverUnlessTheScriptAllowsLosing() {
        onMap();
        // At 1 HP the party falls within the 600 frames allowed below.
        GameEngine.party[0].hp = 1;
        GameEngine.addEnemy(0, 100, 1, "武师");
        // Losing is allowed here, so after state 14 the map returns instead of game over.
        GameEngine.startBattle(true, true);
        EmulatorSupport.runUntil(canvas, 19, 40);
        EmulatorSupport.runUntil(canvas, 14, 600);
        assertTrue("the party fell", battle().isBusy());
        EmulatorSupport.runUntil(canvas, 7, 100);
        assertEquals("the script reads the loss", 0, BattleScene.outcome);
        assertEquals("back on the map with 1 HP", 1, GameEngine.party[0].hp);

        PlayerData.smsData[0] = 1;
        GameEngine.addEnemy(0, 100, 1, "武师");
        GameEngine.startBattle(true, false);
        EmulatorSupport.runUntil(canvas, 8, 800); // billing off: no revive offer
        PlayerData.smsData[0] = 0;

        onMap();
        GameEngine.party[0].hp = 1;
        GameEngine.addEnemy(0, 100, 1, "武师");
        GameEngine.startBattle(true, false);
        // Billing is on again, so the loss stops at state 24, the revive offer.
        EmulatorSupport.runUntil(canvas, 24, 800);
        keys(-6);
        assertEquals("the revive's confirmation", 99, GameCanvas.menuMode);
        // SmsBilling does not pay, so PlayerData.handleKey returns to the kept state 24 and shows
        // 购买失败, and the party stays at 0 HP.
        keys(-6);
        assertEquals("unpaid: back to the offer", 24, GameCanvas.menuMode);
        assertTrue("购买失败 shows", GameCanvas.popupShown);
        assertEquals(0, GameEngine.party[0].hp);
        // The popup holds the keys; frames pass until it closes, so the next key reaches the
        // offer.
        for (int i = 0; i < 100 && GameCanvas.popupShown; i++) {
            EmulatorSupport.frame(canvas);
        }
        // -7 declines the offer and leads to game over, state 8; after one more frame, OK returns
        // to the main menu, state 2.
        keys(-7);
        EmulatorSupport.runUntil(canvas, 8, 40);
        EmulatorSupport.frame(canvas);
        keys(-5);
        EmulatorSupport.runUntil(canvas, 2, 40);
    }

    @Test
    public void aPaidReviveResumesTheBattleToAWin() {
        onMap();
        GameEngine.party[0].hp = 1;
        GameEngine.addEnemy(0, 100, 1, "武师");
        GameEngine.startBattle(true, false);
        EmulatorSupport.runUntil(canvas, 24, 800);
        // Paid only for the two key presses; finally restores false even if a key press throws, so
        // later tests see unpaid billing.
        SmsBilling.setPaid(true);
        try {
            keys(-6, -6);
        } finally {
            SmsBilling.setPaid(false);
        }
        // A paid revive (entry 2) goes straight back to state 19, and reviveAndLevelUp raises the
        // fallen party.
        assertEquals("back into the battle", 19, GameCanvas.menuMode);
        assertFalse("the party stands again", battle().isBusy());
        assertEquals("the fighter is kept, at 1 HP", 1, battle().enemies[0].hp);
        for (int i = 0; i < 200 && (GameCanvas.popupShown || GameCanvas.pendingMessageFlag); i++) {
            EmulatorSupport.frame(canvas); // 全体复活了 and the skill point banner hold the keys
        }
        untilCommand();
        // Skill 14, 破阵曲, is set after the revive; its OK steps put the battle in state 20 for its
        // scene effect, and the fight then ends in a win.
        GameEngine.party[0].learnedSkills = new byte[] {14};
        keys(-4, -5, -5);
        assertEquals("破阵曲 (scene effect 17, s40 its particles)", 20, battle().state);
        EmulatorSupport.runUntil(canvas, 14, 600);
        assertEquals(1, BattleScene.outcome);
        EmulatorSupport.runUntil(canvas, 7, 100);
    }
}
