/*
 * Loads one image resource into memory and draws it onto an LCDUI Graphics whole, through a clip
 * window, rotated, or mirrored through the Nokia DirectGraphics extension. loadImage fills the
 * shared image field; every draw method draws nothing while that field is null. The clipped draws
 * set the clip to the 128×128 area afterwards. extractFrame copies one horizontal band of the
 * image into a new off-screen image.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet {
InputStream        stream ;
javax.microedition.lcdui.Image                image ;
InputStreamReader  reader ;
SpriteSheet(){
	stream = null;
	reader = null;
}
/**
 * Copies the resource into a byte buffer and decodes it with Image.createImage. Any exception is
 * swallowed, so on failure the previous image is returned, which is null before the first
 * successful load.
 */
Image loadImage(String fileName){
	try{
		stream = getClass().getResourceAsStream(fileName);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int j = stream.read();
		while ((j=stream.read())!=-1) {
			 baos.write(j);
		}
		stream.close();
		byte [] temp = baos.toByteArray();
		baos.close();
		image = Image.createImage(temp,0,temp.length);
		stream =null;
	}catch(Exception e){}
	
return image;

}

void drawImage(javax.microedition.lcdui.Graphics g,int x,int y,int anchor){
	if(image!=null) g.drawImage(image,x,y,anchor);
}
/**
 * Shows the w×h region of the sheet at offset (dx,dy) at screen position (x,y): the clip limits
 * drawing to the target rectangle and the whole sheet is shifted back by the offset. For example,
 * x=86, y=68, dx=0, dy=24 puts the sheet's top at y=44, so its second 24-pixel band lands inside
 * the clip.
 */
void drawClipped(javax.microedition.lcdui.Graphics g,int x,int y, int w,int h,int dx,int dy){
	if(image!=null)
	{
		int x1=x-dx;
		int y1=y-dy;
		g.setClip(x,y,w,h);
		g.drawImage(image,x1,y1,javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
	}
	
	g.setClip(0,0,128,128);//(128,128)为屏幕大小
}

void drawRotated(javax.microedition.lcdui.Graphics g,int x,int y,int angle){
	if(image!=null)
	{
		DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		// Only 90, 180 and 270 draw anything; any other angle draws nothing.
		switch(angle){
		case 90:
			dg.drawImage(image,x,y,javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP,DirectGraphics.ROTATE_90);
			break;
		case 180:
			dg.drawImage(image,x,y,javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP,DirectGraphics.ROTATE_180);
			break;
		case 270:
			dg.drawImage(image,x,y,javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP,DirectGraphics.ROTATE_270);
			break;
		}
		
	}
		
}

void drawClippedDirect(javax.microedition.lcdui.Graphics g,int x,int y, int w,int h,int dx,int dy)
{
	if(image!=null)
	{
		int x1=x-dx;
		int y1=y-dy;
		g.setClip(x,y,w,h);
		DirectGraphics dg = com.nokia.mid.ui.DirectUtils.getDirectGraphics(g);
		// Works like drawClipped, but the whole sheet is mirrored before positioning, so dx counts
		// from the left edge of the mirrored sheet.
		dg.drawImage(image,x1,y1,javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP,DirectGraphics.FLIP_HORIZONTAL);
	}
	
	g.setClip(0,0,128, 128);
}

//裁剪特定区域
Image extractFrame(int u,int v, int h){
	// Creates a u×v image filled with ARGB 0, which is fully transparent. The sheet is drawn
	// shifted up by v*h, so band h of height v ends up at the top. For example, v=24 and h=2
	// copies sheet rows 48–71.
	Image frame_image = com.nokia.mid.ui.DirectUtils.createImage(u, v, 0);
	Graphics g = frame_image.getGraphics();
	g.drawImage(image,0,-v*h,Graphics.LEFT|Graphics.TOP); 
	return frame_image;
}
}
