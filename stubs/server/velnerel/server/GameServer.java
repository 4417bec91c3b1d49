/*
 * Stand-in for the game server that velnerel.lib.Network, FileTransfer and Wipi_Ranking talk to:
 * ID registration, records and rank boards, race tiers and the ghost file store. It listens on
 * 127.0.0.1, keeps everything in memory and serves one thread per connection.
 */
package velnerel.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GameServer
{
	static GameServer running;
	ServerSocket ss;
	final List<Socket> conns = new ArrayList<Socket>();
	// registered ids, (track + " " + catalogue) -> (id -> best score), path -> file
	final Set<String> ids = new HashSet<String>();
	final Map<String, Map<String, Integer>> records = new HashMap<String, Map<String, Integer>>();
	final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

	/**
	 * Starts on an ephemeral port with empty data unless already running, and sets the system
	 * property velnerel.server to 127.0.0.1:port.
	 */
	public static synchronized void start()
	{
		if (running == null)
		{
			final GameServer g = new GameServer();
			try {
				g.ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			Thread t = new Thread("GameServer") {
				public void run() { g.accept(); }
			};
			t.setDaemon(true);
			t.start();
			running = g;
		}
		System.setProperty("velnerel.server", "127.0.0.1:" + running.ss.getLocalPort());
	}

	/** Closes the listening socket and every open connection; the data goes with them. */
	public static synchronized void stop()
	{
		if (running == null)
			return;
		try {
			running.ss.close();
		} catch (IOException e) {
		}
		synchronized (running.conns) {
			for (Socket c : running.conns)
				try {
					c.close();
				} catch (IOException e) {
				}
			running.conns.clear();
		}
		running = null;
		System.clearProperty("velnerel.server");
	}

	void accept()
	{
		while (!ss.isClosed())
		{
			try {
				final Socket c = ss.accept();
				synchronized (conns) {
					conns.add(c);
				}
				Thread t = new Thread("GameServer-conn") {
					public void run() { serve(c); }
				};
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Requests are a 16-byte header (command, key, 12-byte encrypted ID, payload length low byte
	 * first) and the payload. Every payload but an upload block's is encrypted EUC-KR text.
	 * An upload is stored as each block arrives and once more when the connection closes.
	 */
	void serve(Socket c)
	{
		String upPath = null;
		ByteArrayOutputStream up = null;
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
			OutputStream out = c.getOutputStream();
			byte[] h = new byte[16];
			while (true)
			{
				try {
					in.readFully(h);
				} catch (EOFException e) {
					break;
				}
				int cmd = h[0] & 0xFF;
				byte key = h[1];
				byte[] p = new byte[(h[14] & 0xFF) | (h[15] & 0xFF) << 8];
				in.readFully(p);
				if (cmd == 0xB5)
				{
					if (up != null)
					{
						up.write(p);
						put(upPath, up.toByteArray());
					}
					result(out, 53, key, up != null ? 0 : -1);
					continue;
				}
				decrypt(p, 0, p.length);
				String text = new String(p, "EUC-KR");
				switch (cmd)
				{
				case 0x85:
					reply(out, 1, key, url(text).getBytes("EUC-KR"));
					break;
				case 0x37:
					byte[] f;
					synchronized (files) {
						f = files.get(text);
					}
					if (f == null)
						f = new byte[0];
					// Blocks of up to 16384 bytes, then an empty block for the end of the file.
					for (int i = 0; i < f.length; i += 16384)
						reply(out, 55, key, Arrays.copyOfRange(f, i, Math.min(f.length, i + 16384)));
					reply(out, 55, key, new byte[0]);
					break;
				case 0xB3:
					if (upPath != null)
						put(upPath, up.toByteArray());
					upPath = text;
					up = new ByteArrayOutputStream();
					result(out, 51, key, 0);
					break;
				case 0xB4:
					synchronized (files) {
						result(out, 52, key, files.remove(text) != null ? 0 : -1);
					}
					break;
				case 0xB6:
					synchronized (files) {
						result(out, 54, key, files.containsKey(text) ? 1 : 0);
					}
					break;
				}
			}
		} catch (IOException e) {
		}
		if (upPath != null)
			put(upPath, up.toByteArray());
		synchronized (conns) {
			conns.remove(c);
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}

	void put(String path, byte[] b)
	{
		synchronized (files) {
			files.put(path, b);
		}
	}

	/** Undoes Network.EncryptBuffer: byte i of the region is XORed with 0x5A + i, which is its own inverse. */
	static void decrypt(byte[] b, int off, int len)
	{
		for (int i = 0; i < len; i++)
			b[off + i] ^= (byte) (0x5A + i);
	}

	/** Reply header: command, key, length low byte first (Network.getShort), then the data. */
	static void reply(OutputStream out, int cmd, byte key, byte[] data) throws IOException
	{
		byte[] b = new byte[4 + data.length];
		b[0] = (byte) cmd;
		b[1] = key;
		b[2] = (byte) data.length;
		b[3] = (byte) (data.length >> 8);
		System.arraycopy(data, 0, b, 4, data.length);
		out.write(b);
		out.flush();
	}

	/** A reply carrying one int result, low byte first (Network.getInt). */
	static void result(OutputStream out, int cmd, byte key, int r) throws IOException
	{
		reply(out, cmd, key, new byte[] {(byte) r, (byte) (r >> 8), (byte) (r >> 16), (byte) (r >> 24)});
	}

	/**
	 * Answers a URL request with rank-list text: records "rank,name,score/", the first being the
	 * player's own entry. id.asp registers (-1 new id, -2 taken); rec.asp stores a better record
	 * (rec 0 only asks) and answers the player's rank (-1 without a record) and the top five;
	 * race_tier.asp answers the ids with a ghost for the track, best record first.
	 */
	String url(String u)
	{
		int q = u.indexOf('?');
		String page = q < 0 ? u : u.substring(0, q);
		page = page.substring(page.lastIndexOf('/') + 1);
		Map<String, String> a = new HashMap<String, String>();
		if (q >= 0)
			for (String kv : u.substring(q + 1).split("&"))
			{
				int e = kv.indexOf('=');
				if (e > 0)
					a.put(kv.substring(0, e), kv.substring(e + 1));
			}
		String id = a.containsKey("id") ? a.get("id").trim() : "";
		if (page.endsWith("id.asp") && "1".equals(a.get("key")))
		{
			synchronized (ids) {
				if (id.length() == 0 || !ids.add(id))
					return row(-2, id, 0);
				return row(-1, id, 0);
			}
		}
		boolean rec = page.endsWith("rec.asp");
		if (!rec && !page.endsWith("race_tier.asp"))
			return "";
		int type = num(a.get("key"));
		List<Map.Entry<String, Integer>> board;
		synchronized (records) {
			String k = a.get("track") + " " + type;
			Map<String, Integer> m = records.get(k);
			if (m == null)
				records.put(k, m = new LinkedHashMap<String, Integer>());
			int r = rec ? num(a.get("rec")) : 0;
			Integer old = m.get(id);
			if (r > 0 && id.length() > 0 && (old == null || (type == 1 ? r > old : r < old)))
				m.put(id, r);
			board = new ArrayList<Map.Entry<String, Integer>>(new LinkedHashMap<String, Integer>(m).entrySet());
		}
		final int sign = type == 1 ? -1 : 1;
		board.sort((x, y) -> sign * Integer.compare(x.getValue(), y.getValue()));
		int mine = -1, score = 0;
		for (int i = 0; i < board.size(); i++)
			if (board.get(i).getKey().equals(id))
			{
				mine = i + 1;
				score = board.get(i).getValue();
			}
		StringBuilder sb = new StringBuilder();
		if (rec)
		{
			sb.append(row(mine, id, score));
			for (int i = 0; i < board.size() && i < 5; i++)
				sb.append(row(i + 1, board.get(i).getKey(), board.get(i).getValue()));
			return sb.toString();
		}
		// Ghost files are <track folder>/<track key>_<id>.gcd.ms.
		List<String> owners = new ArrayList<String>();
		String pre = a.get("track") + "_";
		synchronized (files) {
			for (String path : files.keySet())
			{
				String n = path.substring(path.lastIndexOf('/') + 1);
				if (n.startsWith(pre) && n.endsWith(".gcd.ms") && n.length() > pre.length() + 7)
					owners.add(n.substring(pre.length(), n.length() - 7));
			}
		}
		final List<String> order = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : board)
			order.add(e.getKey());
		// Owners with a record come first, best first; the others follow in upload order.
		owners.sort((x, y) -> Integer.compare(order.indexOf(x) & Integer.MAX_VALUE, order.indexOf(y) & Integer.MAX_VALUE));
		sb.append(row(Math.max(mine, 0), id, score));
		for (int i = 0; i < owners.size() && i < 9; i++)
		{
			int o = order.indexOf(owners.get(i));
			sb.append(row(i + 1, owners.get(i), o < 0 ? 0 : board.get(o).getValue()));
		}
		return sb.toString();
	}

	static int num(String s)
	{
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The client reads a record only if its '/' is at index 10 or later, so short ones are padded before the name. */
	static String row(int rank, String name, int score)
	{
		String s = rank + "," + name + "," + score + "/";
		return s.length() > 10 ? s : rank + "," + "          ".substring(s.length() - 1) + name + "," + score + "/";
	}
}
