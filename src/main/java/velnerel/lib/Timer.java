package velnerel.lib;

/**
 * Frames are elapsed milliseconds since initTime divided by interval. Pausing freezes the elapsed
 * time.
 */
public class Timer {
	boolean halt=false;
	public int interval;
	public int haltTime;
	int lastCheckFrame=0;
	long initTime;
	public Timer(int delay){
		initTime=System.currentTimeMillis();
		// A delay of zero or less becomes 1, so frame division never divides by zero.
		interval=(delay<=0)?1:delay;
	}
	public void resetTimer(int delay){
		initTime=System.currentTimeMillis();
		interval=(delay<=0)?1:delay;
		halt=false;
		lastCheckFrame=0;
	}
	public void pause() {
		if(halt)
			return;
		haltTime=(int)(System.currentTimeMillis() - initTime);
		halt=true;
	}
	public void resume() {
		if(!halt)
			return;
		halt=false;
		// 자연스럽게 흐르도록 합니다.
		initTime=System.currentTimeMillis() - haltTime;
	}
	public void reset(){
		initTime=System.currentTimeMillis();
		halt=false;
		lastCheckFrame=0;
	}
	public int getFrame(){
		return getInterval()/interval;
	}
	public float getExactFrame(){
		return getInterval()/(float)interval;
	}
	public void setFrame(int frame){
		if(frame<0) frame=0;
		// With interval 100 and frame 5, initTime moves 500 ms back and getFrame returns 5.
		initTime = System.currentTimeMillis() - interval * frame;
	}
	public void setDelay(int delay){
		// Uses the old interval to keep the current frame. Elapsed 1000 at interval 100 is frame
		// 10. With delay 50, initTime moves 500 ms back, still frame 10.
		initTime = System.currentTimeMillis() - getInterval() * delay / interval;
		interval=(delay<=0)?1:delay;
	}
	int getLeft(){
		return interval-getInterval()%interval;
	}
	
	/**
	 * True once per advance. Several frames passing between calls count as one.
	 */
	public boolean isNextFrame(){
		int curFrame = getFrame();
		if(curFrame > this.lastCheckFrame){
			this.lastCheckFrame = curFrame; 
			return true;
		}
		
		return false;
	}
	
	public int getInterval(){
		return (halt) ? haltTime:(int)(System.currentTimeMillis()-initTime);
	}
	/**	 timer를 사용하지 않고 절대 시간을 이용하여 해당하는 프레임을 구합니다.<br>
	*	ex) getFrame(start, end, delay);<br>
	*	@param start 시작 프레임
	*	@param end 종료 프레임
	*	@param delay 해당 프레임으로 갱신이 될 시간(밀리초)
	*	@return 절대 시간으로 얻은 start 와 end 사이의 프레임 값<br>
	*	예) end 가 50일 때 0~50 안의 프레임 값을 출력
	*/
	public static int getFrame(int start, int end, int delay) {
		return getFrame(start, end, delay, null);
	}
	
	/**	Timer를 이용하여 현재 사용가능한 프레임을 구합니다.<br>
	*	ex) getFrame(start, end, delay, playTimer);<br>
	*	@param start 시작 프레임
	*	@param end 종료 프레임
	*	@param delay 해당 프레임으로 갱신이 될 시간(밀리초)
	*	@param timer 기준 타이머
	*	@return 플레이 타이머를 통해 얻은 start 와 end 사이의 프레임 값<br>
	*	예) end 가 50일 때 0~50 안의 프레임 값을 출력
	*/
	public static int getFrame(int start, int end, int delay, Timer timer) {
		// Both ends are included. Start 2, end 5, delay 100, 700 ms gives 7 % 4 = 3, frame 5.
		return (timer == null) ? (int)(System.currentTimeMillis() / delay % (end - start + 1)) + start : 
							   (timer.getInterval() / delay % (end - start + 1)) + start;
	}
	
	/**	 timer를 사용하지 않고 절대 시간을 이용하여 0~end 가 2번 반복 됩니다.<br>
	*	ex) getFrameLoop(start, end, delay);<br>
	*	@param start 시작 프레임
	*	@param end 종료 프레임
	*	@param delay 해당 프레임으로 갱신이 될 시간(밀리초)
	*	@return 절대 시간으로 얻은 start 와 end 사이의 프레임 값의 loop 상태<br>
	*	예) end 가 50일 때 0~50~0 의 프레임 값을 출력
	*/
	public static int getFrameLoop(int start, int end, int delay) {
		return getFrameLoop(start, end, delay, null);
	}
	
	/**	최종 프레임 end 에 도달하면 다시 end 에서 역으로 start 프레임에 도달 할 때 까지 반복<br>
	*	ex) getFrameLoop(start, end, delay, playTimer);<br>
	*	@param start 시작 프레임
	*	@param end 종료 프레임
	*	@param delay 해당 프레임으로 갱신이 될 시간(밀리초)
	*	@param timer 기준 타이머
	*	@return 플레이 타이머를 통해 얻은 start 와 end 사이의 프레임 값의 loop 상태<br>
	*	예) end 가 50일 때 0~50~0 의 프레임 값을 출력
	*/
	public static int getFrameLoop(int start, int end, int delay, Timer timer) {
		// The period is twice (end - start), so end must differ from start.
		int result = (timer == null) ? start + (int)(System.currentTimeMillis() / delay % ((end - start) * 2)) : 
									   start + ((timer.getInterval() / delay) % ((end - start) * 2));
		// Values past end fold back. With start 0 and end 50, 60 gives 40.
		return (result > end) ? (end - result) + end : result;
	}

	public int getDelay() {
		return interval;
	}
	/**
	 * Returns a copy with the same timing and pause state.
	 */
	public Timer getTimer() {
		Timer stTimer=new Timer(interval);
		stTimer.initTime=initTime;
		stTimer.haltTime=haltTime;
		stTimer.halt=halt;
		stTimer.lastCheckFrame=lastCheckFrame;
		return stTimer;
	}
	public boolean isPause() {return halt;}
}
