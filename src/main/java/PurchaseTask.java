/**
 * Runs one job picked by mode on its own thread, repeating every 300 ms until state is 2 or 3.
 * Modes 0 and 1 open or write the game record store, mode 2 counts passes and applies an unlock
 * once the count equals threshold, and mode 3 makes a platform request then exits the game.
 * selectPrompt must run first so promptIndex and threshold suit mode 2.
 */
public final class PurchaseTask extends Thread implements Tables
{

	private int mode;
	static int promptIndex;
	private static int threshold;
	private static int divisor = 2;
	private static int failCount = 0;
	public int state;
	private boolean progressed;
	private int attempts;
	
	static String prompt;
	
	private static String prompts[][] = {{"开启下一关，只需|R2元|/，是否发送短信来开启下一关卡?", "2"}, };
	
	public PurchaseTask(int mode)
	{
		this.mode = mode;
		state = 1;
		// failCount is static, so each new task resets the shared failure count.
		failCount = 0;
	}
	
	public final void run()
	{
		do
		{
			try
			{
				progressed = false;
				switch (mode)
				{
					case 0:
					{
						if (GameCanvas.openRecordStore())
						{
							progressed = true;
							state = 2;
						}
						else
						{
							progressed = false;
						}
						break;
					}
					case 1:
					{
						if (GameCanvas.writeRecordStore())
						{
							progressed = true;
							state = 2;
						}
						else
						{
							progressed = false;
						}
						break;
					}
					case 2:
					{
						progressed = true;
						attempts++;
						if (attempts == threshold)
						{
							state = 2;					
							switch (promptIndex)
							{
								case 0:
								{
									// Shift binds after addition, so at level 2 this sets bit 3.
									GameCanvas.unlockedLevels |= 1 << GameCanvas.level + 1;
									GameCanvas.level++;
									GameCanvas.unlockMask |= 2;
									break;
								}
								case 1:
								{
									GameCanvas.unlockMask |= 4;
									break;
								}
								case 6:
								{
									GameCanvas.unlockMask |= 8;
									break;
								}
							}
						}
						break;
					}
					case 3:
					{
						GameCanvas.midlet.platformRequest("http://portal.example/go/more");
						state = 2;
						GameCanvas.exitGame();
					}					
				}
			}
			catch (Exception e)
			{
				DebugTrace.logException(e);
				return;
			}
			try 
			{
				Thread.sleep(300);
			}
			catch (Exception e) {
				return;
			}
			// More than three failed passes sets state 3 and ends the loop.
			if (!progressed)
			{
				failCount++;
				if (failCount > 3)
				{
					state = 3;
				}
			}
		}
		while ((state != 2) && (state != 3));
		
	}

	public static void selectPrompt(int index)
	{
		promptIndex = index;
		prompt = prompts[index][0];
		threshold = Integer.parseInt(prompts[index][1]) / divisor;
	}
	
}
