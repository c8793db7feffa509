/*
 * Draws every screen of the game onto a 240 by 320 canvas: the logo, title, loading bar, menus,
 * scrolling text pages, level select, game field and pop-up dialogs. Each method reads state from
 * GameCanvas, and a few also write back to it: softKeyMask, bonusTimer, paused and pendingText.
 * Several pieces of static state are shared between methods. drawWrappedText keeps a line layout
 * cache in lastText, lineOffsets, lineWidths and lineCount. scrollPos drives the about and help
 * scrolling, the scroll bar and the cached text path. textCursor pages long messages, and growStep
 * animates every dialog frame. A dialog's contents are drawn only on the frames where
 * drawDialogFrame reports that the frame is fully grown.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuRenderer implements Tables {
   /**
    * Horizontal pixel offset that pushes the main-menu arrows outward and shifts the level-select
    * strip. When it is non-zero, drawLevelSelect also switches to the wider map gap.
    */
   static int scrollOffset = 0;
   /**
    * Inset of the two level-select side arrows from the screen edges.
    */
   static int sideOffset = 0;
   static boolean arrowReturning = true;
   /**
    * Pixels scrolled in the about and help pages, kept between 0 and content height minus view
    * height. drawScrollBar reads it to place the thumb, and the cached path of drawWrappedText
    * reads it to skip lines. Setting it to 0 snaps those pages back to the top.
    */
   static int scrollPos = 0;
   /**
    * Phase counters for the three flickering logo pieces, advanced by 2, 3 and 1 per frame and
    * zeroed once they reach flickerPeriod. Values below half the period show imgLogo51, others
    * imgLogo52. For example, the left counter runs 2, 4, 6, 8, so one frame shows imgLogo51 and
    * three show imgLogo52.
    */
   private static int flickerLeft;
   private static int flickerMiddle;
   private static int flickerRight;
   private static int flickerPeriod = 8;
   /**
    * Index into GameCanvas.stringTable of the tip shown by drawProgressBar. It starts at -1, so it
    * must be set to a real index before that screen is drawn.
    */
   static int tipIndex = -1;
   private static int menuHeight = 50 + 38 * gameMenuItems.length;
   /**
    * Shift binds looser than minus, so this is (320 - 38 * count) >> 1. drawGameMenu recomputes it
    * from menuHeight.
    */
   static int menuTop = 320 - 38 * gameMenuItems.length >> 1;
   private static int textX = 0;
   /**
    * Y of the first line of the about text. It moves up 8 pixels per scroll step and is put back
    * to clipTop whenever scrollPos is 0.
    */
   private static int listScrollY = 40;
   private static int rowPadding = 20;
   private static int clipTop = 40;
   /**
    * Width of the about text column: 240 minus padding on both sides, which gives 200.
    */
   private static int listWidth = 240 - (rowPadding << 1);
   /**
    * Total about-text height in pixels. -1 means not yet measured; it is filled once from
    * lineCount after the first layout.
    */
   private static int maxScrollHeight = -1;
   private static int scrollIndent = 20;
   private static int innerWidth = 240 - (scrollIndent << 1);
   private static int panelHeight = 252;
   /**
    * Total help-text height, measured once in the same way as maxScrollHeight.
    */
   private static int maxPanelScroll = -1;
   /**
    * Top of the help panel, which centres it vertically: (320 - 252) >> 1 = 34.
    */
   private static int panelTopY = 320 - panelHeight >> 1;
   private static int panelScrollY = 320 - panelHeight >> 1;
   private static int shakeX = 0;
   private static int shakeY = 0;
   /**
    * Character index where the last layout stopped, which is the first character of the next page.
    * drawWrappedText sets it to -1 once the text end has been laid out.
    */
   private static int wrapLength;
   private static int lineCount;
   private static String wrapText;
   private static int textColor;
   private static int shadowColor;
   /**
    * Layout cache as text. It holds the start offset followed by each line's end offset, comma
    * separated, so n lines give n + 1 numbers, for example "0,12,25".
    */
   private static String lineOffsets;
   /**
    * Each laid-out line's pixel width followed by a comma, for example "96,150,".
    */
   private static String lineWidths;
   /**
    * Compared by reference, so a String with equal content but a different identity still forces a
    * fresh layout.
    */
   private static String lastText;
   private static int[] pixelBuffer;
   /**
    * Room for three text lines plus 16 pixels of padding. The box sits flush with the bottom of
    * the screen.
    */
   static final int messageBoxHeight = GameCanvas.lineHeight * 3 + 16;
   static final int messageBoxY = 320 - messageBoxHeight;
   /**
    * Passed to drawWrappedText as maxHeight so that exactly three lines fit on each message page.
    */
   private static int messageTextHeight = messageBoxHeight - 16;
   /**
    * Character offset where the next page of the sending prompt or message box starts. It returns
    * to 0 after the last page.
    */
   private static int textCursor = 0;
   /**
    * Growth step of drawDialogFrame, shared by every dialog. Each step adds 30 pixels of width and
    * 10 of height. drawMessageBox zeroes it when its text is finished.
    */
   static int growStep = 0;
   static int mapGap = 20;
   static int smallMapWidth = 180;
   static int bigMapWidth = 240;
   static int smallMapHeight = 102;
   static int bigMapHeight = 136;
   /**
    * Computed once with the starting gap of 20. It is the centre x of the first of five maps in a
    * row of four small maps plus one big map, centred on screen: (240 - 800 - 240 >> 1) + 90 =
    * -310.
    */
   private static int firstMapX = (240 - (smallMapWidth + mapGap << 2) - bigMapWidth >> 1) + (smallMapWidth >> 1);
   static int mapTop = 40;

   static void drawTitle(Graphics graphics) {
      clearScreen();
      // The logo sits 20 pixels below the title image, and both are centred horizontally.
      graphics.drawImage(GameCanvas.imgTitle, 240 - GameCanvas.imgTitle.getWidth() >> 1, 20, 0);
      graphics.drawImage(GameCanvas.imgLogo2, 240 - GameCanvas.imgLogo2.getWidth() >> 1, 40 + GameCanvas.imgTitle.getHeight(), 0);
   }

   static void drawSoundPrompt(Graphics graphics) {
      clearScreen();
      graphics.drawImage(GameCanvas.imgTitle, 240 - GameCanvas.imgTitle.getWidth() >> 1, 20, 0);
      graphics.drawImage(GameCanvas.imgLogo2, 240 - GameCanvas.imgLogo2.getWidth() >> 1, 40 + GameCanvas.imgTitle.getHeight(), 0);
      // The question is placed one line plus 14 pixels above the yes/no images, which are anchored
      // to the bottom corners below.
      drawWrappedText(graphics, "是否开启音乐?", 0, 120, 320 - GameCanvas.imgYes.getHeight() - 14 - GameCanvas.lineHeight, 3, 240, 320, 4049619, true, 18558);
      graphics.drawImage(GameCanvas.imgClipLine, 240 - GameCanvas.imgClipLine.getWidth() >> 1, 320 - GameCanvas.imgYes.getHeight() - 12, 0);
      graphics.drawImage(GameCanvas.imgYes, 0, 320, 36);
      graphics.drawImage(GameCanvas.imgNo, 240, 320, 40);
   }

   /**
    * Plays a timed logo sequence driven by GameCanvas.tick. Up to tick 10 the three pieces are
    * shown as they are, and up to 15 they are replaced by imgLogo5. After that each piece flickers
    * on its own counter, shows imgLogo5 for five ticks, and then settles on its final image. The
    * middle piece settles after tick 40, the left after 50 and the right after 60.
    */
   static void drawLogo(Graphics graphics) {
      resetClip();
      clearScreen();
      graphics.drawImage(GameCanvas.imgLogoBg, 120, 160, 3);
      if (GameCanvas.tick <= 10) {
         graphics.drawImage(GameCanvas.imgLogo2, 120 - GameCanvas.imgLogo2.getWidth() - 4, 160, 3);
         graphics.drawImage(GameCanvas.imgCm, 120, 160, 3);
         graphics.drawImage(GameCanvas.imgMGame, 124 + GameCanvas.imgCm.getWidth(), 160, 3);
      } else if (GameCanvas.tick <= 15) {
         graphics.drawImage(GameCanvas.imgLogo5, 120 - GameCanvas.imgLogo2.getWidth() - 4, 160, 3);
         graphics.drawImage(GameCanvas.imgLogo5, 120, 160, 3);
         graphics.drawImage(GameCanvas.imgLogo5, 124 + GameCanvas.imgCm.getWidth(), 160, 3);
      } else {
         // The counters advance only in this third phase, before any of the three pieces is drawn.
         flickerLeft += 2;
         flickerMiddle += 3;
         ++flickerRight;
         if (GameCanvas.tick <= 45) {
            if (flickerLeft < flickerPeriod / 2) {
               graphics.drawImage(GameCanvas.imgLogo51, 120 - GameCanvas.imgLogo51.getWidth() - 2, 160, 3);
            } else {
               graphics.drawImage(GameCanvas.imgLogo52, 120 - GameCanvas.imgLogo52.getWidth() - 2, 160, 3);
            }
         } else if (GameCanvas.tick <= 50) {
            graphics.drawImage(GameCanvas.imgLogo5, 120 - GameCanvas.imgLogo5.getWidth() - 2, 160, 3);
         } else {
            graphics.drawImage(GameCanvas.imgWeite, 120 - GameCanvas.imgWeite.getWidth() - 6, 160, 3);
         }

         if (GameCanvas.tick <= 35) {
            if (flickerMiddle < flickerPeriod / 2) {
               graphics.drawImage(GameCanvas.imgLogo51, 119, 160, 3);
            } else {
               graphics.drawImage(GameCanvas.imgLogo52, 119, 160, 3);
            }
         } else if (GameCanvas.tick <= 40) {
            graphics.drawImage(GameCanvas.imgLogo5, 120, 160, 3);
         } else {
            graphics.drawImage(GameCanvas.imgLogo2, 120, 160, 3);
         }

         if (GameCanvas.tick <= 55) {
            if (flickerRight < flickerPeriod / 2) {
               graphics.drawImage(GameCanvas.imgLogo51, 120 + GameCanvas.imgLogo51.getWidth(), 160, 3);
            } else {
               graphics.drawImage(GameCanvas.imgLogo52, 120 + GameCanvas.imgLogo52.getWidth(), 160, 3);
            }
         } else if (GameCanvas.tick <= 60) {
            graphics.drawImage(GameCanvas.imgLogo5, 120 + GameCanvas.imgLogo5.getWidth() + 2, 160, 3);
         } else {
            graphics.drawImage(GameCanvas.imgDyLogo, 120 + GameCanvas.imgDyLogo.getWidth() + 4, 160, 3);
         }

         // Resetting only after drawing means the value equal to the period is still shown once
         // with imgLogo52.
         if (flickerLeft >= flickerPeriod) {
            flickerLeft = 0;
         }

         if (flickerMiddle >= flickerPeriod) {
            flickerMiddle = 0;
         }

         if (flickerRight >= flickerPeriod) {
            flickerRight = 0;
         }

      }
   }

   /**
    * Draws a number with the numAnim digit frames frameBase + digit and returns the x just past
    * the last digit. Digit widths are summed first so that drawing can run right to left from x +
    * width. The digits are vertically centred on row 230, using the height of frame frameBase. For
    * example, 305 draws 5, then 0, then 3, each to the left of the one before.
    */
   private static int drawNumber(Graphics graphics, int value, int frameBase, int x, int y, int anchor) {
      int width = 0;
      int height = GameCanvas.numAnim.getFrameHeight(frameBase);

      int rest;
      // This loop finds no digits for 0, which is why the zero case below adds one frame width and
      // draws frame frameBase alone.
      for(rest = value; rest != 0; rest /= 10) {
         width += GameCanvas.numAnim.getFrameWidth(frameBase + rest % 10);
      }

      rest = value;
      if (value == 0) {
         width += GameCanvas.numAnim.getFrameWidth(frameBase);
      }

      int drawY = 230 - height / 2;
      int end = x + width;
      int digitX;
      if (value == 0) {
         GameCanvas.numAnim.draw(graphics, frameBase, x, drawY, 0, 0);
      } else {
         // digits are drawn from right to left
         for(digitX = x + width; rest != 0; rest /= 10) {
            int digit = rest % 10;
            digitX -= GameCanvas.numAnim.getFrameWidth(frameBase + digit);
            GameCanvas.numAnim.draw(graphics, frameBase + digit, digitX, drawY, 0, 0);
         }
      }

      return end;
   }

   static void drawProgressBar(Graphics graphics) {
      clearScreen();
      graphics.setColor(16777215);
      graphics.fillRect(70, 162, 100, 2);
      // One pixel per percent on the 100-pixel track starting at x 70. For example, 45 percent
      // puts barEnd at 115.
      int barEnd = 70 + 1 * GameCanvas.progress;
      graphics.setColor(8912896);
      graphics.fillRect(70, 162, barEnd - 70, 2);
      // The intro effect sprite rides at the bar's end. advance() is called after the draw, so
      // each call shows the next frame.
      GameCanvas.introEffect.frames.draw(0, GameCanvas.introEffect.value, barEnd, 160, GameCanvas.introEffect.flipped, false);
      GameCanvas.introEffect.advance();
      drawWrappedText(graphics, GameCanvas.progress + " %", 0, 120, 165, 3, 240, 40, 16736752, true, 6160406);
      drawWrappedText(graphics, GameCanvas.stringTable[tipIndex], 0, 130, 214, 3, 220, 320, 4049619, true, 18558);
   }

   static void drawIntroImage(Graphics graphics) {
      // Only the background and the menu effect are drawn, and only until that effect reports
      // finished.
      if (!GameCanvas.menuEffect.finished) {
         graphics.drawImage(GameCanvas.imgMenuBg, 0, 0, 0);
         GameCanvas.menuEffect.frames.draw(0, GameCanvas.menuEffect.value, GameCanvas.menuEffect.x, GameCanvas.menuEffect.y, GameCanvas.menuEffect.flipped, false);
      }

   }

   /**
    * Shows only the current main-menu item, centred at y 281, with one arrow on each side. The
    * arrows are pushed apart by scrollOffset. While the matching key bit is pressed, frame 18
    * replaces frame 17.
    */
   static void drawMainMenu(Graphics graphics) {
      clearScreen();
      graphics.drawImage(GameCanvas.imgMenuBg, 0, 0, 0);
      graphics.drawImage(GameCanvas.imgDyLogo2, 120, 320, 33);
      // resetClip comes before the sprites, so a clip left by an earlier screen cannot cut them
      // off.
      resetClip();
      GameCanvas.resources[18].setPalette(0);
      GameCanvas.resources[18].draw(graphics, Tables.mainMenuItems[GameCanvas.menuIndex], 120, 281, 0, 3);
      if (GameCanvas.isPressed(4)) {
         GameCanvas.resources[17].draw(graphics, 18, 35 - scrollOffset, 281, 2, 10);
      } else {
         GameCanvas.resources[17].draw(graphics, 17, 35 - scrollOffset, 281, 0, 10);
      }

      if (GameCanvas.isPressed(8)) {
         GameCanvas.resources[17].draw(graphics, 18, 205 + scrollOffset, 281, 0, 6);
      } else {
         GameCanvas.resources[17].draw(graphics, 17, 205 + scrollOffset, 281, 2, 6);
      }

   }

   /**
    * Draws the in-game menu over the screen it was opened from. The frame is 202 pixels tall in
    * play mode 1 or over state 10, and 240 over state 9 in mode 0. The items appear only once the
    * dialog frame has finished growing.
    */
   static void drawGameMenu(Graphics graphics) {
      if (GameCanvas.playMode == 1) {
         menuHeight = 202;
      } else if (GameCanvas.playMode == 0) {
         if (GameCanvas.peekPreviousState() == 9) {
            menuHeight = 240;
         } else if (GameCanvas.peekPreviousState() == 10) {
            menuHeight = 202;
         }
      }

      // Items start 25 pixels below the frame's top edge. For example, a height of 202 gives (118
      // >> 1) + 25 = 84.
      menuTop = (320 - menuHeight >> 1) + 25;
      if (GameCanvas.peekPreviousState() == 9) {
         drawGameField(graphics);
      } else if (GameCanvas.peekPreviousState() == 10) {
         drawLevelSelect(graphics);
      }

      drawSoftKeys(graphics, 10);
      if (drawDialogFrame(graphics, 120, 160, 200, menuHeight, false, true, 3)) {
         int y = menuTop;

         for(int i = 0; i < gameMenuItems.length; ++i) {
            // Item 2 is skipped exactly when play mode is 1 or the previous state is 10. y
            // advances only for drawn items, so the skip leaves no gap.
            if (GameCanvas.playMode != 1 && GameCanvas.peekPreviousState() != 10 || i != 2) {
               if (GameCanvas.menuIndex == i) {
                  GameCanvas.resources[18].setPalette(1);
               } else {
                  GameCanvas.resources[18].setPalette(0);
               }

               GameCanvas.resources[18].draw(graphics, gameMenuItems[i], 120, y, 0, 17);
               y += 38;
            }
         }
      }

   }

   /**
    * The background is the level select when promptIndex is 0 and the game field otherwise. Over
    * it, the prompt is paged in a fixed 220 by 100 frame.
    */
   static void drawSendingDialog(Graphics graphics) {
      if (PurchaseTask.promptIndex == 0) {
         drawLevelSelect(graphics);
      } else {
         drawGameField(graphics);
      }

      if (drawDialogFrame(graphics, 120, 160, 220, 100, false, false, 3)) {
         // A non-zero textCursor forces a fresh layout starting at that offset. The return value
         // is the start of the next page, or -1 after the last.
         int next = drawWrappedText(graphics, PurchaseTask.prompt, textCursor, 20, 120, 4, 200, 80, 16777215, true, 8913151);
         if (GameCanvas.isPressed(1048592)) {
            textCursor = next;
            if (next == -1) {
               textCursor = 0;
            }
         }

         // While a load task is running and subState is not -1, a small box with the sending text
         // covers the prompt.
         if (GameCanvas.loadTask != null && GameCanvas.subState != -1) {
            // Wide enough for five CJK characters plus 10 pixels of padding.
            int boxWidth = GameCanvas.cjkCharWidth * 5 + 10;
            int boxHeight = GameCanvas.lineHeight + 10;
            graphics.setColor(8947848);
            graphics.fillRect(240 - boxWidth >> 1, 320 - boxHeight >> 1, boxWidth, boxHeight);
            drawDialogFrame(graphics, 120, 160, boxWidth, boxHeight, false, false, 3);
            drawWrappedText(graphics, "发送中...", 0, 120, 320 - GameCanvas.lineHeight >> 1, 17, boxWidth, boxHeight, 16777215, false, 43520);
         }
      }

      drawSoftKeys(graphics, 6);
   }

   static void drawExitConfirm(Graphics graphics) {
      clearScreen();
      // The text screen appears only over state 4 and the sprite screen only over state 12. In
      // every other state only the black screen remains.
      if (GameCanvas.peekPreviousState() == 4) {
         drawWrappedText(graphics, "是否退出游戏？", 0, 120, 160, 17, 240, 320, 16776192, true, 6964738);
         // Here yes sits at the bottom right and no at the bottom left, the opposite corners from
         // drawSoundPrompt.
         graphics.drawImage(GameCanvas.imgYes2, 240, 320, 40);
         graphics.drawImage(GameCanvas.imgNo, 0, 320, 36);
      } else if (GameCanvas.peekPreviousState() == 12) {
         GameCanvas.spriteLayers[18].draw(0, 0, 120, 160, false, false);
         drawSoftKeys(graphics, 10);
      }

   }

   static void drawSoundSetting(Graphics graphics) {
      clearScreen();
      drawSoftKeys(graphics, 10);
      // The label is highlighted with palette 1 while the key bit is pressed. Frame 17 is shown
      // when sound is on and frame 16 when it is off.
      if (GameCanvas.isPressed(1114112)) {
         GameCanvas.resources[18].setPalette(1);
      } else {
         GameCanvas.resources[18].setPalette(0);
      }

      if (GameCanvas.soundOn) {
         GameCanvas.resources[18].draw(graphics, 17, 120, 160, 0, 3);
      } else {
         GameCanvas.resources[18].draw(graphics, 16, 120, 160, 0, 3);
      }

   }

   static void drawRankList(Graphics graphics) {
      clearScreen();
      GameCanvas.resources[18].draw(graphics, 24, 120, 20, 0, 17);
      int y = 100;

      for(int i = 0; i < GameCanvas.highScores.length; ++i) {
         String line = "第  " + (i + 1) + "  名：                   " + GameCanvas.highScores[i];
         // Measured from a fixed sample row, so every row shares the same left edge whatever its
         // score width.
         textX = 240 - GameCanvas.currentFont.stringWidth("第  1  名：                   10000") >> 1;
         drawWrappedText(graphics, line, 0, textX, y, 0, 240, 320, 16777215, true, 16712708);
         // Rows are spaced one line height plus 10 pixels apart, starting at y 100.
         y += GameCanvas.lineHeight + 10;
      }

      drawSoftKeys(graphics, 8);
   }

   /**
    * Shows the about text in a 240-pixel window at clipTop. The layout is built on the first call
    * and reused after that, and the content height is measured once. While a scroll key is held,
    * the text moves 8 pixels per frame. The scroll bar and scrolling are active only if the text
    * is taller than the window.
    */
   static void drawAbout(Graphics graphics) {
      clearScreen();
      graphics.setClip(0, clipTop, 240, 240);
      // Inside the text, '|L' breaks the line, '|Y' switches colour and '|/' restores the base
      // colour, as decoded by getMarkupCode. The maxHeight of 10000 lets every line be laid out.
      drawWrappedText(graphics, "发行商：|L|Y示例发行|/|L开发商：|L|Y示例软件工作室|/|L客服电话：|L|Y4000000000|/|L客服邮箱：|L|Yservice@publisher.example|/", 0, 125, listScrollY, 3, listWidth, 10000, 4049619, true, 18558);
      if (maxScrollHeight == -1) {
         // lineCount is still valid here because the drawWrappedText call just above set it.
         maxScrollHeight = lineCount * GameCanvas.lineHeight;
      }

      if (scrollPos == 0) {
         listScrollY = clipTop;
      }

      if (240 < maxScrollHeight) {
         drawScrollBar(graphics, rowPadding + listWidth, clipTop, 6, 240, maxScrollHeight);
         if (GameCanvas.isHeld(4098)) {
            // Scrolling stops once scrollPos reaches content height minus 240, and the final step
            // is clamped to that limit.
            if (scrollPos < maxScrollHeight - 240) {
               listScrollY -= 8;
               scrollPos += 8;
               if (scrollPos > maxScrollHeight - 240) {
                  scrollPos = maxScrollHeight - 240;
               }
            }
         } else if (GameCanvas.isHeld(65) && scrollPos > 0) {
            listScrollY += 8;
            scrollPos -= 8;
            if (scrollPos < 0) {
               scrollPos = 0;
            }
         }
      }

      drawSoftKeys(graphics, 8);
   }

   /**
    * Works like drawAbout, but for help string 121. The text is left-aligned at scrollIndent
    * inside a 252-pixel panel that starts at panelTopY.
    */
   static void drawHelp(Graphics graphics) {
      clearScreen();
      // One extra clip row keeps the panel's last pixel line visible.
      graphics.setClip(0, panelTopY, 240, panelHeight + 1);
      drawWrappedText(graphics, GameCanvas.stringTable[121], 0, scrollIndent, panelScrollY, 20, innerWidth, 10000, 4049619, true, 18558);
      if (scrollPos == 0) {
         panelScrollY = panelTopY;
      }

      if (maxPanelScroll == -1) {
         maxPanelScroll = lineCount * GameCanvas.lineHeight;
      }

      if (panelHeight < maxPanelScroll) {
         drawScrollBar(graphics, scrollIndent + innerWidth, panelTopY, 6, panelHeight, maxPanelScroll);
         if (GameCanvas.isHeld(4098)) {
            if (scrollPos < maxPanelScroll - panelHeight) {
               panelScrollY -= 8;
               scrollPos += 8;
               if (scrollPos > maxPanelScroll - panelHeight) {
                  scrollPos = maxPanelScroll - panelHeight;
               }
            }
         } else if (GameCanvas.isHeld(65) && scrollPos > 0) {
            panelScrollY += 8;
            scrollPos -= 8;
            if (scrollPos < 0) {
               scrollPos = 0;
            }
         }
      }

      drawSoftKeys(graphics, 8);
   }

   /**
    * Draws a 6-pixel-wide track with a thumb sized to the visible fraction. When the overflow is
    * smaller than the view, the thumb is view minus overflow and moves one pixel per scrolled
    * pixel. For example, view 240 and content 300 give a 180-pixel thumb that moves from 0 to 60.
    */
   private static void drawScrollBar(Graphics graphics, int x, int y, int width, int viewHeight, int contentHeight) {
      int overflow = contentHeight - viewHeight;
      int thumbHeight = viewHeight - overflow;
      int thumbOffset = scrollPos;
      int scale;
      if (thumbHeight < 0) {
         // The thumb is the view divided by ceil(overflow / view). For example, view 240 and
         // content 600 give an overflow of 360, a divisor of 2 and a 120-pixel thumb, whose offset
         // is scrollPos * 120 / 360.
         thumbHeight = viewHeight / ((overflow + viewHeight - 1) / viewHeight);
         thumbOffset = scrollPos * (viewHeight - thumbHeight) / overflow;
         // keep the thumb at least 10 pixels high
         if (thumbHeight < 10) {
            // Scale is ceil(10 / thumbHeight). For example, a 4-pixel thumb is tripled to 12
            // pixels and its offset divided by 3.
            scale = (thumbHeight + 10 - 1) / thumbHeight;
            thumbHeight *= scale;
            thumbOffset /= scale;
         }
      }

      // The clip is widened by a pixel on each side so the outline is not cut. It is left set
      // afterwards, and the following drawSoftKeys call resets it.
      graphics.setClip(x - 1, y - 1, 9, viewHeight + 3);
      graphics.setColor(3394259);
      graphics.fillRoundRect(x, y + thumbOffset, 6, thumbHeight, 10, 10);
      graphics.setColor(8947848);
      graphics.drawRoundRect(x, y, 6, viewHeight, 10, 10);
   }

   static void drawMoreGames(Graphics graphics) {
      clearScreen();
      graphics.drawImage(GameCanvas.imgLogoBg2, 120, 160, 3);
      // The three lines are centred on the screen's middle, then raised by 20 pixels.
      drawWrappedText(graphics, "更多精彩游戏|L尽在游戏频道|Lwap.games.example", 0, 120, (320 - (GameCanvas.lineHeight << 1) >> 1) - 20, 3, 240, 320, 16777215, false, 327428);
      graphics.drawImage(GameCanvas.imgOk, 0, 320, 36);
      graphics.drawImage(GameCanvas.imgExit, 240, 320, 40);
   }

   static void drawTutorialPrompt(Graphics graphics) {
      clearScreen();
      if (GameCanvas.isPressed(65536)) {
         GameCanvas.resources[18].setPalette(1);
      } else {
         GameCanvas.resources[18].setPalette(0);
      }

      GameCanvas.resources[18].draw(graphics, 15, 120, 150, 0, 3);
      drawSoftKeys(graphics, 6);
   }

   /**
    * Each bit of mask turns on one corner button. Bit 2 is the left button, bits 8 and 4 are two
    * right-button images, and bits 16 and 32 are the yes and no images. For example, 10 shows the
    * left button and the bit-8 right button. While the matching key bit is pressed, each button
    * switches to its pressed frame, one frame higher. The clip is reset first so that earlier
    * clipping cannot hide the buttons.
    */
   private static void drawSoftKeys(Graphics graphics, int mask) {
      resetClip();
      GameCanvas.softKeyMask = mask;
      if ((mask & 2) != 0) {
         if (GameCanvas.isPressed(65536)) {
            // Anchor 36 is left and bottom, and 40 is right and bottom. The y of 318 lifts the
            // buttons 2 pixels off the bottom edge.
            GameCanvas.resources[17].draw(graphics, 9, 2, 318, 0, 36);
         } else {
            GameCanvas.resources[17].draw(graphics, 8, 2, 318, 0, 36);
         }
      }

      if ((mask & 8) != 0) {
         if (GameCanvas.isPressed(131072)) {
            GameCanvas.resources[17].draw(graphics, 11, 238, 318, 0, 40);
         } else {
            GameCanvas.resources[17].draw(graphics, 10, 238, 318, 0, 40);
         }
      }

      if ((mask & 4) != 0) {
         if (GameCanvas.isPressed(131072)) {
            GameCanvas.resources[17].draw(graphics, 7, 238, 318, 0, 40);
         } else {
            GameCanvas.resources[17].draw(graphics, 6, 238, 318, 0, 40);
         }
      }

      if ((mask & 16) != 0) {
         graphics.drawImage(GameCanvas.imgYes, 0, 320, 36);
      }

      if ((mask & 32) != 0) {
         graphics.drawImage(GameCanvas.imgNo, 240, 320, 40);
      }

   }

   /**
    * The mode frame is anchored top-centre at y 80. The two items are 38 pixels apart, and the
    * current playMode is highlighted. Over state 9 only the bit-2 button is shown.
    */
   static void drawModeSelect(Graphics graphics) {
      clearScreen();
      int y = 100;
      if (drawDialogFrame(graphics, 120, 80, 200, 120, false, true, 17)) {
         for(int i = 0; i < 2; ++i) {
            if (GameCanvas.playMode == i) {
               GameCanvas.resources[18].setPalette(1);
            } else {
               GameCanvas.resources[18].setPalette(0);
            }

            GameCanvas.resources[18].draw(graphics, modeItems[i], 120, y, 0, 17);
            y += 38;
         }
      }

      if (GameCanvas.peekPreviousState() != 9) {
         drawSoftKeys(graphics, 10);
      } else {
         drawSoftKeys(graphics, 2);
      }

   }

   /**
    * Paints the play field from back to front. Order: scene, score, sprite layer, side counter,
    * slot and board cards, the two players and attack icons. Then the state-9 banner, cursor and
    * effects. The cards being swapped and the dragged card come last so they stay on top. In auto
    * mode, the element matching ScriptGuide.guideType blinks, hidden on ticks whose value modulo
    * 10 is 8 or 9.
    */
   static void drawGameField(Graphics graphics) {
      int labelWidth;
      int i;
      // the scene shakes while the opponent is hit
      if (GameCanvas.opponent.state == 1 && GameCanvas.opponent.delay <= 0) {
         shakeX = Util.randomInt(-2, 2);
         shakeY = Util.randomInt(-2, 2);
         graphics.drawImage(GameCanvas.imgScene, shakeX, shakeY, 0);
      } else {
         graphics.drawImage(GameCanvas.imgScene, 0, 0, 0);
      }

      // The score is cut from the imgNums strip in 18-pixel cells. Digit d sits at d * 18 in the
      // strip, so the image is drawn at cell x minus d * 18 and clipped to the cell.
      if (GameCanvas.playMode == 1) {
         graphics.drawImage(GameCanvas.imgScore, 5, 15, 6);
         int value = GameCanvas.totalScore;
         int digitsWidth = 0;

         int rest;
         for(rest = value; rest != 0; rest /= 10) {
            digitsWidth += 18;
         }

         rest = value;
         if (value == 0) {
            digitsWidth += 18;
         }

         int digitX;
         int digit;
         if (value == 0) {
            graphics.setClip(60, 4, digitsWidth, 23);
            graphics.drawImage(GameCanvas.imgNums, 60, 4, 0);
         } else {
            // each digit is clipped out of the digit strip image
            for(digitX = digitsWidth + 60; rest != 0; rest /= 10) {
               digit = rest % 10;
               digitX -= 18;
               graphics.setClip(digitX, 4, 18, 23);
               graphics.drawImage(GameCanvas.imgNums, digitX - digit * 18, 4, 0);
            }
         }
      }

      if (!GameCanvas.autoMode || ScriptGuide.guideType != 2 || GameCanvas.tick % 10 < 8) {
         GameCanvas.spriteLayers[1].draw(0, 0, 180, 230, false, false);
      }

      // The side counter is drawn just right of label frame 30, with 3 pixels of spacing.
      labelWidth = GameCanvas.numAnim.getFrameWidth(30) + 3;
      GameCanvas.numAnim.draw(graphics, 30, 198, 230, 0, 6);
      // Drawing counts this timer down by one each frame. While it is positive, the counter uses
      // the digit frames that start at 10 instead of 0.
      if (GameCanvas.bonusTimer > 0) {
         --GameCanvas.bonusTimer;
         drawNumber(graphics, GameCanvas.sideCount, 10, labelWidth + 198, 230, 6);
      } else {
         drawNumber(graphics, GameCanvas.sideCount, 0, labelWidth + 198, 230, 6);
      }

      for(i = 0; i < 5; ++i) {
         if (GameCanvas.slotCards[i] != null && !GameCanvas.slotCards[i].pickedUp && (!GameCanvas.autoMode || ScriptGuide.guideType != 0 || GameCanvas.tick % 10 < 8)) {
            GameCanvas.slotCards[i].draw(graphics);
         }
      }

      for(i = 0; i < GameCanvas.boardCards.length; ++i) {
         // Only cards with no target are drawn here. Swap cards that have a target are drawn
         // later, above everything else.
         if (GameCanvas.boardCards[i] != null && GameCanvas.boardCards[i].targetX == -1 && GameCanvas.boardCards[i].targetY == -1 && (!GameCanvas.autoMode || ScriptGuide.guideType != 1 || GameCanvas.tick % 10 < 8)) {
            GameCanvas.boardCards[i].draw(graphics);
         }
      }

      GameCanvas.player.draw(graphics);
      GameCanvas.opponent.draw(graphics);

      for(i = 0; i < GameCanvas.attackLevel; ++i) {
         if (!GameCanvas.autoMode || ScriptGuide.guideType != 6 || GameCanvas.tick % 10 < 8) {
            // The icon frame follows the level. For example, attack level 3 uses frame 14.
            GameCanvas.resources[17].draw(graphics, 12 + GameCanvas.attackLevel - 1, 20, 287, 0, 3);
         }
      }

      if (GameCanvas.state == 9) {
         GameCanvas.resources[18].getFrameWidth(19);
         int height = GameCanvas.resources[18].getFrameHeight(19);
         GameCanvas.resources[18].setPalette(0);
         if (!GameCanvas.autoMode) {
            GameCanvas.resources[18].draw(graphics, 19, 0, 320 - height, 0, 0);
         }
      }

      // The cursor is hidden while a card is being dragged, but it is still advanced every frame.
      if (GameCanvas.dragCard == null) {
         GameCanvas.cursorEffect.frames.draw(0, GameCanvas.cursorEffect.value, GameCanvas.cursorX, GameCanvas.cursorY, false, false);
      }

      GameCanvas.cursorEffect.advance();

      for(i = 0; i < GameCanvas.effectQueue.size(); ++i) {
         FrameAnimator effect;
         // Effects whose frame set is null are skipped but stay in the queue.
         if ((effect = (FrameAnimator)GameCanvas.effectQueue.elementAt(i)).frames.frameSet != null) {
            effect.frames.draw(0, effect.value, effect.x, effect.y, effect.flipped, false);
         }
      }

      if (GameCanvas.swapCardA != null && GameCanvas.swapCardA.targetX != -1 && GameCanvas.swapCardA.targetY != -1) {
         GameCanvas.swapCardA.draw(graphics);
      }

      if (GameCanvas.swapCardB != null && GameCanvas.swapCardB.targetX != -1 && GameCanvas.swapCardB.targetY != -1) {
         GameCanvas.swapCardB.draw(graphics);
      }

      if (GameCanvas.dragCard != null) {
         // The covered card is drawn before the dragged card so the dragged one stays on top.
         if (GameCanvas.dragCard.coveredCard != null) {
            GameCanvas.dragCard.coveredCard.draw(graphics);
         }

         GameCanvas.dragCard.draw(graphics);
      }

   }

   static void drawGameOver(Graphics graphics) {
      drawGameField(graphics);
      GameCanvas.resources[18].setPalette(0);
      // The player is checked first, so frame 22 wins if both sides are in state 2.
      if (GameCanvas.player.state == 2) {
         GameCanvas.resources[18].draw(graphics, 22, 120, 160, 0, 3);
      } else if (GameCanvas.opponent.state == 2) {
         GameCanvas.resources[18].draw(graphics, 23, 120, 160, 0, 3);
      }

   }

   /**
    * Lays out and draws markup text wrapped to maxWidth, fitting maxHeight / lineHeight lines, and
    * returns the start of the next page or -1 at the end. A new layout runs when the text
    * reference changes or start is non-zero. It records each line's offsets and widths in the
    * cache. Otherwise the cached lines are redrawn from the one at scrollPos. A maxWidth of 0
    * turns width wrapping off. On an exception the error is logged and wrapLength is returned.
    */
   private static int drawWrappedText(Graphics graphics, String text, int start, int x, int y, int align, int maxWidth, int maxHeight, int color, boolean outlined, int outlineColor) {
      try {
         textColor = color;
         shadowColor = outlineColor;
         if (lastText != text || start != 0) {
            // lay the text out again and remember each line's start offset and width
            lastText = text;
            lineOffsets = "" + start;
            lineWidths = "";
            wrapLength = start;
            lineCount = 0;
            int length = text.length();
            // For example, a maxHeight of three line heights gives three lines per page.
            int linesLeft = maxHeight / GameCanvas.lineHeight;

            lines:
            while(linesLeft > 0) {
               int lineWidth = 0;

               while(true) {
                  int code;
                  char ch;
                  while(wrapLength < length) {
                     // A markup code uses two characters and adds no width. Only '|L' ends the
                     // line; every other code keeps filling the same line.
                     if ((ch = text.charAt(wrapLength)) == '|' && (code = getMarkupCode(text, wrapLength)) != -999) {
                        wrapLength += 2;
                        if (code != 4) {
                           continue;
                        }
                        break;
                     }

                     // A backslash is stepped over so the character after it is measured and drawn
                     // literally.
                     if (ch == '\\' && ++wrapLength < length - 1) {
                        ch = text.charAt(wrapLength);
                     }

                     // The character that overflows is not consumed, so it becomes the first
                     // character of the next line.
                     if ((lineWidth += GameCanvas.charWidth(ch)) >= maxWidth && maxWidth != 0) {
                        break;
                     }

                     ++wrapLength;
                  }

                  if (wrapLength > length) {
                     wrapLength = length;
                  }

                  // Bit 8 right-aligns the line at x and bit 1 centres it on x. Otherwise x is the
                  // left edge. For example, a 100-pixel line centred on 120 starts at 70.
                  int lineX = x;
                  if ((align & 8) != 0) {
                     lineX = x - lineWidth;
                  } else if ((align & 1) != 0) {
                     lineX = x - (lineWidth >> 1);
                  }

                  // Lines outside the screen rows are still measured and cached, just not drawn.
                  if (y >= 0 && y <= 320) {
                     wrapText = text.substring(start, wrapLength);
                     if (wrapText.endsWith("|L")) {
                        wrapText.substring(0, wrapText.length() - 2);
                     }

                     drawMarkupText(graphics, wrapText, 0, wrapText.length(), lineX, y, GameCanvas.currentFont, color, outlined, outlineColor);
                  }

                  y += GameCanvas.lineHeight;
                  lineOffsets = lineOffsets + "," + wrapLength;
                  lineWidths = lineWidths + lineWidth + ",";
                  ++lineCount;
                  start = wrapLength;
                  --linesLeft;
                  // Reaching the end of the text returns -1. Otherwise the loop ends only this
                  // line and continues while lines remain, and a full page returns the offset
                  // where it stopped.
                  if (wrapLength == length) {
                     wrapLength = -1;
                     break lines;
                  }
                  break;
               }
            }

            return wrapLength;
         }

         // same text again: draw from the cached line layout, starting at the scrolled line
         int line = 0;
         if (scrollPos != 0) {
            line = scrollPos / GameCanvas.lineHeight;
            y += line * GameCanvas.lineHeight;
         }

         int offsetPos = 0;
         int widthPos = 0;

         // Each skipped line means stepping past one comma in both cache strings.
         for(int i = 0; i < line; ++i) {
            offsetPos = lineOffsets.indexOf(",", offsetPos) + 1;
            widthPos = lineWidths.indexOf(",", widthPos) + 1;
         }

         while(line < lineCount) {
            // A line's start and end are consecutive entries of lineOffsets, and its width is the
            // matching entry of lineWidths.
            int comma = lineOffsets.indexOf(",", offsetPos + 1);
            int lineWidth = Integer.parseInt(lineWidths.substring(widthPos, lineWidths.indexOf(",", widthPos + 1)));
            widthPos = lineWidths.indexOf(",", widthPos + 1) + 1;
            int lineStart = Integer.parseInt(lineOffsets.substring(offsetPos, comma));
            offsetPos = lineOffsets.indexOf(",", offsetPos) + 1;
            int nextComma;
            if ((nextComma = lineOffsets.indexOf(",", offsetPos)) == -1) {
               nextComma = lineOffsets.length();
            }

            int lineEnd = Integer.parseInt(lineOffsets.substring(offsetPos, nextComma));
            wrapText = text.substring(lineStart, lineEnd);
            if (wrapText.endsWith("|L")) {
               wrapText = text.substring(lineStart, lineEnd - 2);
            }

            int lineX = x;
            if ((align & 8) != 0) {
               lineX = x - lineWidth;
            } else if ((align & 1) != 0) {
               lineX = x - (lineWidth >> 1);
            }

            if (y >= 0 && y <= 320) {
               drawMarkupText(graphics, wrapText, 0, wrapText.length(), lineX, y, GameCanvas.currentFont, color, outlined, outlineColor);
            }

            y += GameCanvas.lineHeight;
            // A line ending at the text's end returns -1, the same end signal as the layout path.
            if (lineEnd == text.length()) {
               return -1;
            }

            // Drawing stops once y passes the bottom of the screen.
            if (y > 320) {
               break;
            }

            ++line;
         }
      } catch (Exception e) {
         DebugTrace.logException(e);
      }

      return wrapLength;
   }

   // code of the markup after a '|' (-1 reset, 0..3 colours, 4 line break), -999 if escaped or unknown
   private static int getMarkupCode(String text, int index) {
      char code = text.charAt(index);
      if (index > 0) {
         if (index == 1 && text.charAt(index - 1) == '\\') {
            return -999;
         }

         if (index > 1 && text.charAt(index - 2) != '\\' && text.charAt(index - 1) == '\\') {
            return -999;
         }
      }

      if (index < text.length() - 1) {
         code = text.charAt(index + 1);
      }

      switch(code) {
      case '/':
         return -1;
      case 'B':
         return 2;
      case 'G':
         return 1;
      case 'L':
         return 4;
      case 'R':
         return 0;
      case 'Y':
         return 3;
      default:
         return -999;
      }
   }

   /**
    * Draws one line in the current textColor and shadowColor. Text without '|' is drawn in a
    * single call. Otherwise characters are drawn one by one, and markup codes change colours that
    * last until '|/' restores the call's colours. The outline is four copies of the text, each
    * offset one pixel up, down, left or right.
    */
   private static void drawMarkupText(Graphics graphics, String text, int start, int end, int x, int y, Font font, int color, boolean outlined, int outlineColor) {
      graphics.setFont(font);
      if (text.indexOf("|") == -1) {
         String plain = text.substring(0, end);
         if (outlined) {
            graphics.setColor(shadowColor);
            graphics.drawString(plain, x + 1, y, 0);
            graphics.drawString(plain, x, y + 1, 0);
            graphics.drawString(plain, x - 1, y, 0);
            graphics.drawString(plain, x, y - 1, 0);
         }

         graphics.setColor(textColor);
         graphics.drawString(plain, x, y, 0);
      } else {
         for(int i = 0; i < end; ++i) {
            try {
               char ch;
               int code;
               // Code 4, the line break, changes no colour and is just skipped along with its
               // letter.
               if ((ch = text.charAt(i)) == '|' && (code = getMarkupCode(text, i)) != -999) {
                  ++i;
                  if (code == 0) {
                     textColor = 16736752;
                     shadowColor = 6160406;
                  } else if (code == 1) {
                     textColor = 7271034;
                     shadowColor = 872769;
                  } else if (code == 2) {
                     shadowColor = 4049619;
                     textColor = 255;
                  } else if (code == 3) {
                     textColor = 16776192;
                     shadowColor = 6964738;
                  }

                  if (code == -1) {
                     textColor = color;
                     shadowColor = outlineColor;
                  }
               } else {
                  if (ch == '\\' && ++i < end) {
                     ch = text.charAt(i);
                  }

                  if (outlined) {
                     graphics.setColor(shadowColor);
                     graphics.drawChar(ch, x + 1, y, 0);
                     graphics.drawChar(ch, x, y + 1, 0);
                     graphics.drawChar(ch, x - 1, y, 0);
                     graphics.drawChar(ch, x, y - 1, 0);
                  }

                  graphics.setColor(textColor);
                  graphics.drawChar(ch, x, y, 0);
                  x += GameCanvas.charWidth(ch);
               }
            } catch (Exception e) {
               DebugTrace.logException(e);
            }
         }

      }
   }

   // fills a rectangle with one ARGB colour, alpha included
   private static void fillOverlay(int argb, int x, int y, int width, int height) {
      // Allocates a fresh width by height array on each call. drawRGB with alpha processing blends
      // the colour over what is already drawn, and the buffer is released afterwards.
      pixelBuffer = new int[height * width];
      int size = height * width;

      for(int i = 0; i < size; ++i) {
         pixelBuffer[i] = argb;
      }

      GameCanvas.graphicsCtx.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
      pixelBuffer = null;
   }

   /**
    * A full-width box at the bottom of the screen grows in, then pages the message on each press
    * of the key bit. After the last page, a paused game runs the ScriptGuide queue. It also
    * unpauses, clears pendingText and zeroes growStep so the next box grows again.
    */
   public static void drawMessageBox(Graphics graphics, String message) {
      if (drawDialogFrame(graphics, 0, messageBoxY, 240, messageBoxHeight, true, true, 0)) {
         resetClip();
         int next = drawWrappedText(graphics, message, textCursor, 20, messageBoxY + 8, 4, 202, messageTextHeight, 4049619, true, 18558);
         if (GameCanvas.isPressed(1048592)) {
            textCursor = next;
            if (next == -1) {
               if (GameCanvas.paused) {
                  ScriptGuide.processQueue();
               }

               growStep = 0;
               GameCanvas.paused = false;
               GameCanvas.pendingText = null;
               textCursor = 0;
            }
         }
      }

   }

   // draws a frame that grows each call; true once it has reached full size
   private static boolean drawDialogFrame(Graphics graphics, int x, int y, int width, int height, boolean growWidth, boolean growHeight, int anchor) {
      graphics.setClip(0, 0, 240, 320);
      int currentWidth = growStep * 30;
      int currentHeight = growStep * 10;
      if (currentWidth > width) {
         currentWidth = width;
      }

      if (currentHeight > height) {
         currentHeight = height;
      }

      if (!growWidth) {
         currentWidth = width;
      }

      if (!growHeight) {
         currentHeight = height;
      }

      int left = x + (width >> 1) - (currentWidth >> 1);
      int top = y + (height >> 1) - (currentHeight >> 1);
      // The step is counted before the zero-size check, so the first call at step 0 draws nothing
      // but still advances.
      if (currentWidth < width || currentHeight < height) {
         ++growStep;
      }

      if (currentWidth <= 0) {
         return false;
      } else if (currentHeight <= 0) {
         return false;
      } else {
         if ((anchor & 1) != 0) {
            left = x - (currentWidth >> 1);
         } else if ((anchor & 8) != 0) {
            left = x - currentWidth;
         }

         if ((anchor & 2) != 0) {
            top = y - (currentHeight >> 1);
         } else if ((anchor & 32) != 0) {
            top = y - currentHeight;
         }

         // A translucent fill, then two white rounded outlines 3 pixels apart.
         fillOverlay(1426063360, left, top, currentWidth, currentHeight);
         graphics.setColor(16777215);
         graphics.drawRoundRect(left, top, currentWidth - 1, currentHeight - 1, 10, 10);
         graphics.drawRoundRect(left + 3, top + 3, currentWidth - 7, currentHeight - 7, 10, 10);
         if (currentWidth >= width && currentHeight >= height) {
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Shows five maps centred on the current level, using the odd map image for the selected one
    * and even images for the rest. While scrollOffset is non-zero, all five are drawn with the
    * even images, 30 pixels further left and 50 pixels apart. A locked level is shaded and shows a
    * lock. Below the maps come the mirrored player image, the level name and the level markers.
    */
   static void drawLevelSelect(Graphics graphics) {
      clearScreen();
      int x = firstMapX + scrollOffset;
      if (smallMapWidth != bigMapWidth) {
         if (scrollOffset != 0) {
            x -= 30;
            mapGap = 50;
         } else {
            mapGap = 20;
         }
      }

      for(int i = 0; i < 5; ++i) {
         if (i == 2 && scrollOffset == 0) {
            graphics.drawImage(GameCanvas.imgSmallMaps[(GameCanvas.level << 1) + 1], 120, mapTop + (smallMapHeight >> 1), 3);
            // The big map's width is skipped so the maps after it leave room for it.
            x += bigMapWidth + mapGap;
            // Bit number level of unlockedLevels marks the level as playable.
            if ((GameCanvas.unlockedLevels & 1 << GameCanvas.level) == 0) {
               // The shade covers a 240 by 136 box sharing the map's centre, which is y 91 when
               // mapTop is 40.
               fillOverlay(-2004318072, 240 - bigMapWidth >> 1, mapTop - (bigMapHeight - smallMapHeight >> 1), bigMapWidth, bigMapHeight);
               graphics.drawImage(GameCanvas.imgSceneLock, 120, mapTop + (smallMapHeight >> 1), 3);
            }
         } else {
            // Neighbours wrap around the five levels. For example, level 0 shows maps 3, 4, then
            // level 0 itself in the centre, then 1 and 2.
            int map = (GameCanvas.level + i + 3) % 5;
            graphics.drawImage(GameCanvas.imgSmallMaps[map << 1], x, mapTop + (smallMapHeight >> 1), 3);
            x += smallMapWidth + mapGap;
         }
      }

      GameCanvas.resources[17].draw(graphics, 19, 5 + sideOffset, 190, 0, 0);
      GameCanvas.resources[17].draw(graphics, 19, 235 - sideOffset, 190, 2, 24);
      // drawRegion with transform 2 draws the player image mirrored, anchored bottom-centre at y
      // 240.
      graphics.drawRegion(GameCanvas.imgPlayerSmall[GameCanvas.level], 0, 0, GameCanvas.imgPlayerSmall[GameCanvas.level].getWidth(), GameCanvas.imgPlayerSmall[GameCanvas.level].getHeight(), 2, 120, 240, 33);
      drawWrappedText(graphics, GameCanvas.stringTable[110 + GameCanvas.level], 0, 120, 242, 17, 100, GameCanvas.lineHeight, 16776192, true, 6964738);
      int markerX = 15;
      graphics.drawImage(GameCanvas.imgDifficulty, 15, 272, 6);
      markerX += 55;

      for(int i = 0; i < 5; ++i) {
         graphics.drawImage(GameCanvas.imgLevel0, markerX, 272, 6);
         // The first level + 1 markers are filled. For example, level 2 fills three of the five.
         if (i < GameCanvas.level + 1) {
            graphics.drawImage(GameCanvas.imgLevel, markerX, 272, 6);
         }

         markerX += GameCanvas.imgLevel.getWidth() + 2;
      }

      drawSoftKeys(graphics, 10);
   }

   /**
    * Mode 3 shows frame 20, highlighted while the key bit is pressed. Every other mode shows two
    * rectangles and a message, which is empty unless mode is 1.
    */
   static void drawLoadScreen(Graphics graphics, int mode) {
      clearScreen();
      if (mode == 3) {
         GameCanvas.resources[18].setPalette(0);
         if (GameCanvas.isPressed(65536)) {
            GameCanvas.resources[18].setPalette(1);
         }

         GameCanvas.resources[18].draw(graphics, 20, 120, 160, 0, 3);
         drawSoftKeys(graphics, 6);
      } else {
         String message = "";
         if (mode == 1) {
            message = "数据保存中...";
         }

         graphics.drawRect(60, 140, 120, 40);
         graphics.drawRect(0, 0, 124, 44);
         drawWrappedText(graphics, message, 0, 120, 320 - GameCanvas.lineHeight >> 1, 17, 120, 40, 16777215, true, 16712708);
      }

   }

   /**
    * Fills the whole screen black through GameCanvas.graphicsCtx rather than a caller's Graphics.
    */
   private static void clearScreen() {
      Graphics screen = GameCanvas.graphicsCtx;
      screen.setColor(0);
      screen.fillRect(0, 0, 240, 320);
   }

   private static void resetClip() {
      GameCanvas.graphicsCtx.setClip(0, 0, 240, 320);
   }
}
