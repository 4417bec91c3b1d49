package velnerel.lib;

import android.provider.Settings;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Client side of the game-server connection: one TCP connection per request. The system property
 * velnerel.server ("host:port"), when set, replaces GameServerIP and GameServerPort. Replies carry
 * little-endian shorts and ints. EncryptBuffer XORs byte i of a region with (0x5A + i) & 0xFF, so
 * running it again restores the bytes.
 */
public class Network
{
	public String GameServerIP = def.GAMESERVER_IP;
	public int GameServerPort = 17430;
	public boolean bConnect = false;
	public DataInputStream dis;
	public DataOutputStream dos;
	public byte cKey = 0;
	public String stateMsg;
	Socket socket;

	/**
	 * The game's one call passes no server (null, 0), so the defaults stay.
	 */
	public void initComm(String server, int port)
	{
	}

	/**
	 * bConnect is set only on success. An earlier connection of this instance is left open; a
	 * download chain disconnects it before it calls connect() again.
	 */
	public synchronized void connect() throws Exception
	{
		String host = GameServerIP;
		int port = GameServerPort;
		String server = System.getProperty("velnerel.server");
		if (server != null && server.length() > 0)
		{
			int n = server.lastIndexOf(':');
			host = server.substring(0, n);
			port = Integer.parseInt(server.substring(n + 1));
		}
		socket = new Socket(host, port);
		dis = new DataInputStream(socket.getInputStream());
		dos = new DataOutputStream(socket.getOutputStream());
		bConnect = true;
	}

	/**
	 * Safe to call when not connected, and more than once. dis stays set, because a loop may still
	 * lock on it.
	 */
	public synchronized void disconnect()
	{
		bConnect = false;
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e)
		{
			if (def.bDebug)
				e.printStackTrace();
		}
		socket = null;
	}

	/**
	 * Reads exactly len bytes, or throws at end of stream.
	 */
	public void read(byte[] b, int off, int len) throws Exception
	{
		dis.readFully(b, off, len);
	}

	/**
	 * Unsigned 16 bits, low byte first.
	 */
	public int getShort(byte[] b, int off)
	{
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
	}

	/**
	 * 32 bits, low byte first.
	 */
	public int getInt(byte[] b, int off)
	{
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	public void EncryptBuffer(byte[] b, int off, int len)
	{
		for (int i = 0; i < len; i++)
			b[off + i] ^= (byte) (0x5A + i);
	}

	/**
	 * The device's Android ID, cut to 11 characters so that "i" + id fits the 12-byte ID field.
	 */
	public String getDeviceID()
	{
		String id = Settings.Secure.getString(Gcanvas.mC.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (id == null || id.length() == 0)
			id = "0";
		return id.length() > 11 ? id.substring(0, 11) : id;
	}

	/**
	 * The game reads no phone number; the ID the ranking requests send stands in for it.
	 */
	public String getPhoneNumber()
	{
		return "i" + getDeviceID();
	}

	/**
	 * Notes a purchase record before its request is sent. It only logs.
	 */
	public void sendServerChargePacket(String kind, int val, String pid)
	{
		Log.d("Network", kind + " " + pid + " " + val);
	}
}
