/*
 * Draws a pannable, zoomable world map with the player, the route to the current destination, open
 * place markers, event destinations with their stars, and locked zones, one of which carries an
 * unlock button for an in-app purchase. Place and zone coordinates come from scripts at
 * construction; init then centres the view on the car and loads the images. Each draw reads the
 * zoom from Scene.m, clamps the pan offset fx/fy and computes the screen transform tfx/tfy.
 * onWorldmapTouch reuses that transform, so touches are mapped with the values from the last frame
 * drawn. Map coordinates are drawn at twice their value, scaled again by zoom.
 */
package velnerel.game.Taxi;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.MSStoreProxy;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

/**
 * 세계지도를 화면에 펼쳐놓는다.
 */
public class CtrlWorldMap extends Ctrl {
    /**
     * Extent of the map in pan units, used to clamp fx and fy so the view stays on the map.
     */
    final int WM_SIZE = 1000;
    Map map;
    /**
     * Indexed [set][entry][x or y] for the two small-place scripts wm0 and wm1.
     */
    int[][][] wmpos;
    Image[] imgWM;
    Image imgWMM;
    CtrlButton btUnlockArea;
    /**
     * Starts at -1 so the first draw always loads the zone overlay.
     */
    int nLastZone = -1;

    /**
     * Top-left pan offset in unzoomed map pixels; tfx and tfy are the zoomed screen translation
     * derived from it.
     */
    int fx;
    int fy;
    float tfx;
    float tfy;
    float zoom = 100;

    public CtrlWorldMap(Map _parent) {
        map = _parent;
        // 중요 랜드마크 좌표.
        loadZonePos();

        // 그외 작달막한 동네 좌표들.
        if (wmpos == null) {
            wmpos= new int[2][][];
            int i;
            for (int k = 0; k < 2; k++) {
                LoadScript ks = new LoadScript("wm" + k);
                wmpos[k] = new int[ks.getLength()][2];
                for (i = 0; i < ks.getLength(); i++) {
                    ks.goOffset(i);
                    wmpos[k][i][0] = ks.getByte2();
                    wmpos[k][i][1] = ks.getByte2();
                }
                ks.close();
            }
        }
        init();
    }
    public void release() {
        G.recycle(imgWM);
        G.recycle(imgWMM);
        if ( btUnlockArea!=null) {
            btUnlockArea.close();
            btUnlockArea = null;
        }
    }
    /**
     * Three values per zone; only the first two, x and y, are read here.
     */
    int[][] zonePos;

    void loadZonePos() {
        if (zonePos == null) {
            LoadScript ks = new LoadScript ("zone");
            zonePos = new int[ks.getLength()][3];
            for (int i = 0; i < ks.getLength(); i++) {
                ks.goOffset(i);
                zonePos[i][0] = ks.getByte2();
                zonePos[i][1] = ks.getByte2();
                zonePos[i][2] = ks.getByte2();
            }
            ks.close();
        }
    }
    void init () {
        Scene.m.setZoomVal(0.8f, 2.2f);
        zoom = Scene.m.getZoomVal();
        // The car is doubled to match the map scale, then shifted by half the screen so it sits in
        // the centre; for example, sx 100 with cx 400 gives -200, which clamps to 0.
        fx = map.myCar.sx* 2 - MainViewT.cx;
        fy = map.myCar.sy* 2 - MainViewT.cy;
        if (fx < 0) fx = 0;
        else if (fx > WM_SIZE - MainViewT.w) fx = WM_SIZE - MainViewT.w;
        if (fy < 0) fy = 0;
        else if (fy > WM_SIZE - MainViewT.h) fy = WM_SIZE - MainViewT.h;
        if (imgWM == null) {
            // Slots 0 to 7 are wm0 to wm7, slot 8 is the locked-zone icon, and slots 9 to 11 are
            // md0 to md2, picked by star count 1 to 3.
            imgWM    = new Image[12];
            for (int i = 0; i < 8; i++)
            imgWM[i] = Image.loadPng("img/wm"+i);
            imgWM[8] = Image.loadPng("img/grg/e7");
            for (int i = 0; i < 3; i++) imgWM[9+i] = Image.loadPng("img/md"+i);
        }
        btUnlockArea = new CtrlButton (290, 270, G.loadPng("img/ta/btn"), G.loadPng("img/ta/btn1"))
        {
            public void ctrlEvent(int cmd, int wparam)
             {
                if (cmd == 1) {
                    // Index zoneOpen+1 names the area that this purchase would open.
                    String strMapTitle = G.mC.getResources().getStringArray(R.array.AreaName)[GameVars.zoneOpen+1];
                    Scene.addCtrl(new CtrlPopup ( CtrlPopup.NOYES, ArmActivity.mInstance.getString(R.string.var37, strMapTitle)) {
                        @Override public void onClick(int id) {
                            if (id == 1) {
                                GameVars.processInApp(7, new MSStoreProxy.InAppResult() {
                                    @Override
                                    public void onPurchased(MSStoreProxy proxy, boolean bResult) {
                                        // Runs before zoneOpen is incremented, so it reports the
                                        // name of the area just bought.
                                        GameVars.onGeneralPurchaseDone(proxy, G.mC.getResources().getStringArray(R.array.AreaName)[GameVars.zoneOpen+1], bResult);
                                        if (bResult) {
                                            Sound.play(14, false);
                                            // The zone count changes and the area loads under the
                                            // map lock, so code that synchronises on map never
                                            // sees the new count without the loaded area.
                                            synchronized (map) {
                                                GameVars.zoneOpen++;
                                                GameVars.saveUserData();
                                                map.loadArea(GameVars.zoneOpen);
                                                GameVars.onNewAreaOpen();
                                            }
                                            ArmActivity.mInstance.saveDefault();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        };
        btUnlockArea.setTextMargin(0,-8);
        btUnlockArea.setText(G.getString(R.string.strUnlock));
    }

    @Override public void draw(G gl) {
        int i;
        int dx, dy;

        zoom = Scene.m.getZoomVal();

        // The bounds allow for the zoom: at zoom 2 with cx 400, fx is kept between -200 and 1000 -
        // 600 = 400.
        fx = (int)MathEx.clamp(fx, MainViewT.cx * (1 / zoom - 1), WM_SIZE - MainViewT.cx * (1 / zoom + 1));
        fy = (int)MathEx.clamp(fy, MainViewT.cy * (1 / zoom - 1), WM_SIZE - MainViewT.cy * (1 / zoom + 1));

        // Scales about the screen centre; at zoom 1 this is just -fx.
        tfx = 0 - (fx * zoom) + (MainViewT.cx * (1 - zoom));
        tfy = 0 - (fy * zoom) + (MainViewT.cy * (1 - zoom));

        gl.drawImageGLScale(imgWM[0], tfx, tfy, zoom, zoom, 0 );

        // The overlay is swapped only when the open-zone count changes, and none is loaded once
        // five or more zones are open.
        if (nLastZone != GameVars.zoneOpen) {
            G.recycle( imgWMM );
            imgWMM = null;
            if (GameVars.zoneOpen < 5)
                imgWMM = Image.loadPng("img/wmm"+ GameVars.zoneOpen);
            nLastZone = GameVars.zoneOpen;
        }
        if (imgWMM!=null)
            gl.drawImageGLScale(imgWMM, tfx, tfy, zoom*20, zoom*20, 0 );

        // 일반 지명.
        for (int j = 0; j < 2; j++) {
            for (i=0; i < wmpos[j].length; i++) {
                // The open check uses y-1, matching the y-4 and +3 offsets in onWorldmapTouch.
                if (Passenger.map.isOpenedArea(wmpos[j][i][0], wmpos[j][i][1]-1)) {
                    dx = wmpos[j][i][0];
                    dy = wmpos[j][i][1];
                    gl.drawImageGLScale(imgWM[j+4], tfx+dx*2*zoom, tfy+dy*2*zoom, zoom,zoom, def.BC);
                }
            }
        }

        // 미지의 땅.
        btUnlockArea.bHide = true;
        for (i=GameVars.zoneOpen; i<zonePos.length; i++) {
            dx = (int)(tfx+zonePos[i][0]*2*zoom);
            dy = (int)(tfy+zonePos[i][1]*2*zoom);
            // Only the first locked zone, the next one to buy, gets the button; later zones show
            // only the locked icon.
            if (i == GameVars.zoneOpen && btUnlockArea != null) {
                // "A지구 개방"
                btUnlockArea.bHide = false;
                btUnlockArea.setPos(dx-btUnlockArea.w/2,dy+30);
                btUnlockArea.draw(gl);
            }
            gl.drawImageGL(imgWM[8], dx, dy, def.CENTER);
        }
        if (map.destPos != null)
        {
            // Destination positions are divided by SIZESEG into map cells; y is shifted by 2
            // cells, the same offset the path markers use.
            float dgx = tfx + (map.destPos[map.cDest].x / Map.SIZESEG) * 2 * zoom;
            float dgy = tfy + (map.destPos[map.cDest].y / Map.SIZESEG +2) * 2 * zoom;

            if (map.myCar.pathfind != null && !map.myCar.pathfind.bHasNoPath) {
                // PATH
                AStarPathFind.Cell cell = map.myCar.pathfind.getEndCell();
                float len = 0;
                int i2=0;
                if (cell!=null) {
                    // Walks the parent links back from the end cell, drawing a marker on every
                    // fifth cell (0, 5, 10…) and adding up node costs; a total of 500 shows as
                    // 10.0 Km.
                    while (cell.parent != null) {
                        if (i2++ % 5 == 0)
                            gl.drawImageGLScale(map.sp.mainUI[19], tfx + cell.i*2 * zoom, tfy + (cell.j+2)*2 * zoom, zoom, zoom, def.CENTER);
                        len += cell.getNodeCost();
                        cell = cell.parent;
                    }
                    gl.setFontSize(16*zoom);
                    gl.setColor(-1);
                    gl.setFakeBoldText(true);
                    gl.drawString2(String.format("%.1f Km", 0.02f*len), dgx,dgy + 20*zoom, def.BC);

                    gl.setFakeBoldText(false);
                }
            }
            // The marker bobs over time, lifted by the frame-loop value times zoom.
            gl.drawImageGLScale(imgWM[2], dgx,dgy+(30-Timer.getFrameLoop(0,3,80))*zoom, zoom, zoom, def.BC );
        }

        // 특수 목적지.
        for (i=0; i<map.eventDest.length; i++) {
            // 이 다음 이벤트는 이전 이벤트를 클리어해야 한다.
            if (i>0) {
                // Events unlock in order, so drawing stops at the first event after one with no
                // stars.
                if ( GameVars.eventStar[i-1] == 0) break;
            }

            // 열리지 않은 지역에 닿으면 그 뒤는 그리지 않는다.
            if ( !Passenger.map.isOpenedArea( map.eventDest[i][0], map.eventDest[i][1])) break;

            // Entry 3 of an event selects its icon, offset from slot 4 of imgWM.
            gl.drawImageGLScale(imgWM[4+map.eventDest[i][3]], tfx+map.eventDest[i][0]*2*zoom, tfy+map.eventDest[i][1]*2*zoom, zoom, zoom, def.CENTER);
            map.sp.wnum.drawNumberGLScale(gl, i+1, tfx + map.eventDest[i][0]*2*zoom, tfy+(map.eventDest[i][1]*2-9)*zoom, zoom, def.HC);

            // 별점
            if (GameVars.eventStar[i] > 0) {
                // Star counts 1 to 3 pick slots 9 to 11.
                gl.drawImageGLScale(imgWM[8+GameVars.eventStar[i]],
                        tfx + map.eventDest[i][0] * 2 * zoom,
                        tfy + (map.eventDest[i][1] * 2 +5) * zoom,
                        zoom*0.75f, zoom*0.75f, def.HC);
            }
        }

        // 플레이어 위치.
        gl.drawImageGLScale(imgWM[1], tfx + map.myCar.sx*2*zoom, tfy + (map.myCar.sy+4)*2*zoom - Timer.getFrameLoop(0,3,80) * zoom, zoom, zoom, def.BC);

        // 안내.
        gl.drawImageGL(imgWM[3], 5, 5, 0);
    }
    @Override public void ctrlEvent(int cmd, int wparam) {
    }

    @Override public boolean point(int type, int idPointer, int px, int py) {
        // The button gets the first chance; the map handler always returns true, so this control
        // takes every touch.
        return (btUnlockArea!=null && btUnlockArea.point(type, idPointer, px, py)) ||
                onWorldmapTouch(type, px, py);
    }

    boolean onWorldmapTouch(int ev, int tx, int ty) {
        int i,j;
        float x;
        float y;
        if (ev == 1) {
            // Releasing a touch in the top-left 70x70 corner closes the map.
            if (tx < 70 && ty < 70) {
                Scene.removeCtrl(this);
            }
        }
        else if (ev == 2) {
            // Drag distance is divided by zoom to turn screen pixels into map units.
            fx -= Scene.m.dragPos.x / zoom;
            fy -= Scene.m.dragPos.y / zoom;
        }
        else if (ev == 0 && map.state == Map.RUN) {
            // A press in the close corner is taken here so it does not select a place underneath.
            if (tx < 70 && ty < 70) return true;

            // The inverse of the draw transform, turning the touch into map coordinates.
            x = (tx-tfx)/(2*zoom);
            y = (ty-tfy)/(2*zoom);
            i = -1;
            j = -1;
            float min = 10000;

            for (int k = 0; k < 2; k++) {
                for (int c = 0; c < wmpos[k].length; c++) {
                    int dx = wmpos[k][c][0];
                    // Lifted by 4 so a touch lines up with the marker drawn above its base point;
                    // the +3 below gives y-1, the same open check draw uses.
                    int dy = wmpos[k][c][1] - 4;

                    if (!Passenger.map.isOpenedArea(dx, dy + 3)) continue;

                    float d = MathEx.getLength(dx - x, dy - y);
                    if (d < min) {
                        i = dx;
                        j = dy;
                        min = d;
                    }
                }
            }

            // Uses the same order and open-area stops as draw, so hidden events cannot be picked.
            for (int c = 0; c < map.eventDest.length; c++) {
                // 이 다음 이벤트는 이전 이벤트를 클리어해야 한다.
                if (c>0) {
                    if ( GameVars.eventStar[c-1] == 0) break;
                }

                if ( !Passenger.map.isOpenedArea( map.eventDest[c][0], map.eventDest[c][1]) ) break;

                float d = MathEx.getLength(map.eventDest[c][0] - x, map.eventDest[c][1] - y);
                if ( d<min ) {
                    min = d;
                    i   = map.eventDest[c][0];
                    j   = map.eventDest[c][1];
                }
            }

            // Only the nearest candidate within 30 map units is taken; if nothing is that close,
            // the tap does nothing.
            if (min < 30) {
                Passenger.map.takeLandmark(i, j);
            }
        }
        return true;
    }
}
