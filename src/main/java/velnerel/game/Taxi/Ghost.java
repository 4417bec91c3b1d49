/*
 * Records a taxi's position, heading and effect flags as timed samples, replays them onto a taxi
 * by interpolation, and stores them in a per-map file. During a race updateRecord appends samples
 * taken from the taxi, and a forced call fixes how many of them are saved. setPostPosition can
 * then extend the track with a decelerating coast after the finish. updatePosition reads the
 * samples back, resuming its scan from iPrev, and writes position, direction and flags into the
 * taxi. saveAs and load share one binary layout: car type, score, eleven stat ints, equipment
 * bytes, sample count, then time, flag byte, x and y for each sample.
 */
package velnerel.game.Taxi;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import velnerel.game.billing.InAppVerify;
import velnerel.lib.FileZIO;
import velnerel.lib.MS_RMS;

public class Ghost {
	/**
	 * Bits ORed into CarControl.dir on top of the taxi's direction; updatePosition tests them to
	 * restore the crash, boost and skid state.
	 */
	static final int fCRASH	= 16;
	static final int fBOOST	= 32;
	static final int fSKID	= 64;

	/**
	 * Stats of the car that drove the ghost, filled only by load from the file header.
	 */
	int nLevel, nSpeed, nAcc, nBrake, nGrip, nFuel, nHull, nBoost;
	int nMaxFuel, nMaxHull, nMaxBoost;
	
	public String id		= "";
	public int		nScore	= 0;
	public int		segLap	= 0;
	public int		nLap	= 0;		// รอบที่เท่าไร
	public int		nLayer	= 0;
	public int		color	= 0xFF0000;
	public int		nLapProgress = 0;
	public int		tLapTime = 0;
	
	/**
	 * Number of samples saveAs writes; zero means the whole list. It is set by a forced
	 * updateRecord and by load.
	 */
	private int		size = 0;

	ArrayList<CarControl> record = new ArrayList<CarControl>();
	byte[] eqItem = new byte[25];
	/**
	 * Index where updatePosition resumes scanning; it is left on the earlier sample of the last
	 * matched pair and reset on load.
	 */
	int iPrev = 0;
	float gx = 0.0f;
	float gy = 0.0f;
	VeTaxi taxi;

	public Ghost(VeTaxi _taxi){
		taxi = _taxi;
	}

	public boolean isValid(){
		return record.size() > 0;
	}

	public int getLastRecorded(){
		return record.size() == 0 ? 0 : record.get(record.size()-1).time;
	}

	/**
	 * Linear scan that returns the first sample strictly later than t0, or null when none is.
	 */
	private CarControl getRecord(int t0){
		for(CarControl r : record){
			if(r.time > t0) return r;
		}
		return null;
	}

	public void updateRecord(boolean bForce, int tFrame){
		// Past 78000 samples recording silently stops.
		if(record.size() > 78000) return;
		// Samples are throttled to more than 10 time units apart: with the last at 100, frame 110
		// is skipped (100 < 100 is false) and frame 111 is recorded.
		if(bForce || getLastRecorded() < tFrame-10){
			CarControl r = new CarControl();
			r.time = tFrame;
			r.dir	= taxi.dir;
			if(taxi.bBoost) r.dir |= fBOOST;
			if(taxi.bCrashEffect){
				r.dir |= fCRASH;
				// The crash flag is consumed here, so each crash lands in one sample only.
				taxi.bCrashEffect = false;
			}
			if(taxi.bSkid) r.dir |= fSKID;
			
			r.x			= taxi.x;
			r.y			= taxi.y;
			record.add(r);
			// Samples appended after a forced one, such as the coast from setPostPosition, fall
			// beyond size and are not written by saveAs.
			if(bForce) size = record.size();
		}
	}

	public void setPostPosition(int nFinDist, int nFinDir){
		// At least 50 samples are needed for a velocity estimate.
		if(record.size() < 50) return;

		double s		= 35000 * nFinDist;
		final CarControl last = record.get(record.size()-1); 
		final int t0		= last.time;
		final int lastDir	= last.dir;

		double vx, vy, v;
		CarControl r0, r1;
		// Velocity is measured between the samples just after t0-50 and t0-1, about 50 time units
		// apart.
		r0 = getRecord(t0-50);
		r1 = getRecord(t0-1);

		vx = r1.x - r0.x;
		vy = r1.y - r0.y;
		v  = r1.time - r0.time;

		if(v == 0) return;

		vx /= v;
		vy /= v;
		// v becomes speed per time unit and (vx, vy) a unit heading.
		v  = Math.hypot(vx, vy);
		vx /= v;
		vy /= v;

		// Uniform deceleration to a stop over distance s
		// s = ½vt, a = -v/t

		double a = -v;
		// With s = ½vt, t = 2s/v and a = -v/t = -v²/2s; for v=2 and s=35000, t=35000 and
		// a≈-0.000057.
		double t = 2*s/v;
		a /= t; // a = -v/t;

		int i = 0;

		float tx = last.x;
		float ty = last.y;

		// Each step covers 10 time units using the average of the speeds at both ends; with v=2
		// the first step moves about 20 units.
		while(s > 0 && v > 0){
			double v_2 = v + (a * 10);
			if(v_2 < 0) v_2 = 0;
			double ds = 10*(v+v_2)/2;
			// In time attack and drift the coast follows the map direction table for nFinDir
			// instead of the measured heading.
			if(Map.gameType==Map.TIMEATTACK || Map.gameType==Map.DRIFT){
				tx += Map._dx[nFinDir] * ds;
				ty += Map._dy[nFinDir] * ds;
			}else{
				tx += ds * vx;
				ty += ds * vy;
			}
			v = v_2;
			s -= ds;

			r1 = new CarControl();
			// i starts at 0, so the first coast sample has the same time as the last recorded one.
			r1.time	= t0+i;
			r1.dir	= lastDir;
			r1.x	= (int)tx;
			r1.y	= (int)ty;
			record.add(r1);
			i += 10;
		}
	}

	/**
	 * @param t playback time
	 * @return false when no recorded position matches t
	 */
	public boolean updatePosition(float t) {
		int i = iPrev;

		CarControl r0 = null;
		CarControl r1;

		// Flags are cleared and then ORed over every sample scanned from iPrev, so a flag on any
		// passed sample shows for this frame.
		taxi.bSkid = taxi.bCrash = taxi.bBoost = false;

		while(i < record.size()){
			r1 = record.get(i);
			if(t > 0){
				taxi.bBoost		|= (r1.dir & fBOOST) != 0;
				taxi.bCrash		|= (r1.dir & fCRASH) != 0;
				taxi.bSkid		|= (r1.dir & fSKID) != 0;
			}

			if(r0!=null && r0.time<=t && t< r1.time){
				float v		= t - r0.time;
				float v_2	= r1.time - r0.time;
				// Fraction of the way from r0 to r1; for times 100 and 110 and t=104 it is 0.4,
				// giving 0.6·r0 + 0.4·r1, and equal times use the midpoint.
				if(v_2 > 0) v = v / v_2;
				else        v = 0.5f;
				taxi.setDir(r0.dir);

				float rx = r0.x * (1 - v) + r1.x * v;
				float ry = r0.y * (1 - v) + r1.y * v;

				taxi.vp.x = (int)(rx - taxi.x);
				taxi.vp.y = (int)(ry - taxi.y);
				if(i==0){
					taxi.x			= (int)rx;
					taxi.x			= (int)ry;
				}else{
					// The taxi moves only halfway to the interpolated point, smoothing the motion
					// between frames.
					taxi.x			= (int)(taxi.x + rx)/2;
					taxi.y			= (int)(taxi.y + ry)/2;
				}
				// Resuming one sample back lets the next call match the same pair again.
				iPrev = i-1;
				return true;
			}

			r0 = r1;
			i++;
		}

		// use first record if t is 0
		if(t==0 && record.size() > 0){
			r0 = record.get(0);
			if(r0 != null){
				taxi.setDir(r0.dir);
				taxi.x			= r0.x;
				taxi.y			= r0.y;
				return true;
			}
		}

		return false;
	}


	public void discard(){
		nScore = 0;
		size = 0;
		record.clear();
	}

	@Override
	public boolean equals(Object _g){
		// Ghosts are equal when scores match and every sample matches in order under
		// CarControl.equals.
		Ghost other = (Ghost) _g;

		if(other.nScore != nScore) return false;
		if(other.record.size() != record.size()) return false;
		
		for(int i=0; i < record.size(); i++){
			if(!other.record.get(i).equals(record.get(i))) return false;
		}

		return true;
	}

	public void save(int nScore){
		// Only a ghost with an empty id can be saved, and it is written under that empty id.
		if(id.length() != 0){
			throw new RuntimeException("Only user ghost can be saved");
		}
		saveAs(nScore, id);
	}

	public void saveAs(int _nScore, String _id){
		FileZIO f;
		// Marks stored data as changed.
		MS_RMS.bModified=true;
		f = new FileZIO();
		
		// The file name joins the map key, the id and the ".gcd.ms" suffix.
		if( !f.open(var_.strMapKey+"_"+_id+".gcd.ms", true) ){
			InAppVerify.showMessageDialog("Error - Saving records\n"+f.strError);
		}else{
			try{
				f.writeByte((byte) taxi.nType);
				f.writeInt(_nScore);
				f.writeInt(var_.level);
				f.writeInt(var_.speed);
				f.writeInt(var_.acc);
				f.writeInt(var_.brake);
				f.writeInt(var_.grip);
				f.writeInt(var_.fuel);
				f.writeInt(var_.hull);
				f.writeInt(var_.boost);
				f.writeInt(var_.maxFuel);
				f.writeInt(var_.maxHull);
				f.writeInt(var_.maxBoost);
				f.writeByteArray(var_.eqItem);
				int n = size==0?record.size():size;
				f.writeInt(n);

				CarControl r;
				int i=0;
				// Sample i is written on each pass, and the loop stops after n samples.
				for (@SuppressWarnings("unused") CarControl obj: record) {
					r = record.get(i);
					f.writeInt(r.time);
					// Only the low byte of dir is stored.
					f.writeByte((byte) r.dir);
					f.writeInt(r.x);
					f.writeInt(r.y);
					if(++i >= n) break;
				}
			}catch(IOException e){
				InAppVerify.showMessageDialog("Error - Saving records\n"+e.getLocalizedMessage());
			}
			f.close();
		}
	}

	/**
	 * Returns false when the file is missing, its sample count is 0 or less, or a read throws; on
	 * success the taxi is placed, tagged and reloaded.
	 */
	public boolean load(String _id){
		boolean ret;
		FileZIO f = new FileZIO();

		if(f.open(var_.strMapKey+"_"+_id+".gcd.ms", false)){
			id = _id;
			int nNewType;

			try{
				nNewType = f.readByte();
				nScore = f.readInt();
				nLevel = f.readInt();
				nSpeed = f.readInt();
				nAcc = f.readInt();
				nBrake = f.readInt();
				nGrip = f.readInt();
				nFuel = f.readInt();
				nHull = f.readInt();
				nBoost = f.readInt();
				nMaxFuel = f.readInt();
				nMaxHull = f.readInt();
				nMaxBoost = f.readInt();
				f.readByteArray(eqItem);
				size = f.readInt();
				if(size<=0){
					f.close();
					return false;
				}
				iPrev = 0;

				record.clear();
				// Spare capacity leaves room for samples appended later, such as the post-finish
				// coast.
				record.ensureCapacity(size+20);
				for(int i=0; i < size; i++){
					CarControl tC = new CarControl();
					tC.time	= f.readInt();
					tC.dir	= f.readByte();
					tC.x	= f.readInt();
					tC.y	= f.readInt();
					record.add(tC);
				}

			}catch (Exception e) {
				f.close();
				Log.e("Ghost", "file corrupt");
				return false;
			}
			f.close();
			taxi.x	= record.get(0).x;
			taxi.y	= record.get(0).y;

			taxi.MARK_NUM = 12;
			color = 0xffffff;
			// The id "_" gets the player's own id prefixed by "* ". Other ghosts are coloured by
			// level against the player: at player level 10, a ghost of 13 is yellow and one of 21
			// is red.
			if(id.equals("_")){
				taxi.setNameTag("* "+var_.id, 18, color);
			}else{
				if(this.nLevel > var_.level+10) 	color = 0xff0000;
				else if(this.nLevel >= var_.level+5)color = 0xff8000;
				else if(this.nLevel >= var_.level+2)color = 0xffff00;
				else if(this.nLevel >= var_.level-2)color = 0xffffff;
				else if(this.nLevel >= var_.level-5)color = 0x00ff00;
				else								 	color = 0xa0a0a0;
				
				taxi.setNameTag("Lv "+this.nLevel+" "+(id.length()<=0?var_.id:id), 18, color);
			}

			// The taxi takes the equipment bytes and reloads as the car type read from the file.
			taxi.eqItem = eqItem;
			taxi.reload(nNewType);
			ret = true;
		}else{
			f.close();
			ret = false;
		}
		return ret;
	}
}
