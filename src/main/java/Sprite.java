import javax.microedition.lcdui.Graphics;

public final class Sprite implements Tables
{
	public  int x;
	public  int y;
	public int side;
	public int size;
	public  int originX;
	public  int originY;
	public boolean selected;
	public int offsetX;
	public int offsetY;
	public int targetX;
	public int targetY;
	public int index;
	public boolean flashing;
	public boolean highlighted;
	Sprite lockedRef;
	private int snapDistance; private int animSet; private int frameTick; private int frameDuration; private int frameIndex; private int frameValue; private Sprite2 animations;

	public Sprite(int spriteKind)
	{
		targetX = -1;
		targetY = -1;
		index = -1;
		snapDistance = 12;
		side = spriteKind;
		size = 1 << side;
		animations = GameCanvas.spriteLayers[1];
	}
	public final void setPosition(int xPos, int yPos)
	{
		x = xPos;
		y = yPos;
	}
	public final void setOrigin(int xPos, int yPos)
	{
		originX = xPos;
		originY = yPos;
		x = xPos;
		y = yPos;
	}
	public final void moveTowardTarget()
	{
		int dx = Math.abs(targetX - x);
		int dy = Math.abs(targetY - y);
		try
		{
			int spdX;
			int spdY;
			if ( dx > dy )
		    {
		      spdX = snapDistance;
		      if ( dx < spdX )
		        spdX = dx;
		      if(dy == 0)
		        spdY =0;
		      else
		        spdY = spdX*100 /(dx*100/dy);
		    } else
		    {
		      spdY = snapDistance;
		      if ( dy < spdY )
		        spdY = dy;
		      if(dx == 0)
		        spdX = 0;
		      else
		        spdX = spdY*100/(dy*100/dx);
		    }
			if ( spdX < snapDistance && spdY < snapDistance )
			{
			  x = targetX;
		      y = targetY;
		      targetX = -1;
		      targetY = -1;
		      return;
		    }
		    if(targetX < x)
		      spdX = -spdX;
		    if(targetY < y)
		      spdY = -spdY;

		    x += spdX;
		    y += spdY;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		    return;
		}
	}

	// true when the point lies within 13 pixels of the sprite
	public final boolean isNear( int destX, int destY )
	{
	    if((destX - x)*(destX - x) + (destY - y)*(destY - y) < 169)
	        return true;
	    else
	        return false;
	}

	public final void draw(Graphics g)
	{
		if(flashing)
		{
			setAnimation(((side << 1) + 1));
		}
		else if(side == 7)
		{		
			if(animSet != 16)
			{
				setAnimation(16);
			}
		}
		else
		{
			setAnimation((side << 1));
		}
		
		animations.draw(0, frameValue, x, y, false, false);
		advance();

		if(highlighted && (targetX == -1 && targetY == -1) && !( GameCanvas.autoMode && ScriptGuide.guideType == 4
		        && GameCanvas.tick % 10 >= 8))
		{
			GameCanvas.resources[17].draw(g, 0, x, y, 0, 3);
		}
	}

	 private void advance()
	    {
	      if(frameTick >= 0)
	      {
	        frameTick++;
	      }
	      if(frameTick < frameDuration)
	      {
	        return;
	      }
	      frameIndex++;
	      if(frameIndex >= animations.lengths[animSet])
	      {
	        frameIndex = 0;
	      }

	      frameTick = 0;
	      loadFrame();
	    }

	    private void loadFrame()
	    {
	      frameValue = animations.data[animSet][frameIndex<<1];
	      if ( frameValue < 0 )
	        frameValue += 256;

	      frameDuration = animations.data[animSet][(frameIndex<<1) + 1];
	    }

	    private void setAnimation(int newAnimSet)
	    {
	      animSet = newAnimSet;
	      frameIndex = 0;
	      frameTick = 0;
	      loadFrame();
	    }

}
