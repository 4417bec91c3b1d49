/*
 * Sends account, charge, record, race-tier and reward requests to a fixed server and collects
 * ranking rows from the reply. Each request method sets strLink and calls doNetwork, which starts
 * a thread running run(). run() connects, sends strLink as an encrypted, framed packet through
 * getURL, then polls the input stream until a reply arrives, an error occurs or 60 seconds pass. A
 * reply with command 0x01 and a key that matches the last sent key is parsed into RankList. The
 * first entry's nRank doubles as the result or error code that getResult returns.
 */
package velnerel.lib;

import android.util.Log;

public class Wipi_Ranking extends Network implements Runnable 
{
	/**
	 * Only getRace registers this callback; disconnect fires it on the communication thread when
	 * an exchange ends.
	 */
	public interface Response {
		public void onClose(Wipi_Ranking rank);
	}	
	
    public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_WAIT_FOR_DATA = 2;
	public static final int STATE_TRANSFER_DATA = 3;
	public static final int STATE_END_OF_DATA = 4;
	public static final int STATE_ERROR = -1;
	public final int RANK_KEY = 231;

	public String strServer;
	public int fState;             //서버와의 접속 상태

	public int nReadRank;
	public Thread _commThread;
	/**
	 * Reply header: byte 0 is the command, byte 1 is the echoed key, and bytes 2-3 are the payload
	 * length.
	 */
	byte _rcvHeader[] = new byte[4];

	int nLastCommand;
	
	Response callback;
	
	public Wipi_Ranking() {
		nReadRank = 0;
		_commThread = null;
		// The field initializer at the end of the class runs before this body, so the array
		// already exists; filling it lets parse and put write into the entries directly.
		for( int i = 0; i < RankList.length; ++i ) RankList[i] = new _ranker();
		initComm( null, 0 );
		strServer = "http://charge.server.example/Taxi2/taxi2_";
		fState = STATE_IDLE;
	}
	
	//------------------------------------------------------------------------//
	// 네트워크의 종료
	//------------------------------------------------------------------------//
	
	public void disconnect()
	{
		super.disconnect();
		if (callback!=null)
			callback.onClose(this);
		// Resetting the count makes the next reply fill RankList from index 0 again.
		nReadRank = 0;
	}

	public int getResult()
	{
	    // The value is -10 after a connect, timeout or parse failure and -102 for one specific
	    // reply prefix; otherwise it is the first parsed rank, or 0 when the payload was empty.
	    return RankList[0].nRank;	
	}

	public void cashReg( String strID, String pid, int val )
	{
		strLink = strServer+"cash.asp?id="+strID+"&pid="+pid+"&val="+val;
		// Unlike the other requests, this sends a charge packet before the request thread starts.
		sendServerChargePacket("RECORD", val, pid);
		doNetwork();	
	}

	public void idreg( String strID, String pass )
	{
		// 가입자 정보 등록
		strLink = strServer+"id.asp?key=1&id="+strID+"&pass="+pass;
		doNetwork();	
	}

	public void login( String strID, String pass )
	{
		strLink = strServer+"id.asp?key=2&id="+strID+"&pass="+pass;
		doNetwork();	
	}

	public void getRank( String track, String id, int type, int record )
	{
		// 성적등록
		strLink = strServer+"rec.asp?key="+type+"&track="+track+"&id="+id+"&rec="+record;;
		doNetwork();	
	}

	public void getRace( String track, String id, int type, int tier, Response cb )
	{
		callback = cb;
		strLink = strServer+"race_tier.asp?key="+type+"&track="+track+"&id="+id+"&tier="+tier;
		doNetwork();	
	}

	public void getReward( String id )
	{
		strLink = strServer+"reward.asp?key=2&getid="+id;
		doNetwork();	
	}

	public void getURL( String strURL ) throws Exception
	{
		String strPhone = "i"+getDeviceID();

		if( strURL.indexOf('?') == -1 ) strURL += "?MIN=";
		else strURL += "&MIN=";
		byte korBuffer[] = (strURL+strPhone).getBytes("euc-kr");
		int nLenURL = korBuffer.length;
		// Packet layout: a fixed marker byte, the incremented key, 12 bytes holding the phone
		// string, a little-endian URL length, then the URL bytes. For example, a 300-byte URL
		// gives bytes 0x2C and 0x01.
		byte buffer[] = new byte[16+nLenURL];
		buffer[0] = (byte)0x85;
		buffer[1] = ++cKey;
		System.arraycopy(strPhone.getBytes(),0,buffer,2,strPhone.length());
		buffer[14] = (byte)(nLenURL&0xFF);
		buffer[15] = (byte)((nLenURL>>8)&0xFF);
		System.arraycopy(korBuffer,0,buffer,16,nLenURL);
		EncryptBuffer(buffer,2,12);
		EncryptBuffer(buffer,16,nLenURL);
		dos.write(buffer);
		dos.flush();
		fState = STATE_WAIT_FOR_DATA;
	}

	public void put( _ranker r, String strData )
	{
		// Fields are split on ',' and the last one on '/': field 0 is the rank, field 1 the name,
		// field 2 the score. For "3,abc,1500/" this yields rank 3, name "abc" and score 1500. A
		// field that fails to parse keeps its old value.
		for( int i = 0 ; i < 6 ; ++i )
		{
			int n = strData.indexOf(",");
			if( n == -1 ) n = strData.indexOf("/");
			if( n == -1 ) break;
			String strItem = strData.substring(0,n);
			try{
			switch( i )
			{				
				case 0: r.nRank = Integer.parseInt(strItem); break;		
				case 1: r.strName = strItem.trim(); break;
				case 2: r.nScore = Integer.parseInt(strItem); break;
			}}
			catch(Exception e){}
			strData = strData.substring(n+1);
		}
	}

	public void parse( int nLen ) throws Exception
	{
		// All ranks are cleared first, so an empty reply leaves getResult at 0.
		for( int i = 0 ; i < RankList.length ; ++i ) RankList[i].nRank = 0;
		RankList[0].nRank = 0;
		if( nLen == 0 ) return;
		byte szData[] = new byte[nLen];
		read(szData,0,nLen);
		String strList = new String(szData,0,nLen,"euc-kr").trim();
		if( strList.startsWith("<1>+117") ) { RankList[0].nRank = -102; return; }
		while( strList.length() > 0 && nReadRank < RankList.length )
		{
			// Each row ends at '/'; a row of 10 or fewer characters, or a missing '/', ends the
			// loop. At most 11 rows are stored.
			int nD = strList.indexOf("/")+1;
			if( nD <= 10 )
				break;
			String strRank = strList.substring(0,nD);
			put( RankList[nReadRank], strRank );
			strList = strList.substring(nD);
			nReadRank++;
		}
	}
	
	String strLink;
	
	/**
	 * strLink must be set before this call because the new thread reads it.
	 */
	public void doNetwork() { 
		fState = STATE_CONNECTING; 
		_commThread = new Thread(this);
		_commThread.start();
	}
	
    long tNoop;
	
	public void run() {
		try { 
			 connect();
			 getURL(strLink);
		} catch (Exception e) { 
			 fState = STATE_END_OF_DATA; 
			 bConnect = false;
			 RankList[0].nRank = -10;				
		}

		// The 60-second deadline starts after the request is sent; when it expires, the result
		// becomes -10.
		tNoop = System.currentTimeMillis()+60000;
		while( bConnect )
		{
			 if( tNoop < System.currentTimeMillis()) 
			 {
				 fState = STATE_END_OF_DATA; 
			 	 bConnect = false;
				 RankList[0].nRank = -10;
			 }
			 try {
      			 synchronized (dis) {
					 if( dis.available() > 0 ) _Read();
					 else Thread.yield();
			     }
			 } catch (Exception e) { fState = STATE_END_OF_DATA; bConnect = false; RankList[0].nRank = -10; }
		}
		// Every exit path reaches here, so the callback fires once per exchange.
		disconnect();
		_commThread = null;
	}
		
	public int _Read() throws Exception {
		read(_rcvHeader,0,1);
		int cCmd = _rcvHeader[0];
		// This single byte has no header after it and changes no state.
		if (cCmd == (byte)0x7e) return cCmd;		
		read(_rcvHeader,1,3);
		int cArrivedKey = _rcvHeader[1];
		int wLength = getShort(_rcvHeader,2);
		nLastCommand = cCmd;
		switch( cCmd ) {
			case 0x01:	// response to the URL request
				// A reply with a stale key is not parsed but still ends the polling loop.
				if( cArrivedKey == cKey )
					AckReqURL(wLength);				
				bConnect = false;
				break;
			default:
				Log.e("Network_read()","Unknown Cmd="+cCmd);				
		}
		return cCmd;
	}		
	
    public void AckReqURL(int nLen) {
    	// The state always ends as END_OF_DATA, even if parsing throws.
    	try { parse(nLen); } catch (Exception e) { RankList[0].nRank = -10; }
   		fState = STATE_END_OF_DATA;
		bConnect = false;
    }
	

	public _ranker RankList[] = new _ranker[11];
}
