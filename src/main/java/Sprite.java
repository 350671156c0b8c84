/*
 * Holds a single image strip and per-frame data read from a stream: a frame-count byte, then per
 * frame a 16-bit little-endian x origin in the strip, signed x and y byte offsets, a width byte
 * and a height byte. Drawing clips to the current frame's rectangle and shifts the whole strip
 * left so only that frame shows.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite
{

	public	Image	image;
	private short[] originX;
	public	byte[]	offsetX;
	public	byte[]	offsetY;
	int				drawX;
	int				drawY;

	public	short[] frameWidth;
	public	short[]	frameHeight;
	
	public	int frameIndex = 0;
	public 	int frameCount;
	
	public	int posX;
	public	int posY;
	
	public	boolean visible = true;

	int	animTick = 0;
	int	loopCount;

	
	public Sprite( byte[] data, int start, int end, InputStream is ) 
	{
		try 
		{
			// The image is decoded from data[start] up to but not including data[end].
			image = Image.createImage(data, start, end - start );

			frameCount = is.read();

			originX = new short[frameCount];
			frameWidth = new short[frameCount];
			frameHeight = new short[frameCount];
				
			offsetX = new byte[frameCount];
			offsetY = new byte[frameCount];
			
			int p = 0;
			
			// The do-while loops read at least one entry, so frameCount must be at least 1.
			do originX[p++] = (short) (is.read() + (is.read() << 8) );
			while( p < frameCount );
			
				p = 0;

			do 
			{
				// Repeats partial reads until the array is full or the stream ends.
				int i = is.read(offsetX, p, offsetX.length - p );
				p += i;
					
				if( i == -1 )
					break;
			}
			while( p < offsetX.length );

				p = 0;

			do 
			{
				int i = is.read(offsetY, p, offsetY.length - p );
				p += i;
					
				if( i == -1 )
					break;
			}
			while( p < offsetY.length );
				
			p = 0;
				
			do frameWidth[p++] = (short) is.read();
			while( p < frameCount );
				
			p = 0;
				
			do frameHeight[p++] = (short) is.read();
			while( p < frameCount );
				
			posX = posY = 0;
			frameIndex = 0;
				
			visible = true;
		}
		catch ( Exception e ) 
		{
			System.out.println( "Error in PngSprite2:   " + e );
		}
	}

	public void setPosition( int pX, int pY ) 
	{
		posX = pX;
		posY = pY;
	}

	public void draw( Graphics g ) 
	{
		drawX = posX + offsetX[frameIndex];
		drawY = posY + offsetY[frameIndex];
		g.setClip( drawX, drawY, frameWidth[frameIndex], frameHeight[frameIndex] );
		// With origin 40, posX 10 and offset 2, drawX is 12 and the strip is drawn at x -28, so
		// its pixel 40 lands at 12 and the clip hides the other frames.
		g.drawImage( image, drawX - originX[frameIndex], drawY, 0 );
	}

	public void drawClipped( Graphics g, int clipX0, int clipY0, int clipX1, int clipY1 ) 
	{
		drawX = posX + offsetX[frameIndex];
		drawY = posY + offsetY[frameIndex];
	
		int x0 = drawX;
		int y0 = drawY;
		int x1 = drawX + frameWidth[frameIndex];
		int y1 = drawY + frameHeight[frameIndex];
			
		// Intersects the frame rectangle with the given bounds, where clipX1 and clipY1 are
		// exclusive edges.
		if( x0 < clipX0 ) x0 = clipX0;
		if( y0 < clipY0 ) y0 = clipY0;
		if( x1 > clipX1 ) x1 = clipX1;
		if( y1 > clipY1 ) y1 = clipY1;
		g.setClip( x0, y0, x1 - x0, y1 - y0 );
	
		g.drawImage( image, drawX - originX[frameIndex], drawY, 0 );
	}

}
