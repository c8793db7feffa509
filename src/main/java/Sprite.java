/*
 * Models a board card that slides toward a target point in bounded steps and draws itself from
 * sprite layer 1. The animation sequence is chosen from its kind and picked-up state, and a lock
 * icon is drawn over it while it is locked and at rest.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprite implements Tables
{
	public  int x;
	public  int y;
	public int kind;
	/**
	 * Single-bit mask for the kind, e.g. kind 3 gives 8.
	 */
	public int kindBit;
	public  int originX;
	public  int originY;
	public boolean marked;
	public int cursorMode;
	public int cursorIndex;
	public int targetX;
	public int targetY;
	public int index;
	public boolean pickedUp;
	public boolean locked;
	Sprite coveredCard;
	private int speed; private int sequence; private int frameTick; private int frameDuration; private int frameIndex; private int frameValue; private SpriteFrames animations;

	public Sprite(int spriteKind)
	{
		targetX = -1;
		targetY = -1;
		index = -1;
		speed = 12;
		kind = spriteKind;
		kindBit = 1 << kind;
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
		      spdX = speed;
		      if ( dx < spdX )
		        spdX = dx;
		      if(dy == 0)
		        spdY =0;
		      else
		        spdY = spdX*100 /(dx*100/dy);
		    } else
		    {
		      spdY = speed;
		      if ( dy < spdY )
		        spdY = dy;
		      if(dx == 0)
		        spdX = 0;
		      else
		        spdX = spdY*100/(dy*100/dx);
		    }
			// The longer-axis step equals min(speed, distance), so both steps being below speed
			// means the target is closer than one step; the sprite snaps there and clears the
			// target.
			if ( spdX < speed && spdY < speed )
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
		// Sequence is kind*2 at rest and kind*2+1 when picked up, and kind 7 always uses 16. Only
		// kind 7 avoids restarting its sequence when it is already set; the other cases reload
		// frame 0 on every draw before advancing.
		if(pickedUp)
		{
			setAnimation(((kind << 1) + 1));
		}
		else if(kind == 7)
		{		
			if(sequence != 16)
			{
				setAnimation(16);
			}
		}
		else
		{
			setAnimation((kind << 1));
		}
		
		animations.draw(0, frameValue, x, y, false, false);
		advance();

		// In auto mode with guide type 4, the icon is hidden whenever tick%10 is 8 or 9, which
		// makes it blink.
		if(locked && (targetX == -1 && targetY == -1) && !( GameCanvas.autoMode && ScriptGuide.guideType == 4
		        && GameCanvas.tick % 10 >= 8))
		{
			GameCanvas.resources[17].draw(g, 0, x, y, 0, 3);
		}
	}

	 /**
	  * Unlike FrameAnimator, this wraps to frame 0 after the last frame, so the animation loops.
	  */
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
	      if(frameIndex >= animations.lengths[sequence])
	      {
	        frameIndex = 0;
	      }

	      frameTick = 0;
	      loadFrame();
	    }

	    private void loadFrame()
	    {
	      frameValue = animations.data[sequence][frameIndex<<1];
	      if ( frameValue < 0 )
	        frameValue += 256;

	      frameDuration = animations.data[sequence][(frameIndex<<1) + 1];
	    }

	    private void setAnimation(int newSequence)
	    {
	      sequence = newSequence;
	      frameIndex = 0;
	      frameTick = 0;
	      loadFrame();
	    }

}
