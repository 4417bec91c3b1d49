/*
 * Loads a frame-based sprite animation and draws its current frame from image pieces. Motion data
 * comes from an .MMR asset, or through getMSR from chunk 0 of an .msr file. That data is a list of
 * motion sets, each with a Timer and per-frame lists of image indexes and offsets. Images come
 * from numbered PNGs under mmr/<name>/. A copy can borrow another MMR's images, in which case
 * localImage is false and close and release leave them alone. draw asks the current set's Timer
 * for the frame, wraps or stops past the last frame, and draws the pieces whose image index is in
 * range.
 */
package velnerel.lib;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import velnerel.game.Taxi.GG.ArmActivity;

public class MMR {
	
	public Image[] img;
	public int imgNum;
	public int posX;
	public int posY;
	/**
	 * 0 means draw without changing the alpha; setAlpha stores 255 as 0.
	 */
	int alpha;
	boolean isLoop;
	String name;
	MotionSet[] mSet;
	Timer timer;
	int nCurMotion;
	int nCurFrame, msetNum;
	/**
	 * True when this object loaded img itself and may recycle it. False when img is borrowed from
	 * another MMR.
	 */
	public boolean localImage;


	public void close(){

		// Images are recycled only by their owner, so a borrowed array stays usable by the MMR it
		// came from.
		if(localImage) {
			for(int i=0; i < img.length; i++)  
				if (img[i] != null) {
						img[i].recycle();
						img[i] = null;
				}
		}
		mSet = null;
		timer = null;
	}
	public void getMSR(String file) {
		MSR msr = new MSR();
		name = file;
        msr.open("mmr/" + file);
		Buffer is = new Buffer(msr.loadData(0));
		msetNum = is.get();
		if (msetNum > 0) {
			mSet = new MotionSet[msetNum];
			for (int n=0; n < msetNum; n++) {
				byte nFrames = is.get();
				mSet[n] = new MotionSet();
				mSet[n].nCount = new byte[nFrames];
				mSet[n].maxFrame = nFrames;
				mSet[n].nIdx = new byte[nFrames][];
				mSet[n].cx = new short[nFrames][];
				mSet[n].cy = new short[nFrames][];
				mSet[n].timer = new Timer(is.getShort());
				for (int i=0; i < nFrames; i++) {
					byte nPieces = is.get();
					mSet[n].nCount[i] = nPieces;
					mSet[n].nIdx[i] = new byte[nPieces];
					mSet[n].cx[i] = new short[nPieces];
					mSet[n].cy[i] = new short[nPieces];
					for (int j=0; j < nPieces;j++) {
						mSet[n].nIdx[i][j] = is.get();
						int nPos = is.getInt();
						// The 32-bit position packs x in the high half and y in the low half, each
						// as a signed short. For example, 0x0010FFF6 gives cx 16 and cy -10.
						mSet[n].cx[i][j] =  (short) ((nPos>>16) & 0xFFFF);
						mSet[n].cy[i][j] =  (short) (nPos & 0xFFFF);
					}
				}
			}


			alpha = 0;
			imgNum = msr.getSize() - 1;
			img = new Image[imgNum];
			localImage = true;
			for(int i=0; i < imgNum; i++) {
			}
		}
	}
	public int height() {
		return img[0].h;
	}

	void getImageRes(String file) {
		imgNum = 0;
		localImage = true;
		ArrayList<Image> tmp = new ArrayList<Image>();
		while(true) {
			Image p = Image.load("mmr/" + file + "/" + imgNum + ".png");
			if(p == null) break;
			imgNum++;
			tmp.add(p);
		}
		img = tmp.toArray(new Image[tmp.size()]);
	}

	/**
	 * Any failure, including a missing asset, is swallowed, so mSet may then be null or only
	 * partly filled.
	 */
	void getMMR(String file) {
		try {
			_getMMR(file);
		} catch (Exception e) {}
	}
	void _getMMR(String file) throws IOException {
		InputStream is = ArmActivity.mContext.getAssets().open("mmr/" + file + ".MMR");
		try {
        // The first byte is the number of motion sets. Each set then holds a frame-count byte and
        // a 2-byte little-endian Timer value. Each frame follows as a piece-count byte and pieces
        // of one index byte and one packed position int.
        msetNum = (byte)is.read();
        if (msetNum > 0) {
            mSet = new MotionSet[msetNum];
                for (int n=0; n < msetNum; n++) {
            	byte nFrames = (byte) is.read();
            	mSet[n] = new MotionSet();                    
                mSet[n].nCount = new byte[nFrames];
                mSet[n].maxFrame = nFrames;
                mSet[n].nIdx = new byte[nFrames][];
                mSet[n].cx = new short[nFrames][];
                mSet[n].cy = new short[nFrames][];
                mSet[n].timer = new Timer(LoadScript.getShort(is));
                    for (int i=0; i < nFrames; i++) {
                		byte nPieces = (byte) is.read();
                		mSet[n].nCount[i] = nPieces;
                		mSet[n].nIdx[i] = new byte[nPieces];
                		mSet[n].cx[i] = new short[nPieces];
                		mSet[n].cy[i] = new short[nPieces];
                    for (int j=0; j < nPieces;j++) {
                		mSet[n].nIdx[i][j] = (byte)is.read();
                		int nPos = LoadScript.getInt(is);
                		mSet[n].cx[i][j] =  (short) ((nPos>>16) & 0xFFFF);
                		mSet[n].cy[i][j] =  (short) (nPos & 0xFFFF);        		
                		}
                    }
                	}
   
            alpha = 0;
            // Motions loaded from .MMR loop by default; setLoop can turn that off.
            isLoop = true;
		}
		} finally {
			is.close();
		}
	}

	boolean loadMMR(String file) {
		name = file;
		getMMR(file);
		getImageRes(file);
		return true;
	}

	public void setAlpha(int al) {
		if(al == 255) alpha = 0;
		else alpha = al;
	}

	/**
	 * When mr is given, images are borrowed from it and only motion data is read for file.
	 * Otherwise both motion data and images are loaded.
	 */
	public MMR(String file, MMR mr) {
		name = file;
		if(mr != null) {
			localImage = false;
			img = mr.img;
			imgNum = mr.imgNum;
			getMMR(file);
		} else {
			getMMR(file);
			getImageRes(file);
		}
	}
	
	public  MMR(MMR mr) {
		if(mr == null) throw new RuntimeException("mr is null");
		name = mr.name;
		localImage = false;
		img = mr.img;
		imgNum = mr.imgNum;
		getMMR(name);
	}
	public MMR(String file, int x, int y){
		posX = x;
		posY = y;
		name = file;
		getMMR(file);
		getImageRes(file);
	}
	public MMR(String file) {
		posX = 0;
		posY = 0;
		name = file;
		getMMR(file);
		getImageRes(file);
	}
	public MMR(){
	}

	public int getFrame() {
		return mSet[nCurMotion].timer.getFrame();
	}

	public boolean isNextFrame() {
		return mSet[nCurMotion].timer.isNextFrame();
	}

	/**
	 * Returns true only when a non-looping motion has run past its last frame; otherwise it draws
	 * and returns false. Piece offsets are added to (_x, _y).
	 */
	public boolean draw(G g, float _x, float _y)	{
		boolean result = false;

		nCurFrame = mSet[nCurMotion].timer.getFrame();
		
		if ((nCurFrame < 0) || (nCurFrame > mSet[nCurMotion].maxFrame - 1))
			if (isLoop) {
				resetFrame();
				nCurFrame = 0;
			} else
				return true;
		int p;
		if(alpha != 0) {
			g.setAlpha(alpha);
			for (int i=0; i < mSet[nCurMotion].nCount[nCurFrame]; i++) {
				// Image indexes are 1-based: byte 1 selects img[0]. Byte 0 becomes 255 and is
				// skipped unless there are more than 255 images.
				p = ((int) mSet[nCurMotion].nIdx[nCurFrame][i] - 1) & 0xFF;
				if(p < imgNum)
					g.drawImageGL(img[p], mSet[nCurMotion].cx[nCurFrame][i] + _x,
								mSet[nCurMotion].cy[nCurFrame][i]  + _y, 0);
			}
			g.setAlpha(255);
		} else {
			for (int i=0; i < mSet[nCurMotion].nCount[nCurFrame]; i++) {
				p = ((int) mSet[nCurMotion].nIdx[nCurFrame][i] - 1) & 0xFF;
				if(p < imgNum)
					g.drawImageGL(img[p], mSet[nCurMotion].cx[nCurFrame][i] + _x,
							mSet[nCurMotion].cy[nCurFrame][i]  + _y, 0);
			}
		}
		return result;
	}

	/**
	 * Same as the other draw, but the piece offsets are added to posX and posY.
	 */
	public boolean draw(G g)	{
		boolean result = false;

		nCurFrame = mSet[nCurMotion].timer.getFrame();
		
		if ((nCurFrame > mSet[nCurMotion].maxFrame - 1))
			if (isLoop) {
				resetFrame();
				nCurFrame = 0;
			} else
				return true;
		int p;
		if(alpha != 0) {
			g.setAlpha(alpha);
			for (int i=0; i < mSet[nCurMotion].nCount[nCurFrame]; i++) {
				p = ((int) mSet[nCurMotion].nIdx[nCurFrame][i] - 1) & 0xFF;
				if(p < imgNum)
					g.drawImageGL(img[p],
							posX + mSet[nCurMotion].cx[nCurFrame][i],
							posY + mSet[nCurMotion].cy[nCurFrame][i], 0);
			}
			g.setAlpha(255);
		} else {
			for (int i=0; i < mSet[nCurMotion].nCount[nCurFrame]; i++) {
				p = ((int) mSet[nCurMotion].nIdx[nCurFrame][i] - 1) & 0xFF;
				if(p < imgNum)
					g.drawImageGL(img[p],
									posX + mSet[nCurMotion].cx[nCurFrame][i],
									posY + mSet[nCurMotion].cy[nCurFrame][i], 0);
			}
		}
		return result;
	}

	void resetFrame() {
		mSet[nCurMotion].timer.reset();
	}

	public void setDelay(int t) {
		mSet[nCurMotion].timer.setDelay(t);
	}

	public void pause() {
		mSet[nCurMotion].timer.pause();
	}

	public void resume() {
		mSet[nCurMotion].timer.resume();
	}

	public void setFrame(int f) {
		mSet[nCurMotion].timer.setFrame(f);
	}

	public void setLoop(boolean arg) {
		isLoop = arg;
	}

	/**
	 * Clamps to the loaded sets: with 3 sets, 5 becomes 2 and -1 becomes 0.
	 */
	public void setMotion(int a) {
		nCurMotion = a;
		if (nCurMotion < 0)
			nCurMotion = 0;
		else if (nCurMotion > mSet.length - 1)
			nCurMotion = mSet.length - 1;
	}

	public int getMotion() {
		return nCurMotion;
	}
	/**
	 * Unlike close, only drops references without recycling. Borrowed images are never touched.
	 */
	void release() {
		if(localImage) {
			for(int i=0; i < imgNum; i++)  img[i] = null; 
			imgNum = 0;
		}
		timer = null;
		mSet = null;
	}
	public void setPos(int ex, int ey) {
		posX = ex;
		posY = ey;
	}

}
