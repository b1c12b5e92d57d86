/*
 * Checks the byte layout of the progress record written by saveProgress and that loadProgress
 * restores every field, with and without the key-binding block, and that loadLanguageCode falls
 * back to 0 when no "lg" record exists. setProgress and assertProgress derive every field from a
 * few parameters, so two distinct sets can be saved, overwritten and compared. The finally blocks
 * leave default progress and keys saved for the tests that follow in the same JVM.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Rules: the progress record "dmc2d" (jobs.md section 5) round trip; a missing language record "lg". */
public class SaveLoadRulesTest extends GameHarness {
	/**
	 * Opening with false creates no store, so a missing store throws RecordStoreNotFoundException;
	 * the single record is expected under id 1, the first id a MIDP record store hands out.
	 */
	private static byte[] record(String store) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			assertEquals("one record", 1, rs.getNumRecords());
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Cells get (i + cells) % 10, so neighbouring stages differ and all stay 0 to 9; the one flags
	 * boolean sets music and vibration to its opposite, so true and false bytes both appear in the
	 * record.
	 */
	private static void setProgress(int a, int b, int points, int cells, boolean flags, int tip) throws Exception {
		set("bladeLevel", Byte.valueOf((byte) a));
		set("spellLevel", Byte.valueOf((byte) b));
		set("score", Integer.valueOf(points));
		byte[] cellMap = (byte[]) get("cellMap");
		for (int i = 0; i < 36; i++)
			cellMap[i] = (byte) ((i + cells) % 10);
		((byte[]) get("nextStages"))[0] = (byte) (cells + 7);
		((byte[]) get("nextStages"))[1] = (byte) (cells + 8);
		set("music.enabled", Boolean.valueOf(!flags));
		set("music.volume", Byte.valueOf((byte) (tip * 10)));
		set("vibrationEnabled", Boolean.valueOf(!flags));
		set("hasSavedGame", Boolean.valueOf(flags));
		set("allStagesCleared", Boolean.valueOf(flags));
		set("tipIndex", Byte.valueOf((byte) tip));
	}

	private static void assertProgress(int a, int b, int points, int cells, boolean flags, int tip) throws Exception {
		assertEquals(a, ((Byte) get("bladeLevel")).intValue());
		assertEquals(b, ((Byte) get("spellLevel")).intValue());
		assertEquals(points, ((Integer) get("score")).intValue());
		for (int i = 0; i < 36; i++)
			assertEquals((i + cells) % 10, ((byte[]) get("cellMap"))[i]);
		assertEquals(cells + 8, ((byte[]) get("nextStages"))[1]);
		assertEquals(!flags, get("music.enabled"));
		assertEquals(tip * 10, ((Byte) get("music.volume")).intValue());
		assertEquals(!flags, get("vibrationEnabled"));
		assertEquals(flags, get("hasSavedGame"));
		assertEquals(flags, get("allStagesCleared"));
		assertEquals(tip, ((Byte) get("tipIndex")).intValue());
	}

	@Test
	public void progressRecordRoundTripsWithAndWithoutKeyMap() throws Exception {
		menu();
		call("initKeyBindings");
		int[][] keys = (int[][]) get("keyBindings");
		try {
			setProgress(3, 1, 4321, 2, true, 5);
			set("keyMapChanged", Boolean.FALSE);
			call("saveProgress");
			byte[] r = record("dmc2d");
			// The 51 bytes are two level bytes, the score int (bytes 2 to 5), 36 cells (6 to 41),
			// two successors (42, 43), then music on, volume, vibration, hasSavedGame,
			// allStagesCleared, tip and the key-map flag (44 to 50); cell 7 is (7 + 2) % 10 = 9.
			assertEquals("51 bytes without keys", 51, r.length);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(r));
			assertEquals(3, in.readByte());
			assertEquals(1, in.readByte());
			assertEquals(4321, in.readInt());
			assertEquals(2, in.readByte()); // stage 0
			assertEquals(9, r[6 + 7]);
			assertEquals(9, r[42]); // first successor
			assertEquals(10, r[43]);
			assertEquals(0, r[44]); // music off
			assertEquals(50, r[45]);
			assertEquals(0, r[46]);
			assertEquals(1, r[47]);
			assertEquals(1, r[48]);
			assertEquals(5, r[49]);
			assertEquals(0, r[50]);

			// A record saved without keys must leave the current bindings as they are, so this
			// marker survives the load.
			keys[4][0] = 57;
			setProgress(0, 0, 0, 0, false, 1);
			assertEquals(Boolean.TRUE, call("loadProgress"));
			assertProgress(3, 1, 4321, 2, true, 5);
			assertEquals("keys not in the record stay", 57, keys[4][0]);

			setProgress(4, 2, 9999, 4, false, 11);
			keys[0][1] = 999999;
			set("keyMapChanged", Boolean.TRUE);
			call("saveProgress");
			r = record("dmc2d");
			// Each of the 7 key pairs adds two 4-byte ints: 51 + 7 * 8 = 107.
			assertEquals("51 bytes + 7 key pairs", 107, r.length);
			in = new DataInputStream(new ByteArrayInputStream(r, 51, 56));
			assertEquals(keys[0][0], in.readInt());
			assertEquals(999999, in.readInt());
			for (int i = 0; i < 7; i++) {
				keys[i][0] = 0;
				keys[i][1] = 0;
			}
			set("keyMapChanged", Boolean.FALSE);
			setProgress(0, 0, 0, 0, true, 0);
			assertEquals(Boolean.TRUE, call("loadProgress"));
			assertProgress(4, 2, 9999, 4, false, 11);
			assertEquals(Boolean.TRUE, get("keyMapChanged"));
			assertEquals(-1, keys[0][0]);
			assertEquals(999999, keys[0][1]);
			assertEquals(57, keys[4][0]);
			assertEquals(-5, keys[4][1]);
			assertEquals(48, keys[6][0]);

			RecordStore.deleteRecordStore("dmc2d");
			// With the store deleted loadProgress reports false.
			assertEquals("no record", Boolean.FALSE, call("loadProgress"));
		} finally {
			// leave a fresh game with default keys, saved
			setProgress(0, 0, 0, 0, false, -1);
			set("music.volume", Byte.valueOf((byte) 100));
			call("resetCampaign");
			set("keyMapChanged", Boolean.FALSE);
			call("initKeyBindings");
			call("saveProgress");
		}
	}

	@Test
	public void noLanguageRecordGivesTheFirstLanguage() throws Exception {
		menu();
		byte old = ((Byte) call("loadLanguageCode")).byteValue();
		try {
			call("saveLanguage", Byte.valueOf(old)); // so there is a record to delete
			RecordStore.deleteRecordStore("lg");
			assertEquals(Byte.valueOf((byte) 0), call("loadLanguageCode"));
		} finally {
			call("saveLanguage", Byte.valueOf(old));
		}
	}
}
