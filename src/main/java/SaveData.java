/*
 * Stores and restores a game as one RMS record of values written through DataOutputStream, with
 * one record store per save slot and one for shop cooldowns. saveGame and loadGame walk the same
 * fields in the same order. loadGame reads arrays in place, so their lengths come from a fresh
 * reloadAll and initData rather than from the record. slotInfo reads only the leading map and
 * level for the title menu's slot summaries.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Saved games in RMS: one record store for each of the two slots ("dpcq_1", "dpcq_2"), and one
 * for the shop's purchases ("dpcq_shop"). A game record starts with the map and the level, which
 * the title menu's slot list shows.
 */
public final class SaveData {
    private static final String SHOP = "dpcq_shop";

    SaveData() {
    }

    /** The record name of save slot 0 or 1. */
    public static String slotName(int slot) {
        // Any slot other than 0 maps to the second name.
        return slot == 0 ? "dpcq_1" : "dpcq_2";
    }

    /** Saves the game to the slot that is being played. */
    public static boolean saveGame() {
        return saveGame(slotName(GameData.saveSlot));
    }

    /**
     * Any exception returns false before GameData.saveSlots is touched, so the menu keeps the old
     * summary. The layout is 4 shorts and 4 ints (24 bytes), 30 bag cells of 3 shorts (180 bytes),
     * 4 equipment slots of 4 shorts (32 bytes), 4 quick slots of 2 shorts (16 bytes), and 7 ints
     * for skills, form and unlocked count, followed by item states, flags and companions.
     */
    public static boolean saveGame(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Player.inventory.save();
            // Map and level must stay the first two shorts, because slotInfo reads exactly these.
            out.writeShort(GameData.currentMap);
            out.writeShort(Player.level);
            // The position is written from the inventory, but loadGame reads it back into
            // GameData.posX and posY.
            out.writeShort(Player.inventory.x);
            out.writeShort(Player.inventory.y);
            out.writeInt(Player.gold);
            out.writeInt(Player.hp);
            out.writeInt(Player.mp);
            out.writeInt(Player.alchemyExp);
            for (int i = 0; i < Player.bags[1].length; i++) {
                writeShorts(out, Player.bags[1][i]);
            }
            for (int i = 0; i < Player.equipment.length; i++) {
                writeShorts(out, Player.equipment[i]);
            }
            for (int i = 0; i < 4; i++) {
                writeShorts(out, Player.quickSlots[i]);
            }
            for (int i = 0; i < Player.skillLevels.length; i++) {
                out.writeInt(Player.skillLevels[i]);
            }
            out.writeInt(Player.equipped[1]);
            out.writeInt(Player.unlocked);
            // The whole array is written, so loadGame's readFully needs an itemStates of the same
            // length.
            out.write(GameData.itemStates);
            for (int i = 0; i < GameData.destinationKnown.length; i++) {
                out.writeBoolean(GameData.destinationKnown[i]);
            }
            for (int i = 0; i < GameData.companions.length; i++) {
                writeShorts(out, GameData.companions[i]);
            }
            write(name, bytes.toByteArray());
            GameData.saveSlots[name.equals(slotName(0)) ? 0 : 1] = new int[]{1, GameData.currentMap, Player.level};
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Loads a slot into Player and GameData; false when the slot is empty. */
    public static boolean loadGame(String name) {
        // A missing store or record gives null, which is reported as an empty slot.
        DataInputStream in = open(name);
        if (in == null) {
            return false;
        }
        try {
            // The game is reset first because readShorts below fills the new-game arrays in place,
            // so their lengths decide how much is read.
            Player.getInstance().reloadAll();
            GameData.initData();
            GameData.currentMap = in.readShort();
            Player.level = in.readShort();
            GameData.posX = in.readShort();
            GameData.posY = in.readShort();
            Player.gold = in.readInt();
            Player.hp = in.readInt();
            Player.mp = in.readInt();
            Player.alchemyExp = in.readInt();
            for (int i = 0; i < Player.bags[1].length; i++) {
                readShorts(in, Player.bags[1][i]);
            }
            for (int i = 0; i < Player.equipment.length; i++) {
                readShorts(in, Player.equipment[i]);
            }
            for (int i = 0; i < 4; i++) {
                readShorts(in, Player.quickSlots[i]);
                // Passing the slot's own values back recomputes skillSlots[i][2], which is not
                // stored in the record.
                Player.setQuickSlot(i, Player.quickSlots[i][0], Player.quickSlots[i][1]);
            }
            for (int i = 0; i < Player.skillLevels.length; i++) {
                Player.skillLevels[i] = in.readInt();
            }
            Player.equipped[1] = in.readInt();
            Player.unlocked = in.readInt();
            in.readFully(GameData.itemStates);
            for (int i = 0; i < GameData.destinationKnown.length; i++) {
                GameData.destinationKnown[i] = in.readBoolean();
            }
            for (int i = 0; i < GameData.companions.length; i++) {
                readShorts(in, GameData.companions[i]);
            }
            // This is built only after equipped[1] is read, because the constructor picks the form
            // sheet from it.
            Player.inventory = new PlayerInventory();
            Player.inventory.hp = Player.hp;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** {1, map, level} for a used slot, {0, 0, 0} for an empty one. */
    public static int[] slotInfo(int slot) {
        // When open gives null, readShort throws, and the catch turns that into an empty slot {0,
        // 0, 0}.
        DataInputStream in = open(slotName(slot));
        try {
            return new int[]{1, in.readShort(), in.readShort()};
        } catch (Exception ex) {
            return new int[3];
        }
    }

    public static boolean saveShop() {
        try {
            write(SHOP, PurchaseMenu.cooldowns);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static void loadShop() {
        // A missing record or a failed read is swallowed, leaving the cooldowns as they stand.
        DataInputStream in = open(SHOP);
        try {
            in.readFully(PurchaseMenu.cooldowns);
        } catch (Exception ex) {
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void readShorts(DataInputStream in, short[] values) throws java.io.IOException {
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
    }

    /**
     * Each store holds a single record with id 1: the first write adds it and later writes
     * overwrite it. The store is closed even when a write throws.
     */
    private static void write(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** The record's data, or null when there is none. */
    private static DataInputStream open(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // getRecord returns a copy of the bytes, so the stream stays readable after the
                // store is closed.
                return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            return null;
        }
    }
}
