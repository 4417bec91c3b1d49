/*
 * Draws a bordered box from eight PNGs loaded per ch_id. It fills the interior with the colour of
 * pixel (0,0) of image 3, tiles images 4 and 5 along the top and bottom and images 6 and 7 down
 * the sides under a clip, then draws corner images 0 to 3 last so they cover the tile ends.
 */
package velnerel.lib;

import android.graphics.Bitmap;

public class Box extends RECT {
	
	Bitmap[] img = new Bitmap[8]; 
	

	public Box(int ch_id, int px, int py, int w, int h) {
		x = px;
		y = py;
		this.w = w;
		this.h = h;

		
		for(int i=0; i<8; i++) {

			img[i] = Gcanvas.loadPng("box/"+ch_id+"/"+i);
		}
	}
	
	public void draw(Gcanvas g) {
		g.setColor(g.getPixelColor(img[3],0,0));
		g.fillRect(x+img[0].getWidth()-1, y+img[0].getHeight()-1
				, w-(img[0].getWidth()<<1)+2, h-(img[0].getHeight()<<1)+2);
		
		g.setClip(x+img[0].getWidth()-1, y, w-(img[0].getWidth()<<1)+2, h);
		// Each tile advances by its width minus one, so neighbouring tiles overlap by one pixel;
		// the clip set just before trims the last tile so it does not run past the corners.
		for(int i=x+img[0].getWidth()-1;i<=x+w-img[0].getWidth()+2;i+=img[5].getWidth()-1) {
			g.drawImage(img[4], i,y);
			g.drawImage(img[5], i,y+h-img[0].getHeight());
		}
		
		g.setClip(x, y+img[0].getHeight()-1, w, h-(img[0].getHeight()<<1)+2);
		for(int i=y+img[0].getHeight()-1;i<y+h-img[0].getHeight()+2;i+=img[6].getHeight()-1) {
			g.drawImage(img[6], x, i);
			g.drawImage(img[7], x+w-img[0].getWidth(), i);
		}
		g.resetClip();
		
		g.drawImage(img[0], x, y);
		g.drawImage(img[1], x+w-img[0].getWidth(), y);
		g.drawImage(img[2], x, y+h-img[0].getHeight());
		g.drawImage(img[3], x+w-img[0].getWidth(), y+h-img[0].getHeight());
		
	}
}
