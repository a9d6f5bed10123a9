/*
 * Feeds logger answer lines through ParserRead and checks what comes out: the messages posted to a
 * main-looper Handler, the row written to the database and the broadcast sent. It also checks the
 * checksum rule of CRC8 and Parser's digit search. Each posted message is flattened into a "what
 * arg1 arg2 obj" string in one list, so an expected list reads in the order the lines were parsed.
 * JUnit makes a fresh instance per test, but a test that parses twice must clear the list in
 * between.
 */
package com.cytelin.tuberlog2.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which the logger's lines are checked and parsed.
 */
@RunWith(RobolectricTestRunner.class)
public class LineRulesTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Grows across every parse call of one test, which is why the list test clears it before its
	 * second parse.
	 */
	private final List<String> messages = new ArrayList<String>();
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A Vector payload is shown as the first string of its element 0 and of its element 1,
			// joined by "|", e.g. "1  16.12.26 09:30:00 |\"Feld_A\""; any other obj, null
			// included, prints as it is.
			Object obj = msg.obj instanceof Vector ? ((String[]) ((Vector<?>) msg.obj).get(0))[0]
					+ "|" + ((String[]) ((Vector<?>) msg.obj).get(1))[0] : msg.obj;
			messages.add(msg.what + " " + msg.arg1 + " " + msg.arg2 + " " + obj);
		}
	};

	/**
	 * What ParserHandler gets for these lines: what, arg1, arg2, obj.
	 */
	private List<String> parse(String... lines) {
		ParserRead parser = new ParserRead(app, handler, null, null);
		for (String line : lines) {
			parser.parseString(line);
		}
		// Runs the messages queued on the main looper, so handleMessage has filled the list before
		// it is returned; without this the list stays empty.
		shadowOf(Looper.getMainLooper()).idle();
		return messages;
	}

	@Test
	public void checksumCoversTheLineUpToItsLastTab() {
		// The checksum is the XOR of every byte up to and including the last tab, written as two
		// hex digits in either case.
		String line = "1\t16.12.26\t09:30:00\t000\t120.5\t21.0\t";
		int crc = 0;
		for (byte b : line.getBytes()) {
			crc ^= b;
		}
		assertTrue(CRC8.isValid(line + String.format("%02x", crc)));
		assertTrue(CRC8.isValid(line + String.format("%02X", crc)));
		// A logger that counted its CR LF in is accepted too.
		assertTrue(CRC8.isValid(line + String.format("%02x", crc ^ 0x0D ^ 0x0A)));
		// Flipping the lowest bit of a right checksum must fail.
		assertFalse(CRC8.isValid(line + String.format("%02x", crc ^ 0x01)));
		// So must a changed value under the old checksum.
		assertFalse(CRC8.isValid(line.replace("120.5", "125.5") + String.format("%02x", crc)));
		assertFalse(CRC8.isValid(null));
		// A line cut off before its first tab.
		assertFalse(CRC8.isValid("12"));
	}

	@Test
	public void batteryReadingsAbove100AreIgnored() {
		// Only the 87% reading posts a message (what 5, obj 87.0); the 120% line and the bare AKKU
		// post nothing.
		assertEquals("[5 0 0 87.0]", parse("AKKU 87%", "AKKU 120%", "AKKU").toString());
	}

	@Test
	public void remainingTimeCountsOnlyWhileMeasuring() {
		// A line without its 7 commas gives no time, so the app asks again.
		assertEquals("[10 12 2048 300, 10 12 2048 0, 10 12 2048 0, 10 12 2048 null]",
				parse("MODE 24,0,0,0,0,12,2048,300", "MODE 8,0,0,0,0,12,2048,300",
						"MODE 0,0,0,0,0,12,2048,300", "MODE 24,0,0,0,12,2048,300").toString());
	}

	@Test
	public void measurementListEntriesAndEmptyList() {
		// The second and fifth fields, 12 and 2048, become arg1 and arg2; only the first field 24
		// yields 300 as obj, while 8 and 0 yield 0.
		assertEquals("[6 0 0 1  16.12.26 09:30:00 |\"Feld_A\", 13 0 0 null]",
				parse("LIST BEGIN,1", "MEAS 1 16.12.26 09:30:00 comment \"Feld_A\"", "LIST END",
						"LIST keine Daten").toString());
		messages.clear();
		// An empty quoted comment leaves nothing after the "|".
		assertEquals("[6 0 0 2  16.12.26 09:30:00 |]",
				parse("LIST BEGIN,1", "MEAS 2 16.12.26 09:30:00 comment \"\"", "LIST END").toString());
	}

	@Test
	public void aReadOutHeaderWithoutCommentIsStoredWithAnEmptyOne() {
		parse("SERIAL \"Tuber-01\"", "MEAS 3 16.12.26 09:30:00", "Nr.\tDatum\tZeit\tms\tKraft (g)\tTemperatur (C)\t4c");
		MyDBHelper helper = new MyDBHelper(app);
		helper.openDB(false);
		// The header line stores one support_table row whose comment is two quote marks and whose
		// id is built from the serial, the number and the start.
		try (Cursor c = helper.getDB().rawQuery("SELECT komment, formatted_tableId FROM support_table", null)) {
			assertTrue(c.moveToFirst());
			assertEquals("\"\"", c.getString(0));
			assertEquals("Tuber_01_3__16_12_26_09_30_00", c.getString(1));
		}
		helper.close();
	}

	@Test
	public void startStopAndSizeAnswers() {
		// START posts 11 with the start time as obj, STOP OK posts -4, and SIZE 3,120 posts 7 with
		// its two numbers as arg1 and arg2.
		assertEquals("[11 0 0 16.12.26 09:30:00, -4 0 0 null, 7 3 120 null]",
				parse("START 16.12.26 09:30:00 started", "STOP OK", "SIZE 3,120").toString());
	}

	@Test
	public void onlineSamplesAreBroadcastAsChannelOneAndTwo() {
		parse("ONLINE 5,21.5,400.0");
		Intent sample = shadowOf(app).getBroadcastIntents().get(0);
		assertEquals("com.cytelin.gui.ONLINE_EVENT_OCCURES", sample.getAction());
		// Only the second and third fields, 21.5 and 400.0, are broadcast; the leading 5 is not in
		// the array.
		assertArrayEquals(new float[] { 21.5f, 400.0f }, sample.getFloatArrayExtra("online_trekking"), 0f);
	}

	@Test
	public void eraseProgressAndRefusals() {
		// Seven lines give six messages: BLOCK 17 posts 9 with arg1 17, the two bare refusals post
		// -5 each, and the EPROM refusal posts nothing.
		assertEquals("[12 0 1024 null, 9 17 0 null, 12 1 0 null, -6 0 0 null, -5 0 0 null, -5 0 0 null]",
				parse("ERASE BEGIN", "BLOCK 17 done", "ERASE END", "ERASE UNKNOWN PARAMETER",
						"UNKNOWN PARAMETER", "UNKNOWN COMMAND", "EPROM UNKNOWN PARAMETER").toString());
	}

	@Test
	public void firstDigitIndex() {
		// The dash is skipped, and index 6 is the '0' of "01", not the 3 after the space.
		assertEquals(6, Parser.getNextDigitIndex("Tuber-01 3"));
		assertEquals(-1, Parser.getNextDigitIndex("LIST END"));
	}
}
