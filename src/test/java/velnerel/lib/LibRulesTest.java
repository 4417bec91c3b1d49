package velnerel.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.util.concurrent.TimeUnit.SECONDS;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import velnerel.device.Gl;
import velnerel.game.Taxi.MainView;
import velnerel.game.Taxi.Map;
import velnerel.server.GameServer;

/**
 * The helper rules the game's jobs rest on: headings, random ranges, the record store, the wire,
 * and the library's timer, text, drawing, sound and scrolling.
 */
@RunWith(RobolectricTestRunner.class)
public class LibRulesTest {
	@Before
	public void context() {
		Gcanvas.setContext(RuntimeEnvironment.getApplication());
	}

	/**
	 * Bearings: 0 up, clockwise, y down. Vehicle.drive steps by (sin, cos) of dir*45 and must go
	 * the way Map's eight directions point; Vehicle and Passenger turn getAngle back into 8 and 4
	 * directions; ScenePLAY scales sin/cos by 1/1000.
	 */
	@Test
	public void headingsFollowMapDirections() {
		assertEquals(0, MathEx.getAngle(0, -5));
		assertEquals(90, MathEx.getAngle(5, 0));
		assertEquals(180, MathEx.getAngle(0, 5));
		assertEquals(270, MathEx.getAngle(-5, 0));
		assertEquals(-1000, MathEx.cos(0));
		assertEquals(1000, MathEx.sin(90));
		assertEquals(MathEx.sin(270), MathEx.sin(-90));
		for (int d = 0; d < 8; d++) {
			int x = MathEx.sin(d * 45), y = MathEx.cos(d * 45);
			assertEquals("x step of dir " + d, Map._dx[d], Integer.signum(x));
			assertEquals("y step of dir " + d, Map._dy[d], Integer.signum(y));
			assertEquals(d * 45, MathEx.getAngle(x, y));
			assertEquals(d, (MathEx.getAngle(Map._dx[d] * 7, Map._dy[d] * 7) + 27) / 45 & 7);
			if (d % 2 == 0)
				assertEquals(d / 2, (MathEx.getAngle(Map._dx[d], Map._dy[d]) + 45) / 90 & 3);
		}
	}

	/** rand(a, b) includes both ends: groups like rand(0,2) and rand(0, len-1) index arrays. */
	@Test
	public void randIncludesBothEnds() {
		assertEquals(3, MathEx.rand(3, 3));
		boolean lo = false, hi = false;
		for (int i = 0; i < 2000; i++) {
			int r = MathEx.rand(0, 2);
			assertTrue(r >= 0 && r <= 2);
			lo |= r == 0;
			hi |= r == 2;
			assertTrue(MathEx.rate(100));
		}
		assertTrue(lo && hi);
	}

	/**
	 * Records of the callers' kinds read back as written; a write marks the cloud save modified,
	 * a read or a failed open does not; a missing or deleted record does not open; a keyed record
	 * (owm.key) copied raw by SaveFile (pipe, then purge) still reads with its key.
	 */
	@Test
	public void recordStoreRoundTrip() throws Exception {
		MS_RMS.bModified = false;
		MS_RMS f = new MS_RMS();
		assertTrue(f.open("taxitrack2", true));
		f.writeInt(-7);
		f.writeInt(123456789);
		f.writeBool(true);
		f.writeIntArray(new int[] { 4, 0, 2 });
		f.close();
		assertTrue(MS_RMS.bModified);

		MS_RMS.bModified = false;
		f = new MS_RMS();
		assertTrue(f.open("taxitrack2", false));
		assertEquals(-7, f.readInt());
		assertEquals(123456789, f.readInt());
		assertTrue(f.readBool());
		int[] a = new int[3];
		f.readIntArray(a);
		assertArrayEquals(new int[] { 4, 0, 2 }, a);
		f.close();
		f = new MS_RMS();
		assertFalse(f.open("taxievent", false));
		f.close();
		assertFalse(MS_RMS.bModified);
		assertFalse(new MS_RMS().open("taxievent", false));

		MS_RMS.delete("taxitrack2");
		assertFalse(new MS_RMS().open("taxitrack2", false));

		f = new MS_RMS("key-1");
		f.open("owm.key", true);
		f.writeInt(1234);
		f.close();
		f = new MS_RMS("key-1");
		assertTrue(f.open("owm.key", false, false));
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		f.pipe(raw);
		f.close();
		MS_RMS.delete("owm.key");
		f = new MS_RMS("key-1");
		f.open("owm.key", true, false);
		f.purge(new ByteArrayInputStream(raw.toByteArray()));
		f.close();
		f = new MS_RMS("key-1");
		assertTrue(f.open("owm.key", false));
		assertEquals(1234, f.readInt());
		f.close();
	}

	/** A timer reset while paused runs again from zero; a zero delay counts as 1 ms, as in new. */
	@Test
	public void timerResetRunsFromZero() {
		Timer t = new Timer(100);
		ShadowSystemClock.advanceBy(Duration.ofMillis(300));
		t.pause();
		t.resetTimer(0);
		ShadowSystemClock.advanceBy(Duration.ofMillis(5));
		assertEquals(5, t.getFrame());
	}

	/** A wrapped line holds no more than the width: the char that opens a line counts in it. */
	@Test
	public void wrappedLinesKeepToTheWidth() {
		// the legacy Paint measures one unit a char
		assertArrayEquals(new String[] { "abcd", "efgh", "ij" }, Gcanvas.getMultiString("abcdefghij", 4, 18));
	}

	/**
	 * The gradient's yellow-to-green part starts at 250 with no alpha bits; a windowed draw with
	 * alpha shows the part of the sheet that drawImage shows.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void gradientAndSheetWindow() {
		Bitmap sheet = Bitmap.createBitmap(1, 2, Bitmap.Config.ARGB_8888);
		Bitmap out = sheet.copy(Bitmap.Config.ARGB_8888, true);
		sheet.setPixel(0, 0, Color.RED);
		sheet.setPixel(0, 1, Color.GREEN);
		Gcanvas c = new Gcanvas(out);
		assertEquals(0xffff00, c.gradientColor(250));
		c.drawImageAlpha(0, 0, 1, 1, sheet, 0, 1, 255);
		assertEquals(Color.GREEN, out.getPixel(0, 0));
	}

	/** Effect 0 played once (the tutorial does) can later loop (the boost does). */
	@Test
	public void loopedEffectPlaysAfterAOneShot() throws Exception {
		Sound.init(new MainView(RuntimeEnvironment.getApplication(), null));
		Sound.play(0, false);
		List<ShadowSoundPool.Playback> played = playbacks(1);
		Thread.sleep(100); // time for the play thread to keep the stream it got
		Sound.play(0, true);
		played = playbacks(2);
		assertEquals(2, played.size());
		assertEquals(-1, played.get(1).loop);
	}

	/** Effect 0's plays once there are n of them, or after 5 s. */
	static List<ShadowSoundPool.Playback> playbacks(int n) throws InterruptedException {
		List<ShadowSoundPool.Playback> played = shadowOf(Sound.sp).getResourcePlaybacks(2131034112);
		for (int i = 0; i < 500 && played.size() < n; i++) {
			Thread.sleep(10);
			played = shadowOf(Sound.sp).getResourcePlaybacks(2131034112);
		}
		return played;
	}

	/**
	 * Flung to the end, a text box given its text after it was made shows its last line, and a
	 * horizontal menu given a draw rect its last button at the right edge. Selecting a button below
	 * a vertical menu scrolls it into view, and aligning the first one scrolls back.
	 */
	@Test
	public void scrollingReachesTheEnd() {
		G.setGL10(Gl.create());
		G g = new G(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
		CtrlTextBox box = new CtrlTextBox(0, 0, 240, 148, "");
		box.setString(new String(new char[20]).replace("\0", "a\n"));
		fling(box, 100, 140, 100, 20, g);
		assertEquals(148 - 21 * 21, box.csb.getFocus());

		CtrlScrollMenu row = menu(false);
		row.setDrawRect(0, 0, 100, 60);
		fling(row, 95, 30, 5, 30, g);
		assertEquals(100, row.button[0][4].r());

		CtrlScrollMenu col = menu(true);
		col.setSelect(4);
		col.draw(g);
		assertEquals(60, col.button[4][0].y + 50);
		col.setSelect(0);
		col.setSelectAlign();
		col.draw(g);
		assertEquals(0, col.button[0][0].y);
	}

	/** Five 50x50 buttons in a 100x60 view. */
	static CtrlScrollMenu menu(boolean bV) {
		return new CtrlScrollMenu(0, 0, 100, 60, 5, bV) {
			@Override
			public void init() {
				for (int i = 0; i < 5; i++)
					getButton(i).setSize(50, 50);
			}
		};
	}

	static void fling(Ctrl c, int x1, int y1, int x2, int y2, G g) {
		c.point(0, 0, x1, y1);
		c.point(2, 0, (x1 + x2) / 2, (y1 + y2) / 2);
		c.point(2, 0, x2, y2);
		c.point(1, 0, x2, y2);
		for (int i = 0; i < 20; i++)
			c.draw(g);
	}

	/**
	 * The framing GameServer relies on: EncryptBuffer undoes itself, and an ID registration sent
	 * by Wipi_Ranking is answered -1 (new id), then -2 (taken).
	 */
	@Test
	public void registrationGetsItsReply() throws Exception {
		byte[] plain = "id.asp?key=1".getBytes(), b = plain.clone();
		Network n = new Network();
		n.EncryptBuffer(b, 0, b.length);
		assertFalse(java.util.Arrays.equals(plain, b));
		n.EncryptBuffer(b, 0, b.length);
		assertArrayEquals(plain, b);

		GameServer.start();
		String id = "lr" + System.nanoTime() % 100000000;
		assertEquals(-1, register(id));
		assertEquals(-2, register(id));
	}

	/**
	 * A ghost kept plain on the server is zipped as it comes down, and unzip gives its bytes back;
	 * a compressed copy that cannot be written locally is reported as a failure.
	 */
	@Test
	public void downloadZipKeepsTheFileAndReportsFailure() throws Exception {
		GameServer.start();
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7 / 5);
		Files.write(new File(dir, "up.bin").toPath(), data);
		BlockingQueue<Integer> got = new LinkedBlockingQueue<Integer>();
		FileTransfer.FileTransferResult cb = (n, ok) -> { got.add(ok ? n : -1); return false; };
		FileTransfer.uploadFile("up.bin", "t/p.gcd", cb);
		assertEquals(Integer.valueOf(0), got.poll(5, SECONDS));
		FileTransfer.downloadZip("t/p.gcd", "p.gcd", cb);
		assertEquals(Integer.valueOf(data.length), got.poll(5, SECONDS));
		assertFalse(new File(dir, "p.gcd").exists());
		assertTrue(FileZIO.unzip("p.gcd"));
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "p.gcd").toPath()));

		FileTransfer.uploadFile("up.bin", "t/q.gcd.ms", cb);
		assertEquals(Integer.valueOf(0), got.poll(5, SECONDS));
		new File(dir, "q.gcd.ms").mkdir(); // the local copy cannot be written
		FileTransfer.downloadZip("t/q.gcd", "q.gcd", cb);
		assertEquals(Integer.valueOf(-1), got.poll(5, SECONDS));
	}

	/**
	 * An exists check without a callback ends its thread; a server that stops answering fails the
	 * transfer at the deadline, one that cannot be reached fails it at once.
	 */
	@Test
	public void transfersEndWithAReport() throws Exception {
		GameServer.start();
		FileTransfer ft = new FileTransfer();
		ft.isExist("t/none");
		for (int i = 0; i < 300 && ft._commThread != null; i++)
			Thread.sleep(10);
		assertNull(ft._commThread);

		BlockingQueue<Boolean> got = new LinkedBlockingQueue<Boolean>();
		FileTransfer.FileTransferResult cb = (n, ok) -> { got.add(ok); return false; };
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		System.setProperty("velnerel.server", "127.0.0.1:" + silent.getLocalPort());
		ft = new FileTransfer();
		ft.download("t/none", "none", cb);
		for (int i = 0; i < 300 && ft.tNoop == 0; i++)
			Thread.sleep(10);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
		assertEquals(false, got.poll(5, SECONDS));
		silent.close();
		FileTransfer.downloadFile("t/none", "none", cb);
		assertEquals(false, got.poll(5, SECONDS));
		GameServer.start();
	}

	/** Registered colours are swapped in the palette; with MAP2REGISTERED the others stay. */
	@Test
	public void registeredColoursLeaveTheRest() {
		byte[] png = { 0, 0, 0, 6, 'P', 'L', 'T', 'E', (byte) 0xFF, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0, 0 };
		MSR msr = new MSR();
		msr.initMapping(MSR.MAP2REGISTERED, 0x808080);
		msr.registerMap(0xFF0000, 0x00FF00);
		msr.changeColors(png);
		assertEquals(0x00FF00, msr.readInt(png, 8) >>> 8);
		assertEquals(0x0000FF, msr.readInt(png, 11) >>> 8);
	}

	static int register(String id) throws InterruptedException {
		Wipi_Ranking wr = new Wipi_Ranking();
		wr.idreg(id, wr.getDeviceID());
		for (int i = 0; i < 1000 && wr.fState != Wipi_Ranking.STATE_END_OF_DATA; i++)
			Thread.sleep(10);
		assertEquals(Wipi_Ranking.STATE_END_OF_DATA, wr.fState);
		return wr.getResult();
	}
}
