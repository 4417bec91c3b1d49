/*
 * Finds a route across a three-dimensional grid of map tiles with an A* search that runs on a
 * background thread. get builds each Cell from the Map's tile value when first asked, storing its
 * Manhattan distance to the end cell, and returns null for cells it leaves out. expand offers up
 * to eight same-floor neighbours plus one floor change through checkAndUpdateCost, which keeps
 * open ordered by finalCost. Set the start cell, end cell and mode flags before calling Find, then
 * read the route back from the end cell through parent links.
 */
package velnerel.game.Taxi;

import java.lang.reflect.Array;
import java.util.Comparator;
import java.util.PriorityQueue;

import velnerel.lib.SimpleCallBack;

public class AStarPathFind {
	public Map map;
	public static class Cell {
		Cell parent;
		int i,j,floor;
		int heuristicCost = 0; //Heuristic cost
		int finalCost = 0; //G+H
		int tile = 0;
		Cell(int _i, int _j,int _h){
			i=_i;
			j=_j;
			floor=_h;
		}
		
		@Override
		public boolean equals(Object o){
			Cell co = (Cell)o;
			return co.i==i&&co.j==j&&co.floor==floor;
		}
		boolean is(int _i, int _j, int _h){
			return i==_i&&j==_j&&floor==_h;
		}
		/**
		 * Encodes the step from parent as 0..7: a +i move gives 1, 2 or 3 for j offsets -1, 0 or
		 * +1, a same-i move gives 0 or 4, and a -i move gives 7, 6 or 5. For example, (3,3) to
		 * (4,4) gives 3. The result stays -1 with no parent or when only the floor changed.
		 */
		int direction(){
			int dir = -1;
			if (parent!=null){
				int d1=i-parent.i, d2=j-parent.j;
				if (d1==0&&d2==0)
				{
					if(parent.parent!=null)
					{
						d1=i-parent.parent.i; d2=j-parent.parent.j;
					}
				}
				else
				{
					if (d1>0) dir=d2+2;
					else if (d1==0) dir=d2*2+2;
					else dir=6-d2;
				}
			}
			return dir;
		}

		float getNodeCost(){
			if(parent==null)return 0;
			if(i!=parent.i&&j!=parent.j)return 1.4142135f;
			return 1;
		}
		
		/**
		 * Each tile value tested here blocks certain moves. For example, 12 blocks every -i move,
		 * and 2 blocks the -i and +j straight moves and the diagonal between them. The bound
		 * checks keep neighbours inside the x by y grid.
		 */
		void expand(AStarPathFind finder){
			if(i>0&&tile!=12)
			{
				if(tile!=2&&tile!=3)
					finder.checkAndUpdateCost(this, finder.get(i-1, j,floor), finalCost + V_H_COST);
				if(j>0&&tile!=13&&tile!=3)
					finder.checkAndUpdateCost(this, finder.get(i-1, j-1,floor), finalCost + DIAGONAL_COST);
				if(j<finder.y-1&&tile!=11&&tile!=2)
					finder.checkAndUpdateCost(this, finder.get(i-1, j+1,floor), finalCost + DIAGONAL_COST);
			}
			if(j>0&&tile!=13&&tile!=3&&tile!=4)
				finder.checkAndUpdateCost(this, finder.get(i, j-1,floor), finalCost + V_H_COST);
			if(j<finder.y-1&&tile!=11&&tile!=1&&tile!=2)
				finder.checkAndUpdateCost(this, finder.get(i, j+1,floor), finalCost + V_H_COST);
			if(i<finder.x-1&&tile!=14)
			{
				if(tile!=1&&tile!=4)
					finder.checkAndUpdateCost(this, finder.get(i+1, j,floor), finalCost + V_H_COST);
				if(j>0&&tile!=13&&tile!=4)
					finder.checkAndUpdateCost(this, finder.get(i+1, j-1,floor), finalCost + DIAGONAL_COST);
				if(j<finder.y-1&&tile!=11&&tile!=1)
					finder.checkAndUpdateCost(this, finder.get(i+1, j+1,floor), finalCost + DIAGONAL_COST);
			}
			if(tile==34&&floor<finder.z-1)
				finder.checkAndUpdateCost(this, finder.get(i, j,floor+1), finalCost + FLOOR_COST);
			else if(tile==35&&floor>0)
				finder.checkAndUpdateCost(this, finder.get(i, j,floor-1), finalCost + FLOOR_COST);
		}
	}
	/**
	 * These flags are read only in get when a cell is first built, so a change takes effect after
	 * reset clears the grid.
	 */
	public boolean bIllegal = false;
	public boolean bLapMode = false;
	public boolean bUserMode = true;
	int x, y, z;
	int endI, endJ, endH;
	Cell[][][] grid; //Cells array
	PriorityQueue<Cell> open = new PriorityQueue<Cell>(1000, new Comparator<Cell>() {
		public int compare(Cell o1, Cell o2) {
			return (o1.finalCost<o2.finalCost?-1:
					o1.finalCost>o2.finalCost?1:0);
		}
	}); // Open cells list
	fastboolean closed, opened;
	int startI, startJ, startH;
	public int nLimitCost=0; // 0 = none
	public boolean bNeedRecalc = false;
	public boolean bHasNoPath = false; // Only valid after Find() has run
	AStarPathFind(int _x, int _y, int _z, Map _map){
		x=_x;
		y=_y;
		z=_z;
		map=_map;
	}

	public void setStartCell(int _i, int _j, int _h){ //Set Start Cell
		startI=_i; startJ=_j; startH=_h;
	}
	public int getHCostFromStart(int i,int j,int h){
		return Math.abs(startI-i)+Math.abs(startJ-j)+Math.abs(startH-h);
	}
	public void setEndCell(int _i, int _j, int _h){ //Set End Cell or Target
		endI=_i; endJ=_j; endH=_h;
	}
	
	/**
	 * Blocked positions are never stored, so each call for them re-reads the map. These are tiles
	 * that map to 0 or 5, or raw tile 0x1b in lap mode.
	 */
	public Cell get(int i, int j, int f){
		Cell t=grid[i][j][f];
		if (t == null)
		{
			int tile = map.getTileBase(f, i, j);
			if (bLapMode&&tile==0x1b)t=null;
			else
			{
				// Values below 10 fold into 0..4, so 7 becomes 2. 8 becomes 0, and 9 becomes 0 in
				// user mode or 10 otherwise.
				if (tile<10)
				{
							 if (tile==9) if (bUserMode) tile=0; else tile=10;
				else if (tile==8) tile=0; else tile%=5;
				}
	
				if (tile!=0&&tile!=5)
				{
					t = new Cell(i,j,f);
					t.heuristicCost=Math.abs(endI-i)+Math.abs(endJ-j)+Math.abs(endH-f);
	
					// Values 11 to 18 fold into 11..14 through (tile-11)&3, so 16 gives 11+1=12.
					// With bIllegal set they become 10, which none of expand's checks restricts.
					if (tile>=11&&tile<=0x12) if (bIllegal) tile=10; else tile=11+(tile-11&3);
					t.tile=tile;
	
					grid[i][j][f]=t;
				}
			}
		}
		return t;
	}

	/**
	 * Null and closed cells are skipped. For example, current with heuristic 5 and finalCost 25,
	 * stepping 10 to a cell with heuristic 4, gives 35-5+4=34.
	 */
	private void checkAndUpdateCost(Cell current, Cell t, int cost){
		if(t==null||closed.get(t.i,t.j,t.floor))return;
		// cost is the parent's finalCost plus the step, so the parent's heuristic is taken off.
		int t_final_cost = t.heuristicCost+cost-current.heuristicCost;
		
		boolean inOpen = opened.get(t.i,t.j,t.floor);
		if(!inOpen||t_final_cost<t.finalCost){
			// A cell's key may change only outside the queue, so a cheaper route re-inserts it.
			if(inOpen) open.remove(t);
			t.finalCost = t_final_cost;
			t.parent = current;
			open.add(t);
			if(!inOpen){
				opened.set(t.i,t.j,t.floor, true);
			}
		}
	}
	
	public static final int V_H_COST = 10;
	public static final int DIAGONAL_COST = 14; // (14=10*sqrt(2))
	public static final int FLOOR_COST = 5;
	private Thread finding=null;
	public boolean isFinding(){return finding!=null&&finding.isAlive();}
	// Runs _Find() on a new thread, then calls onFound with bHasNoPath
	public void Find(final SimpleCallBack onFound){
		// The older run stops because its loop compares finding with its own thread, so replacing
		// finding below is what ends it. A superseded run still calls its own onFound.
		if(finding!=null&&finding.isAlive()){
			finding.interrupt();
		}
		bNeedRecalc = false;
		finding = new Thread(new Runnable(){
			public void run() {
				_Find();
				if (onFound!=null)onFound.onResult(bHasNoPath);
			}
		});
		finding.start();
	}
	//synchronized so only one search uses the shared state at a time
	synchronized void _Find(){
		final Thread my = finding;
		reset();
		bHasNoPath=true;
		Cell current, s=get(startI,startJ,startH);
		if (s==null)return;
		s.finalCost=s.heuristicCost;
		open.add(s);
		// The loop ends by return or once a newer Find has replaced finding; only the latter sets
		// bNeedRecalc.
		while (finding==my) { //Main terminate condition
			current = open.poll();
			if (current == null||(nLimitCost>0&&current.finalCost>=nLimitCost))return;
			opened.set(current.i,current.j,current.floor, false);
			closed.set(current.i,current.j,current.floor, true);
	
			// The goal is tested when a cell leaves the queue, after it is closed, and getEndCell
			// relies on that.
			if (current.is(endI,endJ,endH))
			{
				bHasNoPath=false;
				return;
			}
			current.expand(this);
		}
		bNeedRecalc = true;
	}

	public float getTotalRunLength (){return getTotalRunLengthFrom(endI,endJ,endH);}
	/**
	 * Sums getNodeCost back along parent links. For example, start, one straight step and one
	 * diagonal give 0+1+1.4142=2.4142. An unreached cell is built fresh without a parent and
	 * yields 0.
	 */
	public float getTotalRunLengthFrom (int i, int j, int h){
		if (grid==null)return 0;
		float nLen=0;
		Cell nav = get(i,j,h);
		while (nav!=null)
		{
			nLen+=nav.getNodeCost();
			nav=nav.parent;
		}
		return nLen;
	}
	public Cell getEndCell(){
		return closed!=null&&closed.get(endI,endJ,endH)?grid[endI][endJ][endH]:null;
	}
	private void reset(){
		bNeedRecalc = false;
		bHasNoPath=false;
		if (grid == null){
			int[] size = new int[3];
			size[0]=x;
			size[1]=y;
			size[2]=z;
			grid = (Cell[][][]) Array.newInstance(Cell.class, size);
		}
		if(closed==null){
			closed = new fastboolean(x, y, z);
			opened = new fastboolean(x, y, z);
		}
		open.clear();
		opened.reset();
		closed.reset();
		
		// Dropping every cached cell makes get rebuild them with the current end cell and mode
		// flags.
		for(int i=0; i<x; i++){
			for(int j=0; j<y; j++){
				for(int k=0; k<z; k++){
					grid[i][j][k]=null;
				}
			}
		}
	}
}
