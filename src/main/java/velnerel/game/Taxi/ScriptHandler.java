/*
 * Steps through a tutorial script while a ScenePLAY runs. Each call to read runs script lines from
 * loadIdx until one does not finish at once, and that line is tried again on the next call. Lines
 * can hold or release the car, place items, set checks that later move the script, branch on
 * progress, show images or clear the map. Checks wait in chkList and are polled at the start of
 * read; the first one that fires moves loadIdx to its target and is removed.
 */
package velnerel.game.Taxi;

import java.util.ArrayList;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class ScriptHandler extends LoadScript {
	ArrayList<Check> chkList = new ArrayList<Check>();
	/**
	 * A pending condition whose chk returns desPos once it is met and -1 until then.
	 */
	abstract class Check {
		int desPos;
		abstract int chk();
	}
	ScenePLAY s;
	class PosCheck extends Check {
		POS pos = new POS();
		int type;
		PosCheck(int d, int x, int y, int t){
			desPos= d;
			pos.x = x;
			pos.y = y;
			type = t;
		}
		/**
		 * Fires when the car is on tile (x, y): type 0 fires on arrival, while any other type also
		 * needs the car stopped and plays sound 18.
		 */
		@Override
		int chk(){
			if(s.map.myCar.sx == pos.x && s.map.myCar.sy == pos.y){
				if(type == 0) return desPos;
				else if(s.map.myCar.isStop()){
					Sound.play(18, false);
					return desPos;
				}
			}
			return -1;
		}
	}
	
	class DriftCheck extends Check {
		int type;
		int tScore;
		DriftCheck(int d, int x){
			desPos = d;
			tScore = x;
		}
		/**
		 * A tScore of 0 waits for driftPt to be exactly 0; otherwise driftPt must exceed tScore,
		 * so tScore 500 fires at 501 but not at 500.
		 */
		@Override
		int chk(){
			if(tScore == 0){
				if(s.map.driftPt == 0) return desPos;
			}
			else if(s.map.driftPt > tScore)  return desPos;
			return -1;
		}
	}
	
	class Img {
		Image img;
		int x, y;
		Img(Image image, int px, int py){
			img = image;
			x = px; y = py;
		}
	}
	Img img, imgMap;
	String str;
	int loadIdx, x, y, z;
	
	public ScriptHandler(String str, ScenePLAY scene) {
		super(str);
		s = scene;
		loadIdx = 0;
	}
	@Override
	public void close() {
		chkList.clear();
		if(img != null) {
			img.img.recycle();
			img = null;
		}
		if(imgMap != null){
			imgMap.img.recycle();
			imgMap = null;
		}
	}
	
	/**
	 * At most one check is applied per call.
	 */
	public int read(){
		int temp = chkList.size(), dest;
		for(int i=0;i < temp;i++){
			dest = chkList.get(i).chk();
			if(dest >= 0){
				loadIdx = dest;
				chkList.remove(i);
				break;
			}
		}
		// Lines that return -1 are done, so reading moves on; the first line that returns 0 stops
		// here without advancing loadIdx.
		while((temp = readScript(loadIdx)) < 0){
			loadIdx++;
		}
		return temp;
	}
	
	

	// Returns -1 when the script line was consumed and reading should go on with the next one.
	int readScript(int idx){
		
		int spos, vpos, x, y, z;
		// Each line holds a command string, a value string, two 2-byte values x and y, then an int
		// z, and dispatch looks at the first letters of the two strings. An index past the end or
		// an unknown command returns 0, which halts the script on that line.
		if(getLength() > idx){
			goOffset(idx);
			spos = offset;
			skipVString();
			vpos = offset;
				
			skipVString();
			x = getByte2();
			y = getByte2();
			z = getInt();
			
			switch (read[spos]) {
			case 's':
				if(read[vpos] == 'd' && read[vpos + 1] == 'r'){
					// x of 1 holds the car; x above 1 also sets control type x - 2 and releases
					// it; x of 0 only releases it.
					if(x == 1) s.bHoldCar = true;
					else{ 
						if(x > 1) var_.bControlType = x - 2;
						s.bHoldCar = false;
					}
				}
				else {
					s.map.popPos.x = x;
					s.map.popPos.y = y;
					s.map.addItem(s.map.popPos, z * 60);
				}
				return -1;
			case 'c':
				// This command returns 0, so it runs again on every read.
				if(read[spos + 1] == 'l') s.map.setState(Map.CLEAR);
				else {
					// z is the line the script jumps to when the check fires.
					if(read[vpos] == 'r' && read[vpos + 1] == 'p') chkList.add(new PosCheck(z, x, y, 0));
					else if(read[vpos] == 'd' && read[vpos + 1] == 'r') chkList.add(new DriftCheck(z, x));
					else chkList.add(new PosCheck(z, x, y, 1));
					return -1;
				}

				break;
			case 'i':
				if(read[spos + 1] == 'f'){
					if(read[vpos] == 'p' && read[vpos + 1] == 'g' && read[vpos + 2] == 'r'){
						// Once progress reaches x, loadIdx jumps to z and the call returns 0, so
						// reading resumes at z on the next call; otherwise the script goes on to
						// the next line.
						if(var_.progress >= x){
							loadIdx = z;
							break;
						}
					}
				}
				else {
					str = getVString(vpos).replace("imgen/", "img/");
					// z of 0 places the image at screen position (x, y), any other z anchors it to
					// map tile (x, y), and a negative x removes it.
					if(z == 0){
						if(img != null) img.img.recycle();
						if(x >= 0) img = new Img(Image.load(str), x, y);
						else img = null;
					}
					else {
						if(imgMap != null) imgMap.img.recycle();
						if(x >= 0) imgMap = new Img(Image.load(str), x * Map.SIZE + 25, (y + 1) * Map.SIZE);
						else imgMap = null;
					}
				}
				return -1;
			}
		}
		return 0;
	}
	public void draw(G g) {
		if(img != null) g.drawImageGL(img.img, img.x, img.y, 0);
		// A map image is shifted by the map scroll fx/fy and placed relative to the screen centre.
		if(imgMap != null) g.drawImageGL(imgMap.img, imgMap.x - s.map.fx + MainView.cx + 25,
				imgMap.y - s.map.fy + MainView.cy, def.BC);
	}
}
