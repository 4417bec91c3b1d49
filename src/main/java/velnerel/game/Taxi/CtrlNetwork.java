/*
 * Drives two network panels from draw, one frame at a time: a user-name registration form and a
 * ranking request. stat picks the panel, and nCnt is a step counter that the step methods advance
 * and reset to 0 when idle. Buttons only set nCnt or bClose, and the next draw acts on them.
 * Ranking requests are cached per track in ranks, and getResult and rank read whichever
 * Wipi_Ranking is current.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlEditText;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib._ranker;
import velnerel.lib.def;

public class CtrlNetwork extends Ctrl 
{
	int nCnt=0;
	int stat=0;
	boolean bClose=false;
	public static final int RANKING=3;
	public static final int REG=2;
	Hashtable<String, Wipi_Ranking> ranks = new Hashtable<String, Wipi_Ranking>();
	private Wipi_Ranking wr=null;
	String strText[], strID="";
	CtrlButton cb[];
	CtrlEditText cet;
	Bitmap upImg;
	public CtrlNetwork(int st)
	{
		x=10;
		y=0;
		w=MainView.w-20;
		h=155+64;
		setStat(st);
	}

	@Override
	public void close() {
		if (wr!=null)
		{
			wr.disconnect();
			wr=null;
		}
		if(upImg!=null){
			upImg.recycle();
			upImg = null;
		}
		if (cet!=null)
		{
			cet.close();
			cet=null;
		}
		if (cb!=null)
		{
			for (int i=0; i<cb.length; i++)
			{
				cb[i].close();
			}
			cb=null;
		}
	}

	public _ranker rank(int i) {
		return wr!=null&&wr.RankList[i].nRank>0?wr.RankList[i]:null;
	}
	public int getResult(){
		return wr==null?0:wr.getResult();
	}
	private void setStat(int st)
	{
		close();
		bClose=false;
		nCnt=0;
		if (st==REG)
		{
			initRegister();
		}
		stat=st;
	}
	/**
	 * Returns true to reject the name. That happens if it contains a listed character or fails
	 * testCharset.
	 */
	private boolean checkString(String str)
	{
		String[] chkStr = { ",", "*", "\"", "'", "\\", "/", "|", "?", ":",
				"<", ">" };
		boolean rejected = true;
		for (String ch : chkStr)
		{
			if (str.indexOf(ch) >= 0)
			{
				return rejected;
			}
		}
		if (testCharset(str))
		{
			rejected = false;
		}
		return rejected;
	}

	/**
	 * True only when the EUC-KR and UTF-8 round trips both reproduce str. Characters EUC-KR cannot
	 * map are replaced when encoding, so they fail, and an unsupported charset leaves false.
	 */
	private boolean testCharset(String str)
	{
		boolean same = false;
		try
		{
			byte[] test = str.getBytes("euc-kr");
			String euc = new String(test, 0, test.length, "euc-kr");
			test = str.getBytes("utf-8");
			String utf = new String(test, 0, test.length, "utf-8");
			if (str.compareTo(euc) == 0 && euc.compareTo(utf) == 0)
			{
				same = true;
			}
		}
		catch (UnsupportedEncodingException e)
		{
		}
		return same;
	}

	private int doRegisterStep(int nStep)
	{
		switch (nStep)
		{
		case 1:
			strID = cet.getString();
			// A name needs at least 3 chars and at most 25 bytes in the default charset. For
			// example, 9 three-byte UTF-8 characters make 27 bytes and fail.
			if (strID==null || strID.getBytes().length > 25 || strID.length() <= 2)
			{
				MainViewT.simplePopup(16);
				nStep=0;
			}
			else if (checkString(strID))
			{
				MainViewT.simplePopup(17);
				nStep=0;
			}
			else
			{
				ArmActivity.ShowWait(true);
				nStep++;
			}
			break;
		case 2:
			wr = new Wipi_Ranking();
			wr.idreg(strID, wr.getDeviceID());
			nStep++;
			break;
		case 3:
			if(wr.fState==Wipi_Ranking.STATE_END_OF_DATA)
			{
				ArmActivity.ShowWait(false);
				switch (wr.getResult()) {
				case -2:
					MainViewT.simplePopup(12);
					break;
				// -1 stores the trimmed name as the logged-in id with an empty password.
				case -1:
					var_.bLogged=true;
					var_.id=strID.trim();
					var_.pass="";
					var_.saveUserData();
					MainView.reloadScene();
					break;
				default:
					Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G.mC.getString(wr.getResult()==-102?R.string.InAppResult2:R.string.InAppResult3)));
					break;
				}
				// Returning to idle lets the first button start another attempt.
				nStep=0;
				closeWipi();
			}
			break;
		};
		return nStep;
	}
	/**
	 * Steps 1 and 2 only advance, because getRank has already sent the request. Step 3 waits for
	 * end of data.
	 */
	private int doRankingStep(int nStep)
	{
		switch (nStep)
		{
		case 1:
			nStep++;
			break;
		case 2:
			nStep++;
			break;
		case 3:
			if(wr.fState==Wipi_Ranking.STATE_END_OF_DATA)
			{
				nStep=0;
				closeWipi();
			}
			break;
		};
		return nStep;
	}

	/**
	 * While the result is 0 the sync icon turns once per second, so 250 ms gives 90 degrees.
	 * Results other than 0, -10 and -102 draw nothing.
	 */
	public void drawStatus(G g, int x, int y){
		switch (getResult()){
		case 0: g.save();
			g.rotate(System.currentTimeMillis()%1000*360f/1000, x, y);
			g.drawImage(var_.bmpSync, x, y, def.CENTER);
			g.restore(); break;
		case -10: g.drawImage(var_.bmpDisconnect, x, y, def.CENTER); break;
		case -102: g.drawImage(var_.bmpRepair, x, y, def.CENTER); break;
		default:return;
		}
	}
	public void draw(G g)
	{
		// A close requested by a button takes effect here, on the next frame.
		if (bClose){
			close();
			Scene.removeCtrl(this);
			return;
		}
		switch (stat)
		{
		case REG:
			g.setColor(0xb0000000);
			g.fillRect(x, y, w, h);
	
			g.setAlpha(255);
			g.drawImage(upImg, x, y, 0);
	
			g.setFontColor(-1);
			g.setFontSize(20);
			g.drawString(G.getString(R.string.strUserName), 20, 71, 0);
			if (strText != null)
			{
				g.setFontSize(16);
				for (int i = 0; i < strText.length; i++)
				{
					g.drawString(strText[i], 25, (132 + (i * 18)), 0);
				}
			}
			for (int i = 0; i < 2; i++)
			{
				cb[i].draw(g);
			}
	
			cet.draw(g);
			nCnt = doRegisterStep(nCnt);
			break;
	
		case RANKING:
			nCnt = doRankingStep(nCnt);
			break;
		};
	}
	/**
	 * Keeps wr, so getResult and rank still read its results after disconnecting.
	 */
	private void closeWipi()
	{
		wr.disconnect();
		wr.fState = Wipi_Ranking.STATE_IDLE;
	}
	/**
	 * Runs only in RANKING, when idle and logged in. A track already in ranks reuses its cached
	 * request without sending again, ignoring type and record.
	 */
	public void getRank(String track, int type, int record)
	{
		if (stat==RANKING&&nCnt==0&&var_.bLogged)
		{
			if (ranks.containsKey(track)){
				wr = ranks.get(track);
				return;
			}
			wr = new Wipi_Ranking();
			ranks.put(track, wr);
			wr.getRank(track, var_.id, type, record);
			nCnt=1;
		}
	}

	/**
	 * Button 0 starts step 1 and button 1 requests close, each only when nCnt is 0, so neither
	 * interrupts a running request.
	 */
	private void initRegister()
	{
		upImg = G.loadPng("img/title/l1");
		strText = G.getMultiString(G.getString(R.string.reg),
				500, 15);

		cet = new CtrlEditText(130, 60, 300, 55);
		cet.setString("");

		cb = new CtrlButton[2];
		cb[0] = new CtrlButton(650, 55, G.loadPng("img/title/b1"),
				G.loadPng("img/title/b1f"))
		{
			@Override
			public void ctrlEvent(int event, int val)
			{
				switch (event)
				{
				case 1:
					hideFocus();
					if (nCnt==0)nCnt++;
					break;
				};
			};
		};

		cb[1] = new CtrlButton(650, 110, G.loadPng("img/title/b2"),
				G.loadPng("img/title/b2f"))
		{
			@Override
			public void ctrlEvent(int event, int val)
			{
				switch (event)
				{
				case 1:
					hideFocus();
					if (nCnt==0)bClose=true;
					break;
				};
			};
		};
	}

	/**
	 * In REG, touches outside the panel return true without being forwarded. RANKING returns
	 * false.
	 */
	public boolean point(int type, int idPointer, int px, int py)
	{
		if (bClose)return true;
		switch (stat)
		{
		case REG:
			if (!isBound(px, py))return true;
			if (cet!=null)
				cet.point(type,idPointer,px,py);
			if (cb!=null)
				for(int i=0; i<cb.length; i++)
					cb[i].point(type, idPointer, px,  py);
			return true;
		};
		return false;
	}
	@Override
	public void ctrlEvent(int event, int val) {
	}
}
