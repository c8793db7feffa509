/*
 * Models a combatant, treated as the opponent or the player by identity against
 * GameCanvas.opponent and GameCanvas.player, with stats from the LEVEL_STATS row for
 * GameCanvas.level. update runs each tick. For the opponent it performs an action when cooldown
 * reaches zero, using a pending scripted skill from ScriptGuide if there is one and a weighted
 * random pick otherwise, and it then counts the cooldown down and refills it. Actions place a
 * stone card on an empty cell, swap two cells, or heal. draw renders the bars and the image for
 * the current state.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret implements Tables
{
	
	 int health;
	 int maxHealth;
	 int attack;
	 int cooldown;
	 int maxCooldown;
	 /**
	  * Counts down in update, and reaching 0 returns state to 0.
	  */
	 int delay = 0;
	 int state;
	 private int x;
	 private int y;
	 /**
	  * While positive, the cooldown does not tick.
	  */
	 private int pauseTicks;
	 
	  static int ACTION_STONE;
	  static int ACTION_SWAP;
	  static int ACTION_HEAL;
	  private static int healthBarLength;
	  private static int cooldownBarLength;
	  
	  /**
	   * Columns 0 to 2 are health, attack and cooldown in ticks, indexed by GameCanvas.level,
	   * which must lie in 0..4.
	   */
	  public static final int LEVEL_STATS[][] = 	  
	  {		
		  { 100, 20, 1000, 18 },
		  {	150, 30,  830, 50 },
		  { 300, 40,  750, 85 },
		  { 450, 50,  580, 135},
		  { 600, 60,  400, 170}
	  };
	  
	  static
	  {
	 
		ACTION_STONE = 0;
		ACTION_SWAP = 1;
		ACTION_HEAL = 2;
	    healthBarLength = 60;
	    cooldownBarLength = 60;
	  }
	  
	public Turret(int xPos, int yPos)
	{
		super();
		x = xPos;
		y = yPos;
		health = LEVEL_STATS[GameCanvas.level][0];
		attack = LEVEL_STATS[GameCanvas.level][1];
		cooldown = LEVEL_STATS[GameCanvas.level][2];
		maxHealth = health;
		maxCooldown = cooldown;
		state = 0;
	}
	public final void reset()
    {
      health = LEVEL_STATS[GameCanvas.level][0];
      attack = LEVEL_STATS[GameCanvas.level][1];
      cooldown = LEVEL_STATS[GameCanvas.level][2];
      maxHealth = health;
      maxCooldown = cooldown;
      state = 0;
    }

	public final void update()
	{
		int action;
		if(this == GameCanvas.opponent)
		{
			if(delay > 0)
			{
				delay--;
			    if(delay == 0)
			    	state = 0;
			}
			if(cooldown == 0)
			{
				// A positive enemyCoolDown marks a scripted skill, which is consumed here by
				// setting it to -1.
				if(ScriptGuide.enemyCoolDown > 0)
				{
					performAction(ScriptGuide.enemySkill);
					ScriptGuide.enemyCoolDown = -1;
				}
				else
				{					
					// pick a random action, weighted by play mode and health
					int actionValue = 0;
					if(GameCanvas.playMode == 1)
					{
						actionValue = Util.randomInt(3, 11);
					}
					else if(GameCanvas.playMode == 0)
					{
						if(health == maxHealth)
							actionValue = Util.randomInt(3,10);
						else
							actionValue = Util.randomInt(0, 10);
					}
					// 0-2 heals, 3-6 places a stone, 7-9 swaps, and 10 or more does nothing. Play
					// mode 1 draws 3..11, and play mode 0 at full health draws 3..10, so neither
					// heals then.
					if(actionValue < 3)
						action = ACTION_HEAL;
					else if(actionValue < 7)
						action = ACTION_STONE;
					else if(actionValue < 10)
						action = ACTION_SWAP;
					else
			          action = -1;
					performAction(action);
				}
			}
		}
		
		if(pauseTicks > 0)
	      pauseTicks--;
	    else
	    {
	      // The action fires on the update after cooldown reaches 0, and the decrement below 0
	      // then reloads it.
	      cooldown--;
	      // In auto mode with no scripted skill pending, cooldown is pinned at max so the opponent
	      // never acts on its own. With a skill pending, running past zero clears the pending
	      // flag.
	      if(GameCanvas.autoMode)
	      {
	        if(ScriptGuide.enemyCoolDown < 0)
	          cooldown = maxCooldown;
	        else
	        if(cooldown < 0)
	          ScriptGuide.enemyCoolDown = -1;
	      }

	      if(cooldown < 0)
	        cooldown = LEVEL_STATS[GameCanvas.level][2];
	    }
	 }

	  public final void setState(int state)
	  {
	    this.state = state;
	  }

	  /**
	   * A stone is a kind-6 sprite. Its cell is found by redrawing random cells until an empty one
	   * turns up, which is why the board-full check must come first.
	   */
	  private void performAction(int action)
	  {	    
	    if(action == ACTION_STONE)
	    {
	      boolean boardFull = true;
	      for(int i = 0; i < GameCanvas.boardCards.length; i++)
	        if(GameCanvas.boardCards[i] == null)
	          boardFull = false;

	      // With every cell occupied, the opponent takes state 2, the player state 1, and the game
	      // moves to state 15.
	      if(boardFull)
	      {
	        GameCanvas.opponent.state = 2;
	        GameCanvas.player.state = 1;
	        GameCanvas.gotoState(15);
	        return;
	      }
	      do
	      {
	        int slot;
	        for(slot = -1; slot == -1;)
	        {
	          slot = Util.randomInt(0, GameCanvas.cellCoords.length - 1);
	          if(GameCanvas.boardCards[slot] != null)
	            slot = -1;
	        }

	 	    Sprite sprite = new Sprite(6);
	        sprite.setPosition(GameCanvas.cellCoords[slot][0], GameCanvas.cellCoords[slot][1]);
	        sprite.index = slot;
	        GameCanvas.boardCards[slot] = sprite;
	        FrameAnimator effect = new FrameAnimator(sprite.x, sprite.y, 1, 15);
	        GameCanvas.effectQueue.addElement(effect);
	        break;
	      } while(true);
	    } else
	    if(action == ACTION_SWAP)
	    {
	      // The two cells may be equal. A scripted swap always uses cells 1 and 24.
	      int index1 = Util.randomInt(0, GameCanvas.cellCoords.length - 1);
	      int index2 = Util.randomInt(0, GameCanvas.cellCoords.length - 1);
	      if(ScriptGuide.enemyCoolDown > 0)
	      {
	        index1 = 1;
	        index2 = 24;
	      }
	      // If both cells are empty, a stone is placed instead.
	      if(GameCanvas.boardCards[index1] == null && GameCanvas.boardCards[index2] == null)
	      {
	        performAction(ACTION_STONE);
	        return;
	      }
	      Sprite sprite = GameCanvas.boardCards[index1];
	      GameCanvas.boardCards[index1] = GameCanvas.boardCards[index2];
	      // Each moved card gets its new index and a target at the new cell, so moveTowardTarget
	      // slides it there. Non-stone cards are locked, and the cards are recorded as swapCardA
	      // and swapCardB.
	      if(GameCanvas.boardCards[index1] != null)
	      {
	        if(GameCanvas.boardCards[index1].kind != 6)
	          GameCanvas.boardCards[index1].locked = true;
	        GameCanvas.boardCards[index1].index = index1;
	        GameCanvas.boardCards[index1].targetX = GameCanvas.cellCoords[index1][0];
	        GameCanvas.boardCards[index1].targetY = GameCanvas.cellCoords[index1][1];
	        GameCanvas.swapCardA = GameCanvas.boardCards[index1];
	      }
	      GameCanvas.boardCards[index2] = sprite;
	      if(GameCanvas.boardCards[index2] != null)
	      {
	        if(GameCanvas.boardCards[index2].kind != 6)
	          GameCanvas.boardCards[index2].locked = true;
	        GameCanvas.boardCards[index2].index = index2;
	        GameCanvas.boardCards[index2].targetX = GameCanvas.cellCoords[index2][0];
	        GameCanvas.boardCards[index2].targetY = GameCanvas.cellCoords[index2][1];
	        GameCanvas.swapCardB = GameCanvas.boardCards[index2];
	      }
	    } else
	    if(action == ACTION_HEAL)
	    {
	      if(health < maxHealth)
	      {
	        // Heals by half the player's attack, capped at maxHealth, e.g. attack 30 restores 15.
	        health += GameCanvas.player.attack >> 1;
	        if(health > maxHealth)
	          health = maxHealth;

	        FrameAnimator effect = new FrameAnimator(210, 31, 4, 16);
	        GameCanvas.effectQueue.addElement(effect);
	      } else
	      {
	        Util.randomInt(1, 2);
	      }
	    }
	  }

	  public final void draw(Graphics g)
	  {
	    if(this == GameCanvas.opponent)
	    {
	      if(GameCanvas.playMode == 0 || GameCanvas.autoMode)
	      {
	        // Bar length is 60 times the whole percent, e.g. health 75 of 150 gives 50% and 30
	        // pixels. The health bar appears only in play mode 0 or auto mode.
	        int len = healthBarLength * ((health * 100) / maxHealth) / 100;
	        GameCanvas.resources[17].draw(g, 3, 179, 75, 0, 0);
	        GameCanvas.resources[17].setFrameWidth(2, healthBarLength, len);
	        GameCanvas.resources[17].draw(g, 2, 179, 75, 0, 0);
	      }
	      int len = cooldownBarLength * ((cooldown * 100) / maxCooldown) / 100;
	      GameCanvas.resources[17].draw(g, 5, 179, 66, 0, 0);
	      GameCanvas.resources[17].setFrameWidth(4, cooldownBarLength, len);
	      GameCanvas.resources[17].draw(g, 4, 179, 66, 0, 0);
	      // In state 1 during game state 9, the image shakes by random offsets of -2..2. It
	      // alternates between images 0 and 1 by tick%5 while delay has run out, and shows image 1
	      // otherwise.
	      if(state == 1 && GameCanvas.state == 9)
	      {
	        int offsetX = Util.randomInt(-2, 2);
	        int offsetY = Util.randomInt(-2, 2);
	        if(delay <= 0)
	        {
	          if(GameCanvas.tick % 5 < 3)
	            g.drawImage(GameCanvas.imgOpponent[0], x + offsetX, y + offsetY, 33);
	          else
	            g.drawImage(GameCanvas.imgOpponent[1], x + offsetX, y + offsetY, 33);
	        } else
	          g.drawImage(GameCanvas.imgOpponent[1], x + offsetX, y + offsetY, 33);
	      } else
	      if(state == 2)
	        g.drawImage(GameCanvas.imgOpponent[state], 240, 0, 24);
	      else
	        g.drawImage(GameCanvas.imgOpponent[state], x, y, 33);
	    } else
	    if(this == GameCanvas.player)
	    {
	      g.setClip(0, 0, 240, 320);
	      g.drawImage(GameCanvas.imgPlayer[state], x, y, 33);
	    }
	    g.setClip(0, 0, 240, 320);
	  }
}
