/*
 * Part records read from "package" scripts, one script per type. Both constructors seek to an
 * entry and read its fields in a fixed order that must match the script. The first reads four
 * stats, skips one value and loads six images; the car form reads hull, fuel and nos and loads no
 * images.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.lib.G;
import velnerel.lib.LoadScript;

public class Package extends Part {

	static int pType;
	public static LoadScript pls;

	int type;
	Bitmap[] img = new Bitmap[6];

	public Package(int _type, int _num){
		loadData(_type, _num);

		name	= pls.getVUTF8();
		icon	= G.loadPng("img/grg/item/"+pls.getVString());
		price	= pls.getInt();
		mPrice	= pls.getInt();
		level	= pls.getByte1();
		type	= pls.getByte1();
		text	= pls.getVUTF8();

		speed	= pls.getByte2();
		acc		= pls.getByte2();
		brake	= pls.getByte2();
		grip	= pls.getByte2();
		// This value is read only to advance past it.
		pls.getByte2();

		for(int i=0; i<6; i++){
			img[i]	= G.loadPng("img/grg/item/"+pls.getVString());
		}
	}

	public Package(int _type, int _num, boolean car){
		loadData(_type, _num);

		name	= pls.getVUTF8();
		icon	= G.loadPng("img/grg/item/"+pls.getVString());
		price	= pls.getInt();
		mPrice	= pls.getInt();
		level	= pls.getByte1();
		type	= pls.getByte1();
		text	= pls.getVUTF8();

		speed	= pls.getByte2();
		acc		= pls.getByte2();
		brake	= pls.getByte2();
		grip	= pls.getByte2();
		hull	= pls.getByte2();
		fuel	= pls.getByte2();
		nos		= pls.getByte2();
	}

	static int getItemTypeNum(int _type){
		// The script is reloaded only when the type changes; getItemTypeNum also resets Part's
		// shared cNum.
		if(pls==null || pType != _type){
			cNum = -1;
			pType = _type;
			pls = new LoadScript("package"+pType);
		}
		return pls.getLength();
	}

	static void loadData(int _type, int _num){
		if(pls==null || pType != _type) {
			pType = _type;
			pls = new LoadScript("package" + pType);
		}
		cNum = _num; // sync cNum
		pls.goOffset(cNum);
	}

}
