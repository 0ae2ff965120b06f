/*
 * Persists the sound setting and the per-level game and win counts as five ints in record 1 of a
 * device record store, mirrored in the static stats array. Each load or save opens the store,
 * reads or rewrites that one record in a fixed order, and closes it again. Opening an empty store
 * first writes defaults.
 */
package com.gk.pilliards;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class ScoreStore {

	private static RecordStore store;
	public static int SOUND_INDEX = 0;
	public static int EASY_GAMES_INDEX = 1;
	public static int EASY_WINS_INDEX = 2;
	public static int HARD_GAMES_INDEX = 3;
	public static int HARD_WINS_INDEX = 4;
	
	/**
	 * Indexed by the *_INDEX fields, in the same order as the record layout read in load and
	 * written in save.
	 */
	public static int stats [] = new int[5];

	private ScoreStore() {
	}

	/**
	 * Returns true only when all five ints were read. On failure stats keeps its earlier values,
	 * or the defaults if openStore just created the record.
	 */
	public static boolean load() {
		boolean ok = false;
		if (!openStore()) {
			return ok;
		}
		try {
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			byte [] data = store.getRecord(1);
			bis = new ByteArrayInputStream(data);
			dis = new DataInputStream(bis);
			stats[ScoreStore.SOUND_INDEX] = dis.readInt();
			stats[ScoreStore.EASY_GAMES_INDEX] = dis.readInt();
			stats[ScoreStore.EASY_WINS_INDEX] = dis.readInt();
			stats[ScoreStore.HARD_GAMES_INDEX] = dis.readInt();
			stats[ScoreStore.HARD_WINS_INDEX] = dis.readInt();
			ok = true;
			dis.close();
			bis.close();
			bis = null;
			dis = null;
		} catch (Exception ex) {
		}
		closeStore();
		return ok;
	}

	public static void save() {
		if (!openStore()) {
			return;
		}
		try {
			ByteArrayOutputStream bos = null;
			DataOutputStream dos = null;
		
			bos = new ByteArrayOutputStream();
			dos = new DataOutputStream(bos);		
			dos.writeInt(stats[ScoreStore.SOUND_INDEX]);
			dos.writeInt(stats[ScoreStore.EASY_GAMES_INDEX]);
			dos.writeInt(stats[ScoreStore.EASY_WINS_INDEX]);
			dos.writeInt(stats[ScoreStore.HARD_GAMES_INDEX]);
			dos.writeInt(stats[ScoreStore.HARD_WINS_INDEX]);
			dos.flush();
			// Overwrites record 1, the one addRecord created in openStore, since a new store
			// numbers its first record 1.
			store.setRecord(1, bos.toByteArray(), 0, bos.toByteArray().length);
			dos.close();
			bos.close();
			dos = null;
			bos = null;
		} catch (Exception ex) {
		}
		closeStore();
	}

	private static boolean openStore() {
		boolean ok = false;
		try {
			store = RecordStore.openRecordStore("pilliardsVault", true);
		} catch (RecordStoreException rse) {
			// When the store cannot be opened, load and save return without touching stats or the
			// record.
			return ok;
		}
		 ok = true;
		try {
			// A new store gets sound on and zero counts, both on disk and in stats.
			if (store.getNumRecords() == 0) {
				ByteArrayOutputStream bos = null;
				DataOutputStream dos = null;		
				bos = new ByteArrayOutputStream();
				dos = new DataOutputStream(bos);		
				dos.writeInt(1);
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);				
				stats[ScoreStore.SOUND_INDEX] = 1;
				stats[ScoreStore.EASY_GAMES_INDEX] = 0;
				stats[ScoreStore.EASY_WINS_INDEX] = 0;
				stats[ScoreStore.HARD_GAMES_INDEX] = 0;
				stats[ScoreStore.HARD_WINS_INDEX] = 0;
				dos.flush();
				store.addRecord(bos.toByteArray(), 0, bos.toByteArray().length);
				dos.close();
				bos.close();
				dos = null;
				bos = null;
			}
		} catch (Exception ex) {
			ok = true;
		}
		return ok;
	}

	private static void closeStore() {
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
			store = null;
		}
	}
}
