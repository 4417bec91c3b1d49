/*
 * Runs a chain of quests one at a time, read in order from the "quest" script, and shows the
 * current one in a dialog. cqIndex, userVal and bClear are stored in the "taxitrack2" record.
 * loadData reads them, and setQuest loads the current row, checking saved progress for a goal that
 * is already met. Game code reports events through checkClear, which counts or compares them
 * against the quest target and marks the quest clear. The OK button claims a cleared reward and
 * moves to the next quest, or re-tests an open quest and then shows or hides the dialog.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.G;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class CtrlQuest extends Ctrl	
{
	/**
	 * Set by setClear and reset only after the reward is claimed; persisted with the quest index.
	 */
	private boolean bClear;
	Bitmap box, image[] = new Bitmap[4];
	CtrlButton btnOK, btnCancel;
	
	String[] sText;
	String sName;
	/**
	 * Progress counter for the counting quest types 0 and 10.
	 */
	int userVal;
	Map map;
	/**
	 * False once cqIndex has passed the last quest row, meaning no quest is active.
	 */
	boolean bQuest;
	
	boolean bShow = false;
	/**
	 * Set when a quest is loaded or cleared, and reset by show.
	 */
	boolean bModified = false;
	/**
	 * cqVal[0] is the quest type and cqVal[1..2] its parameters. A negative cqPrice[0] is a zone
	 * to open; otherwise cqPrice[0] is gold and cqPrice[1] is velnerel.
	 */
	int cqVal[] = new int[3], cqPrice[] = new int[2];
	int cqIndex, cqType;
	/**
	 * Limits the clear sound in draw to one play per clear.
	 */
	boolean bSnd = false;
	
	CtrlQuest()
	{
		x = MainViewT.cx - 234;
		y = MainViewT.cy - 139;
		w = 467;
		h = 278;
		bClear = false;
		
		box = G.loadImg("img/p0.png");
		
		// Runs before the buttons exist; this works because setQuest only evaluates goals and
		// never calls show.
		loadData();
		
		// Both buttons start at the same spot; draw positions them every frame.
		btnCancel = new CtrlButton(MainViewT.cx + 54, MainViewT.cy + 80, 120, 46)
		{
			@Override public void ctrlEvent(int cmd, int val)
			{
				if(cmd == 1) {
					hide();
				}
			}
		};
		btnCancel.setText(G.getString(R.string.Update_Later));
		btnCancel.setTextMargin(0, -3);
		
		btnOK = new CtrlButton(MainViewT.cx + 54, MainViewT.cy + 80, 120, 46)
		{
			@Override public void ctrlEvent(int cmd, int val)
			{
				if(cmd != 1) return;
				if(bClear) {
					// A negative price opens that zone. Math.max keeps a higher zone already open:
					// price -3 with zoneOpen 2 gives 3, while zoneOpen 5 stays 5.
					if(cqPrice[0] < 0) {
						var_.zoneOpen = Math.max(-cqPrice[0], var_.zoneOpen);
						var_.saveUserData();
						map.loadArea(var_.zoneOpen);
						var_.onNewAreaOpen();
					} else {
						var_.addGold(cqPrice[0]);
						var_.addVelnerel(cqPrice[1]);
					} hide();
					// Progress is reset and saved before the next row loads, so its counter starts
					// at zero; show then reopens the dialog for it.
					bClear = false;
					userVal = 0;
					cqIndex++;
					var_.saveUserData();
					saveData();
					setQuest();
					show();
				} else {
					s.changeShot(0);
					// Not yet cleared: the goal is re-tested against saved data with the same
					// rules as setQuest, and the dialog stays open only if the goal is now met.
					if(cqVal[0] == 0) {
						if(cqVal[1] <= userVal) setClear();
					} else if(cqVal[0] == 10) {
						if(cqVal[1] <= userVal) setClear();
					} else if(cqVal[0] == 1) {
						if(var_.eventStar != null && var_.eventStar[cqVal[1]] >= cqVal[2]) setClear();
					} else if(cqVal[0] == 2) {
						int type, score, limit;
						LoadScript tls;
						String route;
						// Type 2 checks a track record. A parameter below 2 selects talist0 or
						// talist1 and is itself the mode. Otherwise the list is tulist with the
						// parameter minus 3, and the mode is read from the row.
						if(cqVal[1] < 2) tls = new LoadScript("talist" + cqVal[1]);
						else tls = new LoadScript("tulist" + (cqVal[1] - 3));
						
						tls.goOffset(cqVal[2]);
						route = tls.getVString(); tls.getVUTF8(); tls.getVString();
						if(cqVal[1] < 2) {
							type = cqVal[1]; tls.getInt(); limit = tls.getInt();
							score = var_.getHiScore(route + "_" + cqVal[1]);
						} else {
							tls.getInt(); type = tls.getInt(); limit = tls.getInt();
							score = var_.getHiScore(route + "_" + type);
						}
						
						// Drift modes need a record of at least the limit. Other modes need a
						// nonzero record of at most the limit; for example, limit 6000 and record
						// 5800 clears. A score of 0 never clears.
						if(score > 0 && (type == Map.DRIFT || type == Map.T_DRIFT)) { if(limit <= score) setClear(); }
						else if(score > 0 && limit >= score) setClear();
						tls.close();
					} else if(cqVal[0] == 3) {
						// Type 3 clears when eqItem at the given slot equals cqVal[2] plus one.
						if(var_.eqItem[cqVal[1]] == cqVal[2] + 1) setClear();
					}
					if(bClear) show();
					else hide();
				}
			}
		};
		btnOK.setText(G.getString(android.R.string.ok));
		btnOK.setTextMargin(0, -3);
		
		for(int i = 0; i < 3; i++) image[i] = G.loadPng("img/q" + i);
	}
	
	@Override public void close() {
		if(btnOK != null) btnOK.close();
		if(btnCancel != null) btnCancel.close();
	}
	
	void setClear() {
		// Only the first call has an effect, so a repeat does not reset bSnd and replay the clear
		// sound.
		if(bClear == false) {
			bClear = true;
			bModified = true;
			bSnd = false;
		}
	}
	
	void show() {
		bModified = false;
		bShow = true;
		// Adds the dialog to the scene only if no control of this class is already there.
		if(Scene.isExist(this.getClass()) == null)
			Scene.addCtrl(this);
		
		// An area reward that is already open becomes 300 velnerel.
		if(cqPrice[0] < 0 && -cqPrice[0] <= var_.zoneOpen) {
			// For example, price -2 with zoneOpen 3 becomes gold 0 and velnerel 300, which draw
			// then shows as a velnerel reward.
			cqPrice[1] = 300;
			cqPrice[0] = 0;
		}
		
		// Cancel appears only for a cleared quest, letting the player put off the claim.
		btnCancel.bHide = !bClear;
		btnOK.setText(G.getString(android.R.string.ok));
	}
	
	void hide() {
		if(bShow) {
			bShow = false;
			Scene.removeCtrl(this);
		}
	}
	
	void loadData() {
		MS_RMS file = new MS_RMS();
		try {
			// A missing record starts at the first quest with no progress. A read that throws is
			// ignored, keeping whatever was read before it.
			if(file.open("taxitrack2", false)) {
				cqIndex = file.readInt();
				userVal = file.readInt();
				bClear = file.readBool();
			} else {
				cqIndex = userVal = 0;
				bClear = false;
			}
		} catch(Exception e) {} file.close();
		setQuest();
	}
	
	void saveData() {
		MS_RMS file = new MS_RMS();
		file.open("taxitrack2", true);
		file.writeInt(cqIndex);
		file.writeInt(userVal);
		file.writeBool(bClear);
		file.close();
	}
	
	void setQuest() {
		bModified = true;
		LoadScript ls = new LoadScript("quest");
		// Past the last row, bQuest turns false and the previous quest's fields are kept.
		if(cqIndex < ls.getLength()) {
			ls.goOffset(cqIndex);
			// Row layout: name, description split into lines by G.getMultiString, image file,
			// quest type, two parameters, then the two price values.
			sName = ls.getVUTF8();
			sText = G.getMultiString(ls.getVUTF8(), 230, 18);
			image[3] = G.loadImg("img/q/" + ls.getVString());
			cqVal[0] = ls.getInt();
			cqVal[1] = ls.getInt(); cqVal[2] = ls.getInt();
			cqPrice[0] = ls.getInt();
			cqPrice[1] = ls.getInt();
			// Goals are tested only while the dialog is hidden. This holds on loading and also
			// after a claim, since the claim hides the dialog first.
			if(!bShow) {
				if(cqVal[0] == 0) {
					if(cqVal[1] <= userVal) setClear();
				} else if(cqVal[0] == 10) {
					if(cqVal[1] <= userVal) setClear();
				} else if(cqVal[0] == 1) {
					if(var_.eventStar != null && var_.eventStar[cqVal[1]] >= cqVal[2]) setClear();
				} else if(cqVal[0] == 2) {
					int type, score, limit;
					LoadScript tls;
					String route;
					if(cqVal[1] < 2) tls = new LoadScript("talist" + cqVal[1]);
					else tls = new LoadScript("tulist" + (cqVal[1] - 3));
					
					tls.goOffset(cqVal[2]);
					route = tls.getVString(); tls.getVUTF8(); tls.getVString();
					if(cqVal[1] < 2) {
						type = cqVal[1]; tls.getInt(); limit = tls.getInt();
						score = var_.getHiScore(route + "_" + cqVal[1]);
					} else {
						tls.getInt(); type = tls.getInt(); limit = tls.getInt();
						score = var_.getHiScore(route + "_" + type);
					}
					
					if(score > 0 && (type == Map.DRIFT || type == Map.T_DRIFT)) { if(limit <= score) setClear(); }
					else if(score > 0 && limit >= score) setClear();
					tls.close();
				} else if(cqVal[0] == 3) {
					if(var_.eqItem[cqVal[1]] == cqVal[2] + 1) setClear();
				}
			} bQuest = true;
		} else bQuest = false;
		ls.close();
	}
	
	/**
	 * value[0] is the event type and must equal the current quest type. Types 1 to 5 also read
	 * value[1], and types 1 to 4 read value[2]. Returns true whenever the goal holds on this call,
	 * even if the quest was already clear.
	 */
	boolean checkClear(int ...value)
	{
		if(value[0] == cqVal[0]) {
			switch(value[0]) {
			case 0:
				// Each matching event adds one and saves at once, so counts survive a restart.
				userVal++; saveData();
				if(cqVal[1] <= userVal) { setClear(); return true; }
				break;
			case 10:
				userVal++; saveData();
				if(cqVal[1] <= userVal) { setClear(); return true; }
				break;
			case 1:
				// Types 1, 2 and 4 need the same id and a value reaching the target. Type 3 needs
				// an exact value, and type 5 needs only the id.
				if(cqVal[1] == value[1] && cqVal[2] <= value[2]) { setClear(); return true; }
				break;
			case 2:
				if(cqVal[1] == value[1] && cqVal[2] <= value[2]) { setClear(); return true; }
				break;
			case 3:
				if(cqVal[1] == value[1] && cqVal[2] == value[2]) { setClear(); return true; }
				break;
			case 4:
				if(cqVal[1] == value[1] && cqVal[2] <= value[2]) { setClear(); return true; }
				break;
			case 5:
				if(cqVal[1] == value[1]) { setClear(); return true; }
				break;
			}
		} return false;
	}

	@Override public void ctrlEvent(int cmd, int val) { }
	
	@Override public void draw(G g)
	{
		int wid = image[3].getWidth();
		int i, px, py;
				
		// Shadow
		for(i = 0; i < 10; i++) {
			// Ten outlines, each one pixel wider on both sides and one lower, with alpha falling
			// from 50 at the inner ring to 5 at the outer.
			g.setColor((10 - i)*5 << 24);
			g.drawRect(x - i, y, w + (i<<1), h + i);
		}
	
		// box
		g.setColor(0xCC000000);
		g.fillRect(x, y, w, h);
		
		g.setColor(0xFFFFFFFF);
		g.drawImage(box, x, y - 2);
		
		// title
		g.setFontSize(21);
		// The title is drawn twice: black, one pixel down and right, as a shadow, then white on
		// top.
		g.setFontColor(0x00000000);
		g.drawString(sName, x + w/2, y + 16, def.CENTER);
		g.setFontColor(0xFFFFFFFF);
		g.drawString(sName, x + w/2 - 1, y + 15, def.CENTER);
		g.setFontSize(18);
		
		// quest image
		g.drawImage(image[3], x + 18, y + 55, 0);
		
		// question text
		for(i = 0; i < sText.length; i++) if(sText[i] != null)
			g.drawString(sText[i], x + 28 + wid, y + 55 + 9 + 18*i, 0);
		
		// reward(text)
		g.setFontSize(22);
		// px sits near the middle of the space right of the quest image, shifted 60 left; it
		// anchors the reward line and the buttons.
		px = x + wid + 20 + (w - 25 - wid)/2 - 60;
		py = y + h - 60;
		if(cqPrice[0] >= 0) {
			g.drawString(G.getString(R.string.strReward), px + 40, y + h - 100, def.R);
			// A zero gold price shows the velnerel amount instead; if both are zero, no amount is
			// drawn.
			if(cqPrice[0] > 0) {
				g.drawImage(image[1], px + 45, y + h - 100, 0);
				g.drawString(String.valueOf(cqPrice[0]), px + 83, y + h - 100, 0);
			} else if(cqPrice[1] > 0) {
				g.drawImage(image[2], px + 45, y + h - 100, 0);
				g.drawString(String.valueOf(cqPrice[1]), px + 83, y + h - 100, 0);
			}
		}
		// reward(open area)
		else {
			g.drawString(G.getString(R.string.reward), x + 25 + wid, y + h - 100, 0);
		}

		if(!btnCancel.bHide) {
			btnOK.setPos(px + 64, py);
			btnOK.draw(g);
			btnCancel.setPos(px - 64, py);
			btnCancel.draw(g);
		} else {
			btnOK.setPos(px, py); btnOK.draw(g);
		}
		
		if(bClear) {
			g.drawImage(image[0], x + w/2 - 120, y + h/2, def.CENTER);
			// Played once per clear; setClear resets bSnd for the next quest.
			if(!bSnd) {
				Sound.play(14, false);
				bSnd = true;
			}
		}
	}
	
	@Override public boolean point(int type, int id, int x, int y) {
		// Touches are ignored unless the dialog is shown. Cancel is tested only if OK did not take
		// the touch.
		return (bShow && (btnOK.point(type, id, x, y) || btnCancel.point(type, id, x, y)));
	}
}
