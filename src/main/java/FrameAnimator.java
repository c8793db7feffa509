/**
 * Plays a frame sequence from a SpriteFrames table at a fixed position, where each sequence row
 * stores pairs of frame value and duration in ticks. advance is called once per tick and returns
 * the current frame value. On reaching the last frame it holds there and sets finished, and the
 * next frame change after that restarts at frame 0.
 */
public final class FrameAnimator implements Tables
{
	int x;
	int y;
	int tier;
	int value;
	boolean flipped;
	SpriteFrames frames;
	private int sequence;
	private int frame;
	private int tick;
	private int duration;
	boolean finished;
	public static final int[][] slotPositions = {
		{180, 298}, {150, 298}, {120, 298}, {90, 298}, {60, 298}, 
		{180, 298}, {150, 298}, {120, 298}, {90, 298}, {60, 298}};

	public final int advance()
	{
		if ( tick >= 0 )
			tick++;
		if ( tick < duration )
			return value;
		
		++frame;
		
		if(finished)
	    {
	      frame = 0;
	      finished = false;
	    }
		if ( frame >= frames.lengths[sequence])
		{
			frame = frames.lengths[sequence] - 1;
			finished = true;
		}
		tick = 0;
		loadFrame();
		return value;
	}
	private void loadFrame()
	{
		// Entries are read as unsigned bytes, so a stored -1 becomes 255.
		value = frames.data[sequence][ (frame << 1) ];
		if ( value < 0 )
			 value +=256;

		duration = frames.data[sequence][ (frame << 1) + 1 ];
	}


	public FrameAnimator()
	{
		
	}
	public FrameAnimator(int xPos, int yPos, int tier, int effectType)
	{
		x = xPos;
		y = yPos;
		this.tier = tier;
		frames = GameCanvas.spriteLayers[effectType];		
		setSequence(0);
	}

	final void setSequence(int seq)
    {
      finished = false;
      sequence = seq;
      frame = 0;
      tick = 0;
      loadFrame();
    }

	public final void flip(boolean flip)
	{
		flipped = flip;
	}
}
