/*
 * Shows the end-of-ride result panel: a strip with distance, fuel and damage figures, then two
 * reward halves, a plain one and a boosted one behind a rewarded ad. The run figures and whether
 * the passenger stayed content are copied from the Traffic map once, in the constructor. Either
 * button only sets bClear; the next draw call then reports achievements and the leaderboard score,
 * calls goalPassenger on the map and removes this control. The boosted path changes map.price
 * before that happens.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;
import android.graphics.Paint;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class CtrlResult extends Ctrl
{
    /**
     * Slots 0, 1, 3 and 4 hold q1, q2, q4 and q5; slot 2 holds ui/m11; slots 5 and 6 hold wm4 and
     * wm5.
     */
    Bitmap[] image = new Bitmap[7];
    Traffic map;

    CtrlButton cb1;
    CtrlButton cb2;

    float runlength = 0;
    float runGas    = 0;
    float runDmg    = 0;

    /**
     * Fixed at construction, so a later change in the passenger's mood does not affect this panel.
     */
    boolean bPerfectClear = false;
    boolean bClear = false;

    CtrlResult(Traffic _map)
    {
        map = _map;
        // Snapshot of the run; later changes to these map fields are not seen by the drawing code.
        bPerfectClear = !map.isPassengePissedOff();
        runlength = map.nRun;
        runGas    = map.nRunGas;
        runDmg    = map.nRunDmg;

        // Panel is centred on the screen; w and h are also used by the drawing helpers to split
        // and size the boxes.
        x = MainViewT.cx-234;
        y = MainViewT.cy-139;
        w = 467;
        h = 288;

        if (bPerfectClear)
            Sound.play(14, false);

        for (int i = 0; i < image.length; i++)
        {
            if (i == 2) image[2]= G.loadPng("img/ui/m11");
            else if (i >= 5) image[i]= G.loadPng("img/wm"+(i-1));
            else image[i] = G.loadPng("img/q" + (i + 1));
        }

        cb1 = new CtrlButton (0,0,150,50)
        {
            public void ctrlEvent(int cmd, int wparam)
            {
                if (cmd == 1)
                    bClear = true;
            }
        };
        cb1.setText(G.getString(R.string.strReward));

        cb2 = new CtrlButton (0,0,150,50)
        {
            public void ctrlEvent(int cmd, int wparam)
            {
                if (cmd == 1){
                    // The result is applied inside the ad callback, and bClear is set whether or
                    // not the ad finished, so a skipped ad still closes the panel, just without
                    // the bonus.
                    ArmActivity.mInstance.showRewardAD(new SimpleCallBack(){

                        @Override
                        public void onResult(boolean bDone) {
                            if (bDone) {
                                if (bPerfectClear) {
                                    // Integer division, so a price below 1776 awards nothing; for
                                    // example 3552 gives 2.
                                    GameVars.addVelnerel(map.price / 1776);
                                    ArmActivity.mInstance.submitEvent(G.getString(R.string.event_earned_velnerel__by_safe_driving), map.price / 1776);
                                }
                                // Boosted after the velnerel amount is taken, so manastones come
                                // from the unboosted price; the compound assignment truncates,
                                // e.g. 1001 becomes 1501.
                                map.price *= 1.5f;
                            }
                            bClear = true;
                        }
                    });
                }
            }
        };
        cb2.setText(G.getString(R.string.strReward)+"(+50%)");
    }

    public void close()
    {
        // Null checks keep close usable even if construction stopped before a button was created.
        if (cb1!=null) cb1.close();
        if (cb2!=null) cb2.close();
        G.recycle(image);
        System.gc();
    }

    // 飛衝距離
    int drawRunInfo(G g, int x0, int y0) {
        // Draws the run summary box and returns the height it used, 10 + 33 + 40 = 83, which draw
        // adds to y before placing the reward boxes.
        int x = x0;
        int y = y0;

        // desc box
        int w = this.w;
        int h = 73;
        g.setColor(0x80000000);
        g.drawRoundRect(x + 13, y + 13, w-12, h, 10, 10);
        g.setColor(0xff808080);
        g.drawRoundRect(x + 3, y + 3, w-12, h, 10, 10);

        y += 10;
        g.setFontColor(0xffffffff);
        g.setFontSize(24);
        g.drawString2(G.getString(R.string.strChoose), w/2 + x, y, def.HC );

        x += 10;
        w -= 20;

        y += 33;

        // 분석
        g.setFontSize(24);
        g.setColor(0xffffffff);
        int ex = w/3;
        g.drawImage(image[3], x,y-4);
        g.drawString2(String.format("%.1f Km", runlength/2500000f), x+40, y, def.L);
        x+= ex;

        g.drawImage(image[5], x,y);
        // The gas total is negated and cast before dividing, so -2500 shows as "2 G".
        g.drawString2(String.format("%d G", (int)(-runGas)/1000), x+40, y, def.L);
        x+= ex;

        g.drawImage(image[6], x,y);
        // The damage cost grows with level; at level 1, a runDmg of -5000 gives 5000 * 10 / 10000
        // = 5 G.
        g.drawString2(String.format("%d G", (int)(-runDmg * (GameVars.level+9)/10000f)), x+40, y, def.L);

        return y+40-y0;
    }

    void drawReward(G g, int x0, int y0, boolean bPremium)
    {
        int x = x0;
        int y = y0;
        // The shown prize adds drift count and drift points to the fare, while the real bonus in
        // cb2 is based on map.price alone.
        int pPrize = (map.price + (map.driftCnt + map.driftPt));
        int m = 0;
        // Height left below the summary strip, so both reward boxes fill the panel to its bottom
        // edge.
        int h = this.h - (y0-this.y);

        g.drawPaint.setStyle(Paint.Style.FILL);
        g.setColor(0x80000000);
        g.drawRoundRect(x0+13,y0+13,w/2-12,h-12,10,10);
        g.setColor( bPremium ? 0xff0970ab:  0xff075b8b);
        g.drawRoundRect(x0+3,y0+3,w/2-12,h-12,10,10);
        g.setColor(0xffffffff);
        if (bPremium) {
            // Taken before the 1.5 boost, in the same order the cb2 callback uses.
            if (bPerfectClear) m = pPrize / 1776;
            pPrize *= 1.5f;
            cb2.setPos(x0 + w/4- 75, y + h - 76 );
            cb2.draw(g);
            g.drawImageAngle(image[4], cb2.x + cb2.w, cb2.y, 45, def.CENTER);
        }
        else {
            cb1.setPos(x0+w/4-75, y + h - 76);
            cb1.draw(g);
            g.setColor(0xff808080);
        }
        x = x0+10;
        y = y0 + 10;

        // 분석
        g.setFontSize(24);
        g.setColor(0xffffffff);
        g.drawImage(image[2],  x+6,y -3);
        // For example, a prize of 400 with a maxExp of 1000 shows "+1.00 %".
        float percent = (pPrize*2.5f) / GameVars.maxExp;
        g.drawString2(String.format("+%.2f %%", percent), x+40,y,def.L);
        y += 35;

        g.drawImage(image[0],  x,y);
        g.drawString2("+"+pPrize/100, x+40,y,def.L);
        y += 35;
        g.drawImage(image[1],  x,y);
        g.drawString2("+"+m, x+40,y,def.L);
    }

    @Override public void draw(G gl) {
        // Deferred to drawing so the work runs on the draw path rather than inside the button or
        // ad callback.
        if (bClear) {
            if (bPerfectClear) {
                ArmActivity.mInstance.IncrementAchievement(G.getString(R.string.achievement_skilled_taxi_driver), 1);
                ArmActivity.mInstance.IncrementAchievement(G.getString(R.string.achievement_master_taxi_driver), 1);
                ArmActivity.mInstance.IncrementAchievement(G.getString(R.string.achievement_newbie_taxi_driver), 1);
            }
            // Reads map.price after any 1.5 boost, so the ad path submits the higher score.
            ArmActivity.mInstance.UpdateLeaderBoard(G.getString(R.string.leaderboard_passenger_score), map.price/100);
            bClear = false;
            map.goalPassenger();
            Scene.removeCtrl(this);
        }
        else {
            int x = this.x;
            int y = this.y;

            y += drawRunInfo(gl,x, y);
            drawReward(gl,x, y,false);
            drawReward(gl,x + w/2, y, true);
        }
    }
    @Override public void ctrlEvent (int cmd, int key) {
    }

    @Override public boolean point (int type, int idPointer, int px, int py) {
        // Short-circuit: cb2 is only asked when cb1 did not take the event.
        return cb1.point(type, idPointer, px, py ) || cb2.point(type, idPointer, px, py);
    }
}
