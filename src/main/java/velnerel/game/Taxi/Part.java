/*
 * Base item record read from "item" scripts. A static cache holds the script of the last requested
 * type, and the constructor seeks to an entry and reads name, icon, prices, level, text and seven
 * stats in script order.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.LoadScript;

public class Part {
	static final int CHAGER = 0;
	static final int PISTON = 1;
	static final int PLUG = 2;
	static final int INTERCOOLER = 3;
	static final int CAM = 4;
	static final int ECU = 5;

	static int cType = -1;
	static int cNum;
	static int cIdx;
	static boolean cbPack;
	
	static G gItemMenu, gItemIcon;
	
	//Base Part Data
	String name;
	Bitmap icon;
	int price, mPrice, level;
	String text;
	int speed, acc, brake, grip, hull, fuel, nos;

	public static LoadScript ls;

	static void init(){
	}

	static int getItemTypeNum(int _type){
		// The script is reopened only when the type changes, and cNum is reset to -1 until
		// loadData sets it.
		if(ls == null || cType != _type){
			cNum = -1;
			cType = _type;
			ls = new LoadScript("item"+cType);
		}
		return ls.getLength();
	}

	static void loadData(int _type, int _num){
		if(ls == null || cType != _type){
			cType = _type;
			ls = new LoadScript("item"+cType);
		}
		cNum = _num; // sync cNum
		ls.goOffset(cNum);
	}

	public Part(){}

	public Part(int _type, int _num){
		loadData(_type, _num);

		name	= ls.getVUTF8();
		icon	= G.loadPng("img/grg/item/"+ls.getVString());
		price	= ls.getInt();
		mPrice	= ls.getInt();
		level	= ls.getByte1();
		// This byte is read only to stay aligned with the script; Package stores it as type.
		ls.getByte1();
		text	= ls.getVUTF8();

		speed	= ls.getByte2();
		acc		= ls.getByte2();
		brake	= ls.getByte2();
		grip	= ls.getByte2();
		hull	= ls.getByte2();
		fuel	= ls.getByte2();
		nos		= ls.getByte2();
	}
}
