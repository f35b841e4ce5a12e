/*
 * Shows a hero list and lets the player pick one or several heroes, then reports the result to
 * GameController through onGeneralChosen for one hero or onGeneralsChosen for a group, each with a
 * code. setTeams supplies the two cities and setPhase picks the mode. Phases 1 and 3 use
 * multi-pick through toggleSelection; phase 7 lists generals, phases 8 and 18 to 21 a filtered
 * candidate list, and other phases the garrison, all with single pick through handleListAction.
 * Picks live on each Hero's picked flag and are read back when the player confirms on the row
 * after the last hero.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TeamSelectCanvas extends FullCanvas {
   public City ownCity = null;
   public City targetCity = null;
   /**
    * 0 puts the cursor on the OK button and 1 on cancel; LEFT and RIGHT flip it with XOR.
    */
   public byte actionCursor;
   /**
    * Runs from 0 to the shown list's count; the value equal to count is the closing row drawn
    * after the last hero.
    */
   public byte listCursor;
   /**
    * True while the OK and cancel buttons are shown; UP and DOWN are ignored then, and LEFT and
    * RIGHT move actionCursor.
    */
   public boolean selecting;
   /**
    * Set for phases 1 and 3, routing FIRE to the multi-pick toggleSelection instead of
    * handleListAction.
    */
   public boolean assignMode;
   /**
    * Holds at most 10 heroes. toggleSelection fills it from the picked garrison entries, so a
    * garrison larger than 10 would overflow it.
    */
   public Hero[] selected = new Hero[10];
   public byte selectedCount;
   /**
    * Single-pick marker. It is set to 1 when handleListAction marks a hero and cleared when the
    * buttons appear; the closing row acts only while it is above 0.
    */
   public byte pickCount;
   public Hero[] candidates = new Hero[10];
   public byte candidateCount;
   /**
    * The hero last found picked by handleListAction, which is the one reported to the controller.
    */
   public Hero chosen = new Hero();
   /**
    * Set by removeSelectedFromOwn when the governor is among the moved heroes, making commitMove
    * report code 2. Only resetSelection clears it.
    */
   public boolean governorLeft;
   /**
    * Mode set by setPhase; values 1, 3, 7, 8, 18 to 21, 100, 111 and 112 change behaviour here.
    */
   public byte phase;
   /**
    * While true, the list shows the picked group so that one of its heroes can be swapped to index
    * 0 as leader.
    */
   public boolean appointingLeader;
   /**
    * Shows the dialog from drawConfirmDialog; confirmCursor 0 accepts and 1 closes it.
    */
   public boolean confirming;
   public byte confirmCursor;
   public boolean leaderMoved;
   /**
    * Set by buildCandidates; DOWN then bounds the cursor by candidateCount.
    */
   public boolean candidatesBuilt;
   /**
    * Cleared once a result is sent to the controller, so keys are ignored until setPhase sets it
    * again.
    */
   public boolean inputEnabled = true;
   public GameController controller;
   public Image background;
   /**
    * Set for phases 111 and 112 and cleared after a confirmed single pick. In this mode cancel
    * reports code 2, and phase 112 sends null and wakes the game thread.
    */
   public boolean endMode;

   /** Store the controller and load the background image. */
   public TeamSelectCanvas(GameController controller) {
      super();
      this.controller = controller;
      this.background = Assets.loadImage("/lib224.jg");
   }

   public final void paint(Graphics graphics) {
      this.drawSelection(graphics);
      // The dialog is drawn after the list so that it covers it.
      if (this.confirming) {
         this.drawConfirmDialog(graphics);
      }

   }

   public final void keyPressed(int keyCode) {
      // Keys are ignored while a result is pending with the controller.
      if (this.inputEnabled) {
         switch(this.getGameAction(keyCode)) {
         case UP:
            if (!this.selecting && !this.confirming) {
               if (this.listCursor > 0) {
                  --this.listCursor;
               }
            }
            break;
         case LEFT:
         case RIGHT:
            if (this.confirming) {
               this.confirmCursor = (byte)(this.confirmCursor ^ 1);
            } else {
               if (this.selecting) {
                  this.actionCursor = (byte)(this.actionCursor ^ 1);
               }

            }
            break;
         case DOWN:
            byte lastIndex;
            if (this.appointingLeader) {
               // The limit is the count of the list in use, so the cursor can reach the closing
               // row one past the last hero.
               lastIndex = this.selectedCount;
            } else if (this.candidatesBuilt) {
               lastIndex = this.candidateCount;
            } else if (this.phase == 7) {
               lastIndex = this.ownCity.generalCount;
            } else {
               lastIndex = this.ownCity.garrisonCount;
            }

            if (!this.selecting && !this.confirming && this.listCursor < lastIndex) {
               ++this.listCursor;
            }
            break;
         case FIRE:
            this.selectCurrent();
            break;
         case GAME_A:
            // GAME_A makes the same calls as choosing cancel in handleListAction; phase 100 offers
            // no cancel.
            if (this.phase == 100) {
               return;
            }

            if (this.endMode) {
               if (this.phase == 112) {
                  this.controller.onGeneralChosen((Hero)null, (byte)2);
                  this.controller.thread.wake();
               } else {
                  this.controller.onGeneralChosen(this.chosen, (byte)2);
               }
            } else {
               this.controller.onGeneralChosen(this.chosen, (byte)1);
            }
            break;
         case 3:
         case 4:
         case 7:
         default:
            break;
         }

         // Every key that passes the input check repaints, even one that changes nothing.
         this.repaint();
      }
   }

   /** Reset team selection UI state. */
   public final void resetSelection() {
      this.actionCursor = 0;
      this.listCursor = 0;
      this.selecting = false;
      this.governorLeft = false;
      this.leaderMoved = false;
      this.selectedCount = 0;
      // Only this method zeroes candidateCount, and buildCandidates appends from it, so this
      // should run before a new candidate phase.
      this.candidateCount = 0;
      this.appointingLeader = false;
      this.candidatesBuilt = false;
   }

   /** Select current list item based on phase. */
   public final void selectCurrent() {
      if (this.assignMode) {
         this.toggleSelection();
      } else {
         // Chooses the list for handleListAction: generals in phase 7, candidates in phases 8 and
         // 18 to 21, and otherwise the picked group while a leader is being named, or else the
         // garrison.
         if (this.phase == 7) {
            this.handleListAction(this.ownCity.generals, this.ownCity.generalCount);
         } else {
            if (this.phase != 8 && this.phase != 18 && this.phase != 19 && this.phase != 20 && this.phase != 21) {
               if (this.appointingLeader) {
                  this.handleListAction(this.selected, this.selectedCount);
               } else {
                  this.handleListAction(this.ownCity.garrison, this.ownCity.garrisonCount);
               }

            } else {
               this.handleListAction(this.candidates, this.candidateCount);
            }
         }
      }
   }

   /** Set UI phase and update input mode. */
   public final void setPhase(byte newPhase) {
      this.phase = newPhase;
      // Phases not listed leave assignMode and endMode as they were; endMode is set only here.
      switch(this.phase) {
      case 1:
      case 3:
         this.assignMode = true;
         break;
      case 5:
      case 6:
      case 7:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 16:
      case 100:
         this.assignMode = false;
         break;
      case 8:
      case 18:
      case 19:
      case 20:
      case 21:
         // Candidate phases build the filtered list at once, so setTeams must already have set
         // both cities.
         this.buildCandidates();
         this.assignMode = false;
         break;
      case 111:
      case 112:
         this.endMode = true;
         this.assignMode = false;
      }

      this.inputEnabled = true;
   }

   /** Set source and target cities for selection. */
   public final void setTeams(City own, City target) {
      this.ownCity = own;
      this.targetCity = target;
   }

   /** Render confirm dialog UI. */
   public final void drawConfirmDialog(Graphics graphics) {
      graphics.drawImage(Assets.dialogImage, 66, 50, Graphics.TOP | Graphics.HCENTER);
      graphics.setColor(16777215);
      graphics.drawString("是否放弃此城市？", 66, 70, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(Assets.okButton, 35, 100, Graphics.TOP | Graphics.HCENTER);
      graphics.drawImage(Assets.cancelButton, 80, 100, Graphics.TOP | Graphics.HCENTER);
      // confirmCursor 0 draws the cursor at x 20 beside OK at 35, and 1 draws it at x 65 beside
      // cancel at 80.
      graphics.drawImage(Assets.cursorImage, 20 + 45 * this.confirmCursor, 104, Graphics.TOP | Graphics.HCENTER);
   }

   /** Render the current selection list. */
   public final void drawSelection(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.drawImage(this.background, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (this.appointingLeader) {
         this.drawOfficerList(graphics, this.selectedCount, this.selected);
         // Text rows start at y 22 and step 12, and the cursor sits 4 pixels lower on the row
         // listCursor names; row 2, for example, puts the cursor at y 50.
         graphics.drawImage(Assets.cursorImage, 0, 26 + 12 * this.listCursor, Graphics.TOP | Graphics.LEFT);
         UiText.drawFooter(graphics, "请任命主将");
      } else if (this.phase == 7) {
         this.drawOfficerList(graphics, this.ownCity.generalCount, this.ownCity.generals);
         graphics.drawImage(Assets.cursorImage, 0, 26 + 12 * this.listCursor, Graphics.TOP | Graphics.LEFT);
         UiText.drawFooter(graphics, "请选择武将");
      } else if (this.phase != 8 && this.phase != 18 && this.phase != 19 && this.phase != 20 && this.phase != 21) {
         this.drawOfficerList(graphics, this.ownCity.garrisonCount, this.ownCity.garrison);
         graphics.drawImage(Assets.cursorImage, 0, 26 + 12 * this.listCursor, Graphics.TOP | Graphics.LEFT);
         if (this.phase == 100) {
            UiText.drawFooter(graphics, "请任命新太守");
         } else {
            UiText.drawFooter(graphics, "请选择武将");
         }
      } else {
         this.drawOfficerList(graphics, this.candidateCount, this.candidates);
         graphics.drawImage(Assets.cursorImage, 0, 26 + 12 * this.listCursor, Graphics.TOP | Graphics.LEFT);
         UiText.drawFooter(graphics, "请选择武将");
      }

      if (this.selecting) {
         this.drawConfirmButtons(graphics);
      }

   }

   /** Render confirm/cancel buttons for selection. */
   public final void drawConfirmButtons(Graphics graphics) {
      // actionCursor 0 draws the cursor at x 25, before OK at 32; 1 moves it 45 pixels to x 70,
      // before cancel at 77.
      graphics.drawImage(Assets.cursorImage, 25 + 45 * this.actionCursor, 125, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(Assets.okButton, 32, 119, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(Assets.cancelButton, 77, 119, Graphics.TOP | Graphics.LEFT);
   }

   /** Render a list of officers and highlight selection. */
   public final void drawOfficerList(Graphics graphics, byte count, Hero[] heroes) {
      byte row;
      for(row = 0; row < count; ++row) {
         // Picked heroes use a highlight colour and the rest white (16777215).
         if (heroes[row].picked) {
            graphics.setColor(13857888);
         } else {
            graphics.setColor(16777215);
         }

         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.drawString(heroes[row].name, 5, 22 + 12 * row, Graphics.TOP | Graphics.LEFT);
         // Name is left-aligned at x 5; stamina, attack, intelligence and agility are centred 18
         // pixels apart from x 47.
         graphics.drawString(String.valueOf(heroes[row].stamina), 47, 22 + 12 * row, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(String.valueOf(heroes[row].attack), 65, 22 + 12 * row, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(String.valueOf(heroes[row].intelligence), 83, 22 + 12 * row, Graphics.TOP | Graphics.HCENTER);
         graphics.drawString(String.valueOf(heroes[row].agility), 101, 22 + 12 * row, Graphics.TOP | Graphics.HCENTER);
         // A loyalty above 99 is shown as "--". FormationTask treats a loyalty of 100 as marking
         // a lord.
         if (heroes[row].loyalty > 99) {
            graphics.drawString("--", 120, 22 + 12 * row, Graphics.TOP | Graphics.HCENTER);
         } else {
            graphics.drawString(String.valueOf(heroes[row].loyalty), 120, 22 + 12 * row, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // The closing row sits at row index count and is highlighted when listCursor reaches it.
      // Afterwards the colour is reset to white for later drawing.
      if (this.listCursor == count) {
         graphics.setColor(13857888);
      } else {
         graphics.setColor(16777215);
      }

      graphics.drawString("决定", 5, 22 + 12 * count, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(16777215);
   }

   /** Handle selection toggles and move actions. */
   public final void toggleSelection() {
      byte count;
      // While no buttons are shown, a hero row toggles its picked flag and selectedCount tracks
      // the number of marked heroes.
      if (!this.selecting && this.listCursor < this.ownCity.garrisonCount) {
         if (!this.ownCity.garrison[this.listCursor].picked) {
            this.ownCity.garrison[this.listCursor].picked = true;
            ++this.selectedCount;
         } else {
            this.ownCity.garrison[this.listCursor].picked = false;
            --this.selectedCount;
         }

      } else if (this.selecting) {
         count = 0;
         // selectedCount is rebuilt from the picked flags below, so the toggle count is
         // discarded.
         this.selectedCount = 0;
         // A nonzero actionCursor is cancel, so the controller gets code 1 with selectedCount
         // already 0.
         if (this.actionCursor != 0) {
            this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)1, this.ownCity);
         } else {
            for(byte index = 0; index < this.ownCity.garrisonCount; ++index) {
               if (this.ownCity.garrison[index].picked) {
                  this.selected[count++] = this.ownCity.garrison[index];
               }
            }

            this.selectedCount = count;
            // Phase 1 moves the picked heroes into targetCity, while phase 3 reports them as a
            // group.
            if (this.phase == 1) {
               // With the dialog open, FIRE answers it: confirmCursor 0 moves the whole garrison,
               // and 1 closes both the dialog and the buttons.
               if (this.confirming) {
                  if (this.confirmCursor == 0) {
                     this.moveSelectedToTarget();
                  } else {
                     this.confirming = false;
                     this.selecting = false;
                     this.confirmCursor = 0;
                  }

                  return;
               }

               // The target garrison holds at most 10. Example: 4 picked heroes into a garrison of
               // 7 make 11, so code 3 is sent and input stops.
               if (this.selectedCount + this.targetCity.garrisonCount > 10) {
                  this.inputEnabled = false;
                  this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)3, this.ownCity);
                  return;
               }

               // Picking every hero would leave the city empty, so the dialog opens first, and the
               // next FIRE takes the confirming branch above.
               if (this.selectedCount == this.ownCity.garrisonCount) {
                  this.confirming = true;
                  this.repaint();
                  return;
               }

               this.commitMove();
            } else if (this.phase == 3) {
               // When the hero at index 0 is not picked and more than one is, the player must name
               // a leader first. The picked flags are cleared so that the leader list starts with
               // none marked.
               if (!this.ownCity.garrison[0].picked && this.selectedCount > 1) {
                  this.appointingLeader = true;
                  this.actionCursor = 0;
                  this.listCursor = 0;
                  this.selecting = false;
                  this.assignMode = false;
                  for(byte index = 0; index < this.selectedCount; ++index) {
                     this.selected[index].picked = false;
                  }

                  return;
               }

               this.inputEnabled = false;
               this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)0, this.ownCity);
               return;
            }
         }
      } else {
         // On the closing row with at least one pick, FIRE shows the OK and cancel buttons.
         if (this.listCursor == this.ownCity.garrisonCount && this.selectedCount > 0) {
            this.selecting = true;
         }

      }
   }

   /** Handle list actions and commit selections. */
   public final void handleListAction(Hero[] heroes, byte count) {
      byte found;
      if (!this.selecting) {
         for(byte index = 0; index < count; ++index) {
            // This check sits inside the loop, so with count 0 the loop never runs and FIRE does
            // nothing.
            if (this.listCursor == count && this.pickCount > 0) {
               // Phase 100 reports the picked hero at once instead of showing buttons.
               if (this.phase == 100) {
                  for(found = 0; found < count; ++found) {
                     if (heroes[found].picked) {
                        this.chosen = heroes[found];
                        break;
                     }
                  }

                  this.controller.onGeneralChosen(this.chosen, (byte)0);
                  return;
               }

               this.selecting = true;
               this.pickCount = 0;
               break;
            }

            // Only the row under the cursor stays picked, which makes this a single pick.
            if (index == this.listCursor) {
               heroes[index].picked = true;
               this.pickCount = 1;
            } else {
               heroes[index].picked = false;
            }
         }
      } else {
         // Cancel sends code 1 outside endMode and code 2 inside it; in phase 112 it sends null
         // and wakes the game thread.
         if (this.actionCursor != 0) {
            if (this.endMode) {
               if (this.phase == 112) {
                  this.controller.onGeneralChosen((Hero)null, (byte)2);
                  this.controller.thread.wake();
               } else {
                  this.controller.onGeneralChosen(this.chosen, (byte)2);
               }
            } else {
               this.controller.onGeneralChosen(this.chosen, (byte)1);
            }
         } else {
            for(found = 0; found < count; ++found) {
               if (heroes[found].picked) {
                  this.chosen = heroes[found];
                  break;
               }
            }

            // The swap moves the chosen leader to index 0. Example: group A, B, C with C picked
            // becomes C, B, A.
            if (this.appointingLeader) {
               if (found > 0) {
                  Hero leader = this.selected[0];
                  this.selected[0] = this.selected[found];
                  this.selected[found] = leader;
               }

               this.appointingLeader = false;
               this.inputEnabled = false;
               this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)0, this.ownCity);
            } else {
               this.inputEnabled = false;
               // Phase 112 only wakes the game thread; every other phase reports the chosen hero
               // with code 0.
               if (this.phase == 112) {
                  this.controller.thread.wake();
               } else {
                  this.controller.onGeneralChosen(this.chosen, (byte)0);
               }

               this.endMode = false;
            }
         }
      }
   }

   /** Build candidate list based on current phase. */
   public final void buildCandidates() {
      this.candidatesBuilt = true;
      byte index;
      if (this.phase == 8) {
         for(index = 0; index < this.ownCity.garrisonCount; ++index) {
            // Phase 8 lists heroes other than the city's ruler hero whose loyalty is under 90.
            if (this.ownCity.garrison[index].heroId != this.ownCity.rulerId && this.ownCity.garrison[index].loyalty < 90) {
               this.candidates[this.candidateCount++] = this.ownCity.garrison[index];
            }
         }
      } else if (this.phase == 19) {
         for(index = 0; index < this.ownCity.garrisonCount; ++index) {
            // Phase 19 lists heroes below their maximum stamina.
            if (this.ownCity.garrison[index].stamina < this.ownCity.garrison[index].maxStamina) {
               this.candidates[this.candidateCount++] = this.ownCity.garrison[index];
            }
         }
      } else if (this.phase == 18) {
         for(index = 0; index < this.ownCity.garrisonCount; ++index) {
            // Phase 18 lists heroes whose intelligence is under 80.
            if (this.ownCity.garrison[index].intelligence < 80) {
               this.candidates[this.candidateCount++] = this.ownCity.garrison[index];
            }
         }
      } else if (this.phase == 20 || this.phase == 21) {
         // Phases 20 and 21 list the target city's heroes other than its ruler.
         for(index = 0; index < this.targetCity.garrisonCount; ++index) {
            if (this.targetCity.garrison[index].heroId != this.targetCity.rulerId) {
               this.candidates[this.candidateCount++] = this.targetCity.garrison[index];
            }
         }
      }

   }

   /** Move selected heroes from own city to target city. */
   public final void moveSelectedToTarget() {
      for(byte index = 0; index < this.selectedCount; ++index) {
         this.targetCity.garrison[this.targetCity.garrisonCount] = this.selected[index];
         ++this.targetCity.garrisonCount;
         // Each moved hero's troops shift from ownCity's total to targetCity's.
         this.targetCity.troops += this.selected[index].troops;
         this.ownCity.troops -= this.selected[index].troops;
         // When the ruler hero moves, the target city takes the ruler id and ruler name as its
         // governorId and governorName, and the city is registered again.
         if (this.selected[index].heroId == this.targetCity.rulerId) {
            this.targetCity.governorId = this.targetCity.rulerId;
            this.targetCity.governorName = this.targetCity.rulerName;
            this.leaderMoved = true;
         }
      }

      // The whole garrison moved, so the own city is cleared and removed from the currentLord.
      this.ownCity.rulerId = 0;
      this.ownCity.rulerName = "";
      this.ownCity.governorId = 0;
      this.ownCity.governorName = "";
      this.ownCity.garrisonCount = 0;
      --this.controller.currentLord.cityCount;

      byte slot;
      // The loop finds ownCity, and the write below fills its slot with the lord's last city.
      // Example: cities A, B, C with A removed drop the count to 2, and slot 0 takes C. If ownCity
      // is not found, slot ends at the count and the entry is copied onto itself.
      for(slot = 0; slot < this.controller.currentLord.cityCount && this.controller.currentLord.cities[slot] != this.ownCity; ++slot) {
         ;
      }

      this.controller.currentLord.cities[slot] = this.controller.currentLord.cities[this.controller.currentLord.cityCount];
      if (this.leaderMoved) {
         Assets.rules.promoteLeader(this.targetCity);
      }

      this.confirming = false;
      // The target becomes ownCity, so the controller is given the city the heroes now stand in.
      this.ownCity = this.targetCity;
      this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)0, this.ownCity);
   }

   /** Apply final selection and update garrison data. */
   public final void commitMove() {
      // Removal runs first so that governorLeft is known before the report below.
      this.removeSelectedFromOwn();

      for(byte index = 0; index < this.selectedCount; ++index) {
         this.targetCity.garrison[this.targetCity.garrisonCount] = this.selected[index];
         ++this.targetCity.garrisonCount;
         this.targetCity.troops += this.selected[index].troops;
         this.ownCity.troops -= this.selected[index].troops;
         if (this.selected[index].heroId == this.targetCity.rulerId) {
            this.targetCity.governorId = this.targetCity.rulerId;
            this.targetCity.governorName = this.targetCity.rulerName;
            this.leaderMoved = true;
         }
      }

      // Ends the slot after the last hero with null; a garrison of 10 fills the array and has
      // no such slot.
      if (this.targetCity.garrisonCount < 10) {
         this.targetCity.garrison[this.targetCity.garrisonCount] = null;
      }
      if (this.leaderMoved) {
         Assets.rules.promoteLeader(this.targetCity);
      }

      // Code 2 tells the controller that the governor left ownCity; code 0 is a plain move.
      if (this.governorLeft) {
         this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)2, this.ownCity);
      } else {
         this.controller.onGeneralsChosen(this.selected, this.selectedCount, (byte)0, this.ownCity);
      }

      this.inputEnabled = false;
   }

   /** Remove selected heroes from own city and flag when the governor leaves. */
   public final void removeSelectedFromOwn() {
      byte remaining = 0;
      // The city's garrison array is replaced, not compacted in place. Unpicked heroes keep
      // their order.
      Hero[] kept = new Hero[10];

      // Picked heroes are dropped from the list; apart from that, only the governor's departure is
      // recorded.
      for(byte index = 0; index < this.ownCity.garrisonCount; ++index) {
         if (!this.ownCity.garrison[index].picked) {
            kept[remaining++] = this.ownCity.garrison[index];
         } else if (this.ownCity.garrison[index].heroId == this.ownCity.governorId) {
            this.governorLeft = true;
         }
      }

      this.ownCity.garrisonCount = remaining;
      this.ownCity.garrison = kept;
   }
}
