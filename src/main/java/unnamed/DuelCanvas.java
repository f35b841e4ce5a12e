/*
 * Runs a one-on-one duel between the player's general (Combat.attacker, named on the left) and the
 * enemy's (Combat.defender, on the right), then hands the result back to the AttackScene. Painting
 * drives the fight. paint routes to paintBattle or paintOutcome. Each animation method draws one
 * frame, sleeps 20 ms, advances animFrame and calls repaint, so successive paints move the state
 * kept in the byte fields forward. keyPressed moves the command cursor, starts an action and
 * dismisses messages. It also copies resultState into drawMode, so the next paint reports the
 * outcome and switches to nextScreen.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import evsaria.Evsaria;

public final class DuelCanvas extends FullCanvas
{
  public Evsaria        game;
  public FieldBattleCanvas nextScreen;
  public AttackScene  controller;
  public Hero         allyGeneral;
  public Combat       combat;
  /**
   * 0 keeps the duel on screen. 1, 2 and 3 are copied from resultState by keyPressed and make
   * paint report that outcome and leave for nextScreen.
   */
  public byte         drawMode;
  /**
   * 1 is the walk out, 2 the strike, 3 the walk back, as dispatched by paintAttackStage. It
   * returns to 1 when a side's walk back ends.
   */
  public byte         attackStage;
  /**
   * Frame counter shared by every walk and strike animation. Each stage resets it to 0 when it
   * finishes, so the next stage starts from its own first frame.
   */
  public byte         animFrame;
  /**
   * Selected command, 0 to 5. 0 to 2 choose the strike (charge, ranged, melee), 3 rolls a capture,
   * 4 rolls a retreat and 5 concedes without a roll, as paintBattle dispatches them.
   */
  public byte         cursor;
  /**
   * The enemy's command in the same 0 to 5 scheme. chooseTactic fills it at the moment the
   * player's turn ends.
   */
  public byte         enemyStep;
  public boolean      inCommandMenu;
  /**
   * 0 while the player's command runs, nonzero while the enemy's runs. paintBattle reads cursor or
   * enemyStep according to it.
   */
  public byte         phaseStep;
  public boolean      allyLost;
  /**
   * 0 means the fight goes on. 1 is a death, 2 a capture or surrender and 3 a retreat:
   * paintOutcome shows it, and the next key press copies it into drawMode. 100 holds a failed-roll
   * message on screen until any key clears it back to 0.
   */
  public byte         resultState;
  /**
   * Index into the three death frames. Once it reaches 3 the last frame is held and no more
   * repaints are requested.
   */
  public byte         frame;
  public byte         deathSide;
  /**
   * Makes FIRE on command 3 show the recruiting message only once. paintOutcome clears it as it
   * moves on to the capture roll.
   */
  public boolean      recruitDone;
  public String       message;

  /**
   * Starts in the command menu with command 0 selected and attackStage 1, so the first strike
   * begins with the walk out. Combat.setUp and Assets.loadImages run here, before any paint reads
   * Combat's generals or the images.
   */
  public DuelCanvas(Evsaria game, FieldBattleCanvas resultScreen, AttackScene scene, Hero allyGeneral, Hero enemyGeneral)
  {
    this.combat = new Combat();
    this.inCommandMenu = true;
    this.drawMode = 0; 
    this.attackStage = 1;
    this.animFrame = 0;
    this.cursor = 0;
    this.enemyStep = 0;
    this.phaseStep = 0;
    this.resultState = 0;
    this.frame = 0;
    this.deathSide = 0;
    this.recruitDone = false;
    this.message = "请选择执行命令";
    this.game = game;
    this.nextScreen = resultScreen;
    this.controller = scene;
    this.allyGeneral = allyGeneral;
    Combat.setUp();
    Assets.loadImages();
  }
  /**
   * Cases 1 to 3 leave this screen: they write controller.outcome or call applyResult, make
   * nextScreen current and resume the controller. Any other drawMode draws nothing.
   */
  public final void paint(Graphics g)
  {
    switch (this.drawMode)
    {
      case 0:
        // A resultState above 0 means an outcome or message is pending, so the outcome view
        // replaces the fight view.
        if (this.resultState > 0) {
          paintOutcome(g);
        } else {
          paintBattle(g);
        }
        break;
      // Outcome 1, a death. outcome is 2 when allyLost is true, otherwise 1.
      case 1: 
        if (this.allyLost) {
          this.controller.outcome = 2;
        } else {
          this.controller.outcome = 1;
        }
        Display.getDisplay(this.game).setCurrent(this.nextScreen);
        this.controller.resume();
        break;
      // Outcome 2, a capture or surrender. outcome is 4 when allyLost is true, otherwise 3.
      case 2: 
        if (this.allyLost) {
          this.controller.outcome = 4;
        } else {
          this.controller.outcome = 3;
        }
        Display.getDisplay(this.game).setCurrent(this.nextScreen);
        this.controller.resume();
        break;
      // Outcome 3, a retreat. applyResult gets the negation of allyLost.
      case 3: 
        if (this.allyLost) {
          this.controller.applyResult(false);
        } else {
          this.controller.applyResult(true);
        }
        Display.getDisplay(this.game).setCurrent(this.nextScreen);
        this.controller.resume();
        break;
    }
  }
  /**
   * Keys act in three tiers. With resultState 100, any key only clears the message. With another
   * pending outcome, any key commits it by copying resultState into drawMode. Otherwise game
   * actions drive the menu. repaint runs in every case.
   */
  public final void keyPressed(int keyCode)
  {
    switch (this.resultState)
    {
      case 100: 
        this.resultState = 0;
        break;
      default: 
        if (this.resultState > 0) {
          this.drawMode = this.resultState;
          break;
        }
        switch (getGameAction(keyCode))
        {
          // LEFT and RIGHT step the cursor through six commands, 0 to 5, laid out in two rows of
          // three.
          case LEFT: 
            if (this.inCommandMenu && this.cursor > 0) {
              this.cursor -= 1;
            }
            break;
          case RIGHT: 
            if (this.inCommandMenu && this.cursor < 5) {
              this.cursor += 1;
            }
            break;
          // With cursor 5 and allyGeneral.loyalty 100, FIRE does nothing.
          case FIRE: 
            if ((this.cursor == 5) && 
              (this.allyGeneral.loyalty == 100)) {
              return;
            }
            // FIRE on command 3 first shows the recruiting message through resultState 2.
            // paintOutcome then clears the flag and leaves the menu with cursor 3, so the
            // following paint performs the capture roll. Any other command leaves the menu at once
            // and paintBattle runs it.
            if ((!this.recruitDone) && (this.inCommandMenu) && (this.cursor == 3))
            {
              this.resultState = 2;
              this.recruitDone = true;
              this.message = "加入我军,一定不会埋没你的才能";
            }
            else
            {
              this.inCommandMenu = false;
            }
            break;
        }
        break;
    }
    repaint();
  }
  /**
   * Draws the end state for resultState on top of the header. Only the death case animates: three
   * frames of 20 ms each, chained through repaint.
   */
  public final void paintOutcome(Graphics g)
  {
    paintHud(g);
    if (this.resultState == 1)
    {
      if (!this.allyLost)
      {
        // allyLost false means the defender died. It is drawn from deathIcons[0] and
        // rightDeathFrames.
        this.message = (Combat.defender.name + "战亡了.");
        if (this.frame < 3)
        {
          // With deathSide 0 the pair sits at x 0 and 46, where an enemy strike leaves the
          // figures. With deathSide 1 it sits at x 30 and 72, where a player strike leaves them.
          g.drawImage(Assets.deathIcons[0], 0 + 30 * this.deathSide, 70, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightDeathFrames[this.frame], 46 + 26 * this.deathSide, 80, Graphics.TOP | Graphics.LEFT);
          this.frame = ((byte)(this.frame + 1));
          try
          {
            Thread.sleep(20L);
          }
          catch (Exception e) {}
          repaint();
        }
        else
        {
          g.drawImage(Assets.deathIcons[0], 0 + 30 * this.deathSide, 70, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightDeathFrames[2], 46 + 26 * this.deathSide, 80, Graphics.TOP | Graphics.LEFT);
        }
      }
      else
      {
        this.message = (Combat.attacker.name + "战亡了.");
        if (this.frame < 3)
        {
          g.drawImage(Assets.leftDeathFrames[this.frame], 0 + 30 * this.deathSide, 80, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.deathIcons[1], 46 + 26 * this.deathSide, 70, Graphics.TOP | Graphics.LEFT);
          this.frame = ((byte)(this.frame + 1));
          try
          {
            Thread.sleep(20L);
          }
          catch (Exception e) {}
          repaint();
        }
        else
        {
          g.drawImage(Assets.leftDeathFrames[2], 0 + 30 * this.deathSide, 80, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.deathIcons[1], 46 + 26 * this.deathSide, 70, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
    else if (this.resultState == 2)
    {
      // The recruit pre-step draws both generals, then drops back into the fight with command 3
      // pending and the menu closed, so the capture roll comes next.
      if (this.recruitDone)
      {
        g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
        this.recruitDone = false;
        this.resultState = 0;
        this.cursor = 3;
        this.inCommandMenu = false;
        return;
      }
      // The side the outcome goes against is drawn from retreatIcons: the enemy's slot at x 72
      // when allyLost is false, the player's slot at x 0 otherwise.
      if (!this.allyLost)
      {
        g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.retreatIcons[1], 72, 60, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(Assets.retreatIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
      }
    }
    else if (this.resultState == 3)
    {
      // After a retreat both slots show the icon of the side that stayed: leftIcons when the enemy
      // fled, rightIcons when the player withdrew.
      if (!this.allyLost)
      {
        g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.leftIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
        g.drawImage(Assets.rightIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
      }
    }
    else {
      // resultState 100 keeps the standing pose behind the failure message.
      g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
    }
  }
  /**
   * Three views: the command menu, the player's chosen action while phaseStep is 0, and the
   * enemy's action otherwise. Capture and retreat rolls resolve within a single paint and set
   * resultState. Strikes run through paintAttackStage over many paints.
   */
  public final void paintBattle(Graphics g)
  {
    int row = 0;
    int col = 0;
    paintHud(g);
    if (this.inCommandMenu)
    {
      g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
      g.drawImage(Assets.footerBar, 0, 106, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.controller.resultBackdrop, 0, 106, Graphics.TOP | Graphics.LEFT);
      // The six commands sit in a grid of three columns and two rows. Cursor 4 gives col 1 and row
      // 1, so the marker goes to (72, 135).
      col = this.cursor % 3;
      row = this.cursor / 3;
      g.drawImage(Assets.cursor, 42 + 30 * col, 117 + 18 * row, Graphics.TOP | Graphics.LEFT);
    }
    else if (this.phaseStep == 0) {
      switch (this.cursor)
      {
      case 0: 
      case 1: 
      case 2: 
        this.message = "攻击敌方中...";
        // cursor 0 to 2 doubles as the strike kind passed to paintAttackStage.
        paintAttackStage(g, this.attackStage, this.cursor, false);
        break;
      case 3: 
        // A successful capture by the player sets allyLost false. The flag means which side
        // the outcome favours, not who acted.
        if (this.combat.rollCapture(Combat.attacker, Combat.defender))
        {
          this.resultState = 2;
          this.allyLost = false;
          this.message = "劝降成功!";
          repaint();
        }
        else
        {
          // A failed capture still hands the turn over. phaseStep advances and the enemy's command
          // is chosen now, and it runs once a key clears the message.
          this.resultState = 100;
          this.message = "劝降失败!";
          this.phaseStep = ((byte)(this.phaseStep + 1));
          this.enemyStep = this.combat.chooseTactic(Combat.defender, Combat.attacker);
          repaint();
        }
        break;
      case 4: 
        // A retreat roll passes the turn the same way, win or lose. On success, the retreat
        // outcome is what the next key press commits.
        if (this.combat.rollSuccess(Combat.attacker, Combat.defender))
        {
          this.resultState = 3;
          this.allyLost = true;
          this.message = "我方武将成功撤退了!";
        }
        else
        {
          this.resultState = 100;
          this.message = "撤退失败了...";
        }
        this.phaseStep = ((byte)(this.phaseStep + 1));
        this.enemyStep = this.combat.chooseTactic(Combat.defender, Combat.attacker);
        repaint();
        break;
      case 5: 
        // Conceding needs no roll. It reports a capture or surrender outcome against the player.
        this.resultState = 2;
        this.allyLost = true;
        this.message = "我方投降!";
        repaint();
        break;
      }
    } else {
      // The enemy's turn mirrors the player's, with the roles swapped in each roll. A failed
      // capture, and any retreat roll that does not end the duel, returns straight to the command
      // menu with cursor 0.
      switch (this.enemyStep)
      {
      case 0: 
      case 1: 
      case 2: 
        this.message = "敌方武将攻击中....";
        paintAttackStage(g, this.attackStage, this.enemyStep, true);
        break;
      case 3: 
        if (this.combat.rollCapture(Combat.defender, Combat.attacker))
        {
          this.resultState = 2;
          this.allyLost = true;
          this.message = "劝降成功!";
          repaint();
        }
        else
        {
          this.resultState = 100;
          this.message = "劝降失败!";
          this.cursor = 0;
          this.inCommandMenu = true;
          this.phaseStep = 0;
          repaint();
        }
        break;
      case 4: 
        if (this.combat.rollSuccess(Combat.defender, Combat.attacker))
        {
          this.resultState = 3;
          this.allyLost = false;
          this.message = "敌方武将逃跑了!";
        }
        else
        {
          this.resultState = 100;
          this.message = "敌方逃跑失败!";
        }
        this.cursor = 0;
        this.inCommandMenu = true;
        this.phaseStep = 0;
        repaint();
        break;
      case 5: 
        this.resultState = 2;
        this.allyLost = false;
        this.message = "敌方武将投降了!";
        repaint();
        break;
      }
    }
  }
  /**
   * Header with names and strengths. Each bar has 100 ticks, lit up to stamina. Tick x is
   * i*2/3 in integer math, so i 99 gives 66 and a bar spans about 66 px.
   */
  public final void paintHud(Graphics g)
  {
    g.drawImage(Assets.battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
    // 16777215 is 0xFFFFFF, white. It is used for the text and for unlit ticks.
    g.setColor(16777215);
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    g.drawString(Combat.attacker.name, 6, 3, Graphics.TOP | Graphics.LEFT);
    g.drawString(String.valueOf(Combat.attacker.stamina), 43, 4, Graphics.TOP | Graphics.LEFT);
    g.drawString(Combat.defender.name, 100, 3, Graphics.TOP | Graphics.LEFT);
    g.drawString(String.valueOf(Combat.defender.stamina), 75, 4, Graphics.TOP | Graphics.LEFT);
    g.drawString(this.message, 64, 144, Graphics.TOP | Graphics.HCENTER);
    g.setColor(16275794);
    for (byte i = 0; i < 100; i = (byte)(i + 1))
    {
      if (i < Combat.attacker.stamina) {
        g.setColor(16275794);
      } else {
        g.setColor(16777215);
      }
      g.drawLine(8 + i * 2 / 3, 23, 0 + i * 2 / 3, 28);
    }
    for (byte i = 0; i < 100; i = (byte)(i + 1))
    {
      if (i < Combat.defender.stamina) {
        g.setColor(16275794);
      } else {
        g.setColor(16777215);
      }
      // The enemy's bar mirrors the player's and grows leftward from x 128. Tick 99 lands at 128 -
      // 66 = 62.
      g.drawLine(128 - i * 2 / 3, 23, 128 - i * 2 / 3, 28);
    }
  }
  /**
   * attackStage picks the stage of one attack. Stage 1 moves the attacker out, stage 2 runs the
   * strike chosen by step, stage 3 moves it back. Each stage increments attackStage when its
   * animation ends.
   */
  public final void paintAttackStage(Graphics g, int stage, byte step, boolean enemy)
  {
    if (stage == 1)
    {
      // The player walks out rightward and back leftward, and the enemy does the reverse, because
      // they start on opposite sides.
      if (enemy) {
        paintWalkLeft(g, enemy);
      } else {
        paintWalkRight(g, enemy);
      }
      return;
    }
    if (stage == 2)
    {
      // step 0 is a charge, 1 a ranged shot and 2 a melee blow.
      switch (step)
      {
      case 0: 
        paintCharge(g, enemy);
        break;
      case 1: 
        paintRanged(g, enemy);
        break;
      case 2: 
        paintMelee(g, enemy);
        break;
      }
      return;
    }
    if (stage == 3) {
      if (enemy) {
        paintWalkRight(g, enemy);
      } else {
        paintWalkLeft(g, enemy);
      }
    }
  }
  public final void paintMelee(Graphics g, boolean enemy)
  {
    // Eleven-frame blow, then one damage roll. Frames play from 5 to 10 and then from 0 to 4:
    // animFrame 0 shows frame 5, and animFrame 6 shows frame 0.
    try
    {
      if (enemy)
      {
        if (this.animFrame < 11)
        {
          int attackFrame;
          if (this.animFrame < 6) {
            attackFrame = this.animFrame + 5;
          } else {
            attackFrame = this.animFrame - 6;
          }
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.leftFrames[attackFrame], 46, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          byte damage;
          // The sign of rollMeleeDamage decides who loses strength. Positive hurts the attacker,
          // otherwise the defender's strength changes by adding the value. A strength below 1 is
          // clamped to 0 and starts the death outcome.
          if ((damage = this.combat.rollMeleeDamage(Combat.defender, Combat.defenderOffense, Combat.attackerGuard)) > 0)
          {
            // Example: attacker strength 4 and damage 5 give -1, which is below 1, so strength is
            // set to 0 and the death outcome starts. Strength 6 would drop to 1, and the fight
            // would go on to the walk back.
            if (Combat.attacker.stamina - damage < 1)
            {
              Combat.attacker.stamina = 0;
              beginDefeat(Combat.attacker, true, 0);
            }
            else
            {
              g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
              g.drawImage(Assets.rightIcons[0], 46, 60, Graphics.TOP | Graphics.LEFT);
              
              Combat.attacker.stamina -= damage;
              // Only a surviving target moves on to stage 3. A death leaves attackStage at 2, and
              // resultState 1 takes over the next paint instead.
              this.attackStage = (byte)(this.attackStage + 1);
              this.animFrame = 0;
            }
          }
          else
          {
            if (Combat.defender.stamina + damage < 1)
            {
              Combat.defender.stamina = 0;
              beginDefeat(Combat.defender, false, 0);
            }
            else
            {
              g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
              g.drawImage(Assets.rightIcons[0], 46, 60, Graphics.TOP | Graphics.LEFT);
              
              Combat.defender.stamina += damage;
              this.attackStage = (byte)(this.attackStage + 1);
              this.animFrame = 0;
            }
          }
        }
      }
      else if (this.animFrame < 11)
      {
        int attackFrame;
        if (this.animFrame < 6) {
          attackFrame = this.animFrame + 5;
        } else {
          attackFrame = this.animFrame - 6;
        }
        g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.rightFrames[attackFrame], 32, 60, Graphics.TOP | Graphics.LEFT);
        Thread.sleep(20L);
        this.animFrame = ((byte)(this.animFrame + 1));
      }
      else
      {
        byte damage;
        // For the player's blow the test is reversed. A negative roll is added to the player's own
        // strength (-3 turns 20 into 17), and zero or more is taken from the enemy.
        if ((damage = this.combat.rollMeleeDamage(Combat.attacker, Combat.attackerOffense, Combat.defenderGuard)) < 0)
        {
          if (Combat.attacker.stamina + damage < 1)
          {
            Combat.attacker.stamina = 0;
            beginDefeat(Combat.attacker, true, 1);
          }
          else
          {
            g.drawImage(Assets.leftIcons[0], 30, 60, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
            
            Combat.attacker.stamina += damage;
            this.attackStage = (byte)(this.attackStage + 1);
            this.animFrame = 0;
          }
        }
        else
        {
          if (Combat.defender.stamina - damage < 1)
          {
            Combat.defender.stamina = 0;
            beginDefeat(Combat.defender, false, 1);
          }
          else
          {
            g.drawImage(Assets.leftIcons[0], 30, 60, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
            
            Combat.defender.stamina -= damage;
            this.attackStage = (byte)(this.attackStage + 1);
            this.animFrame = 0;
          }
        }
      }
    }
    catch (Exception e) {}
    // repaint runs even when the sleep is interrupted, which keeps the chain of frames going.
    repaint();
  }
  /**
   * Ranged strike: 5 frames, then rollRangedDamage is subtracted from the target, with the same clamp to
   * 0 and death check.
   */
  public final void paintRanged(Graphics g, boolean enemy)
  {
    try
    {
      if (enemy)
      {
        // The enemy shows leftFrames 0 to 4 and the player shows rightFrames 0 to 4, one per
        // paint.
        if (this.animFrame < 5)
        {
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.leftFrames[this.animFrame], 46, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          byte damage = this.combat.rollRangedDamage(Combat.defender, Combat.defenderOffense, Combat.attackerGuard);
          if (Combat.attacker.stamina - damage < 1)
          {
            Combat.attacker.stamina = 0;
            beginDefeat(Combat.attacker, true, 0);
          }
          else
          {
            g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Assets.rightIcons[0], 46, 60, Graphics.TOP | Graphics.LEFT);
            
            Combat.attacker.stamina -= damage;
            this.attackStage = (byte)(this.attackStage + 1);
            this.animFrame = 0;
          }
        }
      }
      else if (this.animFrame < 5) {
        g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.rightFrames[this.animFrame], 32, 60, Graphics.TOP | Graphics.LEFT);
        Thread.sleep(20L);
        this.animFrame = ((byte)(this.animFrame + 1));
      } else {
        byte damage = this.combat.rollRangedDamage(Combat.attacker, Combat.attackerOffense, Combat.defenderGuard);
        if (Combat.defender.stamina - damage < 1)
        {
          Combat.defender.stamina = 0;
          beginDefeat(Combat.defender, false, 1);
        }
        else
        {
          g.drawImage(Assets.leftIcons[0], 30, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          
          Combat.defender.stamina -= damage;
          this.attackStage = (byte)(this.attackStage + 1);
          this.animFrame = 0;
        }
      }
    }
    catch (Exception e) {}
    repaint();
  }
  public final void paintCharge(Graphics g, boolean enemy)
  {
    // Three-frame charge using frames 2 to 4, then chargeDamage is taken from the target with the
    // same clamp at 0. Even frames are pushed 6 px, so the enemy figure draws at x 45, 39, 45 and
    // the player's at 30, 36, 30.
    try
    {
      if (enemy)
      {
        if (this.animFrame < 3)
        {
          byte attackFrame = (byte)(this.animFrame + 2);
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.leftFrames[attackFrame], 45 - attackFrame % 2 * 6, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          byte casualties = this.combat.chargeDamage(Combat.defender, Combat.defenderOffense, Combat.attackerGuard);
          if (Combat.attacker.stamina - casualties < 1)
          {
            Combat.attacker.stamina = 0;
            beginDefeat(Combat.attacker, true, 0);
          }
          else
          {
            g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
            g.drawImage(Assets.rightIcons[0], 46, 60, Graphics.TOP | Graphics.LEFT);
            
            Combat.attacker.stamina -= casualties;
            this.attackStage = (byte)(this.attackStage + 1);
            this.animFrame = 0;
          }
        }
      }
      else if (this.animFrame < 3)
      {
        byte attackFrame = (byte)(this.animFrame + 2);
        g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.rightFrames[attackFrame], 30 + attackFrame % 2 * 6, 60, Graphics.TOP | Graphics.LEFT);
        Thread.sleep(20L);
        this.animFrame = ((byte)(this.animFrame + 1));
      }
      else
      {
        byte casualties = this.combat.chargeDamage(Combat.attacker, Combat.attackerOffense, Combat.defenderGuard);
        if (Combat.defender.stamina - casualties < 1)
        {
          Combat.defender.stamina = 0;
          beginDefeat(Combat.defender, false, 1);
        }
        else
        {
          g.drawImage(Assets.leftIcons[0], 30, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          
          Combat.defender.stamina -= casualties;
          this.attackStage = (byte)(this.attackStage + 1);
          this.animFrame = 0;
        }
      }
    }
    catch (Exception e) {}
    repaint();
  }
  /**
   * Rightward walk: 19 frames of 4 px each, alternating icons 0 and 1. The enemy's retreat ends the
   * round: attackStage is set to 1, phaseStep to 0, and the menu reopens.
   */
  public final void paintWalkRight(Graphics g, boolean enemy)
  {
    try
    {
      int frameX;
      if (enemy)
      {
        // The enemy walks back from x 41 and reaches 41 + 18*4 = 113 on its last drawn frame.
        frameX = 41 + this.animFrame * 4;
        if (this.animFrame < 19)
        {
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.leftIcons[(this.animFrame % 2)], frameX, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          this.attackStage = 1;
          this.animFrame = 0;
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          this.phaseStep = 0;
          this.cursor = 0;
          this.inCommandMenu = true;
          this.message = "请选择执行命令";
        }
        repaint();
      }
      else
      {
        // The player steps from x 0 to 72 at animFrame 18, then rests at x 44 for the strike.
        frameX = 0 + this.animFrame * 4;
        if (this.animFrame < 19)
        {
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.leftIcons[(this.animFrame % 2)], frameX, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.leftIcons[0], 44, 60, Graphics.TOP | Graphics.LEFT);
          this.attackStage = (byte)(this.attackStage + 1);
          this.animFrame = 0;
        }
        repaint();
      }
    }
    catch (Exception e) {}
  }
  /**
   * Leftward walk. The player's side ends after 20 frames by moving to the enemy phase and choosing
   * the enemy's tactic for enemyStep.
   */
  public final void paintWalkLeft(Graphics g, boolean enemy)
  {
    try
    {
      int frameX;
      if (enemy)
      {
        // The enemy advances from x 72 to 72 - 16*4 = 8 over 17 frames, then strikes from x 46.
        frameX = 72 - this.animFrame * 4;
        if (this.animFrame < 17)
        {
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[(this.animFrame % 2)], frameX, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          this.attackStage = (byte)(this.attackStage + 1);
          this.animFrame = 0;
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[0], 46, 60, Graphics.TOP | Graphics.LEFT);
        }
        repaint();
      }
      else
      {
        // The player walks back from x 35, reaching 35 - 19*4 = -41 on the last frame.
        frameX = 35 - this.animFrame * 4;
        if (this.animFrame < 20)
        {
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[(this.animFrame % 2)], frameX, 60, Graphics.TOP | Graphics.LEFT);
          Thread.sleep(20L);
          this.animFrame = ((byte)(this.animFrame + 1));
        }
        else
        {
          this.attackStage = 1;
          this.animFrame = 0;
          g.drawImage(Assets.leftIcons[0], 0, 60, Graphics.TOP | Graphics.LEFT);
          g.drawImage(Assets.rightIcons[0], 72, 60, Graphics.TOP | Graphics.LEFT);
          // A completed player strike hands the turn over here: phaseStep becomes nonzero and
          // enemyStep gets the enemy's command.
          this.phaseStep = ((byte)(this.phaseStep + 1));
          this.enemyStep = this.combat.chooseTactic(Combat.defender, Combat.attacker);
        }
        repaint();
      }
    }
    catch (Exception e) {}
  }
  /**
   * The hero argument is unused. deathSide is the x shift used by the death animation.
   */
  public final void beginDefeat(Hero hero, boolean isAlly, int deathSide)
  {
    // resultState 1 makes the next paint run the death animation in paintOutcome, and allyLost
    // picks which figure falls.
    this.resultState = 1;
    this.allyLost = isAlly;
    this.deathSide = ((byte)deathSide);
  }
}
