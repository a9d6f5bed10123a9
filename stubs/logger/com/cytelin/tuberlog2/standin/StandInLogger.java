/*
 * Stand-in for the data logger, a Bluetooth device that these machines lack. It plays one logger
 * over Robolectric's Bluetooth socket and speaks its line protocol (../shared/GUIDE.md section 1):
 * battery, mode, clock, measurements that it records or that its caller hands it, list, size,
 * read-out, erase. It is not the logger's firmware, only what the app's requests need.
 */
package com.cytelin.tuberlog2.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

public class StandInLogger {

	public static final String NAME = "Tuber-01";
	public static final String ADDRESS = "00:1A:7D:DA:71:13";
	public static final int MEMORY = 2048;
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String ESC = "\033";
	private static final String HEADER = "Nr.\tDatum\tZeit\tms\tKraft (g)\tTemperatur (C)\t";

	/** One sample: when, force and temperature. */
	private static class Sample {
		final long time;
		final float force;
		final float temperature;

		Sample(long time, float force, float temperature) {
			this.time = time;
			this.force = force;
			this.temperature = temperature;
		}
	}

	/** A measurement: its id, start, duration, comment and samples. */
	private static class Measurement {
		final int id;
		final long start;
		final long end;
		final String comment;
		final List<Sample> samples = new ArrayList<Sample>();

		Measurement(int id, long start, long end, String comment) {
			this.id = id;
			this.start = start;
			this.end = end;
			this.comment = comment;
		}
	}

	private final BluetoothDevice mDevice;
	private final List<Measurement> mStored = new ArrayList<Measurement>();
	private final ConcurrentLinkedQueue<String> mOutgoing = new ConcurrentLinkedQueue<String>();
	private final StringBuilder mRequests = new StringBuilder();
	private Measurement mRunning;
	private int mNextId = 1;
	private int mBattery = 87;
	private String mPassword = "esys";
	private boolean mOnline;
	private long mClockOffset;
	private int mSpoiledLine = -1;
	private volatile long mLinkSetup = 1000;
	private volatile boolean mServing;
	private Thread mServer;

	public StandInLogger() {
		mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(mDevice).setName(NAME);
	}

	public BluetoothDevice getDevice() {
		return mDevice;
	}

	/**
	 * How long the radio takes to set up a link: a second unless set.
	 */
	public void setLinkSetup(long millis) {
		mLinkSetup = millis;
	}

	public synchronized void setPassword(String password) {
		mPassword = password;
	}

	/**
	 * Stores a finished measurement: a sample every 500 ms from start, each a force and a
	 * temperature.
	 */
	public synchronized void store(Date start, String comment, float[]... samples) {
		long begin = start.getTime();
		Measurement m = new Measurement(mNextId++, begin, begin + 500L * samples.length, comment);
		for (int i = 0; i < samples.length; i++) {
			m.samples.add(new Sample(begin + 500L * i, samples[i][0], samples[i][1]));
		}
		mStored.add(m);
	}

	/**
	 * Takes a sample at the logger's clock while a measurement runs; with online output on, it
	 * is sent at once.
	 */
	public synchronized void sample(float force, float temperature) {
		checkEnd();
		if (mRunning == null || usedLines() >= MEMORY) {
			return;
		}
		mRunning.samples.add(new Sample(now(), force, temperature));
		if (mOnline) {
			mOutgoing.add("ONLINE " + mRunning.samples.size() + "," + number(temperature) + ","
					+ number(force));
		}
	}

	/**
	 * Moves the logger's clock on; a measurement whose duration has passed is stored.
	 */
	public synchronized void passTime(long millis) {
		mClockOffset += millis;
		checkEnd();
	}

	/**
	 * The next whole read-out sends data line nr with a wrong checksum, as a noisy link would.
	 */
	public synchronized void spoilChecksumOnce(int nr) {
		mSpoiledLine = nr;
	}

	public synchronized boolean isMeasuring() {
		checkEnd();
		return mRunning != null;
	}

	public synchronized int getStoredCount() {
		return mStored.size();
	}

	/**
	 * Serves one connection after another until stop.
	 */
	public void start() {
		mServing = true;
		mServer = new Thread("stand-in logger") {
			@Override
			public void run() {
				while (mServing) {
					try {
						serve();
					} catch (IOException | InterruptedException e) {
						// the app closed the link
					}
					// A closed socket never connects again: the next connection gets a new one.
					ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
				}
			}
		};
		mServer.start();
	}

	public void stop() throws InterruptedException {
		mServing = false;
		mServer.join(2000);
	}

	private void serve() throws IOException, InterruptedException {
		BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
		ShadowBluetoothSocket shadow = shadowOf(socket);
		// Setting up the link takes a second, as with a real radio, unless set otherwise.
		shadow.blockConnect();
		while (mServing && !socket.isConnected()) {
			Thread.sleep(5);
		}
		if (mServing) {
			Thread.sleep(mLinkSetup);
		}
		shadow.unblockConnect();
		InputStream in = shadow.getOutputStreamSink();
		OutputStream out = shadow.getInputStreamFeeder();
		mRequests.setLength(0);
		mOutgoing.clear();
		while (mServing && socket.isConnected()) {
			receive(in);
			int cr = mRequests.indexOf("\r");
			if (cr >= 0) {
				String request = mRequests.substring(0, cr);
				mRequests.delete(0, cr + 1);
				answer(request, in, out);
			} else if (!mOutgoing.isEmpty()) {
				send(out, mOutgoing.poll());
			} else {
				Thread.sleep(5);
			}
		}
	}

	/**
	 * Reads what has come; the app's writers come and go, so only what is there is read.
	 */
	private void receive(InputStream in) throws IOException {
		int available = in.available();
		if (available > 0) {
			byte[] bytes = new byte[available];
			int length = in.read(bytes);
			mRequests.append(new String(bytes, 0, length));
		}
	}

	private void send(OutputStream out, String line) throws IOException {
		out.write((line + "\r\n").getBytes());
		out.flush();
	}

	private void answer(String request, InputStream in, OutputStream out) throws IOException {
		int space = request.indexOf(' ');
		String command = space < 0 ? request : request.substring(0, space);
		String[] args = space < 0 ? new String[0] : request.substring(space + 1).split(",", -1);
		List<String> lines = new ArrayList<String>();
		synchronized (this) {
			checkEnd();
			Measurement measurement = args.length > 0 ? find(args[0]) : null;
			if (command.equals("AKKU")) {
				lines.add("AKKU " + mBattery + "%");
			} else if (command.equals("MODE")) {
				long remaining = mRunning == null ? 0 : (mRunning.end - now() + 999) / 1000;
				lines.add("MODE " + (mRunning == null ? 0 : 24) + ",0,0,0,0," + usedLines() + ","
						+ MEMORY + "," + remaining);
			} else if (command.equals("DATE") || command.equals("TIME")) {
				setClock(command, args[0]);
			} else if (command.equals("TA")) {
				mOnline = args[0].equals("16");
			} else if (command.equals("START")) {
				lines.add(startMeasurement(Integer.parseInt(args[0]), args.length > 1 ? args[1] : ""));
			} else if (command.equals("STOP")) {
				endMeasurement();
				lines.add("STOP OK");
			} else if (command.equals("LIST")) {
				list(lines);
			} else if (command.equals("SIZE") && measurement != null) {
				lines.add("SIZE " + args[0] + "," + measurement.samples.size());
			} else if (command.equals("READ") && measurement != null) {
				read(measurement, args, in, out);
			} else if (command.equals("ERASE")) {
				erase(args[0], lines);
			} else if (command.equals("SIZE") || command.equals("READ")) {
				lines.add("UNKNOWN PARAMETER");
			} else {
				lines.add("UNKNOWN COMMAND");
			}
		}
		for (String line : lines) {
			send(out, line);
		}
	}

	private String startMeasurement(int seconds, String comment) {
		endMeasurement();
		long start = now() / 1000 * 1000;
		mRunning = new Measurement(mNextId++, start, start + 1000L * seconds, comment);
		return "START " + format("dd.MM.yy HH:mm:ss", start) + " started";
	}

	private void endMeasurement() {
		if (mRunning != null) {
			mStored.add(mRunning);
			mRunning = null;
			mOnline = false;
		}
	}

	private void checkEnd() {
		if (mRunning != null && now() >= mRunning.end) {
			endMeasurement();
		}
	}

	private void list(List<String> lines) {
		if (mStored.isEmpty()) {
			lines.add("LIST keine Daten");
			return;
		}
		lines.add("LIST BEGIN," + mStored.size());
		for (Measurement m : mStored) {
			lines.add(measLine(m));
		}
		lines.add("LIST END");
	}

	/**
	 * A whole read-out, or with from and to the re-read of those lines; an ESC from the app ends
	 * it early.
	 */
	private void read(Measurement m, String[] args, InputStream in, OutputStream out)
			throws IOException {
		List<String> lines = new ArrayList<String>();
		int from = 1;
		int to = m.samples.size();
		if (args.length == 3) {
			from = Integer.parseInt(args[1]);
			to = Integer.parseInt(args[2]);
		} else {
			lines.add("SERIAL \"" + NAME + "\"");
			lines.add(measLine(m));
			lines.add(HEADER + crc(HEADER));
		}
		lines.add("DATA BEGIN");
		for (int nr = from; nr <= to && nr <= m.samples.size(); nr++) {
			Sample s = m.samples.get(nr - 1);
			String line = nr + "\t" + format("dd.MM.yy", s.time) + "\t" + format("HH:mm:ss", s.time)
					+ "\t" + format("SSS", s.time) + "\t" + number(s.force) + "\t"
					+ number(s.temperature) + "\t";
			String crc = crc(line);
			if (nr == mSpoiledLine && args.length == 1) {
				crc = String.format("%02x", Integer.parseInt(crc, 16) ^ 0x55);
				mSpoiledLine = -1;
			}
			lines.add(line + crc);
		}
		for (String line : lines) {
			receive(in);
			int esc = mRequests.indexOf(ESC + "\r");
			if (esc >= 0) {
				mRequests.delete(esc, esc + 2);
				break;
			}
			send(out, line);
		}
		send(out, "DATA END");
	}

	private void erase(String password, List<String> lines) {
		if (!password.equals(mPassword)) {
			lines.add("ERASE UNKNOWN PARAMETER");
			return;
		}
		lines.add("ERASE BEGIN");
		for (int block = 1; block <= 1024; block++) {
			lines.add("BLOCK " + block + " done");
		}
		lines.add("ERASE END");
		mStored.clear();
	}

	private Measurement find(String id) {
		for (Measurement m : mStored) {
			if (Integer.toString(m.id).equals(id)) {
				return m;
			}
		}
		return null;
	}

	private String measLine(Measurement m) {
		return "MEAS " + m.id + " " + format("dd.MM.yy HH:mm:ss", m.start) + " comment \""
				+ m.comment + "\"";
	}

	private int usedLines() {
		int used = mRunning == null ? 0 : mRunning.samples.size();
		for (Measurement m : mStored) {
			used += m.samples.size();
		}
		return used;
	}

	/**
	 * DATE dd.MM.yy sets the day and TIME HH:mm:ss the time of day, each keeping the other.
	 */
	private void setClock(String command, String value) {
		Calendar clock = Calendar.getInstance();
		clock.setTimeInMillis(now());
		Calendar given = Calendar.getInstance();
		try {
			given.setTime(new SimpleDateFormat(command.equals("DATE") ? "dd.MM.yy" : "HH:mm:ss",
					Locale.US).parse(value));
		} catch (ParseException e) {
			return;
		}
		int[] fields = command.equals("DATE")
				? new int[] { Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH }
				: new int[] { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
		for (int field : fields) {
			clock.set(field, given.get(field));
		}
		mClockOffset += clock.getTimeInMillis() - now();
	}

	private long now() {
		return System.currentTimeMillis() + mClockOffset;
	}

	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
	}

	private static String number(float value) {
		return String.format(Locale.US, "%.1f", value);
	}

	/**
	 * The XOR of every byte of the line, as two lower-case hex digits.
	 */
	private static String crc(String line) {
		int crc = 0;
		for (byte b : line.getBytes()) {
			crc ^= b;
		}
		return String.format("%02x", crc & 0xff);
	}
}
