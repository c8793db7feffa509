/*
 * Static helpers: bounded random integers, image loading that yields null on failure, big-endian
 * reads taken one byte at a time, and nearest-neighbour scaling into a shared buffer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Util
{
	private static Random random = new Random();
	
	/**
	 * Both bounds are inclusive, e.g. (3, 10) yields one of 8 values.
	 */
	static int randomInt(int low, int high)
	{
		return Math.abs(random.nextInt()) % (high - low + 1) + low;
	}
	
	static Image loadImage(String path)
	{
		try
		{
			return Image.createImage(path);
		}
		catch (IOException e)
		{
			DebugTrace.logException(e);
		}
		return null;
	}
	static byte readByte(DataInputStream is)
		throws IOException
		{
			return is.readByte();
		}
	static int readUnsignedByte(DataInputStream is)
		throws IOException
		{
			return is.readByte() & 0xff;
		}
	static int readUnsignedShort(DataInputStream is)
		throws IOException
		{
			return((is.readByte() & 0xff)<<8)|(is.readByte()&0xff);
		}
	static short readShort(DataInputStream is)
		throws IOException
		{
			// The first byte is sign-extended and the cast keeps the low 16 bits, so the result is
			// signed.
			return (short)(is.readByte()<<8| is.readByte()&0xff);
		}
	static int readInt(DataInputStream is)
		throws IOException
		{
			return((is.readByte() & 0xff)<<24)|((is.readByte() & 0xff)<<16)| ((is.readByte()&0xff)<<8) | (is.readByte() & 0xff);
		}
	// the offset argument is not applied; bytes are always stored from index 0
	static int readBytes(DataInputStream dis,byte[] data, int offset, int length)
		{
		// Returns -1 when data is null, when length exceeds the array, or when a read throws, and
		// length otherwise.
		int numBytes;
		if(data == null)
		  return -1;
		if(length > data.length)
		  return -1;

		for (numBytes = 0; numBytes < length; numBytes++)
		{
		  try
		  {
			data[numBytes] = dis.readByte();
		  }
		  catch (Exception e)
		  {
			return -1;
		  }
		}

		 return numBytes;
		}
	static short makeShort(byte b1, byte b2)
    {
      return (short)((b1<<8) | (b2&0xff));
    }

	private static int[] scaleBuffer;

	 private static int scaleHeight, scaleWidth;

	  /**
	   * scale is 8.8 fixed point with 256 meaning 1x. For scale 512 and width 100, the output is
	   * 200 wide and each output pixel steps 128, that is half a source pixel. The same buffer is
	   * returned on every call, including when scale is 0 or less, so each call overwrites the
	   * previous result.
	   */
	  public static int[] scaleImage(int scale, int data[], int width,
			int height)
	 {
		 if (scaleBuffer == null)
		 {
			scaleBuffer = new int[320 * 240];
		}
		if (scale <= 0)
		  return scaleBuffer;
		else
		{
			try
		    {
			 scaleWidth  = (width*scale)>>8;
			 scaleHeight = (height*scale)>>8;
			 if (scaleWidth * scaleHeight > scaleBuffer.length)
				 scaleBuffer = new int[scaleWidth * scaleHeight];

			 int dx = 0;
			 int dy = 0;

			dx = dy = (256 << 8) / scale;
			int p = 0;
		    int sx = 0;
		    int sy = 0;
			for (int y = 0; y < scaleHeight; y++ )
		    {
		      sx = 0;
		      p = ( sy >> 8 ) * width;
			   for (int x = 0; x < scaleWidth; x++ )
			   {
				if (sx < 0)
				{
				 sx = 0;
				}
				if (sx >= (width<<8))
				{
				 sx = ( (width - 1)<<8 );
				}
				int a = sx >> 8;
				scaleBuffer[y * scaleWidth + x] = data[p+a];
				sx += dx;
		       }
				sy += dy;
			}
			return scaleBuffer;
		 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
				 return scaleBuffer;
		    }
		}

	 }
}
