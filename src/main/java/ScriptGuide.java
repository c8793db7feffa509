/*
 * Runs a tutorial as a queue of text scripts, each made of '|'-separated key=value parts such as
 * Active= and script=. processQueue checks the Active condition of the script at the head of the
 * queue against board cards, key presses and enemy cooldown. When the condition holds, it moves
 * that script into activeScript. executeScript then carries out the script= action. One-shot
 * actions call processQueue at once, while multi-step actions return without advancing so that a
 * later call can continue them. Static fields carry placement progress and enemy cooldown between
 * calls, and reset refills the queue from stringTable.
 */
import java.util.Vector;

/**
 * 游戏引导逻辑（教程剧本系统）
 *
 * 管理引导剧本的流程，包括：
 * - 剧本队列的激活条件判断（processQueue）
 * - 剧本指令的执行（executeScript）
 * - 放球控制（PutBall / AutoPutLineBall / AutoPutCrossBall）
 * - 敌方冷却控制（setEnemyCoolDown）
 */
public final class ScriptGuide implements Tables {

	// ==================== 引导系统状态 ====================

	/** 当前执行中的剧本指令字符串（格式如 "script=xxx" 或 "Active=yyy"） */
	static String activeScript;

	/** 未使用 */
	private static int scriptBase = 0;

	/** 剧本表的末尾索引（含） */
	private static int lastIndex = 95;

	/** 当前待执行的剧本队列（初始化时 = stringTable[0..95]，随进度逐步移除） */
	static Vector scripts = new Vector();

	/** 敌方冷却时间（由剧本 setEnemyCoolDown 指令设置，-1 表示无冷却） */
	static int enemyCoolDown = -1;

	/** 敌方技能类型（由剧本 setEnemyCoolDown 指令设置，-1 表示无） */
	static int enemySkill = -1;

	/** 当前引导类型（-1 表示无引导） */
	static int guideType = -1;

	/** KeyStar 检查时若为 true，则跳过当前剧本 */
	static boolean pending = false;

	/** 为 true 时禁止玩家选球（UnEnableSelectBall 剧本生效中） */
	static boolean selectBallDisabled;

	// ==================== 放球控制状态（静态，跨剧本步骤保持） ====================
	//
	// 这些字段用于 AutoPutLineBall / AutoPutCrossBall 剧本指令，
	// 逻辑控制在 executeScript() 中。

	/** 当前放球操作使用的球类型（-1=未初始化，首次调用时随机） */
	private static int autoBallType = -1;

	/** 当前放球模式（-1=未初始化，0=逐行 leftToRight，1=逐列 upToDown，其他=对角线） */
	private static int autoPutMode = -1;

	/** 当前放球起始索引（-1=未初始化；AutoPutLine 为起始行/列，AutoPutCross 为中心索引） */
	private static int autoStartIndex = -1;

	/** 已放球计数（AutoPutLineBall: 0~4 共5个球；AutoPutCrossBall: 0~4 共5个球） */
	private static int autoPutCount = 0;

	/** 十字形放球坐标偏移数组（-1=左, -5=上, 1=右, 5=下, 0=中心） */
	private static int[] crossOffsets = { -1, -5, 1, 5, 0 };

	// ==================== 公共 API ====================

	/**
	 * 重置引导系统状态（同时重置部分游戏运行时状态）
	 *
	 * 重置内容：
	 * - 游戏状态：dealing/playMode/autoMode/level
	 * - 引导系统：enemyCoolDown/enemySkill/guideType 等
	 * - 剧本队列：重新加载 stringTable 中全部 96 条剧本到 scripts Vector
	 */
	static void reset() {
		// Game flags are reset along with the tutorial state, and clearDialog is the place that
		// turns autoMode off again.
		GameCanvas.dealing = false;
		GameCanvas.playMode = -1;
		GameCanvas.autoMode = true;
		GameCanvas.level = 0;
		enemyCoolDown = -1;
		enemySkill = -1;
		guideType = -1;
		pending = false;
		activeScript = null;
		// Refills the queue in order with stringTable entries 0 to lastIndex inclusive, which is
		// 96 entries when lastIndex is 95. The auto-placement fields and selectBallDisabled are
		// not touched here.
		scripts.removeAllElements();
		for (int i = 0; i <= lastIndex; i++) {
			scripts.addElement(GameCanvas.stringTable[i]);
		}
	}

	/**
	 * 清除对话状态（关闭对话框 / 恢复选球）
	 *
	 * 操作：
	 * - selectBallDisabled = false（恢复选球）
	 * - GameCanvas.autoMode = false
	 * - GameCanvas.paused = false
	 * - GameCanvas.pendingText = null
	 */
	static void clearDialog() {
		// Lifts both a Dialog or CheckRemove pause and an UnEnableSelectBall lock in one call.
		selectBallDisabled = false;
		GameCanvas.autoMode = false;
		GameCanvas.paused = false;
		GameCanvas.pendingText = null;
	}

	/**
	 * [剧本引擎] 处理剧本队列
	 *
	 * 读取 scripts 队列首条，根据其 Active= 条件决定是否激活：
	 * - "Active=NULL"：直接激活
	 * - "Active=SoulBallQueue>1"：棋盘上非 6 类的球数达到要求时激活
	 * - "Active=KeyStar"：按下对应键时激活；带 CheckRemove 时改为显示文本或跳过
	 * - "Active=enemyCoolDown=-1"：冷却结束时激活
	 * - "Active=UnEnableSelectBall" / "Active=EnableSelectBall"：直接激活
	 * - "Active=KeySkill"：按下对应键时激活
	 *
	 * 激活后剧本从队列移除，由 executeScript() 执行
	 */
	public static void processQueue() {
		// Both are cleared on every call, so activeScript stays null when the head condition is
		// unmet, and pending reads true below only if it is set again during this call.
		activeScript = null;
		pending = false;

		if (scripts.size() <= 0) return;

		boolean active = false;
		String script = (String) scripts.elementAt(0);

		int pos = script.indexOf("Active");
		int i1 = pos + "Active=".length();
		// The condition runs from just after Active= up to the next '|'. Every queued script needs
		// a '|' after its Active value, because otherwise indexOf returns -1 and substring throws.
		String condition = script.substring(i1, script.indexOf("|", i1));

		if (condition.equals("NULL")) {
			active = true;
		} else if (condition.equals("SoulBallQueue>1")) {
			int ballCount = 0;
			for (int i = 0; i < GameCanvas.boardCards.length; i++) {
				if (GameCanvas.boardCards[i] != null
						&& GameCanvas.boardCards[i].kind != 6) {
					ballCount++;
				}
			}
			// The condition has already matched the exact text SoulBallQueue>1, so the parsed
			// number is always 1 and a single board card whose kind is not 6 is enough.
			int needed = Integer.parseInt(condition.substring(condition.indexOf(">") + 1));
			active = ballCount >= needed;
		} else if (condition.equals("KeyStar")) {
			if (GameCanvas.isPressed(16384)) {
				// Without CheckRemove, the key press alone activates the script. With it, the
				// script is never activated here and is either dropped or shown as paused text.
				if (script.indexOf("CheckRemove") == -1) {
					active = true;
				} else if (GameCanvas.dragCard == null) {
					GameCanvas.scoreBoard();
					// If pending became true during scoreBoard, the pause is lifted, the script is
					// removed without running, and the next script is checked at once by
					// recursion.
					if (pending) {
						GameCanvas.paused = false;
						GameCanvas.pendingText = null;
						scripts.removeElementAt(0);
						processQueue();
					} else {
						// Otherwise the text after script= is shown and the game paused. The
						// script stays at the head of the queue, so a later call with the key
						// pressed checks it again.
						pos = script.indexOf("script");
						i1 = pos + "script=".length();
						String text = script.substring(i1);
						GameCanvas.paused = true;
						GameCanvas.pendingText = text;
					}
				}
			}
		} else if (condition.equals("enemyCoolDown=-1")) {
			// Only the value -1 counts here, so a cooldown that has reached 0 still blocks this
			// script.
			if (enemyCoolDown == -1) {
				active = true;
			}
		} else if (condition.equals("UnEnableSelectBall")
				|| condition.equals("EnableSelectBall")) {
			active = true;
		} else if (condition.equals("KeySkill")) {
			if (GameCanvas.isPressed(32)) {
				active = true;
			}
		}

		// An unmet condition keeps the script at the head of the queue, where it is rechecked on
		// the next call.
		if (active) {
			activeScript = script;
			scripts.removeElementAt(0);
		}
	}

	/**
	 * [剧本引擎] 执行活动剧本
	 *
	 * 根据 activeScript 的 script= 指令执行对应操作：
	 * - NULL: 直接处理下一条剧本
	 * - clearBallQueue: 清空棋盘及两个槽位
	 * - SetCreateBall: 按 CreateType 发牌
	 * - AutoPutLineBall: 自动放一排球（每次调用放 1 个，共 5 个）
	 * - EnableSelectBall / UnEnableSelectBall: 允许 / 禁止玩家选球
	 * - AutoPutCrossBall: 自动放十字形球（每次调用放 1 个，共 5 个）
	 * - UpdateBallQueue: 无拖动卡时结算棋盘
	 * - guide / closeGuide: 显示 / 隐藏引导标记
	 * - PutBall: 在指定位置放置指定类型的球
	 * - setEnemyCoolDown: 设置敌方冷却和技能，并等待其完成
	 * - AddBombBall: 直接处理下一条剧本
	 * - addHP: 增加生命值（不超过上限）
	 * - guideEnd: 切换游戏状态
	 *
	 * 同时支持 Dialog= 指令（打开对话框显示文本）
	 */
	public static void executeScript() {
		// Sets paused and pendingText only once, guarded by paused, and returns without calling
		// processQueue, so the same script stays active on later calls.
		if (activeScript.indexOf("Dialog") != -1) {
			if (!GameCanvas.paused) {
				GameCanvas.paused = true;
				int pos = activeScript.indexOf("Dialog");
				int begin = pos + "Dialog=".length();
				String text = activeScript.substring(begin);
				GameCanvas.pendingText = text;
			}
			return;
		}

		int pos2 = activeScript.indexOf("script");
		int i1 = pos2 + "script=".length();
		int pos3 = activeScript.indexOf("|", i1);
		if (pos3 == -1) {
			pos3 = activeScript.length();
		}
		// The action name runs from after script= to the next '|', or to the end of the string
		// when no '|' follows.
		String action = activeScript.substring(i1, pos3);

		// Finished actions call processQueue, which replaces activeScript with the next script, or
		// with null if that script's condition is not yet met.
		if (action.equals("NULL")) {
			processQueue();

		} else if (action.equals("clearBallQueue")) {
			GameCanvas.clearBoard();
			GameCanvas.swapCardA = null;
			GameCanvas.swapCardB = null;
			processQueue();

		} else if (action.equals("SetCreateBall")) {
			int pos1 = activeScript.indexOf("CreateType");
			int begin2 = pos1 + "CreateType=".length();
			String idx = activeScript.substring(begin2);
			GameCanvas.dealCards(Integer.parseInt(idx));
			processQueue();

		} else if (action.equals("AutoPutLineBall")) {
			// 每次回调放 1 个球，共放 5 个后完成
			if (autoPutCount < 5) {
				if (autoBallType == -1) {
					autoBallType = Util.randomInt(1, 5);
				}
				if (autoPutMode == -1) {
					autoPutMode = Util.randomInt(0, 2);
				}
				if (autoPutMode == 0) {
					if (autoStartIndex == -1) {
						autoStartIndex = Util.randomInt(0, 4);
					}
					// Fills a row on the 5-wide board, so start row 2 gives cells 10, 11, 12, 13,
					// 14.
					int col = autoStartIndex * 5 + autoPutCount;
					Sprite card = new Sprite(autoBallType);
					card.setPosition(GameCanvas.cellCoords[col][0], GameCanvas.cellCoords[col][1]);
					GameCanvas.boardCards[col] = card;
				} else if (autoPutMode == 1) {
					if (autoStartIndex == -1) {
						autoStartIndex = Util.randomInt(0, 4);
					}
					// Fills a column, so start column 3 gives cells 3, 8, 13, 18, 23.
					int col = autoStartIndex + autoPutCount * 5;
					Sprite card = new Sprite(autoBallType);
					card.setPosition(GameCanvas.cellCoords[col][0], GameCanvas.cellCoords[col][1]);
					GameCanvas.boardCards[col] = card;
				} else {
					if (autoStartIndex == -1) {
						// The diagonal starts only at corner 0 or 4, because a random 1 is turned
						// into 4.
						autoStartIndex = Util.randomInt(0, 1);
						if (autoStartIndex == 1) autoStartIndex = 4;
					}
					// From corner 0 the step is 6, giving 0, 6, 12, 18, 24. From corner 4 the step
					// is 4, giving 4, 8, 12, 16, 20.
					int col = autoStartIndex + autoPutCount * 6;
					if (autoStartIndex == 4) {
						col = autoStartIndex + autoPutCount * 4;
					}
					Sprite card = new Sprite(autoBallType);
					card.setPosition(GameCanvas.cellCoords[col][0], GameCanvas.cellCoords[col][1]);
					GameCanvas.boardCards[col] = card;
				}
				autoPutCount++;
			} else {
				autoPutCount = 0;
				autoStartIndex = -1;
				autoBallType = -1;
				autoPutMode = -1;
				processQueue();
			}

		} else if (action.equals("PutBall")) {
			int pos1 = activeScript.indexOf("point");
			int begin1 = pos1 + "point=".length();
			int end1 = activeScript.indexOf("|", begin1);
			// The point value must be followed by '|', and type must come last because it is read
			// to the end of the string. Any card already at idx is replaced.
			int idx = Integer.parseInt(activeScript.substring(begin1, end1));
			int pos2b = activeScript.indexOf("type");
			int begin2 = pos2b + "type=".length();
			int typ = Integer.parseInt(activeScript.substring(begin2));
			Sprite card = new Sprite(typ);
			card.index = idx;
			card.setPosition(GameCanvas.cellCoords[idx][0], GameCanvas.cellCoords[idx][1]);
			GameCanvas.boardCards[idx] = card;
			processQueue();

		} else if (action.equals("EnableSelectBall")) {
			selectBallDisabled = false;
			processQueue();

		} else if (action.equals("UnEnableSelectBall")) {
			selectBallDisabled = true;
			processQueue();

		} else if (action.equals("AutoPutCrossBall")) {
			// 自动放十字形球，每次回调放 1 个
			if (autoPutCount < 5) {
				if (autoBallType == -1) {
					autoBallType = Util.randomInt(1, 5);
				}
				if (autoStartIndex == -1) {
					// With values from these ranges, the center lies in the inner block, so
					// offsets -1 and 1 never wrap to another row. For example, 7 + 1 * 5 = 12
					// places cells 11, 7, 13, 17, 12.
					autoStartIndex = Util.randomInt(6, 8);
					int paramType = Util.randomInt(0, 2);
					autoStartIndex += paramType * 5;
				}
				int col = autoStartIndex + crossOffsets[autoPutCount];
				// The type cycles from the chosen one, so with autoBallType 3 the five balls get
				// types 4, 5, 1, 2, 3, always within 1 to 5.
				Sprite card = new Sprite((autoBallType + autoPutCount) % 5 + 1);
				card.index = col;
				card.setPosition(GameCanvas.cellCoords[col][0], GameCanvas.cellCoords[col][1]);
				GameCanvas.boardCards[col] = card;
				autoPutCount++;
			} else {
				autoPutCount = 0;
				autoStartIndex = -1;
				autoBallType = -1;
				autoPutMode = -1;
				processQueue();
			}

		} else if (action.equals("UpdateBallQueue")) {
			// While a card is being dragged, nothing happens and the script stays active, so the
			// check repeats on the next call.
			if (GameCanvas.dragCard == null) {
				GameCanvas.scoreBoard();
				processQueue();
			}

		} else if (action.equals("guide")) {
			pos2 = activeScript.indexOf("type");
			i1 = pos2 + "type=".length();
			guideType = Integer.parseInt(activeScript.substring(i1));
			processQueue();

		} else if (action.equals("setEnemyCoolDown")) {
			GameCanvas.lockBoard();
			// A first call finds both values at -1 and takes the setup branch. Later calls wait
			// until enemyCoolDown is 0 or below and the skill's effect is done. Nothing in this
			// method lowers enemyCoolDown.
			if (enemyCoolDown >= 0 || enemySkill != -1) {
				// 冷却计时到达 0 后处理剩余状态
				if (enemyCoolDown <= 0 && enemySkill == Turret.ACTION_SWAP) {
					// For a swap, both swap cards must exist and both must have targetX and
					// targetY back at -1 before the queue moves on.
					if (GameCanvas.swapCardA != null && GameCanvas.swapCardB != null
							&& GameCanvas.swapCardA.targetX == -1 && GameCanvas.swapCardA.targetY == -1
							&& GameCanvas.swapCardB.targetX == -1 && GameCanvas.swapCardB.targetY == -1) {
						enemySkill = -1;
						processQueue();
					}
				} else if (enemyCoolDown <= 0 && enemySkill == Turret.ACTION_STONE) {
					// Stone and heal instead wait for effectQueue to empty.
					if (GameCanvas.effectQueue.size() == 0) {
						enemySkill = -1;
						processQueue();
					}
				} else if (enemyCoolDown <= 0 && enemySkill == Turret.ACTION_HEAL) {
					if (GameCanvas.effectQueue.size() == 0) {
						enemySkill = -1;
						processQueue();
					}
				}
			} else {
				pos2 = activeScript.indexOf("time");
				i1 = pos2 + "time=".length();
				pos3 = activeScript.indexOf("|", i1);
				// The time value must be followed by '|', and skill is read to the end of the
				// string. For a script ending time=5|skill=-1, the cooldown and its maximum become
				// 5, and the queue advances in this same call because skill is -1.
				enemyCoolDown = Integer.parseInt(activeScript.substring(i1, pos3));
				GameCanvas.opponent.cooldown = enemyCoolDown;
				GameCanvas.opponent.maxCooldown = enemyCoolDown;
				pos2 = activeScript.indexOf("skill");
				i1 = pos2 + "skill=".length();
				enemySkill = Integer.parseInt(activeScript.substring(i1));
				if (enemySkill == -1) {
					processQueue();
				}
			}

		} else if (action.equals("closeGuide")) {
			guideType = -1;
			processQueue();

		} else if (action.equals("AddBombBall")) {
			processQueue();

		} else if (action.equals("addHP")) {
			pos2 = activeScript.indexOf("hp");
			i1 = pos2 + "hp=".length();
			pos3 = activeScript.indexOf("|", i1);
			if (pos3 == -1) {
				pos3 = activeScript.length();
			}
			int hp = Integer.parseInt(activeScript.substring(i1, pos3));
			// Health is added and then clamped: health 90, maxHealth 100 and hp=20 give 110, which
			// is stored as 100.
			GameCanvas.opponent.health += hp;
			if (GameCanvas.opponent.health >= GameCanvas.opponent.maxHealth) {
				GameCanvas.opponent.health = GameCanvas.opponent.maxHealth;
			}
			processQueue();

		} else if (action.equals("guideEnd")) {
			// The queue still advances after the state switch, so scripts placed after guideEnd
			// can activate.
			GameCanvas.gotoState(8);
			processQueue();
		}
	}
}
