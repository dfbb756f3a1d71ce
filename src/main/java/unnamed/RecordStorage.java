package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Static helpers that open, use and close a store on every call. All exceptions are swallowed.
 */
public abstract class RecordStorage {

	private static RecordStore store = null;

	public static void deleteStore(String store_name) {

		try {

			// Opening with create set to true makes sure the store exists before it is deleted.
			store = RecordStore.openRecordStore(store_name, true);
			store.closeRecordStore();
			store = null;

			RecordStore.deleteRecordStore(store_name);
		} catch (Exception ex) {
		} finally {
			closeStore();
		}

	}

	// adds a record to the store
	public static void appendRecord(String store_name, byte[] data) {
		try {

			// try open record store
			store = RecordStore.openRecordStore(store_name, true);

			// A failure here, including null data, is swallowed and nothing is added.
			store.addRecord(data, 0, data.length);

			store.closeRecordStore();
			store = null;

		} catch (Exception ex) {

		} finally {
			closeStore();
		}
	}// End

	public static void overwriteRecord(String store_name, int numberRecord, byte[] data) {
		// Writes record ID 1. If the store has no record 1, the call fails silently.
		try {

			// try open record store
			store = RecordStore.openRecordStore(store_name, true);

			// Always overwrites the first record
			store.setRecord(1 /* ID */, data, 0, data.length);

			store.closeRecordStore();
			store = null;

		} catch (Exception ex) {

		} finally {
			closeStore();
		}
	}// End

	// Reads the first record
	public static byte[] readRecord(String store_name, int numberRecord) {
		byte[] data = null;

		try {
			// open record store
			store = RecordStore.openRecordStore(store_name, true);

			// Returns null when the store has no record 1 or when any step fails.
			data = store.getRecord(1);

			store.closeRecordStore();
			store = null;

		} catch (Exception ex) {
		} finally {
			closeStore();
		}

		return data;
	}// End

	// return the number of records in store
	public static int getRecordCount(String store_name) {
		int numRecords = 0;
		try {
			store = RecordStore.openRecordStore(store_name, true);
			// The store is left open here and closed by closeStore in the finally block.
			numRecords = store.getNumRecords();
		} catch (Exception ex) {
		} finally {
			closeStore();
		}
		return numRecords;
	}// End

	/**
	 * Closes any store left open by a failed call. store is set to null after every close, so it
	 * is never closed twice.
	 */
	private static void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception ex) {
		}
	}

}
