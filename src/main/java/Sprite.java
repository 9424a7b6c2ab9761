/**
 * Drives one map character, which may be steered by keys or scripts. load fills its position,
 * facing and look from encoded data, update advances a state machine once per frame, and draw
 * queues its images. In that state machine -2 walks, -1 idles and any other value plays an
 * animation stance. Movement is grid-based: cellX/cellY hold the cell being entered while
 * posX/posY creep toward it, and a queued state or facing is applied only once the sprite sits on
 * its cell. Scripted moves and effects report completion through a one-shot callback set with
 * setCallback.
 */
public final class Sprite {
    
    private GameEngine world;
    private int frameDelay;
    private int frameTick;
    /**
     * Pixels per movement step are tileSizeX / stepDivisor; it copies speedRate only when the
     * sprite reaches a cell, so a speed change never alters a step already under way.
     */
    private int stepDivisor;
    private int speedRate;
    private int step;
    /**
     * Direction values follow the mapping in update: 0 moves −y, 1 moves +x, 2 moves +y, 3 moves
     * −x.
     */
    int animDir;
    int queuedDirection;
    /**
     * Pixel position; the sprite counts as on its cell when posX == cellX and posY == cellY + 1.
     */
    int posX;
    int posY;
    int lastDirection;
    int direction;
    /**
     * Reset to zero and then increased by the position in every update, so after update these
     * equal posX and posY.
     */
    int moveAccumX;
    int moveAccumY;
    private short tileSize = 16;
    private int dxDir = 0;
    private int dyDir = 0;
    /**
     * Applied from nextState only while on a cell, and each change restarts the animation at frame
     * 0.
     */
    byte state;
    byte nextState;
    private byte frameIndex;
    int animFrame;
    byte behavior;
    private byte cycleLength;
    private byte idleDuration;
    private short imageIndex;
    private boolean special;
    private int npcIndex;
    int spriteId;
    boolean visible = true;
    private boolean hasShadow;
    private byte offsetX;
    private byte offsetY;
    /**
     * Countdown of animation ticks left on the current frame; refilled from column 2 of the frame
     * table once it drops to zero or below.
     */
    byte frameTimer = 0;
    private byte flipped;
    private short[][] waypoints;
    byte effectState;
    private short spriteCode;
    private boolean waiting;
    private boolean movingToTarget;
    private int targetX;
    private int targetY;
    int cellX;
    int cellY;
    boolean atCell;
    private static byte defaultIdleDuration = 3;
    private byte waypointIndex;
    /**
     * -1 means no effect animation is drawn above the sprite.
     */
    private int effectIndex = -1;
    private int effectFrame;
    private byte effectTimer;
    private boolean advancing;
    private byte moveRequest;
    private EventScript callback;
    private short callbackArg;
    /**
     * Cells still to walk for walkSteps; decremented each time the sprite stands on a cell while
     * walking.
     */
    private int stepsLeft;
    private boolean walkingSteps;
    /**
     * Indexed by setSpeedLevel: level 0 gives a divisor of 16 (small steps), level 4 gives 1 (a
     * whole tile per step).
     */
    private byte[] speedTable = {16, 8, 4, 2, 1};
    /**
     * Indexed by setFrameLevel: the number of updates between position steps and walk-animation
     * ticks.
     */
    private byte[] frameDelayTable = {5, 4, 3, 2, 1};
    /**
     * Source rectangles for the overhead icon in draw, picked through iconRows.
     */
    private byte[][] frameTable = {{ 0, 0,20,18}, { 0,18,20,18}};
    
    public Sprite(GameEngine world, int npcIndex) {
        // The byte cast keeps only the low eight bits, signed; this value is compared with
        // GameEngine.currentNpc and offsets the effect timing in draw.
        this.npcIndex = (byte)npcIndex;
        this.world = world;
    }

    /**
     * Reads entries 1 to 6 of data as flags and codes; entry 6 expands through decodeArray into
     * the sprite id, x, y, a height at index 4 and the facing at index 5.
     */
    public final void load(short[] data) {
        EventScript.decodeString(data[0]);
        this.visible = EventScript.decodeBool(data[1]);
        this.behavior = (byte)EventScript.decodeInt(data[2]);
        this.special = EventScript.decodeBool(data[3]);
        this.hasShadow = EventScript.decodeBool(data[4]);
        this.effectState = (byte)data[5];
        this.spriteCode = data[6];
        // Both set to idle, so the first update finds no state change and keeps the timers just
        // cleared.
        this.nextState = this.state = -1;
        this.animFrame = 0;
        this.cycleLength = 8;
        this.frameTimer = 0;
        this.frameTick = 0;
        this.waypointIndex = 0;
        this.waypoints = null;
        this.stepDivisor = 4;
        this.speedRate = 4;
        this.frameDelay = 1;
        short[] frameInfo = EventScript.decodeArray(this.spriteCode);
        this.spriteId = (byte)frameInfo[0];
        // Ids below 60 take an "s" icon named by the id, higher ids an "f" icon named by id − 60,
        // so 63 looks up "f3".
        if (this.spriteId < 60) {
            this.imageIndex = GameEngine.indexOfIcon("s" + this.spriteId);
        } else {
            this.imageIndex = GameEngine.indexOfIcon("f" + (this.spriteId - 60));
        }
        if (this.imageIndex == -1) {
            System.out.println("not find the Sprite`s imageIndex!!");
        }
        this.posX = frameInfo[1];
        // Shifts the sprite up by its height plus 16; for y 100 and height 32, posY is 84.
        this.posY = frameInfo[2] - frameInfo[4] + 16;
        this.queuedDirection = frameInfo[5];
        this.lastDirection = this.direction = this.queuedDirection;
        this.animDir = this.lastDirection;
        // Places the sprite on its cell so the first update sees atCell true.
        this.syncCell();
        // Ids 36 and 37 with the special flag start in stance 6 once the first on-cell update
        // applies nextState.
        if ((this.spriteId == 36 || this.spriteId == 37) && this.special) {
            this.nextState = 6;
        }
    }

    /**
     * Inverse of the on-cell test in update: cellY sits one pixel above posY.
     */
    public final void syncCell() {
        this.cellX = this.posX;
        this.cellY = this.posY - 1;
    }

    /**
     * Records a walk request for the currently controlled sprite; ignored during moveTo, walkSteps
     * or while the scene is not ready. Both codes in each pair map to one direction: -4/54 is 1,
     * -3/52 is 3, -2/56 is 2, -1/50 is 0. The turn itself happens in update.
     */
    public final void handleKey(int keyCode) {
        if (!this.movingToTarget && !this.walkingSteps) {
            if (!SceneLoader.ready) {
                return;
            }
            switch(keyCode) {
            case -4:
            case 54:
                this.moveRequest = 1;
                this.nextState = -2;
                this.resetIdle();
                return;
            case -3:
            case 52:
                this.moveRequest = 3;
                this.nextState = -2;
                this.resetIdle();
                return;
            case -2:
            case 56:
                this.moveRequest = 2;
                this.nextState = -2;
                this.resetIdle();
                return;
            case -1:
            case 50:
                this.moveRequest = 0;
                this.nextState = -2;
                this.resetIdle();
            default:
            }
        }
    }

    /**
     * Clears a pending stop so walking continues; from idle, the animation restarts at frame 0.
     */
    private void resetIdle() {
        this.waiting = false;
        if (this.state == -1) {
            this.animFrame = 0;
        }
    }

    /**
     * Asks a walking sprite to stop; update turns state -2 into -1 at the next cell unless a
     * scripted move is running.
     */
    public final void setWaiting() {
        if (!SceneLoader.ready) {
            return;
        }
        this.waiting = true;
    }

    /**
     * Returns animFrames[spriteId][stance][animFrame][animType]. A missing stance row falls back
     * to stance 0 with animFrame wrapped by that row's length, and ids from 60 up or sprites
     * without a table give 0. updateFrame reads column 0 as frame, 1 as flip bit, 2 as duration, 3
     * and 4 as x offsets, 5 as y offset.
     */
    private byte lookupFrame(byte stance, byte animType) {
        if (this.spriteId < 60 && GameTables.animFrames[this.spriteId] != null) {
            if (GameTables.animFrames[this.spriteId][stance] == null) {
                return GameTables.animFrames[this.spriteId][0][this.animFrame % GameTables.animFrames[this.spriteId][0].length][animType];
            } else {
                return GameTables.animFrames[this.spriteId][stance][this.animFrame][animType];
            }
        } else {
            return 0;
        }
    }

    private void updateFrame(byte stance, boolean flip) {
        // Ids from 60 up have no frame table and simply cycle frames 0 to 7, one per call.
        if (this.spriteId >= 60) {
            ++this.frameIndex;
            if (this.frameIndex >= 8) {
                this.frameIndex = 0;
            }
        } else {
            this.frameIndex = this.lookupFrame(stance, (byte)0);
        }
        // Flipping XORs the table's flip bit, so right-facing stances reuse the left-facing row
        // mirrored and take the x offset from column 4.
        this.flipped = (byte)(flip ? this.lookupFrame(stance, (byte)1) ^ 1 : this.lookupFrame(stance, (byte)1));
        this.offsetX = (byte)(-this.lookupFrame(stance, (byte)(flip ? 4 : 3)));
        this.offsetY = (byte)(-this.lookupFrame(stance, (byte)5));
        // Refilled only once expired, so repeated calls within one frame keep the countdown
        // running.
        if (this.frameTimer <= 0) {
            this.frameTimer = this.lookupFrame(stance, (byte)2);
        }
    }

    public final void update() {
        int x;
        int y;
        byte dir;
        // walkSteps finishes once no cells remain and the sprite stands exactly on its cell;
        // facing reverts to animDir and the callback fires.
        if (this.walkingSteps) {
            if (this.stepsLeft == 0) {
                x = this.cellX;
                y = this.cellY + 1;
                if (this.posX == x && this.posY == y) {
                    this.nextState = -1;
                    this.walkingSteps = false;
                    this.direction = this.animDir;
                    this.fireCallback();
                }
            }
        } else if (this.movingToTarget) {
            if (this.posX < this.targetX) {
                this.setFacing(1);
            } else if (this.posX > this.targetX) {
                this.setFacing(3);
            } else if (this.posY < this.targetY) {
                this.setFacing(2);
            } else if (this.posY > this.targetY) {
                this.setFacing(0);
            } else {
                this.nextState = -1;
                this.movingToTarget = false;
                this.fireCallback();
            }
        }

        this.moveAccumX = 0;
        this.moveAccumY = 0;
        // Every decision that changes cell, state or facing below is gated on this, so a step in
        // progress always completes first.
        this.atCell = this.posX == this.cellX && this.posY == this.cellY + 1;
        if (this.atCell) {
            // A pending setWaiting stop takes effect only here, and never during a scripted move.
            if (this.state == -2 && this.waiting && !this.movingToTarget && !this.walkingSteps) {
                this.nextState = -1;
                this.waiting = false;
                this.animFrame = 0;
            }

            if (this.state != this.nextState) {
                this.state = this.nextState;
                this.frameTimer = 0;
                this.animFrame = 0;
            }

            // Only the sprite whose npcIndex matches GameEngine.currentNpc follows moveRequest.
            if (SceneLoader.ready && this.state == -2 && this.npcIndex == GameEngine.currentNpc) {
                dir = this.moveRequest;
                x = dir == 1 ? 1 : (dir == 3 ? -1 : 0);
                y = dir == 2 ? 1 : (dir == 0 ? -1 : 0);
                int nextX = this.cellX + x * GameMap.tileSizeX;
                int nextY = this.cellY + y * GameMap.tileSizeY;
                // when the cell ahead is blocked by terrain only, try to slide sideways around it
                if (!this.isFree(nextX, nextY) && GameEngine.findNpcAt(nextX, nextY) == -1 && GameEngine.screen.findSlotAt(nextX, nextY) == -1) {
                    switch(dir) {
                    case 0:
                    case 2:
                        // probeDistance gives 1 for a free side cell and MAX_VALUE for a blocked
                        // one. With left free and right blocked, leftDist < rightDist, and if the
                        // cell left of the sprite is clear the direction becomes 3, sliding left.
                        // With both sides free the distances tie, no branch runs, and the original
                        // direction stays blocked.
                        int leftDist = this.probeDistance(nextX, nextY, -GameMap.tileSizeX, 0);
                        int rightDist = this.probeDistance(nextX, nextY, GameMap.tileSizeX, 0);
                        if (leftDist < rightDist && this.isPathClear(-GameMap.tileSizeX, 0, leftDist) || leftDist > rightDist && leftDist <= 1 && this.isPathClear(-GameMap.tileSizeX, 0, leftDist) && !this.isPathClear(GameMap.tileSizeX, 0, rightDist)) {
                            dir = 3;
                        } else if (rightDist < leftDist && this.isPathClear(GameMap.tileSizeX, 0, rightDist) || leftDist < rightDist && rightDist <= 1 && this.isPathClear(GameMap.tileSizeX, 0, rightDist) && !this.isPathClear(-GameMap.tileSizeX, 0, leftDist)) {
                            dir = 1;
                        }
                        break;
                    case 1:
                    case 3:
                        int upDist = this.probeDistance(nextX, nextY, 0, -GameMap.tileSizeX);
                        int downDist = this.probeDistance(nextX, nextY, 0, GameMap.tileSizeX);
                        if (upDist < downDist && this.isPathClear(0, -GameMap.tileSizeX, upDist) || upDist > downDist && upDist <= 1 && this.isPathClear(0, -GameMap.tileSizeX, upDist) && !this.isPathClear(0, GameMap.tileSizeX, downDist)) {
                            dir = 0;
                        } else if (downDist < upDist && this.isPathClear(0, GameMap.tileSizeX, downDist) || upDist < downDist && downDist <= 1 && this.isPathClear(0, GameMap.tileSizeX, downDist) && !this.isPathClear(0, -GameMap.tileSizeX, upDist)) {
                            dir = 2;
                        }
                    }
                }

                this.setFacing(dir);
            }

            // Facing for movement and for animation is committed only on a cell, so a turn asked
            // for mid-step waits for the next cell.
            this.lastDirection = this.direction;
            this.animDir = this.queuedDirection;
            this.stepDivisor = this.speedRate;
        }

        // Integer division: with a tile 16 wide and divisor 4 the step is 4, so four steps cross
        // one cell.
        this.step = GameMap.tileSizeX / this.stepDivisor;
        switch(this.state) {
        case -2:
            // Walking uses stance 4 for 0, 3 for 2, and 5 for both sides, mirrored for 1.
            switch(this.animDir) {
            case 0:
                this.updateFrame((byte)4, false);
                break;
            case 1:
                this.updateFrame((byte)5, true);
                break;
            case 2:
                this.updateFrame((byte)3, false);
                break;
            case 3:
                this.updateFrame((byte)5, false);
            }

            this.dxDir = this.lastDirection == 1 ? 1 : (this.lastDirection == 3 ? -1 : 0);
            this.dyDir = this.lastDirection == 2 ? 1 : (this.lastDirection == 0 ? -1 : 0);
            // On a cell, the next cell is claimed only if free; otherwise advancing stays false
            // and the sprite walks in place.
            if (this.atCell) {
                x = this.dxDir * GameMap.tileSizeX;
                y = this.dyDir * GameMap.tileSizeX;
                if (this.isFree(this.cellX + x, this.cellY + y)) {
                    this.cellX += x;
                    this.cellY += y;
                    this.advancing = true;
                } else {
                    this.advancing = false;
                }

                if (this.stepsLeft > 0) {
                    --this.stepsLeft;
                }
            }

            // Position moves only on updates where frameTick is 0, so a frameDelay of 3 gives one
            // step every three updates.
            if (this.advancing && this.frameTick == 0) {
                this.posX += this.dxDir * this.step;
                this.posY += this.dyDir * this.step;
            }

            ++this.frameTick;
            if (this.frameTick >= this.frameDelay) {
                this.frameTick = 0;
                --this.frameTimer;
                if (this.frameTimer <= 0) {
                    ++this.animFrame;
                }

                // The walk cycle wraps after cycleLength frames, set to 8 by load.
                if (this.animFrame == this.cycleLength) {
                    this.animFrame = 0;
                    this.frameTimer = 0;
                }
            }
            break;
        case -1:
            // Idle uses stance 1 for 0, 0 for 2, and 2 for both sides, mirrored for 1.
            switch(this.animDir) {
            case 0:
                this.updateFrame((byte)1, false);
                break;
            case 1:
                this.updateFrame((byte)2, true);
                break;
            case 2:
                this.updateFrame((byte)0, false);
                break;
            case 3:
                this.updateFrame((byte)2, false);
            }

            this.waiting = false;
            --this.frameTimer;
            if (this.frameTimer <= 0) {
                ++this.animFrame;
            }

            // Wraps at the length of stance 0, the same row lookupFrame falls back to.
            if (this.spriteId < 60 && this.animFrame == (GameTables.animFrames[this.spriteId] == null ? 0 : GameTables.animFrames[this.spriteId][0].length)) {
                this.animFrame = 0;
                this.frameTimer = 0;
            }
            break;
        default:
            // Any other state plays stance row `state` one frame per update, with no timer,
            // mirrored when facing 1.
            this.updateFrame(this.state, this.animDir == 1);
            if (this.spriteId < 60) {
                ++this.animFrame;
                if (this.animFrame >= (GameTables.animFrames[this.spriteId] == null ? 0 : GameTables.animFrames[this.spriteId][this.state].length)) {
                    this.animFrame = 0;
                }
            }
        }

        this.moveAccumX += this.posX;
        this.moveAccumY += this.posY;
        
        if(behavior!=0){
        	switch (this.behavior) {
            case 1: //地面巡逻
                // Behavior 1 decides only at the start of an animation cycle, when animFrame is 0.
                if (this.animFrame == 0) {
                    this.stepDivisor = 8;
                    this.speedRate = 8;
                    this.frameDelay = 1;
                    switch (this.state) {
                        case -2:
                            // idleDuration counts the remaining cycles of the current walk or
                            // rest.
                            if (this.idleDuration > 0) {
                                --this.idleDuration;
                                this.nextState = -2;
                                break;
                            }
                            this.nextState = -1;
                            this.idleDuration = defaultIdleDuration;
                            break;
                        case -1:
                            if (this.idleDuration > 0) {
                                // While cycles remain, the countdown drops by one and the state is
                                // left as is.
                                dir = (byte)(this.idleDuration - 1);
                            } else {
                                byte[] facings = {0, 2, 3, 1};
                                byte[] states = {-1, -2, -2, -2};
                                this.setFacing(facings[GameEngine.randomInt(facings.length - 1)]);
                                x = this.direction == 1 ? 1 : (this.direction == 3 ? -1 : 0);
                                y = this.direction == 2 ? 1 : (this.direction == 0 ? -1 : 0);
                                int nextX = this.cellX + x * GameMap.tileSizeX;
                                int nextY = this.cellY + y * GameMap.tileSizeY;
                                dir = states[GameEngine.randomInt(states.length - 1)];
                                this.nextState = dir;
                                // A random walk toward a blocked cell turns into idle instead.
                                if (this.nextState == -2 && !this.isFree(nextX, nextY)) {
                                    this.nextState = -1;
                                }

                                // A new walk lasts one more cycle; a rest lasts
                                // defaultIdleDuration cycles.
                                dir = this.nextState == -2 ? 1 : defaultIdleDuration;
                            }

                            this.idleDuration = dir;
                        default:
                        }
                    }
                    break;
                case 2: //路线巡逻
                    // Needs waypoints from setPath; targets are pixel positions compared exactly
                    // with posX and posY.
                    this.targetX = this.waypoints[this.waypointIndex][0];
                    this.targetY = this.waypoints[this.waypointIndex][1];
                    if (this.posX < this.targetX) {
                        this.setFacing(1);
                    } else if (this.posX > this.targetX) {
                        this.setFacing(3);
                    } else if (this.posY < this.targetY) {
                        this.setFacing(2);
                    } else if (this.posY > this.targetY) {
                        this.setFacing(0);
                    } else {
                        // On arrival the index moves to the next waypoint, wrapping to 0 after the
                        // last.
                        this.nextState = -1;
                        this.waypointIndex = (byte)((this.waypointIndex + 1) % this.waypoints.length);
                    }

                    // Keeps walking: the idle set on arrival holds only until the sprite is idle
                    // on a cell, then the next pass walks on.
                    if (this.state != -2) {
                        this.nextState = -2;
                    }
            }

        }
    }

    /**
     * Hidden sprites and those without an image queue nothing, and their effect animation does not
     * advance.
     */
    public final void draw() {
        if (this.visible && this.imageIndex != -1) {
            if (this.hasShadow) {
            	// Every queued image gets posY + 30 as its last argument, the value kept in depth
            	// below, so all parts of one sprite share it.
            	GameEngine.drawShadow(this.posX + 8, this.posY - 4 - 4+4, 16, 8, 0, this.posY + 30);
            }

            if (this.spriteId >= 60) {
                byte[] flipFrames = {0, 0, 0, 0, 1, 1, 1, 1};
                // Ids from 60 up are offset by row id − 60 of tileInfo.
                int drawX = this.posX - GameTables.tileInfo[this.spriteId - 60][0];
                int drawY = this.posY + GameTables.tileInfo[this.spriteId - 60][1];
                SpriteQueue.addImage(this.imageIndex, drawX + this.offsetX + 8, drawY - 4 + this.offsetY, 36, (byte)1, this.posY + 30);
            } else if (GameTables.layerA[this.spriteId] == null) {
                if (GameTables.animFrames[this.spriteId] == null) {
                    // Centered across a 16-pixel width: an image 12 wide is shifted right by 2.
                    SpriteQueue.addImage(this.imageIndex, this.posX + (16 - SpriteQueue.getImage(this.imageIndex).getWidth()) / 2, this.posY - 4+ 4, 36, (byte)0, this.posY + 30);
                    // Id 38 adds image 241 over its base image.
                    if (this.spriteId == 38) {
                        SpriteQueue.addImage(241, this.posX + (16 - SpriteQueue.getImage(this.imageIndex).getWidth()) / 2, this.posY - 4+ 4, 20, (byte)0, this.posY + 30);
                    }
                } else if (this.spriteId == 42) {
                    SpriteQueue.addImage(this.imageIndex, this.posX + this.offsetX + 8, this.posY - 4 + this.offsetY - 4+ 4, 36, (byte)0, this.posY + 30);
                    SpriteQueue.addImage(this.imageIndex, this.posX + this.offsetX + 8 + 64, this.posY - 4 + this.offsetY - 4+ 4, 36, (byte)1, this.posY + 30);
                } else {
                    SpriteQueue.addImage(this.imageIndex, this.posX + this.offsetX + 8, this.posY - 4 + this.offsetY - 4+ 4, 36, (byte)0, this.posY + 30);
                }
            } else if (GameTables.layerB[this.spriteId] == null) {
                // With layerA but no layerB, one tile chosen by frameIndex is drawn; with both,
                // drawSprites composes the frame.
                SpriteQueue.addTiledImage(this.imageIndex, this.posX + this.offsetX + 8, this.posY - 4 + this.offsetY - 4 + 4, GameTables.layerA[this.spriteId][this.frameIndex], 36, this.flipped == 0 ? (byte)0 : (byte)1, this.posY + 30);
            } else {
                SpriteQueue.drawSprites(this.imageIndex, GameTables.layerB[this.spriteId], GameTables.layerA[this.spriteId], this.posX + this.offsetX  + 8, this.posY - 4 + this.offsetY - 4 + 4, this.frameIndex, this.flipped != 0, this.posY + 30);
            }

            if ((this.spriteId == 36 || this.spriteId == 37) && this.state == -1) {
                // Ids 36 and 37 emit effect 29 every sixth tick while idle; adding npcIndex
                // staggers the timing between sprites.
                if ((GameCanvas.animTick + this.npcIndex) % 6 == 0) {
                    EffectTable.addEffect(this.posX + this.offsetX + 16, this.posY - 4 + this.offsetY - 12, 29, 0, this.posY + 30);
                }
            }

            // Id 0 emits the same effect while repelSteps is nonzero.
            if (this.spriteId == 0 && GameCanvas.repelSteps != 0 && GameCanvas.animTick % 6 == 0) {
                EffectTable.addEffect(this.posX + this.offsetX + 16, this.posY - 4 + this.offsetY - 12, 29, 0, this.posY + 30);
            }

            int baseX = this.posX;
            int baseY = this.posY - 40;
            int depth = this.posY + 30;
            int effectY = baseY;
            int effectX = baseX;
            // Effect animation rows come from scriptTable[20]: column 0 is the frame, 2 the
            // duration, 3 and 5 the offsets. When the last frame ends, the effect clears and the
            // callback fires.
            if (this.effectIndex != -1) {
                int offX = -GameTables.scriptTable[20][this.effectIndex][this.effectFrame][3];
                int offY = -GameTables.scriptTable[20][this.effectIndex][this.effectFrame][5];
                byte frame = GameTables.scriptTable[20][this.effectIndex][this.effectFrame][0];
                if (this.effectTimer <= 0) {
                    this.effectTimer = GameTables.scriptTable[20][this.effectIndex][this.effectFrame][2];
                }

                SpriteQueue.drawSprites((short)49, GameTables.layerD[20], GameTables.layerC[20], effectX + this.tileSize / 2 + offX + 2, effectY + offY, frame, false, depth);
                --this.effectTimer;
                if (this.effectTimer <= 0) {
                    ++this.effectFrame;
                }

                if (this.effectFrame >= GameTables.scriptTable[20][this.effectIndex].length) {
                    this.effectFrame = 0;
                    this.effectIndex = -1;
                    this.fireCallback();
                }
            }

            // Any state other than 0 or 4 is forced to 1, which selects frameTable row 0 through
            // iconRows.
            if (this.effectState != 0 && this.effectState != 4) {
                this.effectState = 1;
                byte[] iconRows = {0, 0, 1, 1, 1};
                byte[] bobOffsets = {0, 1, 2, 1, 0, -1, -2, -1};
                // The icon bobs through an 8-tick cycle: at animTick 10 the index is 2, raising
                // the offset by 2.
                SpriteQueue.addTiledImage(254, this.posX - 3, this.posY - 35 + bobOffsets[GameCanvas.animTick % bobOffsets.length], this.frameTable[iconRows[this.effectState]], 36, (byte)0, this.posY + 30);
            }

        }
    }

    public final int getCellX() {
        return this.cellX;
    }

    /**
     * Equals posY while the sprite is on its cell.
     */
    public final int getBottomY() {
        return this.cellY + 1;
    }

    /**
     * Id 40 passes every cell; others need walkable terrain with no npc, object or slot there.
     */
    private boolean isFree(int x, int y) {
        GameMap map = GameEngine.screen;
        return this.spriteId == 40 || map.isWalkable(x, y) && GameEngine.findNpcAt(x, y) == -1 && map.findObjectAt(x, y) == -1 && map.findSlotAt(x, y) == -1;
    }

    /**
     * Tests only the one cell at (x + dx, y + dy), so the result is 1 if free and MAX_VALUE if
     * blocked.
     */
    private int probeDistance(int x, int y, int dx, int dy) {
        for(int i = 1; i <= 1; ++i) {
            if (this.isFree(x + dx, y + dy)) {
                return 1;
            }
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Tests cells outward from the sprite's own cell, at most one; a distance of 0 or less checks
     * nothing and returns true.
     */
    private boolean isPathClear(int dx, int dy, int distance) {
        for(int i = 1; i <= Math.min(distance, 1); ++i) {
            if (!this.isFree(this.cellX + dx * i, this.cellY + dy * i)) {
                return false;
            }
        }

        return true;
    }

    public final void setCallback(EventScript script, short arg) {
        this.callback = script;
        this.callbackArg = arg;
    }

    /**
     * Needs a callback set beforehand; clearing it after the run makes each setCallback fire at
     * most once.
     */
    private void fireCallback() {
        this.callback.runEntry(this.callbackArg);
        this.callback = null;
    }

    /**
     * Arrival requires posX and posY to equal the target exactly, reached one axis at a time by
     * update.
     */
    public final void moveTo(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.nextState = -2;
        this.movingToTarget = true;
    }

    /**
     * Turning around faces opposite lastDirection, so 1 becomes 3. Walking ends when stepsLeft
     * reaches 0 on a cell.
     */
    public final void walkSteps(boolean turnAround, int steps) {
        if (turnAround) {
            this.direction = (this.lastDirection + 2) % 4;
        }

        this.stepsLeft = steps;
        this.nextState = -2;
        this.walkingSteps = true;
    }
    
    public final void setSpeedLevel(int level) {
        // Levels 5 and up are ignored; the new rate applies from the next cell.
        if (level >= this.speedTable.length) {
            return;
        }
        this.speedRate = this.speedTable[level];
    }

    public final void setFrameLevel(int level) {
        // Levels 5 and up are ignored; the delay applies from the next update.
        if (level >= this.frameDelayTable.length) {
            return;
        }
        this.frameDelay = this.frameDelayTable[level];
    }
    
    final void setSpriteId(int id) {
        this.spriteId = (byte)id;
        // Always picks an "s" icon, unlike load, which picks "f" icons for ids from 60 up.
        this.imageIndex = GameEngine.indexOfIcon("s" + this.spriteId);
    }

    /**
     * Setting all four direction fields leaves no turn pending, and syncCell puts the sprite on
     * its cell.
     */
    public final void place(int x, int y, int dir) {
        this.visible = true;
        this.posX = x;
        this.posY = y;
        this.lastDirection = dir;
        this.queuedDirection = dir;
        this.direction = dir;
        this.animDir = dir;
        this.syncCell();
    }

    public final void hide() {
        this.visible = false;
        SpriteQueue.unloadImage(this.imageIndex);
    }

    /**
     * Reads data as x,y pairs; with an odd length the last entry is dropped. Switches the sprite
     * to waypoint patrol.
     */
    final void setPath(short[] data) {
        this.behavior = 2;
        this.waypoints = new short[data.length / 2][2];

        for(int i = 0; i < this.waypoints.length; ++i) {
            this.waypoints[i][0] = data[i << 1];
            this.waypoints[i][1] = data[1 + (i << 1)];
        }

    }
    
    /**
     * direction changes now; queuedDirection reaches the animation at the next cell.
     */
    public final void setFacing(int dir) {
        this.direction = dir;
        this.queuedDirection = dir;
    }

    /**
     * Queued only; update applies it when the sprite next stands on a cell.
     */
    public final void setState(int newState) {
        this.nextState = (byte)newState;
    }
    
}
