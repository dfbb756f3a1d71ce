/*
 * Runs line-based event scripts and the map movement, party and NPC logic they drive. loadScript
 * reads a resource as a sequence of UTF strings into lines. advance, called repeatedly, runs one
 * line per call while runState is 1, through runCommand, which switches on the line's first
 * character as an opcode and reads comma-separated fields after it. Commands change static
 * GameState and UiAssets fields, spawn, move and remove actors in npcs, and keep integer script
 * variables in a fixed name table. Many commands set runState to 2, which halts advance until
 * runState is 1 again. Other methods scroll the camera, keep the follower trail, test collisions
 * against tiles and NPCs, and handle experience and level growth.
 */
package unnamed;

import com.fenroto.client.CondorHeroMidlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * All fields are static, so every instance shares one script buffer, NPC list and variable table;
 * instances only serve to call the non-static helpers.
 */
public final class ScriptEngine {
    /**
     * The script being run, one command per element. The first character of each element is the
     * opcode, and elements ending in ':' are labels that runCommand skips.
     */
    public static Vector lines;
    /**
     * Every actor on the current map. enterMap adds the player first, so after a map load index 0
     * is the player, and ids given by spawnNpc are looked up here.
     */
    public static Vector npcs;
    /**
     * Run state read by advance and checkMovable: 0 idle, 1 running, 2 waiting. advance does work
     * only at 1, and checkMovable starts an NPC's talk script only at 0.
     */
    public static int runState;
    /**
     * Name of the last script loaded; enterMap copies it into GameState.mapScriptName.
     */
    private static String scriptName;
    /**
     * Index of the next line for advance. A command that jumps leaves it one before its target,
     * because advance increments it after every runCommand.
     */
    public static int lineIndex;
    /**
     * Count of lines up to and including the first opcode 4 or 25, or the whole script when
     * neither appears. advance sets it back to 0 when a script ends.
     */
    public static int blockEnd;
    /**
     * Lowercase names of script variables. Lookups lowercase the key and scan from the start,
     * using the first equal entry, so script names are case-insensitive.
     */
    private static String[] varNames;
    public static int varCount;
    /**
     * Values parallel to varNames, all 0 at start. getVar also returns 0 for an unknown name, so
     * callers cannot tell a missing name from a zero value.
     */
    public static int[] varValues;
    /**
     * One movement task per NPC in the latest opcode 43 group; setNpcMoving fills each task and
     * sets GameState.scriptedMoving.
     */
    public static MoveTask[] npcMoves;
    /**
     * Latest label set by opcode 79. It starts as the text "null", not a null reference, so the
     * equals calls in opcodes 80 and 96 always have an object to call on.
     */
    public static String currentLabel;
    /**
     * Each distinct opcode 79 label, in the order first seen; opcodes 89 and 90 test membership
     * and the last element.
     */
    public static Vector visitedLabels;

    static {
        lines = new Vector();
        npcs = new Vector(30);
        // varCount and varValues are sized from the same array, so indexes from findVarIndex are
        // valid in varValues.
        varCount = (varNames = new String[]{"s", "gs", "level", "money", "notime", "r1", "r2", "r3", "lr", "hight", "choice", "js", "mini", "bao1", "bao2", "tishi", "noalpha", "sc1", "sc2", "simen1", "simen2", "simen3", "simen4", "zongmen", "jg11", "jg12", "jg13", "jg21", "jg22", "jg23", "jg24", "jg31", "jg32", "jg33", "jg41", "jg42", "jg43", "lgj", "xr", "xc", "olds", "oldpak", "nh", "nz", "lz", "sw", "shanz", "sc3", "turkdisguise", "yuwenletter", "drug", "flesh", "lama1", "lama2", "lama3", "lama4", "lama5", "yebao16", "yebao17", "yebao18", "yebao19", "yebao20", "seed", "longxiancao", "skill1", "skill2", "skill3", "skill4", "skill5", "jietong1", "jietong2", "jietong3", "jietong4", "jietong5", "fuse11", "fuse12", "fuse13", "fuse14", "fuse15", "fuse16", "fuse17", "fuse18", "fuse19", "fuse20", "fuse21", "skill0", "skill1", "skill2", "yebao1", "yebao2", "yebao3", "yebao4", "yebao5", "yebao6", "yebao7", "yebao8", "yebao9", "yebao10", "yebao11", "yebao12", "yebao13", "yebao14", "yebao15", "mission1"}).length;
        varValues = new int[varNames.length];
        currentLabel = "null";
        visitedLabels = new Vector();
    }

    public ScriptEngine() {
    }

    /**
     * Runs at most one line per call. At the end of the script it idles the engine and empties the
     * buffer.
     */
    public final void advance() {
        if (ScriptEngine.runState == 1) {
            if (lineIndex < lines.size()) {
                String current = (String) lines.elementAt(lineIndex);
                // A placeholder so the first line also has a "previous" line whose first character
                // is not opcode 24.
                String previous = "nothing";
                if (lineIndex != 0) {
                    previous = (String) lines.elementAt(lineIndex - 1);
                }

                // after a scene load command, wait until loading has progressed far enough
                if (previous.charAt(0) != 24 || GameState.assetsReady >= 9) {
                    // When the wait after opcode 24 holds, neither runCommand nor the increment
                    // runs, so the same line is tried again on the next call.
                    runCommand(current);
                    // The increment comes after runCommand, which is why jump commands, opcode 6
                    // (lineIndex -1) and opcode 11 (lineIndex = size) set lineIndex one short of
                    // where the next run should start.
                    ++lineIndex;
                }
            } else {
                // Past the last line: stop, drop the lines and reset blockEnd so the next script
                // starts clean.
                ScriptEngine.runState = 0;
                lines.removeAllElements();
                ScriptEngine.blockEnd = 0;
                System.gc();
            }
        }
    }

    /**
     * If the pack lacks the file, reading falls back to GameState.commonPack. A null or blank name
     * returns false and leaves runState at 2, so advance will not run. On success runState is 1
     * and lineIndex 0.
     */
    public static boolean loadScript(PackFile pack, String fileName) {
        ScriptEngine.blockEnd = 0;
        if (!pack.hasResource(fileName)) {
            System.out.println("FileName : " + fileName);
            pack = GameState.commonPack;
        }

        ScriptEngine.runState = 2;
        if (fileName == null) {
            return false;
        }

        if (fileName.trim().length() <= 0) {
            return false;
        }

        ScriptEngine.scriptName = fileName;
        // The whole resource is wrapped in memory and read as back-to-back readUTF strings, one
        // per line.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(pack.getResourceBytes(fileName)));
        lines.removeAllElements();
        ScriptEngine.lineIndex = 0;
        try {
            // The loop ends only by exception. EOFException is the normal end of the data; any
            // other IOException is printed, and the lines read so far are kept and run.
            while (true) {
                String entry = in.readUTF();
                lines.addElement(entry);
                // the first command 4 or 25 marks the end of the opening block
                if ((entry.charAt(0) == 4 || entry.charAt(0) == 25) && ScriptEngine.blockEnd == 0) {
                    ScriptEngine.blockEnd = lines.size();
                }
            }
        } catch (EOFException e) {
        } catch (IOException e) {
            e.printStackTrace();
        }

        // No opcode 4 or 25 was found, so the whole script counts as the opening block.
        if (ScriptEngine.blockEnd == 0) {
            ScriptEngine.blockEnd = lines.size();
        }

        ScriptEngine.runState = 1;
        return true;
    }

    /**
     * Dispatches one script line on its first character. Fields are read by getArg and its typed
     * wrappers, numbered from 1 after the opcode character.
     */
    private void runCommand(String line) {
        // Label lines such as "start:" do nothing when reached.
        if (line.charAt(line.length() - 1) == ':') {
            return;
        }

        System.out.println("指令 ： " + ((int) line.charAt(0)) + line);
        switch (line.charAt(0)) {
            case 0: {
                // Field 1 and field 2 are tile coordinates; walkTo converts them to pixels.
                walkTo(this.getIntArg(line, 1), this.getIntArg(line, 2));
                break;
            }
            case 1: {
                // The layout is speaker, then for each choice a text and a mode, with a "true"
                // field before every choice after the first. "npc,hi,0,true,bye,1" has two
                // choices: field 4 reads "true", and field 7 is missing and reads false.
                int choiceCount = 1;
                int pick = 0;
                while (this.getBoolArg(line, (choiceCount * 3) + 1)) {
                    ++choiceCount;
                }

                if (choiceCount != 0) {
                    // ">>> 1" clears the sign bit, so the modulo is never negative. For example,
                    // nextInt -7 becomes a large positive number before "% choiceCount".
                    pick = (UiAssets.random.nextInt() >>> 1) % choiceCount;
                }

                this.showNpcSpeech(this.getArg(line, 1), this.getArg(line, (pick * 3) + 2), this.getIntArg(line, (pick * 3) + 3));
                // Field 1 must name an actor in npcs. Otherwise findNpcId gives -1, getNpc returns
                // null, and reading kind throws.
                GameState.talkNpcId = this.findNpcId(this.getArg(line, 1));
                GameState.talkRoleId = this.getNpc(GameState.talkNpcId).kind;
                GameState.talkMode = this.getIntArg(line, (pick * 3) + 3);
                break;
            }
            case 2: {
                // Field 1 is passed as an event number to gameData.triggerEvent.
                CondorHeroMidlet.gameData.triggerEvent(this.getIntArg(line, 1));
                break;
            }
            case 3: {
                // Field 1 is the map file inside the current map pack and field 2 the title shown
                // for it.
                this.enterMap(this.getArg(line, 1), this.getArg(line, 2));
                break;
            }
            case 4: {
                // These flags are set after showMessage because showMessage resets clearBackground
                // to false.
                this.showMessage(this.getArg(line, 1), this.getIntArg(line, 2), false);
                GameState.clearBackground = this.getBoolArg(line, 3);
                GameState.fadeAfterMessage = this.getBoolArg(line, 4);
                break;
            }
            case 6: {
                // Switches to another script in the same map pack. The word "olds" makes the
                // script path come from the variable of that name, so "olds" = 12 loads "/12.s".
                GameState.savedPackName = GameState.mapName;
                ScriptEngine.runState = 0;
                String nextScript = this.getArg(line, 1);
                if (nextScript.equals("olds")) {
                    ScriptEngine.loadScript(GameState.mapPack, "/" + ScriptEngine.getVar("olds") + ".s");
                } else {
                    ScriptEngine.loadScript(GameState.mapPack, nextScript);
                }

                ScriptEngine.lineIndex = -1;
                break;
            }
            case 8: {
                // Assignment "name=value" or "name=a op b". The first operator in this list found
                // anywhere in the text wins, not the leftmost one.
                String[] operators = new String[]{"+", "-", "*", "/", "%"};
                String expr = line.substring(1, line.length());
                // The target must be a known variable; an unknown name gives -1, and varNames[-1]
                // throws.
                int target = ScriptEngine.findVarIndex(ScriptEngine.splitField(expr, 1, "=").trim());
                int equalsAt = expr.indexOf('=');
                int opAt = 0;
                int op = -1;
                int i = 0;
                while (i < operators.length) {
                    opAt = expr.indexOf(operators[i]);
                    if (opAt >= 0) {
                        op = i;
                        break;
                    }

                    ++i;
                }

                if (op >= 0) {
                    // With "x=-5", '-' is found right after '=', so left is empty and reads as 0,
                    // and the result is 0 - 5 = -5.
                    String left = expr.substring(equalsAt + 1, opAt).trim();
                    String right = expr.substring(opAt + 1, expr.length()).trim();
                    // A left or right operand that names a variable holding 0 falls back to
                    // literal parsing, which still gives 0 for a name. A zero divisor for '/' or
                    // '%' leaves the result at 0 and stores it.
                    int leftValue = ScriptEngine.getVar(left) == 0 ? ScriptEngine.parseIntSafe(left) : ScriptEngine.getVar(left);
                    // With money 30, "money=money*2" reads 30 on the left and parses 2 on the
                    // right, then stores 60.
                    int rightValue = ScriptEngine.getVar(right);
                    if (rightValue == 0) {
                        rightValue = ScriptEngine.parseIntSafe(right);
                    }

                    int result = 0;
                    switch (op) {
                        case 0: {
                            result = leftValue + rightValue;
                            break;
                        }
                        case 1: {
                            result = leftValue - rightValue;
                            break;
                        }
                        case 2: {
                            result = leftValue * rightValue;
                            break;
                        }
                        case 3: {
                            if (rightValue == 0) {
                                break;
                            }

                            result = leftValue / rightValue;
                            break;
                        }
                        case 4: {
                            if (rightValue == 0) {
                                break;
                            }

                            result = leftValue % rightValue;
                            break;
                        }
                        default: {
                            break;
                        }
                    }

                    ScriptEngine.setVar(ScriptEngine.varNames[target], result);
                    break;
                }

                // Without an operator, a known variable on the right is copied; anything else is
                // parsed as a number, and text that is not a number stores 0.
                String source = expr.substring(equalsAt + 1, expr.length()).trim();
                if (ScriptEngine.findVarIndex(source) >= 0) {
                    ScriptEngine.setVar(ScriptEngine.varNames[target], ScriptEngine.getVar(source));
                    break;
                }

                ScriptEngine.setVar(ScriptEngine.varNames[target], ScriptEngine.parseIntSafe(source));
                break;
            }
            case 9: {
                // Field 1 is the condition and field 2 the block id. Id 0 pairs with a line that
                // is exactly the digit "1", and id n with "1" followed by n, so "13" closes block
                // 3.
                int blockId = this.getIntArg(line, 2);
                if (this.evalCondition(this.getArg(line, 1))) {
                    break;
                }

                // condition failed: skip forward to the matching block end marker
                int i = ScriptEngine.lineIndex;
                // The scan starts on the if line itself. It leaves lineIndex on the marker so that
                // the increment in advance resumes just after it. Without a marker, lineIndex
                // reaches the end and the script finishes.
                while (i < lines.size()) {
                    String next = (String) lines.elementAt(i);
                    if ((blockId == 0 && next.compareTo(String.valueOf('1')) == 0) || (blockId > 0 && next.compareTo(String.valueOf('1') + blockId) == 0)) {
                        break;
                    }

                    ++ScriptEngine.lineIndex;
                    ++i;
                }

                break;
            }
            case 11: {
                // Ends the script at once: lineIndex past the last line makes the next advance
                // take its end branch.
                ScriptEngine.runState = 0;
                ScriptEngine.lineIndex = lines.size();
                break;
            }
            case 12: {
                int roleId = this.getIntArg(line, 1);
                int direction = ScriptEngine.parseDirection(this.getArg(line, 2).toLowerCase());
                int tileX = this.getIntArg(line, 3);
                int tileY = this.getIntArg(line, 4);
                boolean inParty = this.getBoolArg(line, 5);
                boolean talkable = this.getBoolArg(line, 6);
                String label = this.getArg(line, 7);
                // Fields are role, facing, tile x, tile y, party flag, talk flag, talk script
                // label, then x and y pixel offsets.
                this.spawnNpc(roleId, direction, tileX, tileY, inParty, talkable, label, this.getIntArg(line, 8), this.getIntArg(line, 9), false);
                break;
            }
            case 13: {
                // Fields 1 to 3 are the scroll distance in x and y and the step per frame.
                ScriptEngine.scrollCamera(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3));
                break;
            }
            case 14: {
                UiAssets.player.applyDirection(ScriptEngine.parseDirection(this.getArg(line, 1).toLowerCase()));
                // Copies the new facing into every trail entry so that followers face the same
                // way.
                UiAssets.trail[0][2] = UiAssets.player.dirY;
                int i = UiAssets.trail.length - 1;
                while (i > 0) {
                    UiAssets.trail[i][2] = UiAssets.trail[0][2];
                    --i;
                }

                break;
            }
            case 15: {
                // Five integer fields are passed unchanged to map.setTile.
                UiAssets.map.setTile(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3), this.getIntArg(line, 4), this.getIntArg(line, 5));
                break;
            }
            case 16: {
                int amount = this.getIntArg(line, 1);
                // The amount may be negative. The "money" variable is updated so scripts can test
                // it.
                GameState.money += amount;
                ScriptEngine.setVar("money", GameState.money);
                break;
            }
            case 17: {
                // Turns the actor named in field 1; it must exist, or getNpc returns null and the
                // assignment throws.
                this.getNpc(this.findNpcId(this.getArg(line, 1))).dirY = ((byte) ScriptEngine.parseDirection(this.getArg(line, 2).toLowerCase()));
                break;
            }
            case 20: {
                GameState.battleLoaded = false;
                GameState.scriptedBattle = true;
                // enterBattle clears lines, which ends this script; readBattleArgs still works
                // because it reads the local line string.
                ScriptEngine.enterBattle(this.getIntArg(line, 1));
                CondorHeroMidlet.gameData.readBattleArgs(line, 2);
                break;
            }
            case 23: {
                int npcId = this.findNpcId(this.getArg(line, 1));
                boolean visible = this.getBoolArg(line, 2);
                // Shows or hides the named actor; the name must be in npcs.
                this.getNpc(npcId).visible = visible;
                break;
            }
            case 24: {
                // Starts loading a scene; advance waits on the next line until
                // GameState.assetsReady reaches 9.
                ScriptEngine.loadScene(this.getArg(line, 1));
                break;
            }
            case 25: {
                // Finishes a scene load. As opcode 25 it also ends the opening block counted in
                // blockEnd.
                ScriptEngine.restoreMap();
                break;
            }
            case 27: {
                // Two labels always count, and each non-empty label from fields 4 to 6 adds one,
                // giving 2 to 5 entries for the menu.
                GameState.nameCount = 2;
                GameState.choiceScript = this.getArg(line, 1);
                GameState.choiceLabels[0] = this.getArg(line, 2);
                GameState.choiceLabels[1] = this.getArg(line, 3);
                GameState.choiceLabels[2] = this.getArg(line, 4);
                if (GameState.choiceLabels[2] != null && !GameState.choiceLabels[2].equals("")) {
                    ++GameState.nameCount;
                }

                GameState.choiceLabels[3] = this.getArg(line, 5);
                if (GameState.choiceLabels[3] != null && !GameState.choiceLabels[3].equals("")) {
                    ++GameState.nameCount;
                }

                GameState.choiceLabels[4] = this.getArg(line, 6);
                if (GameState.choiceLabels[4] != null && !GameState.choiceLabels[4].equals("")) {
                    ++GameState.nameCount;
                }

                CondorHeroMidlet.gameData.showNameMenu();
                break;
            }
            case 28: {
                // Fields are tile column, row and flag value.
                UiAssets.map.setTileFlag(this.getIntArg(line, 1), this.getIntArg(line, 2), this.getBoolArg(line, 3));
                break;
            }
            case 29: {
                GameState.gameState = 16;
                String packPath = this.getArg(line, 1);
                // The word "oldpak" makes the pack path come from the variable of that name, so
                // "oldpak" = 7 loads "/7.pak".
                if (packPath.equals("oldpak")) {
                    ScriptEngine.loadMap("/" + ScriptEngine.getVar("oldpak") + ".pak");
                    break;
                }

                ScriptEngine.loadMap(packPath);
                break;
            }
            case 30: {
                // Fields are role, skill id and whether to announce it.
                this.learnSkill(((byte) this.getIntArg(line, 1)), ((byte) this.getIntArg(line, 2)), this.getBoolArg(line, 3));
                break;
            }
            case 31: {
                this.addItem(((byte) this.getIntArg(line, 1)), this.getBoolArg(line, 2));
                break;
            }
            case 34: {
                // Field 1 is the number of items and fields 2 onward are the item ids, so
                // "3,10,11,12" stocks three items.
                GameState.shopStock = new int[this.getIntArg(line, 1)];
                int i = 0;
                while (i < GameState.shopStock.length) {
                    GameState.shopStock[i] = this.getIntArg(line, (i + 2));
                    ++i;
                }

                CondorHeroMidlet.gameData.openShopMenu();
                break;
            }
            case 36: {
                // An empty or missing track stops the music. The same track as the current one
                // keeps playing. A different one releases the old player first so that only one
                // exists.
                String track = this.getArg(line, 1);
                if (track != null && !track.equals("")) {
                    if (!track.equals(GameState.currentMusicPath)) {
                        GameState.currentMusicPath = track;
                        if (UiAssets.music != null) {
                            UiAssets.music.release();
                            UiAssets.music = null;
                            System.gc();
                        }

                        if (UiAssets.music == null) {
                            UiAssets.music = new SoundPlayer(track, -1);
                        }

                        if (UiAssets.music != null) {
                            UiAssets.music.play();
                        }
                    }

                    break;
                }

                if (UiAssets.music == null) {
                    break;
                }

                UiAssets.music.release();
                UiAssets.music = null;
                System.gc();
                break;
            }
            case 37: {
                String report = "";
                int i = 0;
                while (i < GameState.party.size()) {
                    int role = ((Actor) GameState.party.elementAt(i)).kind;
                    // The cost is read before levelUp raises the level. levelStartExp and
                    // expProgress move forward even for a hero at level 50, who gets no level.
                    GameState.levelStartExp[role] = GameState.levelStartExp[role] + GameState.getLevelCost(role);
                    GameState.expProgress[role] = GameState.levelStartExp[role];
                    if (GameState.heroLevels[role] < 50) {
                        this.levelUp(role);
                        if (!report.equals("")) {
                            report = report + "\n";
                        }

                        report = report + ((Actor) GameState.party.elementAt(i)).name + " " + "升级至：" + GameState.heroLevels[role];
                    }

                    ++i;
                }

                // The report is empty when every member is already at level 50; a blank message is
                // still shown.
                this.showMessage(report, 1000, false);
                break;
            }
            case 38: {
                int i = 0;
                // Refills all four hero slots, whether or not they are in the party.
                while (i < 4) {
                    GameState.curLife[i] = GameState.heroMaxHp[i];
                    GameState.curMana[i] = GameState.heroMaxMp[i];
                    ++i;
                }

                break;
            }
            case 39: {
                int duration = this.getIntArg(line, 1);
                // A missing field reads as 0, so an empty pause lasts 1000.
                if (duration <= 0) {
                    duration = 1000;
                }

                this.showMessage("", duration, false);
                break;
            }
            case 40: {
                // Removes the named actor; an unknown name gives id -1, which removeNpc ignores.
                this.removeNpc(this.findNpcId(this.getArg(line, 1)));
                break;
            }
            case 43: {
                // Each moved actor takes five fields: name, direction, tiles, stop flag and a
                // "true" flag if another group follows. "a,r,2,false,true,b,l,1,false" finds field
                // 5 true and field 10 missing, so the count is 2.
                int count = 0;
                do {
                    ++count;
                } while (this.getBoolArg(line, count * 5));

                ScriptEngine.npcMoves = new MoveTask[count];
                int i = 0;
                while (i < ScriptEngine.npcMoves.length) {
                    ScriptEngine.npcMoves[i] = new MoveTask();
                    ScriptEngine.npcMoves[i].npcId = this.findNpcId(this.getArg(line, (i * 5) + 1));
                    // Each listed name must be in npcs, or getNpc returns null here and the line
                    // throws.
                    ScriptEngine.npcMoves[i].actorKind = this.getNpc(ScriptEngine.npcMoves[i].npcId).kind;
                    this.setNpcMoving(i, ScriptEngine.parseDirection(this.getArg(line, (i * 5) + 2).toLowerCase()), this.getIntArg(line, (i * 5) + 3), this.getBoolArg(line, (i * 5) + 4));
                    ++i;
                }

                break;
            }
            case 44: {
                int i = 0;
                while (i < GameState.party.size()) {
                    int role = ((Actor) GameState.party.elementAt(i)).kind;
                    // Each member loses a tenth of max hp, but never drops below 1, so this cannot
                    // kill. For heroMaxHp 95 the loss is 9.
                    GameState.curLife[role] -= GameState.heroMaxHp[role] / 10;
                    if (GameState.curLife[role] < 1) {
                        GameState.curLife[role] = 1;
                    }

                    ++i;
                }

                break;
            }
            case 47: {
                // Releases the music player and its memory; nothing happens if none is playing.
                if (UiAssets.music != null) {
                    UiAssets.music.release();
                    UiAssets.music = null;
                    System.gc();
                    break;
                }

                break;
            }
            case 52: {
                // Field 1 is the role id and field 2 true to join, false to leave.
                this.setPartyMember(this.getIntArg(line, 1), this.getBoolArg(line, 2));
                break;
            }
            case 53: {
                int count = this.getIntArg(line, 1);
                // Field 1 is the pool size and fields 2 onward the monster ids.
                GameState.monsterPool = new int[count];
                int i = 0;
                while (i < count) {
                    GameState.monsterPool[i] = this.getIntArg(line, (i + 2));
                    ++i;
                }

                break;
            }
            case 54: {
                boolean enabled = this.getBoolArg(line, 1);
                // Fields 2 and 3 are the threshold and range for random encounters; field 1
                // switches encounters on or off.
                GameState.encounterThreshold = this.getIntArg(line, 2);
                GameState.encounterRange = this.getIntArg(line, 3);
                System.out.println("遇到敌人几率:" + GameState.encounterRange);
                if (enabled) {
                    GameState.encountersActive = true;
                    GameState.encountersEnabled = true;
                    break;
                }

                GameState.encountersActive = false;
                GameState.encountersEnabled = false;
                break;
            }
            case 62: {
                // Field 1 turns the timer on or off and field 2 sets its value.
                GameState.timerOn = this.getBoolArg(line, 1);
                GameState.timerValue = this.getIntArg(line, 2);
                break;
            }
            case 64: {
                // Fields 1 to 4 are the area's x, y, width and height.
                GameState.areaX = this.getIntArg(line, 1);
                GameState.areaY = this.getIntArg(line, 2);
                GameState.areaWidth = this.getIntArg(line, 3);
                GameState.areaHeight = this.getIntArg(line, 4);
                this.getBoolArg(line, 5);
                break;
            }
            case 65: {
                // Field 1 is stored in GameState.fastMode.
                ScriptEngine.setLocked(this.getBoolArg(line, 1));
                break;
            }
            case 66: {
                // The script gives a 1-based quest number, which is stored as 0-based.
                GameState.questIds[0] = this.getIntArg(line, 1) - 1;
                break;
            }
            case 68: {
                int offset = this.getIntArg(line, 1);
                // The offset is counted from the index of the last party member, so with a party
                // of 3 an offset of 2 gives npcs index 4.
                int index = (GameState.party.size() - 1) + offset;
                ((Actor) ScriptEngine.npcs.elementAt(index)).dirY = ((byte) ScriptEngine.parseDirection(this.getArg(line, 2).toLowerCase()));
                ((Actor) ScriptEngine.npcs.elementAt(index)).wanderPeriod = this.getIntArg(line, 3);
                ((Actor) ScriptEngine.npcs.elementAt(index)).patrols = this.getBoolArg(line, 4);
                break;
            }
            case 69: {
                int fromOffset = this.getIntArg(line, 1);
                int toOffset = this.getIntArg(line, 2);
                boolean enabled = this.getBoolArg(line, 3);
                // Both ends are inclusive. Offsets 1 to 3 with a party of 2 touch npcs indexes 2,
                // 3 and 4.
                int from = (GameState.party.size() - 1) + fromOffset;
                int to = (GameState.party.size() - 1) + toOffset;
                while (from <= to) {
                    ((Actor) ScriptEngine.npcs.elementAt(from)).wanderPeriod = (enabled ? 1 : 0);
                    ++from;
                }

                break;
            }
            case 77: {
                boolean show = this.getBoolArg(line, 1);
                // Fields are the show flag, image name, x, y, transform, shift direction and
                // whether x and y are pixels rather than tiles.
                this.addEffect(show, this.getArg(line, 2), this.getIntArg(line, 3), this.getIntArg(line, 4), this.getIntArg(line, 5), this.getIntArg(line, 6), this.getBoolArg(line, 7));
                break;
            }
            case 78: {
                this.gainExp(this.getIntArg(line, 1));
                break;
            }
            case 79: {
                // The label is all text after the opcode character and is not split on commas.
                ScriptEngine.currentLabel = line.substring(1);
                if (!ScriptEngine.visitedLabels.contains(ScriptEngine.currentLabel)) {
                    ScriptEngine.visitedLabels.addElement(ScriptEngine.currentLabel);
                }

                break;
            }
            case 80: {
                // The check tests field 1, as the loop below reads the list. If no listed label
                // equals currentLabel, lineIndex skips forward to the line "Q".
                if (this.getArg(line, 1) == null) {
                    break;
                }

                boolean matched = false;
                // Commas plus one. Fields past the real count read as null and never equal
                // currentLabel.
                int fieldCount = ScriptEngine.countFields(line.substring(1));
                int field = 0;
                while (field < fieldCount) {
                    if (ScriptEngine.currentLabel.equals(this.getArg(line, (field + 1)))) {
                        matched = true;
                        break;
                    }

                    ++field;
                }

                if (matched) {
                    break;
                }

                // Skips to the line that is exactly "Q" and leaves lineIndex on it, so advance
                // resumes after it. With no "Q" the script runs out.
                int i = ScriptEngine.lineIndex;
                while (i < lines.size()) {
                    String next = (String) lines.elementAt(i);
                    if (next.compareTo(String.valueOf('Q')) == 0) {
                        break;
                    }

                    ++ScriptEngine.lineIndex;
                    ++i;
                }

                break;
            }
            case 82: {
                GameState.battleLoaded = false;
                GameState.scriptedBattle = true;
                // Two enemy ids from fields 1 and 2, with -1 in the third slot; battle arguments
                // start at field 3.
                ScriptEngine.enterBattleWith(new int[]{this.getIntArg(line, 1), this.getIntArg(line, 2), -1});
                CondorHeroMidlet.gameData.readBattleArgs(line, 3);
                break;
            }
            case 83: {
                GameState.battleLoaded = false;
                GameState.scriptedBattle = true;
                // Three enemy ids from fields 1 to 3; battle arguments start at field 4.
                ScriptEngine.enterBattleWith(new int[]{this.getIntArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3)});
                CondorHeroMidlet.gameData.readBattleArgs(line, 4);
                break;
            }
            case 84: {
                // Adds the three field values to the first monster's attack, defense and speed.
                GameState.monsters[0].attack += this.getIntArg(line, 1);
                GameState.monsters[0].defense += this.getIntArg(line, 2);
                GameState.monsters[0].battleSpeed += this.getIntArg(line, 3);
                break;
            }
            case 85: {
                GameState.battleLoaded = false;
                GameState.scriptedBattle = true;
                ScriptEngine.enterBattleWith(new int[]{this.getIntArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3)});
                // Sets the battle options from fields 4 to 10 directly rather than through
                // readBattleArgs.
                GameState.dropItem = this.getIntArg(line, 4);
                GameState.battleStartScript = this.getArg(line, 5);
                GameState.monsterSpecialScript = this.getArg(line, 6);
                GameState.winScript = this.getArg(line, 7);
                GameState.enemyCount = this.getIntArg(line, 8);
                GameState.fixedExp = this.getIntArg(line, 9);
                GameState.monsterSkillId = this.getIntArg(line, 10);
                break;
            }
            case 86: {
                // Drops the role's newest skill through removeSkill.
                ScriptEngine.removeSkill(((byte) this.getIntArg(line, 1)));
                break;
            }
            case 87: {
                ScriptEngine.showScrollingText(this.getArg(line, 1));
                break;
            }
            case 88: {
                ScriptEngine.setAutoMode(this.getBoolArg(line, 1));
                break;
            }
            case 89: {
                String plot = this.getArg(line, 1);
                // Runs the block only when the label in field 1 was seen before and is not the
                // latest one. With visitedLabels [a, b], "a" runs it, "b" skips it and an unseen
                // "c" skips it.
                System.out.println("strPlot = " + plot);
                if (plot == null) {
                    break;
                }

                boolean passed = ScriptEngine.visitedLabels.contains(plot);
                // A label that is the most recent one counts as not yet passed, so this block is
                // skipped only when the label was seen earlier and something has come since.
                if (passed && ((String) ScriptEngine.visitedLabels.lastElement()).equals(this.getArg(line, 1))) {
                    passed = false;
                }

                System.out.println("is after strPlot [" + plot + "]" + passed);
                if (passed) {
                    break;
                }

                int i = ScriptEngine.lineIndex;
                while (i < lines.size()) {
                    String next = (String) lines.elementAt(i);
                    if (next.compareTo(String.valueOf('Q')) == 0) {
                        break;
                    }

                    ++ScriptEngine.lineIndex;
                    ++i;
                }

                break;
            }
            case 90: {
                if (this.getArg(line, 1) == null) {
                    break;
                }

                // Runs the block only when the label was never seen; otherwise skips to the "Q"
                // line.
                boolean never = !ScriptEngine.visitedLabels.contains(this.getArg(line, 1));
                if (never) {
                    break;
                }

                int i = ScriptEngine.lineIndex;
                while (i < lines.size()) {
                    String next = (String) lines.elementAt(i);
                    if (next.compareTo(String.valueOf('Q')) == 0) {
                        break;
                    }

                    ++ScriptEngine.lineIndex;
                    ++i;
                }

                break;
            }
            case 91: {
                GameState.battlefieldId = this.getIntArg(line, 1);
                break;
            }
            case 92: {
                // Fields are the result variable, reward item, number of ingredients, then the
                // ingredient ids from field 4.
                this.consumeItems(this.getArg(line, 1), this.getIntArg(line, 2), this.getIntArg(line, 3), line);
                break;
            }
            case 93: {
                // Removes one of the item in field 1, never below zero.
                ScriptEngine.removeItem(this.getIntArg(line, 1));
                break;
            }
            case 94: {
                // Field 1 is the role and field 2 how many levels to add.
                this.levelUpTimes(this.getIntArg(line, 1), this.getIntArg(line, 2));
                break;
            }
            case 95: {
                // Resets the role in field 1 to level 1 with base stats.
                ScriptEngine.initFighter(this.getIntArg(line, 1));
                break;
            }
            case 96: {
                // The opposite of opcode 80: if currentLabel is listed, skips to the "Q" line;
                // otherwise runs the block.
                boolean matched = false;
                int fieldCount = ScriptEngine.countFields(line);
                int field = 0;
                while (field < fieldCount) {
                    if (ScriptEngine.currentLabel.equals(this.getArg(line, (field + 1)))) {
                        matched = true;
                        break;
                    }

                    ++field;
                }

                if (!matched) {
                    break;
                }

                int i = ScriptEngine.lineIndex;
                while (i < lines.size()) {
                    String next = (String) lines.elementAt(i);
                    if (next.compareTo(String.valueOf('Q')) == 0) {
                        break;
                    }

                    ++ScriptEngine.lineIndex;
                    ++i;
                }

                break;
            }
            case 97: {
                ScriptEngine.setDialogVisible(this.getBoolArg(line, 1));
                break;
            }
            case 98: {
                // An unknown name keeps index 0, which is the player after enterMap.
                int index = 0;
                String name = this.getArg(line, 1);
                int i = 0;
                while (i < ScriptEngine.npcs.size()) {
                    if (((Actor) ScriptEngine.npcs.elementAt(i)).name.equals(name)) {
                        index = i;
                        break;
                    }

                    ++i;
                }

                ScriptEngine.playNpcAction(index, this.getIntArg(line, 2));
                break;
            }
            case 99: {
                // Field 1 sets the overlay alpha.
                GameState.overlayAlpha = this.getIntArg(line, 1);
                this.getIntArg(line, 2);
                this.getIntArg(line, 3);
                this.getIntArg(line, 4);
                break;
            }
            case 103: {
                // Field 1 turns hints on or off.
                GameState.hintsOn = this.getBoolArg(line, 1);
                break;
            }
            case 104: {
                // Fields are speaker name, portrait number and text; unlike opcode 1, the speaker
                // does not have to be an actor in npcs.
                ScriptEngine.showSpeech(this.getArg(line, 1), this.getIntArg(line, 2), this.getArg(line, 3));
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Opens a speech box without looking up an NPC. An already loaded portrait is kept whatever
     * portraitId says, and -1 or an id above 2 loads none. Text wraps at 120 with a portrait and
     * 190 without. State 8 and runState 2 hold the script until the box is closed.
     */
    private static void showSpeech(String speaker, int portraitId, String text) {
        UiAssets.playerWalking = false;
        GameState.lineIndex = 0;
        GameState.linesRevealed = 0;
        GameState.charIndex = 0;
        GameState.pageRevealed = false;
        GameState.speakerName = speaker;
        if (GameState.portraitImage == null && portraitId != -1) {
            if (portraitId == 0) {
                GameState.portraitImage = ImageLoader.loadImage("/head/say0.png");
            } else if (portraitId == 1) {
                GameState.portraitImage = ImageLoader.loadImage("/head/say1.png");
            } else if (portraitId == 2) {
                GameState.portraitImage = ImageLoader.loadImage("/head/say2.png");
            }
        }

        if (GameState.portraitImage == null) {
            GameState.speechLines = ImageLoader.splitText(text, 190);
        } else {
            GameState.speechLines = ImageLoader.splitText(text, 120);
        }

        GameState.gameState = 8;
        ScriptEngine.runState = 2;
    }

    /**
     * Experience is added only to living members. The while loop allows several level-ups from one
     * large gain, each step moving levelStartExp forward by the current getLevelCost. The report
     * always starts with the gain line, so the message is always shown.
     */
    private void gainExp(int amount) {
        String report = "获得" + amount + "经验";
        int i = 0;
        while (i < GameState.party.size()) {
            Actor member = (Actor) GameState.party.elementAt(i);
            if (!member.dying) {
                int role = member.kind;
                int oldLevel = GameState.heroLevels[role];
                GameState.expProgress[role] += amount;
                // Example: with levelStartExp 100 and cost 50, progress 160 passes once.
                // levelStartExp becomes 150, and the next check uses the cost returned for the new
                // level.
                while (GameState.expProgress[role] >= GameState.levelStartExp[role] + GameState.getLevelCost(role)) {
                    GameState.levelStartExp[role] += GameState.getLevelCost(role);
                    this.levelUp(role);
                }

                if (oldLevel < GameState.heroLevels[role]) {
                    report = report + "\n" + member.name + "升级至：" + GameState.heroLevels[role];
                }
            }

            ++i;
        }

        if (!report.equals("")) {
            this.showMessage(report, 0, false);
        }
    }

    /**
     * The teleport writes the target into all 16 trail entries so followers appear on the player.
     * The camera is then reset to 0 and the player stepped right and down from the current
     * position to rebuild the scroll offset. Because reset() has just set mapX and mapY to 0,
     * these loops walk from 0,0 toward the target. The final trail rewrite uses whatever position
     * the stepping left.
     */
    private void walkTo(int x, int y) {
        // Pixel target from tile coordinates; with 20-pixel tiles, tile 5 is pixel 100.
        int targetX = x * UiAssets.map.tileWidth;
        int targetY = y * UiAssets.map.tileHeight;
        int i = 0;
        while (i < 16) {
            UiAssets.trail[i][0] = targetX;
            UiAssets.trail[i][1] = targetY;
            UiAssets.trail[i][2] = UiAssets.player.dirY;
            ++i;
        }

        UiAssets.player.mapX = targetX;
        UiAssets.player.mapY = targetY;
        UiAssets.mapOffsetY = 0;
        UiAssets.mapOffsetX = 0;
        UiAssets.player.reset();
        int stepX = UiAssets.player.mapX;
        // The loop counts with stepX, advanced by moveStep each time, not with the player's
        // position. moveStep must be positive or the loop cannot end.
        while (stepX < x * UiAssets.map.tileWidth) {
            this.stepDirection(2);
            ScriptEngine.pushPosition();
            stepX += UiAssets.player.moveStep;
        }

        int stepY = UiAssets.player.mapY;
        while (stepY < y * UiAssets.map.tileHeight) {
            this.stepDirection(1);
            ScriptEngine.pushPosition();
            stepY += UiAssets.player.moveStep;
        }

        UiAssets.trail[0][0] = UiAssets.player.mapX;
        UiAssets.trail[0][1] = UiAssets.player.mapY;
        UiAssets.trail[0][2] = UiAssets.player.dirY;
        int k = UiAssets.trail.length - 1;
        while (k > 0) {
            UiAssets.trail[k][0] = UiAssets.trail[0][0];
            UiAssets.trail[k][1] = UiAssets.trail[0][1];
            UiAssets.trail[k][2] = UiAssets.trail[0][2];
            --k;
        }

        UiAssets.map.dirty = true;
    }

    /**
     * Direction codes follow parseDirection: 2 right, -2 left, 1 down, -1 up. The view is 240 by
     * 320 with its center at 120,160. Before the player's center reaches that line, the player
     * moves on screen. Past it, the map offset scrolls, and the player moves on screen only when
     * the map is already at its edge.
     */
    public final void stepDirection(int dir) {
        int centerX = UiAssets.player.screenX + (UiAssets.player.hitWidth / 2);
        int centerY = UiAssets.player.screenY + (UiAssets.player.hitHeight / 2);
        boolean pastCenter;
        if (dir == 2) {
            pastCenter = centerX >= 120;
        } else if (dir == -2) {
            pastCenter = centerX <= 120;
        } else if (dir == 1) {
            pastCenter = centerY >= 160;
        } else if (dir == -1) {
            pastCenter = centerY <= 160;
        } else {
            pastCenter = true;
        }

        // once the player passes the middle of the screen, scroll the camera instead of the player
        if (pastCenter) {
            // Offsets are zero or negative: 0 shows the left or top edge, and 240 - pixelWidth or
            // 320 - pixelHeight shows the opposite edge.
            int speed = UiAssets.player.moveStep;
            boolean scrolled;
            switch (dir) {
                case -2: {
                    if (UiAssets.mapOffsetX + speed <= 0) {
                        UiAssets.mapOffsetX += speed;
                        scrolled = true;
                        break;
                    }

                    // A full step left would pass 0, so the offset snaps to exactly 0 instead. It
                    // stays false if already at 0 or if the map is no wider than the screen.
                    if (UiAssets.map.pixelWidth > 240 && UiAssets.mapOffsetX != 0) {
                        UiAssets.mapOffsetX -= UiAssets.mapOffsetX;
                        scrolled = true;
                        break;
                    }

                    scrolled = false;
                    break;
                }
                case -1: {
                    if (UiAssets.mapOffsetY + speed <= 0) {
                        UiAssets.mapOffsetY += speed;
                        scrolled = true;
                        break;
                    }

                    if (UiAssets.map.pixelHeight > 320 && UiAssets.mapOffsetY != 0) {
                        UiAssets.mapOffsetY -= UiAssets.mapOffsetY;
                        scrolled = true;
                        break;
                    }

                    scrolled = false;
                    break;
                }
                case 1: {
                    if (UiAssets.mapOffsetY - speed > 320 - UiAssets.map.pixelHeight) {
                        UiAssets.mapOffsetY -= speed;
                        scrolled = true;
                        break;
                    }

                    if (UiAssets.map.pixelHeight > 320 && 320 - UiAssets.mapOffsetY != UiAssets.map.pixelHeight) {
                        UiAssets.mapOffsetY -= UiAssets.map.pixelHeight - 320 + UiAssets.mapOffsetY;
                        scrolled = true;
                        break;
                    }

                    scrolled = false;
                    break;
                }
                case 2: {
                    if (UiAssets.mapOffsetX - speed > 240 - UiAssets.map.pixelWidth) {
                        UiAssets.mapOffsetX -= speed;
                        scrolled = true;
                        break;
                    }

                    // Snaps to the right edge when a full step would pass it. With pixelWidth 500
                    // the edge is -260, and from -250 with speed 12 the offset drops by 10 to
                    // -260.
                    if (UiAssets.map.pixelWidth > 240 && 240 - UiAssets.mapOffsetX != UiAssets.map.pixelWidth) {
                        UiAssets.mapOffsetX -= UiAssets.map.pixelWidth - 240 + UiAssets.mapOffsetX;
                        scrolled = true;
                        break;
                    }

                    scrolled = false;
                    break;
                }
                default: {
                    // A direction code other than the four scrolls nothing but still counts as
                    // scrolled.
                    scrolled = true;
                    break;
                }
            }

            if (scrolled) {
                UiAssets.player.stepTowards(dir);
                return;
            }

            UiAssets.player.tryMove(dir, 0, 0, 240, 320);
            return;
        }

        UiAssets.player.tryMove(dir, 0, 0, 240, 320);
    }

    /**
     * Shifts every trail entry one slot older and writes the player's x, y and facing into slot 0,
     * so followers can replay the path.
     */
    public static void pushPosition() {
        int i = UiAssets.trail.length - 1;
        while (i > 0) {
            UiAssets.trail[i][0] = UiAssets.trail[i - 1][0];
            UiAssets.trail[i][1] = UiAssets.trail[i - 1][1];
            UiAssets.trail[i][2] = UiAssets.trail[i - 1][2];
            --i;
        }

        UiAssets.trail[0][0] = UiAssets.player.mapX;
        UiAssets.trail[0][1] = UiAssets.player.mapY;
        UiAssets.trail[0][2] = UiAssets.player.dirY;
    }

    /**
     * Like showSpeech, but the speaker must be an actor in npcs, and its kind 0 to 2 chooses the
     * portrait. A mode of 0 or more opens state 8. A negative mode opens state 9 with
     * speechClosable false.
     */
    private void showNpcSpeech(String speaker, String text, int mode) {
        UiAssets.playerWalking = false;
        GameState.lineIndex = 0;
        GameState.linesRevealed = 0;
        GameState.charIndex = 0;
        GameState.pageRevealed = false;
        GameState.speakerName = speaker;
        int npcId = this.findNpcId(speaker);
        Actor npc = this.getNpc(npcId);
        if (GameState.portraitImage == null) {
            if (npc.kind == 0) {
                GameState.portraitImage = ImageLoader.loadImage("/head/say0.png");
            } else if (npc.kind == 1) {
                GameState.portraitImage = ImageLoader.loadImage("/head/say1.png");
            } else if (npc.kind == 2) {
                GameState.portraitImage = ImageLoader.loadImage("/head/say2.png");
            }
        }

        if (GameState.portraitImage == null) {
            GameState.speechLines = ImageLoader.splitText(text, 190);
        } else {
            GameState.speechLines = ImageLoader.splitText(text, 120);
        }

        if (mode >= 0) {
            GameState.gameState = 8;
        } else {
            GameState.speechClosable = false;
            GameState.gameState = 9;
        }

        ScriptEngine.runState = 2;
    }

    public static void showMessage(String text, int duration, boolean modal) {
        // If a message is already up, previousState keeps the state from before it, so stacked
        // messages return there.
        if (GameState.gameState != 10) {
            GameState.previousState = GameState.gameState;
        }

        GameState.messageDuration = duration;
        GameState.messageTime = 0;
        GameState.clearBackground = false;
        GameState.messageLines = ImageLoader.splitText(text, 180);
        // The panel is centered vertically at 17 pixels per line: 3 lines give a top of (320 - 51)
        // / 2 = 134.
        GameState.messagePanel = new ScrollText(GameState.messageLines, 8, (320 - (GameState.messageLines.length * 17)) / 2, GameState.messageLines.length, 1, GameState.screenHeight - 50);
        GameState.messagePanel.showCursor = false;
        GameState.messagePanel.clipText = false;
        ScrollText.activeMenu = GameState.messagePanel;
        GameState.messagePanel.centerHorizontally();
        GameState.messagePanel.reset();
        GameState.gameState = 10;
        ScriptEngine.runState = 2;
    }

    /**
     * Builds an actor with the next npcCounter id, places it at tile times tile size plus the
     * pixel offset, and adds it to npcs and, when inParty is set, to the party. runState is 2
     * during the build and 1 when it returns.
     */
    private Actor spawnNpc(int roleId, int direction, int tileX, int tileY, boolean inParty, boolean talkable, String label, int offsetX, int offsetY, boolean interactive) {
        ++GameState.npcCounter;
        ScriptEngine.runState = 2;
        Actor a = new Actor(roleId, GameState.npcCounter);
        a.applyDirection(direction);
        a.alive = true;
        a.inParty = inParty;
        a.talkable = talkable;
        a.label = label;
        a.mapX = (tileX * UiAssets.map.tileWidth) + offsetX;
        a.mapY = (tileY * UiAssets.map.tileHeight) + offsetY;
        // If a spawned NPC overlaps any corner of the player's saved box, it is nudged one tile
        // down. If it is blocked there, it moves one tile up from its original spot, and while it
        // is still blocked, one tile right, then one tile left of its original column.
        if (GameState.loadFromSave && (a.contains(GameState.lastX + UiAssets.player.hitX, GameState.lastY + UiAssets.player.hitY) || a.contains(GameState.lastX + UiAssets.player.hitX, (GameState.lastY + UiAssets.player.hitY) + UiAssets.player.hitHeight) || a.contains(GameState.lastX + UiAssets.player.hitX + UiAssets.player.hitWidth, (GameState.lastY + UiAssets.player.hitY) + UiAssets.player.hitHeight) || a.contains(GameState.lastX + UiAssets.player.hitX + UiAssets.player.hitWidth, GameState.lastY + UiAssets.player.hitY))) {
            a.mapY += UiAssets.map.tileHeight;
            if (!this.checkMovable(a)) {
                a.mapY -= UiAssets.map.tileHeight << 1;
            }

            if (!this.checkMovable(a)) {
                a.mapX += UiAssets.map.tileWidth;
            }

            if (!this.checkMovable(a)) {
                a.mapX -= UiAssets.map.tileWidth << 1;
            }
        }

        // R1–R3 track companions: 0 absent, 1 joined but not yet placed, 2 present. Spawning marks
        // 1, restoreMap and setPartyMember promote to 2, and enterMap respawns those at 2.
        if (inParty) {
            if (roleId == 1) {
                if (ScriptEngine.getVar("R1") == 0) {
                    ScriptEngine.setVar("R1", 1);
                }
            } else if (roleId == 2) {
                if (ScriptEngine.getVar("R2") == 0) {
                    ScriptEngine.setVar("R2", 1);
                }
            } else if (roleId == 3 && ScriptEngine.getVar("R3") == 0) {
                ScriptEngine.setVar("R3", 1);
            }
        }

        // Faces the actor again after any nudging.
        a.applyDirection(direction);
        ScriptEngine.npcs.addElement(a);
        if (a.inParty) {
            GameState.party.addElement(a);
        }

        ScriptEngine.runState = 1;
        return a;
    }

    /**
     * Sets state 11 with input locked and the player stopped; runState 2 holds the script until
     * the scroll is done.
     */
    private static void scrollCamera(int distanceX, int distanceY, int step) {
        UiAssets.playerWalking = false;
        GameState.inputLocked = true;
        GameState.offsetX = distanceX;
        GameState.offsetY = distanceY;
        GameState.scrollStep = step;
        GameState.gameState = 11;
        ScriptEngine.runState = 2;
    }

    /**
     * State 16 and nextScene start the load; the loading images are freed again by restoreMap.
     */
    private static void loadScene(String scene) {
        GameState.gameState = 16;
        GameState.inputLocked = false;
        if (UiAssets.player != null) {
            UiAssets.player.moveTarget = -1;
        }

        GameState.nextScene = scene;
        GameState.pageIndex = 0;
        GameState.loadingImage = ImageLoader.loadImage("/menu/loading.png");
        GameState.loadingBarImage = ImageLoader.loadImage("/menu/loading_block.png");
    }

    private static void restoreMap() {
        // After loading a save, restores camera, player position and facing, and marks party
        // members with no hp as dying. The flag is cleared so this happens only once.
        if (GameState.loadFromSave) {
            GameState.loadFromSave = false;
            UiAssets.mapOffsetX = GameState.startX;
            UiAssets.mapOffsetY = GameState.startY;
            UiAssets.player.mapX = GameState.lastX;
            UiAssets.player.mapY = GameState.lastY;
            UiAssets.player.screenX = GameState.lastScreenX;
            UiAssets.player.screenY = GameState.lastScreenY;
            UiAssets.player.dirY = GameState.lastDirection;
            int i = 0;
            while (i < GameState.party.size()) {
                Actor member = (Actor) GameState.party.elementAt(i);
                if (GameState.curLife[member.kind] <= 0) {
                    member.dying = true;
                }

                ++i;
            }
        }

        GameState.loadingImage = null;
        GameState.loadingBarImage = null;
        if (ScriptEngine.getVar("R1") == 1) {
            ScriptEngine.setVar("R1", 2);
        }

        if (ScriptEngine.getVar("R2") == 1) {
            ScriptEngine.setVar("R2", 2);
        }

        if (ScriptEngine.getVar("R3") == 1) {
            ScriptEngine.setVar("R3", 2);
        }

        // State 18 with assetsReady reset to 0.
        GameState.gameState = 18;
        GameState.assetsReady = 0;
    }

    /**
     * Loading the pack already in use only updates mapName. A new path clears all actors and the
     * image cache before the new pack is opened, then sets runState to 1.
     */
    private static boolean loadMap(String packPath) {
        GameState.mapName = packPath;
        if (GameState.currentPakPath.compareTo(packPath) == 0) {
            return true;
        }

        ScriptEngine.resetWorld();
        GameState.mapPack = null;
        System.gc();
        GameState.currentPakPath = packPath;
        GameState.mapPack = new PackFile(packPath);
        ScriptEngine.runState = 1;
        return true;
    }

    /**
     * lastSkillIndex holds the index of the last filled slot, with -1 meaning none (see
     * initFighter). A full array silently drops the new skill, but the announcement is still shown.
     */
    private void learnSkill(byte role, byte skill, boolean announce) {
        int slot = GameState.lastSkillIndex[role];
        ++slot;
        if (slot < GameState.skillIds[role].length) {
            GameState.skillIds[role][slot] = skill;
            ++GameState.lastSkillIndex[role];
        }

        if (announce) {
            this.showMessage(GameState.sprNames[role] + "领悟了" + "[" + GameState.skillNames[skill] + "]。", 500, false);
        }
    }

    public final void addItem(int id, boolean announce) {
        // Ids outside baseCounts are ignored without any message. Counts stop at 99, but the
        // announcement still shows when the item was not added.
        if (id >= 0) {
            if (id < GameState.baseCounts.length) {
                if (GameState.baseCounts[id] < 99) {
                    ++GameState.baseCounts[id];
                }

                if (!announce) {
                    return;
                }

                this.showMessage("得到：" + GameState.armNames[id], 2000, false);
            }
        }
    }

    /**
     * Item ids come from fields 4 onward. Affordability is checked on the counts copy, so
     * repeated ids are counted correctly: needing item 5 twice with one in stock fails. Real
     * counts change only on success, and the result flag is stored in varName.
     */
    private void consumeItems(String varName, int rewardId, int count, String line) {
        int[] ids = new int[count];
        boolean afford = true;
        for (int i = 0; i < count; ++i) {
            ids[i] = this.getIntArg(line, (i + 4));
        }
        GameState.resetCounts();
        for (int i = 0; i < count; ++i) {
            --GameState.counts[ids[i]];
            if (GameState.counts[ids[i]] < 0) {
                afford = false;
            }
        }
        if (afford) {
            this.addItem(rewardId, false);
            for (int i = 0; i < count; ++i) {
                --GameState.baseCounts[ids[i]];
            }
            ScriptEngine.setVar(varName, 1);
        } else {
            ScriptEngine.setVar(varName, 0);
        }
    }

    /**
     * Counts never go below zero, so removing a missing item has no effect.
     */
    private static void removeItem(int id) {
        --GameState.baseCounts[id];
        if (GameState.baseCounts[id] < 0) {
            GameState.baseCounts[id] = 0;
        }
    }

    /**
     * A count of zero or less adds no levels.
     */
    private void levelUpTimes(int role, int times) {
        int i = 0;
        while (i < times) {
            this.levelUp(role);
            ++i;
        }
    }

    /**
     * Sets the role to level 1, with no experience and base stats from getBaseStat. The role's
     * skillIds array must hold at least 20 slots. lastSkillIndex -1 marks an empty skill list.
     */
    private static void initFighter(int role) {
        GameState.expProgress[role] = 0L;
        GameState.levelStartExp[role] = 0L;
        GameState.lastLevelCost[role] = 0L;
        GameState.heroLevels[role] = 1;
        GameState.curLife[role] = GameState.getBaseStat(role, 2);
        GameState.heroMaxHp[role] = GameState.curLife[role];
        GameState.curMana[role] = GameState.getBaseStat(role, 3);
        GameState.heroMaxMp[role] = GameState.curMana[role];
        GameState.currentSpeed[role] = GameState.getBaseStat(role, 4);
        GameState.levelValues[role] = GameState.getBaseStat(role, 5);
        GameState.attack[role] = GameState.getBaseStat(role, 7);
        GameState.currentDefense[role] = GameState.getBaseStat(role, 8);
        int i = 0;
        while (i < 20) {
            GameState.skillIds[role][i] = -1;
            ++i;
        }

        GameState.lastSkillIndex[role] = -1;
        GameState.speedBuff[role] = 0;
        GameState.defenseBuff[role] = 0;
        GameState.attackBuff[role] = 0;
    }

    /**
     * Equipment bonuses are removed before percentage growth and re-added after, so gear is not
     * multiplied. Example: with base heroMaxHp 200 plus +50 gear, the result is 200*108/100 = 216
     * and then 266, not 270. Roles outside 0–3 get growth 0, which zeroes those stats. The
     * "level" variable always mirrors role 0.
     */
    public final void levelUp(int role) {
        // The cost is recorded before the level rises, so lastLevelCost is the cost of the level
        // just passed.
        GameState.lastLevelCost[role] = GameState.getLevelCost(role);
        ++GameState.heroLevels[role];
        ScriptEngine.setVar("level", GameState.heroLevels[0]);
        switch (role) {
            case 0: {
                break;
            }
            case 1: {
                int skill = -1;
                // Role 1 learns skills 6 to 9 and role 2 skills 10 to 13 on reaching levels 4, 9,
                // 14 and 20, announced with a message.
                if (GameState.heroLevels[role] == 4) {
                    skill = 6;
                } else if (GameState.heroLevels[role] == 9) {
                    skill = 7;
                } else if (GameState.heroLevels[role] == 14) {
                    skill = 8;
                } else if (GameState.heroLevels[role] == 20) {
                    skill = 9;
                }

                if (skill >= 0) {
                    this.learnSkill(((byte) role), ((byte) skill), true);
                }

                break;
            }
            case 2: {
                int skill = -1;
                if (GameState.heroLevels[role] == 4) {
                    skill = 10;
                } else if (GameState.heroLevels[role] == 9) {
                    skill = 11;
                } else if (GameState.heroLevels[role] == 14) {
                    skill = 12;
                } else if (GameState.heroLevels[role] == 20) {
                    skill = 13;
                }

                if (skill >= 0) {
                    this.learnSkill(((byte) role), ((byte) skill), true);
                }
            }
        }

        // growth in percent for max hp, max mp, attack and defense
        int[] growth = new int[4];
        switch (role) {
            case 0: 
            case 1: 
            case 2: 
            case 3: {
                growth[0] = 108;
                growth[1] = 108;
                growth[2] = 110;
                growth[3] = 108;
            }
        }

        int slot = 0;
        while (slot < 4) {
            GameState.applyItemEffect(role, GameState.equipmentSlots[role][slot], -1);
            ++slot;
        }

        GameState.heroMaxHp[role] = (GameState.heroMaxHp[role] * growth[0]) / 100;
        GameState.heroMaxMp[role] = (GameState.heroMaxMp[role] * growth[1]) / 100;
        GameState.attack[role] = (GameState.attack[role] * growth[2]) / 100;
        GameState.currentDefense[role] = (GameState.currentDefense[role] * growth[3]) / 100;
        int slot2 = 0;
        while (slot2 < 4) {
            GameState.applyItemEffect(role, GameState.equipmentSlots[role][slot2], 1);
            ++slot2;
        }

        // Only the first party member of this role is checked. hp is refilled unless that member
        // is dying, while mana is refilled even for roles not in the party.
        int i = 0;
        while (i < GameState.party.size()) {
            if (((Actor) GameState.party.elementAt(i)).kind != role) {
                ++i;
                continue;
            }

            if (!(((Actor) GameState.party.elementAt(i)).dying)) {
                GameState.curLife[role] = GameState.heroMaxHp[role];
                GameState.battleHp[role] = GameState.heroMaxHp[role];
            }

            break;
        }

        GameState.curMana[role] = GameState.heroMaxMp[role];
    }

    private void removeNpc(int id) {
        // An unknown id does nothing past clearing touchedNpcId. Otherwise the actor's image and
        // animation are released before it leaves npcs.
        GameState.touchedNpcId = -1;
        int index = ScriptEngine.indexOfNpc(id);
        if (index < 0) {
            return;
        }

        GameState.releaseImage(((Actor) ScriptEngine.npcs.elementAt(index)).imageId);
        ((Actor) ScriptEngine.npcs.elementAt(index)).animation.release();
        ((Actor) ScriptEngine.npcs.elementAt(index)).animation = null;
        ScriptEngine.npcs.removeElementAt(index);
    }

    private void setNpcMoving(int index, int direction, int tiles, boolean blocking) {
        ScriptEngine.npcMoves[index].stopped = blocking;
        ScriptEngine.npcMoves[index].moveKey = direction;
        ScriptEngine.npcMoves[index].stepCount = 0;
        int speed = this.getNpc(ScriptEngine.npcMoves[index].npcId).moveStep;
        // Only non-player actors are turned here; the player's facing is left as it is.
        if (ScriptEngine.npcMoves[index].npcId != 0) {
            this.getNpc(ScriptEngine.npcMoves[index].npcId).dirY = ((byte) direction);
        }

        // stepLimit is the number of per-frame moves for the distance, minus one. With 20-pixel
        // tiles, speed 4 and 3 tiles, that is 3*5-1 = 14. The NPC's speed must divide the tile
        // width and be non-zero.
        ScriptEngine.npcMoves[index].stepLimit = (tiles * (UiAssets.map.tileWidth / speed)) - 1;
        GameState.scriptedMoving = true;
        ScriptEngine.runState = 2;
    }

    /**
     * This joins or leaves a companion by role id. On join, if the last party
     * member has a higher role id, the new member is inserted before it; only the last slot is
     * compared.
     */
    private void setPartyMember(int roleId, boolean join) {
        if (join) {
            int index = ScriptEngine.findNpcIndex(roleId, 1);
            if (index < 0) {
                return;
            }

            Actor member = (Actor) ScriptEngine.npcs.elementAt(index);
            member.inParty = true;
            int size = GameState.party.size();
            // When the party holds only the player, the new member is simply appended.
            if (size > 1) {
                // keep party members ordered by role id
                if (((Actor) GameState.party.elementAt(size - 1)).kind > member.kind) {
                    Actor last = (Actor) GameState.party.elementAt(size - 1);
                    GameState.party.removeElementAt(size - 1);
                    GameState.party.addElement(member);
                    GameState.party.addElement(last);
                } else {
                    GameState.party.addElement((Actor) ScriptEngine.npcs.elementAt(index));
                }
            } else {
                GameState.party.addElement((Actor) ScriptEngine.npcs.elementAt(index));
            }

            if (roleId == 1) {
                ScriptEngine.setVar("R1", 2);
            } else if (roleId == 2) {
                ScriptEngine.setVar("R2", 2);
            } else if (roleId == 3) {
                ScriptEngine.setVar("R3", 2);
            }
        } else {
            // partyIndex refers to the party list and index to npcs; both match the first actor
            // whose kind equals roleId.
            int partyIndex = ScriptEngine.findNpcIndex(roleId, 0);
            if (partyIndex < 0) {
                return;
            }

            GameState.party.removeElementAt(partyIndex);
            int index = ScriptEngine.findNpcIndex(roleId, 1);
            ((Actor) ScriptEngine.npcs.elementAt(index)).inParty = false;
            ((Actor) ScriptEngine.npcs.elementAt(index)).talkable = false;
            if (roleId == 1) {
                ScriptEngine.setVar("R1", 0);
            } else if (roleId == 2) {
                ScriptEngine.setVar("R2", 0);
            } else {
                // For roles other than 1 to 3, no companion variable is cleared.
                if (roleId != 3) {
                    return;
                }

                ScriptEngine.setVar("R3", 0);
            }
        }
    }

    /**
     * Hiding clears every effect image and sets effectCount back to 0. Showing writes at
     * effectCount, so the arrays bound how many effects can be active. Coordinates given in tiles
     * are multiplied by 20.
     */
    private static void addEffect(boolean show, String imageName, int x, int y, int transform, int shiftDirection, boolean inPixels) {
        if (!show) {
            int i = 0;
            while (i < GameState.effectImages.length) {
                GameState.effectImages[i] = null;
                ++i;
            }

            GameState.effectCount = 0;
            return;
        }

        GameState.effectTransforms[GameState.effectCount] = transform;
        GameState.effectDirs[GameState.effectCount] = shiftDirection;
        if (GameState.mapPack.hasResource(imageName)) {
            GameState.effectImages[GameState.effectCount] = GameState.mapPack.getImage(imageName);
        } else {
            GameState.effectImages[GameState.effectCount] = ImageLoader.loadImage(imageName);
        }
        GameState.effectX[GameState.effectCount] = (!inPixels ? x * 20 : x);
        GameState.effectY[GameState.effectCount] = (!inPixels ? y * 20 : y);
        ++GameState.effectCount;
    }

    /**
     * Switches to battle state 24 and clears lines, which ends the running script. Only the first
     * monster slot is written.
     */
    public static void enterBattle(int enemyId) {
        GameState.gameState = 24;
        CondorHeroMidlet.gameData.changeState(24);
        GameState.battleTurn = 0;
        GameState.battleOver = false;
        GameState.sceneMode = -1;
        GameState.stepsSinceEncounter = 0;
        ScriptEngine.runState = 0;
        ScriptEngine.lines.removeAllElements();
        GameState.monsterIds[0] = enemyId;
    }

    /**
     * Like enterBattle, but replaces the whole monster id array with the given one.
     */
    private static void enterBattleWith(int[] enemyIds) {
        GameState.gameState = 24;
        CondorHeroMidlet.gameData.changeState(24);
        GameState.battleTurn = 0;
        GameState.battleOver = false;
        GameState.sceneMode = -1;
        GameState.stepsSinceEncounter = 0;
        ScriptEngine.runState = 0;
        ScriptEngine.lines.removeAllElements();
        GameState.monsterIds = enemyIds;
    }

    /**
     * Only moves lastSkillIndex back; the old id stays in the array until the next learnSkill
     * writes over it.
     */
    private static void removeSkill(byte role) {
        --GameState.lastSkillIndex[role];
    }

    private static void showScrollingText(String text) {
        GameState.inputLocked = true;
        // Passes the text to gameData with mode 3, locks input and holds the script with runState
        // 2.
        CondorHeroMidlet.gameData.showMessage(text, 3);
        ScriptEngine.runState = 2;
    }

    private static void setAutoMode(boolean enabled) {
        GameState.autoPlay = enabled;
    }

    private static void setLocked(boolean locked) {
        GameState.fastMode = locked;
    }

    private static void setDialogVisible(boolean visible) {
        GameState.busy = visible;
        // Hiding also drops DialogBox.current.
        if (!visible) {
            DialogBox.current = null;
        }
    }

    /**
     * index is a position in npcs. Input locks and runState 2 holds the script while the action
     * plays.
     */
    private static void playNpcAction(int index, int actionId) {
        GameState.inputLocked = true;
        ScriptEngine.runState = 2;
        ((Actor) ScriptEngine.npcs.elementAt(index)).playingAction = true;
        ((Actor) ScriptEngine.npcs.elementAt(index)).actionAnim = actionId;
    }

    /**
     * This checks the actor one step ahead in its facing direction. The sign handling here is
     * opposite to parseDirection: -1 adds moveStep to y, and -2 adds it to x. The map bounds are
     * checked first, then nine points of the collision box against tiles, then overlap with
     * visible NPCs. For the player (id 0), facingTile records the last tile tested, so callers can
     * learn which tile blocked.
     */
    public final boolean checkMovable(Actor actor) {
        if (actor.id == 0) {
            GameState.facingTile = -1;
        }

        GameState.hitWall = false;
        int boxLeft = actor.mapX + actor.hitX;
        int boxTop = actor.mapY + actor.hitY;
        int nextX = actor.mapX;
        int nextY = actor.mapY;
        switch (actor.dirY) {
            case -2: {
                boxLeft += actor.moveStep;
                nextX += actor.moveStep;
                break;
            }
            case -1: {
                boxTop += actor.moveStep;
                nextY += actor.moveStep;
                break;
            }
            case 1: {
                boxTop -= actor.moveStep;
                nextY -= actor.moveStep;
                break;
            }
            case 2: {
                boxLeft -= actor.moveStep;
                nextX -= actor.moveStep;
                break;
            }
            default: {
                break;
            }
        }

        if (nextX < 0 || nextY < 0 || nextX + actor.hitWidth >= UiAssets.map.pixelWidth || nextY + actor.hitHeight >= UiAssets.map.pixelHeight) {
            if (actor.id == 0) {
                GameState.touchedNpcId = -1;
            }

            return false;
        }

        int tile = ScriptEngine.getTileIndex(boxLeft + (actor.hitWidth / 2), boxTop);
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft + (actor.hitWidth / 2), boxTop + actor.hitHeight);
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft, boxTop + (actor.hitHeight / 2));
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft + actor.hitWidth, boxTop + (actor.hitHeight / 2));
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft, boxTop);
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft + actor.hitWidth, boxTop);
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft + actor.hitWidth, boxTop + actor.hitHeight);
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft, boxTop + actor.hitHeight);
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        tile = ScriptEngine.getTileIndex(boxLeft + (actor.hitWidth / 2), boxTop + (actor.hitHeight / 2));
        if (actor.id == 0) {
            GameState.facingTile = tile;
        }

        if (!UiAssets.map.isPassableAt(tile)) {
            GameState.hitWall = true;
            return false;
        }

        boolean free = true;
        int i = 0;
        while (i < ScriptEngine.npcs.size()) {
            Actor other = (Actor) ScriptEngine.npcs.elementAt(i);
            // Skipped: party members other than index 0, actors of kind 115, the actor itself and
            // actors off screen.
            if ((other.inParty && i > 0) || (other.kind == 115) || other.equals(actor) || !ScriptEngine.isOnScreen((Actor) ScriptEngine.npcs.elementAt(i))) {
                ++i;
                continue;
            }

            if (other.contains(boxLeft, boxTop)) {
                free = false;
            } else if (other.contains(boxLeft + actor.hitWidth, boxTop)) {
                free = false;
            } else if (other.contains(boxLeft, boxTop + actor.hitHeight)) {
                free = false;
            } else if (other.contains(boxLeft + actor.hitWidth, boxTop + actor.hitHeight)) {
                free = false;
            } else if (other.contains(boxLeft + (actor.hitWidth / 2), boxTop + (actor.hitHeight / 2))) {
                free = false;
            }

            if (!free) {
                if (actor.equals(UiAssets.player)) {
                    // the player bumped into an npc: start its talk script if it has one
                    GameState.touchedNpcId = other.id;
                    if (this.getNpc(GameState.touchedNpcId) != null && ScriptEngine.runState == 0 && GameState.battleMenu == null && this.getNpc(GameState.touchedNpcId).talkable) {
                        this.getNpc(GameState.touchedNpcId).setDirectionKey(UiAssets.player.dirY);
                        if (UiAssets.player.actionKey > 0) {
                            ScriptEngine.loadScript(GameState.mapPack, this.getNpc(GameState.touchedNpcId).label);
                        }

                        ScriptEngine.runState = 1;
                    }
                }

                // Set for any blocked actor, not only the player.
                GameState.blockedByNpc = true;
                return false;
            }

            ++i;
        }

        return true;
    }

    /**
     * Row-major tile index. With 30 columns and 20-pixel tiles, point 45,65 is row 3, column 2, so
     * 30*3+2 = 92.
     */
    public static int getTileIndex(int x, int y) {
        return (UiAssets.map.cols * (y / UiAssets.map.tileHeight)) + (x / UiAssets.map.tileWidth);
    }

    public static boolean isOnScreen(Actor a) {
        // Offsets are zero or negative, so their absolute values give the camera's left and top.
        // The test is box overlap with the 240 by 320 view.
        if (a.mapX + a.hitWidth > Math.abs(UiAssets.mapOffsetX) && (a.mapY + a.hitHeight > Math.abs(UiAssets.mapOffsetY)) && (a.mapX < Math.abs(UiAssets.mapOffsetX) + 240) && (a.mapY < Math.abs(UiAssets.mapOffsetY) + 320)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the id of the first actor with this name, or -1. The name must not be null, since
     * equals is called on it.
     */
    private static int findNpcId(String name) {
        int i = 0;
        while (i < ScriptEngine.npcs.size()) {
            if (name.equals(((Actor) ScriptEngine.npcs.elementAt(i)).name)) {
                return ((Actor) ScriptEngine.npcs.elementAt(i)).id;
            }

            ++i;
        }

        return -1;
    }

    /**
     * Returns null both for an unknown id and when the lookup throws, so callers must check for
     * null.
     */
    public final Actor getNpc(int id) {
        try {
            int index = ScriptEngine.indexOfNpc(id);
            if (index < 0) {
                return null;
            }

            return ((Actor) ScriptEngine.npcs.elementAt(index));
        } catch (Exception e) {
            System.out.println("查找NPC的ID出错。id号为：" + id);
            return null;
        }
    }

    private static int indexOfNpc(int id) {
        int i = 0;
        while (i < ScriptEngine.npcs.size()) {
            if (((Actor) ScriptEngine.npcs.elementAt(i)).id == id) {
                return i;
            }

            ++i;
        }

        return -1;
    }

    /**
     * source 0 searches the party, any other value searches npcs. The index returned is in the
     * list that was searched.
     */
    private static int findNpcIndex(int roleId, int source) {
        Vector list = ScriptEngine.npcs;
        if (source == 0) {
            list = GameState.party;
        }

        int i = 0;
        while (i < list.size()) {
            if (roleId == ((Actor) list.elementAt(i)).kind) {
                return i;
            }

            ++i;
        }

        return -1;
    }

    /**
     * A condition holding both "&&" and "||" is split at the first "||" and each half is
     * evaluated again, so "&&" binds tighter. Operators found at index 0 are ignored, so the whole
     * string goes to compareCondition.
     */
    private boolean evalCondition(String condition) {
        // Example: "a=1&&b=2||c=3" splits at "||". The left half "a=1&&b=2" is evaluated again as
        // an "&&" pair, so the whole is true when both a and b match or when c is 3.
        int andAt = condition.indexOf("&&");
        int orAt = condition.indexOf("||");
        String left = "";
        String right = "";
        if (andAt > 0) {
            left = condition.substring(0, andAt).trim();
            right = condition.substring(andAt + 2, condition.length()).trim();
        }

        if (orAt > 0) {
            left = condition.substring(0, orAt).trim();
            right = condition.substring(orAt + 2, condition.length()).trim();
        }

        if (andAt > 0 && orAt < 0) {
            if (!(this.compareCondition(left))) {
                return false;
            }

            if (this.compareCondition(right)) {
                return true;
            }

            return false;
        }

        if (orAt > 0) {
            if (!(this.evalCondition(left))) {
                if (!(this.evalCondition(right))) {
                    return false;
                }

                return true;
            }

            return true;
        }

        return this.compareCondition(condition);
    }

    // operators: ']' means >= and '[' means <=
    private static boolean compareCondition(String condition) {
        // Operators are single characters and are tried in this order. "!" means not equal and is
        // written "a!1".
        String[] operators = new String[]{"<", "=", ">", "!", "]", "["};
        int op = 0;
        int opAt = 0;
        int i = 0;
        while (i < operators.length) {
            opAt = condition.indexOf(operators[i]);
            if (opAt >= 0) {
                op = i;
                break;
            }

            ++i;
        }

        if (opAt < 0) {
            return false;
        }

        // The left side is read as a variable, and an unknown name reads as 0. Neither side is
        // trimmed, so conditions are written without spaces.
        int left = ScriptEngine.getVar(condition.substring(0, opAt));
        int right = ScriptEngine.getVar(condition.substring(opAt + 1, condition.length()));
        // The right side is a variable, or a number when the variable reads 0. With money 150,
        // "money]100" compares 150 >= 100 and is true.
        if (ScriptEngine.getVar(condition.substring(opAt + 1, condition.length())) == 0) {
            right = ScriptEngine.parseIntSafe(condition.substring(opAt + 1, condition.length()));
        }

        switch (op) {
            case 0: {
                return left < right;
            }
            case 1: {
                return left == right;
            }
            case 2: {
                return left > right;
            }
            case 3: {
                return left != right;
            }
            case 4: {
                return left >= right;
            }
            case 5: {
                return left <= right;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Lowercase single letters only; any other text gives 0, which matches none of the four
     * direction cases in stepDirection or checkMovable.
     */
    private static int parseDirection(String text) {
        int direction = 0;
        if (text.compareTo("u") == 0) {
            direction = -1;
        } else if (text.compareTo("r") == 0) {
            direction = 2;
        } else if (text.compareTo("l") == 0) {
            direction = -2;
        } else if (text.compareTo("d") == 0) {
            direction = 1;
        }

        return direction;
    }

    private boolean enterMap(String mapFile, String mapTitle) {
        // Clears actors, effects, held keys, scripted movement and encounters, then builds the new
        // TileMap.
        ScriptEngine.runState = 2;
        UiAssets.mapOffsetY = 0;
        UiAssets.mapOffsetX = 0;
        int i = 0;
        while (i < GameState.effectImages.length) {
            GameState.effectImages[i] = null;
            ++i;
        }

        GameState.battleLoaded = true;
        ScriptEngine.resetWorld();
        GameState.keyUpHeld = false;
        GameState.keyDownHeld = false;
        GameState.keyLeftHeld = false;
        GameState.keyRightHeld = false;
        GameState.scriptedMoving = false;
        GameState.encountersEnabled = false;
        GameState.encountersActive = false;
        UiAssets.mapOffsetY = 0;
        UiAssets.mapOffsetX = 0;
        GameState.stepsSinceEncounter = 0;
        TileMap.bufferPending = true;
        UiAssets.playerWalking = false;
        ScriptEngine.setVar("money", GameState.money);
        System.gc();
        GameState.mapScriptName = ScriptEngine.scriptName;
        GameState.npcCounter = 0;
        UiAssets.player.reset();
        // The player goes in first, so it is index 0 in both npcs and the party.
        ScriptEngine.npcs.addElement(UiAssets.player);
        GameState.party.addElement(UiAssets.player);
        UiAssets.map = null;
        UiAssets.map = new TileMap(GameState.mapPack, mapFile, 240, 320, true);
        GameState.mapTitle = mapTitle;
        GameState.effectCount = 0;
        ScriptEngine.runState = 1;
        // Companions whose variable is 2 are spawned on the player's tile, facing direction 1, in
        // party and talkable.
        if (ScriptEngine.getVar("R1") == 2) {
            this.spawnNpc(1, 1, UiAssets.player.mapX / UiAssets.map.tileWidth, UiAssets.player.mapY / UiAssets.map.tileHeight, true, true, null, 0, 0, false);
        }
        if (ScriptEngine.getVar("R2") == 2) {
            this.spawnNpc(2, 1, UiAssets.player.mapX / UiAssets.map.tileWidth, UiAssets.player.mapY / UiAssets.map.tileHeight, true, true, null, 0, 0, false);
        }
        if (ScriptEngine.getVar("R3") == 2) {
            this.spawnNpc(3, 1, UiAssets.player.mapX / UiAssets.map.tileWidth, UiAssets.player.mapY / UiAssets.map.tileHeight, true, true, null, 0, 0, false);
        }
        return true;
    }

    public static void resetWorld() {
        // Replaces npcs with a new Vector and allocates a fresh image cache of imageCacheSize
        // entries.
        ScriptEngine.npcs.removeAllElements();
        ScriptEngine.npcs = new Vector();
        GameState.party.removeAllElements();
        GameState.imageCacheNames = null;
        GameState.imageCache = null;
        System.gc();
        GameState.imageCacheNames = new String[GameState.imageCacheSize];
        GameState.imageCache = new Image[GameState.imageCacheSize];
        GameState.imageCount = 0;
    }

    /**
     * Returns field index (1-based) of the text after the opcode character. A comma is added so
     * the last field ends like the others. An empty body, a field past the end or any exception
     * gives null.
     */
    public final String getArg(String line, int index) {
        try {
            String body = line.substring(1, line.length()).trim();
            if (body.length() <= 0) {
                return null;
            }

            return ScriptEngine.splitField(body + ",", index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * True only for a case-insensitive "true". A missing field makes toLowerCase throw, which is
     * caught and read as false.
     */
    private boolean getBoolArg(String line, int index) {
        try {
            if (this.getArg(line, index).toLowerCase().compareTo("true") == 0) {
                return true;
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A field naming a variable returns its value; otherwise the field is parsed. A missing field
     * or any error gives 0.
     */
    public final int getIntArg(String line, int index) {
        try {
            String arg = this.getArg(line, index).trim();
            if (ScriptEngine.findVarIndex(arg) >= 0) {
                return ScriptEngine.getVar(arg);
            }

            return ScriptEngine.parseIntSafe(this.getArg(line, index));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The name must be in varNames; an unknown name gives index -1 and throws.
     */
    public static void setVar(String name, int value) {
        ScriptEngine.varValues[ScriptEngine.findVarIndex(name)] = value;
    }

    /**
     * Returns the field at a 1-based index. For "a,b,," index 2: the first pass ends at 1, the
     * second starts at 2 and ends at 3, giving "b". Index 3 starts at 4, which is the length, so
     * null is returned.
     */
    private static String splitField(String text, int index, String separator) {
        if (index <= 0) {
            return null;
        }

        int start = 0;
        int end = 0;
        int i = 0;
        while (i < index) {
            if (i == 0) {
                start = end;
            } else {
                start = end + separator.length();
            }

            if (start >= text.length()) {
                return null;
            }

            end = text.indexOf(separator, start);
            ++i;
        }

        if (end == -1) {
            return text.substring(start);
        }

        return text.substring(start, end);
    }

    /**
     * Counts commas plus one. An empty string still counts as one field.
     */
    private static int countFields(String text) {
        int count = 1;
        int at = text.indexOf(",", 0);
        while (at >= 0) {
            ++count;
            at = text.indexOf(",", at + 1);
        }

        return count;
    }

    /**
     * Text that is not a number, including null, gives 0.
     */
    private static int parseIntSafe(String text) {
        try {
            return Integer.valueOf(text).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns -1 for an unknown name. getVar instead returns 0 for an unknown name.
     */
    private static int findVarIndex(String name) {
        String key = name.toLowerCase();
        int i = 0;
        while (i < ScriptEngine.varCount) {
            if (ScriptEngine.varNames[i].compareTo(key) == 0) {
                return i;
            }

            ++i;
        }

        return -1;
    }

    public static int getVar(String name) {
        String key = name.toLowerCase();
        int i = 0;
        while (i < ScriptEngine.varCount) {
            if (ScriptEngine.varNames[i].compareTo(key) == 0) {
                return ScriptEngine.varValues[i];
            }

            ++i;
        }

        return 0;
    }
}
