/*
 * Runs an in-game shop. pressKey loads a script of item indices. The player moves a cursor over
 * them, and picking an entry shows an already-bought note, hands off to the pay canvas, or offers
 * to equip a gear set. handleKeys reads input once per tick, setState enters a state with its side
 * effects, and render draws whatever the byte state currently is. A successful SMS send ends in
 * executeAction, which grants the item, marks cooldowns and saves. The payload text used when
 * sending is filled only by loadConfig, and only when the config's SMS flag is set.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class PurchaseMenu
{
    // A negative entry marks an item that has already been bought
    public static byte[] cooldowns = new byte[10];
    public static final byte[] cmds = {
            2, 6, 7, 1
    };
    public static final byte[] keyTwo = {
        2
    };
    public static final byte[] keySix = {
        6
    };
    public static final byte[] keySeven = {
        7
    };
    public static final byte[] keyThree = {
        3
    };
    public static final byte[] keyOne = {
        1
    };
    private static PurchaseMenu instance;
    public static boolean sending = false;
    /**
     * Indexed by the item index held in script; itemDescriptions, productCodes and itemLevels are
     * read with the same index in setState.
     */
    private static final String[] itemNames = {
            "开启关卡", "双倍经验", "金钱礼包", "复活送丹药", "连升十级", "弑魂套装",
            "骨灵冷火", "帝品丹方", "武器3", "武器4"
    };
    private static final String[] itemDescriptions = {
            "一代炎帝萧炎与云岚宗又会有怎样的命运纠葛？开启所有内容，书写异界斗气巅峰神话。",
            "双倍的战斗经验，双倍的斩杀快感。",
            "金钱大礼包买3万送2万，加量不加价，送您走向九品炼药师的巅峰之路。",
            "死后原地满状态复活，另赠送血莲丹1枚。",
            "连升十级，免去繁琐刷怪升级。",
            "装备弑魂套装，体验击杀快感！",
            "骨灵冷火，一旦拥有，炼药产出丹药数量翻倍，异火激活后，战斗能力更是超强，绝对的物超所值！",
            "帝品丹药，能力恐怖，炼制帝品丹药会给予大量的炼药经验，并且无论您是几品炼药师炼制帝品丹药都永远会成功！",
            "", ""
    };
    private static String[] productCodes = {
            "02", "05", "06", "07", "08", "09", "10", "11", "", "", "12", "",
    };
    /**
     * Both lines are stacked on screen in state 2, shown when a one-time item that is already
     * owned is picked again.
     */
    private static final String[] autoRechargeSuccessNotes = {
        "该服务已开启", "无需重复购买"
    };
    private boolean sendSucceeded = false;
    public static String channelId;
    public static String appName;
    public static String serverHost;
    private static boolean smsEnabled = false;
    public static int bgColor = 0xFFFFFF;
    /**
     * Passed as the level argument to paySms for the picked item index.
     */
    private static byte[] itemLevels = {
        4, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2
    };
    private static byte[] script;
    /**
     * 0 grid, 1 or -1 pay canvas, 2 already owned, 3 bought, 4 send failed with retry prompt, 5
     * sending, 7 equip prompt, 8 dialogue note.
     */
    public byte state;
    /**
     * Position within script, so the item index is script[cursor]. Being static, it is shared with
     * currentOpcode.
     */
    public static byte cursor;
    private byte scriptLength;
    /**
     * Copied from pressKey. With 0 the grid stays open and result screens return to it; any other
     * value closes the menu after the one item.
     */
    public byte mode;
    /**
     * Set by executeAction so that the next handleKeys call clears it and returns false, closing
     * the menu.
     */
    public boolean pendingExit = false;
    /**
     * render draws the grid only while this is set and then clears it; handleKeys sets it on every
     * tick.
     */
    private boolean needsRedraw = true;
    private static String payloadText;

    private PurchaseMenu() {
    }

    public static PurchaseMenu getInstance() {
        if (instance == null) {
            instance = new PurchaseMenu();
        }
        return instance;
    }

    public static boolean canSendSms() {
        try {
            MessageConnection connection = null;
            connection.send(null);
            return true;
        } catch (Exception localException) {
            return false;
        }
    }

    /**
     * Sends the text in one message to the given number. It returns 1 only when every step
     * completes; any exception yields 0 with sendSucceeded left false.
     */
    private synchronized int sendSms(String phone, String text) {
        sendSucceeded = false;
        String address = "sms://" + phone;
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setAddress(address);
            message.setPayloadText(text);
            connection.send(message);
            sendSucceeded = true;
            connection.close();
            return 1;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Fields are read in a fixed order, and the discarded reads keep the stream aligned with the
     * file layout. An IOException stops reading and leaves the later fields at their previous
     * values.
     */
    public static void loadConfig() {
        DataInputStream stream = new DataInputStream(getInstance().getClass().getResourceAsStream("/config.hy"));
        try {
            appName = stream.readUTF();
            stream.readUTF();
            serverHost = stream.readUTF();
            channelId = stream.readUTF();
            bgColor = stream.readInt();

            // True selects SettingsStore state 0, false selects state 1.
            boolean warned = stream.readBoolean();
            if (warned) {
                SettingsStore.setState(0);
            } else {
                SettingsStore.setState(1);
            }

            stream.readByte();
            smsEnabled = stream.readBoolean();
            // The three SMS strings are present only when the flag is set; the middle one becomes
            // the payload sent in state 5.
            if (smsEnabled) {
                stream.readUTF();
                payloadText = stream.readUTF();
                stream.readUTF().toCharArray();
            }
            stream.close();
        } catch (IOException localIOException) {
        }
    }

    /**
     * Items 5, 8 and 9 are gear sets. Unowned sets go to payment; owned sets are equipped again
     * via equipItemGroup with type item minus 5, e.g. item 8 gives type 3. Other items go to
     * payment when their cooldown is 0 or more, and to the already-owned note otherwise.
     */
    private void purchaseCurrentItem() {
        if (script[cursor] != 5 && script[cursor] != 8 && script[cursor] != 9) {
            if (cooldowns[script[cursor]] >= 0) {
                setState(1);
            } else {
                setState(2);
            }
        } else if (cooldowns[script[cursor]] >= 0) {
            setState(1);
        } else {
            int type = script[cursor] - 5;
            equipItemGroup(type);
        }
    }

    /**
     * Resets the cursor and takes buffer as the script. A balance of 0 opens the browsable grid;
     * any other value acts on the first entry at once, e.g. pressKey({3}, 1) goes straight to
     * payment for item 3.
     */
    public final void pressKey(byte[] buffer, int balance) {
        mode = (byte) balance;
        cursor = (byte) 0;
        script = buffer;
        scriptLength = (byte) script.length;
        needsRedraw = true;
        switch (balance) {
        case 0:
            setState(0);
            break;
        default:
            purchaseCurrentItem();
        }
    }

    public static int currentOpcode() {
        return script[cursor];
    }

    public final boolean handleKeys() {
        needsRedraw = true;
        if (pendingExit) {
            pendingExit = false;
            MenuScreen.needsRedraw = true;
            return false;
        }

        switch (state) {
        case 0:
            // While Controller.cancelPending is set, only key 12304 is handled, and it just clears
            // the flag.
            if (Controller.cancelPending) {
                if (Input.isPressed(12304)) {
                    Controller.cancelPending = false;
                }
            } else if (Input.isPressed(2)) {
                // Wraps around the ends, e.g. with four entries, moving back from 0 lands on 3 and
                // moving forward from 3 lands on 0.
                cursor = --cursor < 0 ? (byte) (scriptLength - 1) : cursor;
            } else if (Input.isPressed(1)) {
                cursor = ++cursor >= scriptLength ? (byte) 0 : cursor;
            } else if (Input.isPressed(8)) {
                // Keys 8 and 4 both toggle between two rows of a two-wide grid: cursor 1 becomes
                // 3, and 3 becomes 1.
                if (cursor < 2) {
                    cursor += 2;
                } else {
                    cursor -= 2;
                }
            } else if (Input.isPressed(4)) {
                if (cursor < 2) {
                    cursor += 2;
                } else {
                    cursor -= 2;
                }
            } else if (Input.isPressed(4112)) {
                purchaseCurrentItem();
            } else if (Input.isPressed(8192)) {
                return false;
            }
            break;
        case 2:
            if (Input.isPressed(12304)) {
                if (mode == 0) {
                    setState(0);
                } else {
                    return false;
                }
            }
            break;
        case 3:
            if (Input.isPressed(12304)) {
                if (mode == 0) {
                    setState(0);
                } else {
                    return false;
                }
            }
            break;
        case 4:
            if (Input.isPressed(4096)) {
                setState(5);
            } else if (Input.isPressed(8192)) {
                if (mode == 0) {
                    setState(0);
                } else {
                    return false;
                }
            }
            break;
        // The send runs synchronously on the first tick after entering state 5, so the sending
        // screen can be drawn before it. Success grants the item; failure returns to the retry
        // prompt.
        case 5:
            sending = true;
            boolean sendOk = sendSms("10086", payloadText) == 1 && sendSucceeded;
            if (sendOk) {
                executeAction();
            } else {
                setState(4);
            }
            sending = false;
            // Wakes whatever waits on Dispatcher.lock once the sending flag is cleared.
            Dispatcher.wakeUp(Dispatcher.lock);
            break;
        case 6:
        default:
            break;
        // Key 4112 equips every piece of the set directly, while key 8192 puts the pieces into the
        // backpack instead. Both end in the note of state 8.
        case 7:
            if (Input.isPressed(4112)) {
                int type = script[cursor] - 5;
                for (byte i = 0; i < Item.equipSets[type].length; i += 1) {
                    GameData.getInstance().equip(
                            Item.makeEntry(Item.equipSets[type][i][0], Item.equipSets[type][i][1], 1));
                }
                DialogueView.getInstance().setLines("装备成功".toCharArray(), "请及时存档".toCharArray());
                setState(8);
            } else if (Input.isPressed(8192)) {
                int type = script[cursor] - 5;
                // Loads equipSets lazily before indexing it, as equipItemGroup also does.
                if (Item.equipSets == null) {
                    Item.loadEquipSets();
                }
                for (byte i = 0; i < Item.equipSets[type].length; i += 1) {
                    Player.getInstance().addEntry(Item.makeEntry(Item.equipSets[type][i][0], Item.equipSets[type][i][1], 1));
                }
                setState(7);
                DialogueView.getInstance().setLines("物品已保存至背包".toCharArray(), "请及时存档".toCharArray());
                setState(8);
            }
            break;
        case 8:
            // Confirming the note also clears Controller.cancelPending, so the grid does not start
            // in the cancel-only branch.
            if (Input.isPressed(12304)) {
                Controller.cancelPending = false;
                if (mode == 0) {
                    setState(0);
                } else {
                    return false;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Checks each piece's required level, stored at itemStats[kind][id][1], against Player.level.
     * If every piece passes, it opens the equip prompt of state 7. If any piece is too high, all
     * pieces go to the backpack and a note is shown.
     */
    private void equipItemGroup(int type) {
        if (Item.equipSets == null) {
            Item.loadEquipSets();
        }

        byte equipStatus = 1;
        for (byte i = 0; i < Item.equipSets[type].length; i += 1) {
            System.out.println(new StringBuffer().append(" ------- ").append(Item.equipSets[type].length).append("  ").append(Item.itemStats[Item.equipSets[type][i][0]].length).toString());
            if (Item.itemStats[Item.equipSets[type][i][0]][Item.equipSets[type][i][1]][1] > Player.level) {
                equipStatus = 0;
                break;
            }
        }
        if (equipStatus != 0) {
            setState(7);
        } else {
            for (byte i = 0; i < Item.equipSets[type].length; i += 1) {
                Player.getInstance().addEntry(Item.makeEntry(Item.equipSets[type][i][0], Item.equipSets[type][i][1], 1));
            }
            String[] noteText = { "等级不足无法装备", "物品已保存至背包" };
            DialogueView.getInstance().setLines(noteText[0].toCharArray(), noteText[1].toCharArray());
            setState(8);
        }
    }

    /**
     * Only 0, 1, -1 and 8 have side effects here, but any value is stored as the new state after
     * the switch.
     */
    public final void setState(int balance) {
        byte item;
        String itemName;
        String itemDescription;
        byte level;
        String productCode;
        switch (balance) {
        case 0:
            Controller.refresh();
            break;
        case -1:
        case 1:
            item = script[cursor];
            itemName = itemNames[script[cursor]];
            itemDescription = itemDescriptions[script[cursor]];
            level = itemLevels[script[cursor]];
            productCode = productCodes[script[cursor]];
            // Marks a payment in progress before the pay canvas takes over the display; the result
            // is handled outside this class.
            sending = true;
            Input.getInstance().payCanvas.paySms(
                    false, item, itemName, itemDescription, level,
                    16439945, 5127726, '\n', productCode,
                    "39", false, "10086"
            );
            Display.getDisplay(Midlet.instance).setCurrent(Input.getInstance().payCanvas);
            break;
        case 8:
            Controller.refresh();
            break;
        }
        state = (byte) balance;
    }

    /**
     * Result screens repaint the full 640 by 360 area on every call. The grid (state 0, and state
     * 8 in mode 0) is drawn only once per handleKeys tick, through needsRedraw.
     */
    public final void render(Graphics g) {
        switch (state) {
        case 0:
            break;
        case 2:
            Draw.fillRect(g, 0, 0, 0, 640, 360);
            // Lines sit 25 pixels apart: y is 180 minus the offset for the first and 205 minus the
            // offset for the second.
            for (byte i = 0; i < autoRechargeSuccessNotes.length; i += 1) {
                Draw.drawString(g, autoRechargeSuccessNotes[i], 320, 180 - TextMetrics.centerOffset + i * 25, 65,
                        16439945);
            }

            Draw.drawString(g, "返回", 2, 354 - TextMetrics.lineHeight, 20, 65280);
            return;
        case 3:
            Draw.fillRect(g, 0, 0, 0, 640, 360);
            Draw.drawString(g, "购买成功!", 320, 172 - TextMetrics.centerOffset, 17, 16439945);
            Draw.drawString(g, "请注意存盘", 320, 197 - TextMetrics.centerOffset, 17, 16711680);
            Draw.drawString(g, "返回", 2, 354 - TextMetrics.lineHeight, 20, 65280);
            return;
        case 4:
            Draw.fillRect(g, 0, 0, 0, 640, 360);
            Draw.drawString(g, "发送失败", 320, 172 - TextMetrics.centerOffset, 17, 16439945);
            Draw.drawString(g, "是否重新发送？", 320, 197 - TextMetrics.centerOffset, 17, 16711680);
            Draw.drawString(g, "是", 200, 299, 20, 65280);
            Draw.drawString(g, "否", 400, 299, 20, 65280);
            return;
        case 5:
            Draw.fillRect(g, 0, 0, 0, 640, 360);
            Draw.drawString(g, "发送中", 320, 172 - TextMetrics.centerOffset, 17, 16439945);
            return;
        case 7:
            Draw.fillRect(g, 0, 0, 0, 640, 360);
            Draw.drawString(g, "购买成功", 320, 172 - TextMetrics.centerOffset - TextMetrics.lineHeight, 17, 16439945);
            Draw.drawString(g, "是否立即装备?", 320, 172 - TextMetrics.centerOffset, 17, 16439945);
            Draw.drawYesNo(g);
            return;
        case 8:
            // Outside grid mode, state 8 draws nothing here, leaving the dialogue note on screen.
            if (mode != 0) {
                return;
            }
            break;
        default:
            return;
        }
        if (!needsRedraw) {
            return;
        }
        needsRedraw = false;
        MenuScreen.getInstance().drawGrid(g, scriptLength, cursor);
    }

    /**
     * True once item 0 has been granted, because executeAction marks it with -100.
     */
    public static boolean isFirstPending() {
        return cooldowns[0] < 0;
    }

    /**
     * Grants the item under the cursor, then either returns to the grid or requests exit, and
     * saves. Item 2 adds 50000 gold, item 3 revives the player in place, and item 4 adds ten
     * levels.
     */
    public final void executeAction() {
        switch (script[cursor]) {
        case 0:
        case 1:
            cooldowns[script[cursor]] = -100;
            break;
        case 2:
            cooldowns[script[cursor]] = 0;
            GameData.getInstance();
            Player.addGold(50000);
            break;
        // The revival adds entry (3, 19), revives, re-enters the current map, places the player
        // and restores with 99999 before clearing gameOver.
        case 3:
            cooldowns[script[cursor]] = 0;
            Player.getInstance().addEntry(Item.makeEntry(3, 19, 1));
            Player.inventory.revive();
            GameData.enterMap(GameData.currentMap);
            Player.inventory.place((byte) 0, (byte) 0, 500);
            Player.inventory.restore(99999);
            GameData.getInstance().gameOver = false;
            break;
        case 4:
            cooldowns[script[cursor]] = 0;
            GameData.addLevels((byte) 10);
            // Companion rows whose first field is -1 are empty slots and are skipped; each other
            // row gets 10 added to its second field.
            for (byte i = 0; i < GameData.companions.length; i += 1) {
                if (GameData.companions[i][0] != -1) {
                    GameData.companions[i][1] += 10;
                }
            }
            break;
        // Gear sets save and return early, skipping the state change below, because equipItemGroup
        // has already moved to state 7 or 8.
        case 5:
        case 8:
        case 9:
            cooldowns[script[cursor]] = -100;
            equipItemGroup(script[cursor] - 5);
            SaveData.saveGame();
            SaveData.saveShop();
            return;
        case 6:
        case 7:
            cooldowns[script[cursor]] = -100;
            break;
        }
        // In grid mode every item except 0 returns to the grid. Item 0, or any item in another
        // mode, sets pendingExit so the menu closes on the next tick.
        if ((mode == 0) && (script[cursor] != 0)) {
            setState(0);
        } else {
            pendingExit = true;
        }
        SaveData.saveGame();
        SaveData.saveShop();
    }

}
