/*
 * Keeps eight solved flags in the record store, one byte each in record 1, where 1 means solved.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/** What the player has reached, kept in the phone's record store: one byte a flag. */
public final class Records {
    public static boolean[] solved = new boolean[8];

    public static void loadRecords() {
        try {
            // Passing true creates the store if it is missing, so the first run finds no records
            // and every flag stays false.
            RecordStore store = RecordStore.openRecordStore("EvilHunter", true);
            if (store.getNumRecords() > 0) {
                byte[] data = store.getRecord(1);
                // A shorter record leaves the later flags as they were, and extra bytes are
                // ignored.
                for (int i = 0; i < data.length && i < solved.length; i++) {
                    solved[i] = data[i] == 1;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveRecords() {
        byte[] data = new byte[solved.length];
        for (int i = 0; i < solved.length; i++) {
            data[i] = (byte) (solved[i] ? 1 : 0);
        }
        try {
            RecordStore store = RecordStore.openRecordStore("EvilHunter", true);
            // The first save adds the record, which gets id 1 in an empty store.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
