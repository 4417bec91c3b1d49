package velnerel.game.Taxi;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.Vector;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.MSStoreProxy;
import velnerel.lib.FileZIO;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.Num;
import velnerel.lib.def;

/**
 * The player's state and the game's rules on it, all static. GameVars is the same class under
 * another name. Times are in 1/100 s; cash item expiry times are in minutes since the epoch.
 *
 * Records (MS_RMS, names from SaveFile.rms_files so a cloud save carries them):
 * taxioption, taxivideoAd3, taxidatacar + owm.key (user data), taxicar0 + carhaveinfo +
 * carhavecar (car), taxievent (event medals), taxitrack (tracks opened by purchase).
 */
public class var_ {
	// ---- profile
	public static String id = "", pass = "";
	public static boolean bLogged;
	public static int level = 1, exp, maxExp = 1000;
	public static boolean bLvup;
	static int gold, velnerel;
	/**
	 * Tutorial/story step. 0 keeps town, time attack and garage locked; the first medal saved
	 * (the first tutorial clear, see saveUserData) makes it 1, and Traffic takes it on from there.
	 */
	public static int progress;
	public static int zoneOpen;
	public static int sx = 412, sy = 358;
	public static int[] cashItem = new int[4];

	// ---- car
	public static byte carItem = 1;
	public static byte[] eqItem = new byte[25];
	public static int[][] buyItem = new int[25][64];
	public static int[] carbuyItem = new int[64];
	public static int speed, acc, brake, grip;
	public static int hull, fuel, boost, maxHull, maxFuel, maxBoost;
	public static int basicCarSpeed, basicCarAcc, basicCarBrake, basicCarGrip, basicMaxBoost;
	public static int lockedSpeed;
	public static float fIligal;
	public static boolean bPoliceInScreen;

	// ---- options
	public static boolean bSnd = true, m_bTrafficNoise = true, bAutoAccel, m_bVideoShow = true;
	public static int bControlType;

	// ---- race choice and results
	public static int selMenu, selCtlg;
	public static String strMapKey = "";
	public static int lap = 1, limitTime, limitScore;
	public static int[] medal = new int[3];
	public static int getMedal, medalPrize = -1;
	public static boolean bNewRecord, bQualified;
	public static Vector<String> ghostIds = new Vector<String>();
	public static int[] eventStar;

	// ---- drawing
	public static Num lvNum, tnum, snum;
	public static Num[] num;
	public static Bitmap bmpSync, bmpDisconnect, bmpRepair;
	static Bitmap bmpGold, bmpMana, bmpLv;
	static Image imgGoldGL;
	static final String TIME_CHARS = "0123456789:.-";
	static Image[][] timeGlyph = new Image[2][];
	static Paint barPaint = new Paint();

	public static void init() {
		lvNum = new Num("l", 0);
		tnum = new Num("t", 24);
		snum = new Num("s", 24);
		num = MainViewT.number;
		bmpSync = G.loadPng("img/ui/sync");
		bmpDisconnect = G.loadPng("img/ui/disconnect");
		bmpRepair = G.loadPng("img/ui/repair");
		bmpGold = G.loadPng("img/q1");
		bmpMana = G.loadPng("img/q2");
		bmpLv = G.loadPng("img/ui/m11");
	}

	// ------------------------------------------------------------ saving

	/**
	 * bSnd, bControlType, bAutoAccel, m_bTrafficNoise. Without a record the current values stay.
	 */
	public static void loadOption() {
		MS_RMS f = new MS_RMS();
		try {
			if (f.open("taxioption", false)) {
				bSnd = f.readBool();
				bControlType = f.readInt();
				bAutoAccel = f.readBool();
				m_bTrafficNoise = f.readBool();
			}
		} catch (Exception e) {}
		f.close();
	}

	public static void saveOption() {
		MS_RMS f = new MS_RMS();
		f.open("taxioption", true);
		f.writeBool(bSnd);
		f.writeInt(bControlType);
		f.writeBool(bAutoAccel);
		f.writeBool(m_bTrafficNoise);
		f.close();
	}

	public static boolean loadVideoAd() {
		boolean b = false;
		MS_RMS f = new MS_RMS();
		try {
			if (f.open("taxivideoAd3", false)) {
				m_bVideoShow = f.readBool();
				b = true;
			}
		} catch (Exception e) {}
		f.close();
		return b;
	}

	public static void saveVideoAd() {
		MS_RMS f = new MS_RMS();
		f.open("taxivideoAd3", true);
		f.writeBool(m_bVideoShow);
		f.close();
	}

	/**
	 * taxidatacar: level, exp, progress, zoneOpen, sx, sy, cashItem[4], id, pass. owm.key, stored
	 * with MainViewT.privateKey: gold, velnerel. A missing record gives a new player's values.
	 */
	public static void loadUserData() {
		MS_RMS f = new MS_RMS();
		level = 1;
		exp = progress = zoneOpen = 0;
		sx = 412;
		sy = 358;
		Arrays.fill(cashItem, 0);
		id = pass = "";
		try {
			if (f.open("taxidatacar", false)) {
				level = f.readInt();
				exp = f.readInt();
				progress = f.readInt();
				zoneOpen = f.readInt();
				sx = f.readInt();
				sy = f.readInt();
				f.readIntArray(cashItem);
				id = f.readString();
				pass = f.readString();
			}
		} catch (Exception e) {}
		f.close();
		maxExp = calcMaxExp(level);

		f = new MS_RMS(MainViewT.privateKey);
		gold = velnerel = 0;
		try {
			if (f.open("owm.key", false)) {
				gold = f.readInt();
				velnerel = f.readInt();
			}
		} catch (Exception e) {}
		f.close();
	}

	/**
	 * Also the moment the tutorial ends: the first save with a medal won (medalPrize >= 0, which
	 * at progress 0 only a tutorial track can give) moves progress from 0 to 1.
	 */
	public static void saveUserData() {
		if (progress == 0 && medalPrize >= 0)
			progress = 1;
		MS_RMS f = new MS_RMS();
		f.open("taxidatacar", true);
		f.writeInt(level);
		f.writeInt(exp);
		f.writeInt(progress);
		f.writeInt(zoneOpen);
		f.writeInt(sx);
		f.writeInt(sy);
		f.writeIntArray(cashItem);
		f.writeString(id);
		f.writeString(pass);
		f.close();

		f = new MS_RMS(MainViewT.privateKey);
		f.open("owm.key", true);
		f.writeInt(gold);
		f.writeInt(velnerel);
		f.close();
	}

	/**
	 * taxicar0: carItem, eqItem[25], then speed, acc, brake, grip, hull, fuel, boost, maxHull,
	 * maxFuel, maxBoost and the five basic-car values. carhaveinfo: buyItem[25][64].
	 * carhavecar: carbuyItem[64]. Without taxicar0 the new player's basic taxi is set.
	 */
	public static void loadCar() {
		MS_RMS f = new MS_RMS();
		int[] v = new int[25];
		try {
			if (!f.open("taxicar0", false)) {
				f.close();
				setNewCar();
				return;
			}
			carItem = (byte) f.readInt();
			f.readIntArray(v);
			for (int i = 0; i < 25; i++)
				eqItem[i] = (byte) v[i];
			v = new int[15];
			f.readIntArray(v);
			speed = v[0]; acc = v[1]; brake = v[2]; grip = v[3];
			hull = v[4]; fuel = v[5]; boost = v[6];
			maxHull = v[7]; maxFuel = v[8]; maxBoost = v[9];
			basicCarSpeed = v[10]; basicCarAcc = v[11]; basicCarBrake = v[12];
			basicCarGrip = v[13]; basicMaxBoost = v[14];
		} catch (Exception e) {}
		f.close();

		f = new MS_RMS();
		try {
			if (f.open("carhaveinfo", false))
				for (int[] a : buyItem)
					f.readIntArray(a);
		} catch (Exception e) {}
		f.close();

		f = new MS_RMS();
		try {
			if (f.open("carhavecar", false))
				f.readIntArray(carbuyItem);
		} catch (Exception e) {}
		f.close();
	}

	public static void saveCar() {
		MS_RMS f = new MS_RMS();
		f.open("taxicar0", true);
		f.writeInt(carItem);
		int[] v = new int[25];
		for (int i = 0; i < 25; i++)
			v[i] = eqItem[i];
		f.writeIntArray(v);
		f.writeIntArray(new int[] { speed, acc, brake, grip, hull, fuel, boost,
				maxHull, maxFuel, maxBoost, basicCarSpeed, basicCarAcc, basicCarBrake,
				basicCarGrip, basicMaxBoost });
		f.close();

		f = new MS_RMS();
		f.open("carhaveinfo", true);
		for (int[] a : buyItem)
			f.writeIntArray(a);
		f.close();

		f = new MS_RMS();
		f.open("carhavecar", true);
		f.writeIntArray(carbuyItem);
		f.close();
	}

	/**
	 * taxievent: the length, then eventStar. With eventStar still null (start-up) it is allocated
	 * from the stored length.
	 */
	public static void loadZoneData() {
		MS_RMS f = new MS_RMS();
		try {
			if (f.open("taxievent", false)) {
				int[] v = new int[f.readInt()];
				f.readIntArray(v);
				if (eventStar == null)
					eventStar = new int[v.length];
				Arrays.fill(eventStar, 0);
				System.arraycopy(v, 0, eventStar, 0, Math.min(v.length, eventStar.length));
			} else if (eventStar != null)
				Arrays.fill(eventStar, 0);
		} catch (Exception e) {}
		f.close();
	}

	public static void saveZoneData() {
		if (eventStar == null)
			return;
		MS_RMS f = new MS_RMS();
		f.open("taxievent", true);
		f.writeInt(eventStar.length);
		f.writeIntArray(eventStar);
		f.close();
	}

	/**
	 * Called after a new record was reported to the server; the profile is saved so the cloud save
	 * carries it.
	 */
	public static void saveGetPrice() {
		saveUserData();
	}

	// ------------------------------------------------------------ gold, velnerel, exp

	public static int getGold() {
		return gold;
	}

	/**
	 * Negative amounts pay; the balance never goes below 0.
	 */
	public static void addGold(int n) {
		gold = Math.max(0, gold + n);
	}

	public static int getVelnerel() {
		return velnerel;
	}

	public static void addVelnerel(int n) {
		velnerel = Math.max(0, velnerel + n);
	}

	static int calcMaxExp(int lv) {
		return lv * 1000;
	}

	public static void addExp(int n) {
		exp += n;
		while (exp >= maxExp) {
			exp -= maxExp;
			maxExp = calcMaxExp(++level);
			bLvup = true;
		}
	}

	/**
	 * Velnerel for a time-attack medal (0 bronze .. 2 gold) on track idx of the list.
	 */
	public static int calcChallengeBonus(int medalPrize, int idx) {
		return (medalPrize + 1) * (idx + 1) * 10;
	}

	public static int getTrafficFine() {
		return 100 + level * 50;
	}

	// ------------------------------------------------------------ car

	/**
	 * Speed, acc, brake, grip, hull, fuel and nos of the basic taxi, row 0 of script package4.
	 */
	static int[] basicCarPackage() {
		int[] p = new int[7];
		LoadScript ls = new LoadScript("package4");
		if (ls.getLength() > 0) {
			ls.goOffset(0);
			ls.getVUTF8();
			ls.getVString();
			ls.getInt();
			ls.getInt();
			ls.getByte1();
			ls.getByte1();
			ls.getVUTF8();
			for (int i = 0; i < 7; i++)
				p[i] = ls.getByte2();
		}
		ls.close();
		return p;
	}

	/**
	 * The new player's car: the basic taxi, the bases 150/30/50/80 plus its package, hull and fuel
	 * caps of 1000000 plus the package, full tanks. Only car 1 is owned.
	 */
	static void setNewCar() {
		int[] p = basicCarPackage();
		carItem = 1;
		Arrays.fill(eqItem, (byte) 0);
		for (int[] a : buyItem)
			Arrays.fill(a, 0);
		Arrays.fill(carbuyItem, 0);
		carbuyItem[0] = 1;
		speed = 150 + p[0];
		acc = 30 + p[1];
		brake = 50 + p[2];
		grip = 80 + p[3];
		hull = maxHull = 1000000 + p[4] * 10000;
		fuel = maxFuel = 1000000 + p[5] * 10000;
		boost = maxBoost = p[6] * 10000;
		setBasicCarSetting();
	}

	/**
	 * While car 1 is driven its stats are the basic-car values; otherwise the stored ones stay.
	 */
	public static void setBasicCarSetting() {
		if (carItem != 1)
			return;
		basicCarSpeed = speed;
		basicCarAcc = acc;
		basicCarBrake = brake;
		basicCarGrip = grip;
		basicMaxBoost = maxBoost;
	}

	/**
	 * Back to car 1 after the previous car's package was taken off: its stats come back and its
	 * package's hull and fuel are put on again.
	 */
	public static void set2DefaultCar() {
		int[] p = basicCarPackage();
		speed = basicCarSpeed;
		acc = basicCarAcc;
		brake = basicCarBrake;
		grip = basicCarGrip;
		maxBoost = basicMaxBoost;
		maxHull += p[4] * 10000;
		maxFuel += p[5] * 10000;
		hull = Math.min(hull, maxHull);
		fuel = Math.min(fuel, maxFuel);
		boost = Math.min(boost, maxBoost);
	}

	// ------------------------------------------------------------ cash items

	static long now() {
		return System.currentTimeMillis() / 60000;
	}

	/**
	 * Item i runs for amount more days.
	 */
	public static void setItemTime(int i, int amount) {
		cashItem[i] = (int) (Math.max(cashItem[i], now()) + amount * 24 * 60);
	}

	public static boolean isCashItemEnabled(int i) {
		return cashItem[i] > now();
	}

	/**
	 * Clears item i once its time is over.
	 */
	public static boolean checkItemTime(int i) {
		if (!isCashItemEnabled(i))
			cashItem[i] = 0;
		return cashItem[i] != 0;
	}

	// ------------------------------------------------------------ records, tracks, ghosts

	/**
	 * The score of the player's own best ghost, file key + "_.gcd.ms" (type byte, then score);
	 * 0 when there is none.
	 */
	public static int getHiScore(String key) {
		int score = 0;
		FileZIO f = new FileZIO();
		if (f.open(key + "_.gcd.ms", false)) {
			try {
				f.readByte();
				score = f.readInt();
			} catch (Exception e) {}
			f.close();
		}
		return score;
	}

	/**
	 * taxitrack: the count, then the keys of the tracks opened by purchase.
	 */
	static Vector<String> readTracks() {
		Vector<String> v = new Vector<String>();
		MS_RMS f = new MS_RMS();
		try {
			if (f.open("taxitrack", false))
				for (int n = f.readInt(); n > 0; n--)
					v.add(f.readString());
		} catch (Exception e) {}
		f.close();
		return v;
	}

	public static boolean isOpenedWithVelneRel(String key) {
		return readTracks().contains(key);
	}

	public static boolean openWithVelneRel(String key) {
		Vector<String> v = readTracks();
		if (!v.contains(key))
			v.add(key);
		MS_RMS f = new MS_RMS();
		f.open("taxitrack", true);
		f.writeInt(v.size());
		for (String s : v)
			f.writeString(s);
		f.close();
		return true;
	}

	public static void addGhost(String id) {
		if (!ghostIds.contains(id))
			ghostIds.add(id);
	}

	public static void removeGhost(String id) {
		ghostIds.remove(id);
	}

	public static void clearGhosts() {
		ghostIds.clear();
	}

	public static boolean isExist(String id) {
		return ghostIds.contains(id);
	}

	/**
	 * Takes every ghost stored for key (files key_<id>.gcd.ms) as the ghost list.
	 */
	public static int gatherGhost(String key) {
		clearGhosts();
		String[] files = new ContextWrapper(Gcanvas.mC).getFilesDir().list();
		if (files != null)
			for (String name : files)
				if (name.startsWith(key + "_") && name.endsWith(".gcd.ms"))
					addGhost(name.substring(key.length() + 1, name.length() - 7));
		return ghostIds.size();
	}

	// ------------------------------------------------------------ areas and purchases

	/**
	 * Reports for opened areas would go to Google Play here; the game defines none, so there is
	 * nothing to send.
	 */
	public static void onNewAreaOpen() {
	}

	public static void processInApp(int product, MSStoreProxy.InAppResult cb) {
		MSStoreProxy.processInApp(product, cb);
	}

	public static void onGeneralPurchaseDone(MSStoreProxy p, String itemName, boolean success) {
		ArmActivity.showBriefMsg(itemName + " : "
				+ G.getString(success ? android.R.string.ok : android.R.string.cancel));
	}

	// ------------------------------------------------------------ drawing

	/**
	 * "m:ss.cc" for t in 1/100 s.
	 */
	public static String getTimeString(int t) {
		String sign = t < 0 ? "-" : "";
		t = Math.abs(t);
		int s = t / 100 % 60, c = t % 100;
		return sign + t / 6000 + (s < 10 ? ":0" : ":") + s + (c < 10 ? ".0" : ".") + c;
	}

	public static void drawTimeString(G g, int t, int x, int y) {
		g.drawString(getTimeString(t), x, y, 0);
	}

	/**
	 * GL time at (x,y), top-left: big for the race clock, small inside the score boxes.
	 */
	public static void drawTime(G g, int t, int x, int y, boolean big) {
		drawTimeGL(g, t, x, y, big ? 0 : 1, 1f);
	}

	public static void drawTime(G g, int t, int x, int y, float scale) {
		drawTimeGL(g, t, x, y, 0, scale);
	}

	static void drawTimeGL(G g, int t, float x, float y, int set, float scale) {
		Image[] gl = timeGlyph[set];
		if (gl == null) {
			// creatString leaves its size in g's text paint, and making a texture resets the GL
			// colour mode, so the caller's size and colour are put back.
			float fs = g.textPaint.getTextSize();
			gl = timeGlyph[set] = new Image[TIME_CHARS.length()];
			for (int i = 0; i < gl.length; i++)
				gl[i] = g.creatString(TIME_CHARS.substring(i, i + 1), set == 0 ? 36 : 20, 0xFFFFFFFF);
			g.setFontSize(fs);
			g.setGLColor(g.getLastColor());
		}
		if (gl[0] == null)
			return;
		String s = getTimeString(t);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			Image img = gl[TIME_CHARS.indexOf(c)];
			if (img == null)
				continue;
			g.drawImageGLScale(img, x, y, scale, scale, 0);
			// Digits advance by the width of 0, so a running clock does not jitter.
			x += (Character.isDigit(c) ? gl[0].getWidth() : img.getWidth()) * scale;
		}
	}

	/**
	 * A player name at (x,y), cut to width w.
	 */
	public static void drawID(G g, String id, int x, int y, int w) {
		if (id == null)
			return;
		g.setClip(x, y, w, (int) (g.textPaint.getTextSize() * 1.4f));
		g.drawString(id, x, y, 0);
		g.resetClip();
	}

	/**
	 * A currency icon at (x,y) and value right-aligned at x+w, in white.
	 */
	static void drawBalance(Gcanvas g, Bitmap icon, int value, int x, int y, int w) {
		float fs = g.textPaint.getTextSize();
		int color = g.textPaint.getColor();
		if (icon != null)
			g.drawImage(icon, x, y, 0);
		g.setFontSize(20);
		g.setFontColor(0xFFFFFFFF);
		g.drawString2(String.valueOf(value), x + w, y + 4, def.R);
		g.setFontSize(fs);
		g.textPaint.setColor(color);
	}

	/**
	 * The balance panel: gold, then velnerel 104 px to the right.
	 */
	public static void drawGold(Gcanvas g, int x, int y) {
		drawBalance(g, bmpGold, gold, x, y, 96);
		drawBalance(g, bmpMana, velnerel, x + 104, y, 96);
	}

	/**
	 * A price, right-aligned at x.
	 */
	public static void drawGold(Gcanvas g, int amount, int x, int y) {
		drawBalance(g, null, amount, x, y, 0);
	}

	public static void drawGoldBar(G g, int x, int y) {
		drawBalance(g, bmpGold, gold, x, y, 114);
	}

	public static void drawManaBar(G g, int x, int y) {
		drawBalance(g, bmpMana, velnerel, x, y, 114);
	}

	/**
	 * Level, then a 100 px bar filled by exp/maxExp.
	 */
	public static void drawExpBar(G g, int x, int y) {
		lvNum.drawNumber(g, level, x + 28, y + 2, def.R);
		if (bmpLv != null)
			g.drawImage(bmpLv, x + 30, y, 0);
		barPaint.setColor(0xC0000000);
		g.drawRect(x + 52f, y + 4f, x + 152f, y + 22f, barPaint);
		barPaint.setColor(0xFF80FF80);
		g.drawRect(x + 53f, y + 5f, x + 53f + 98f * exp / maxExp, y + 21f, barPaint);
	}

	/**
	 * GL balance in the play HUD: gold icon at (x,y), the amount after it.
	 */
	public static void drawGoldGL(G g, int x, int y) {
		if (imgGoldGL == null)
			imgGoldGL = Image.loadPng("img/q1");
		g.drawImageGL(imgGoldGL, x, y, 0);
		num[1].drawNumberGL(g, gold, x + 40, y + 8, 0);
	}
}
