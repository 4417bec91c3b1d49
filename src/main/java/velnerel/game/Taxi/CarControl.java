/*
 * One timed control input with direction and control value on POS's x and y. equals compares all
 * five, but toString prints only time, x and y.
 */
package velnerel.game.Taxi;

import velnerel.lib.POS;

public class CarControl extends POS {
	int time;
	int dir;
	int control;
	@Override
	public String toString(){
		return String.format("%d %d %d", time,x,y);
	}
	@Override
	public boolean equals(Object o){
		return time==((CarControl)o).time&&
				dir==((CarControl)o).dir&&
				control==((CarControl)o).control&&
				x==((CarControl)o).x&&y==((CarControl)o).y;
	}
}
