/*
 * Runs a shop screen where a hero picks one of four items in each of four columns of an ItemTable,
 * confirms, and pays from the city's gold or from gameState.playerGold. bind must run before
 * painting or buying, since drawShop reads itemTable and confirmPurchase reads hero and city. The
 * mode fixed at construction decides how each outcome is reported. Normally it goes to
 * host.onChoice: 0 for a purchase, 1 for cancel, 2 for too little money, 3 for too low a stat. In
 * standalone mode gameState.nextState is set to 11, 10, 12 or 13, followed by returnFromVillage.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class WeaponShopCanvas extends FullCanvas {
    public GameController host;
    public City city = null;
    /**
     * While set, UP and DOWN are ignored, and LEFT or RIGHT flip confirmChoice between 0 (OK) and
     * 1 (Cancel).
     */
    public boolean confirming = false;
    public byte confirmChoice = 0;
    public Hero hero;
    /**
     * row 0..3 picks an item inside the column; column 0..3 picks weapons, armors, horses or
     * treasures in getItemAt.
     */
    public byte row = 0;
    public byte column = 0;
    public ItemTable itemTable;
    /**
     * Cleared just before a purchase is attempted, after which every key returns at once; this
     * class does not set it back to true.
     */
    public boolean active = true;
    public boolean standalone = false;
    public BaseAction gameState;

    public WeaponShopCanvas(GameController host) {
        this.host = host;
    }

    /**
     * Standalone mode sends every outcome through gameState.nextState and returnFromVillage instead of
     * host.onChoice.
     */
    public WeaponShopCanvas(BaseAction state) {
        this.gameState = state;
        standalone = true;
    }

    public final void paint(Graphics g) {
        drawShop(g);
    }

    @Override
    public final void keyPressed(int key) {
        if (!active)
            return;
        switch (getGameAction(key)) {
            case UP:
                if (!confirming) {
                    moveUp();
                }
                break;
            case LEFT:
                // Changing column puts row back to 0 so it points at the first item of the new
                // column.
                if (!confirming && column > 0) {
                    --column;
                    row = 0;
                } else if (confirming) {
                    // XOR with 1 turns 0 into 1 and 1 into 0.
                    confirmChoice ^= 1;
                }
                break;
            case RIGHT:
                if (!confirming && column < 3) {
                    ++column;
                    row = 0;
                } else if (confirming) {
                    confirmChoice ^= 1;
                }
                break;
            case DOWN:
                if (!confirming) {
                    moveDown();
                }
                break;
            case FIRE:
                if (!active)
                    return;
                if (!confirming) {
                    confirming = true;
                } else {
                    if (confirmChoice == 0) {
                        // Clearing active before confirmPurchase makes any key that arrives while
                        // the outcome is handled return at the top of keyPressed.
                        active = false;
                        confirmPurchase();
                    } else {
                        if (standalone) {
                            gameState.nextState = 10;
                            gameState.returnFromVillage();
                        } else {
                            host.onChoice(1);
                        }
                    }
                }
                break;
            // GAME_A cancels from either state, the same way as choosing Cancel in the prompt.
            case GAME_A:
                if (standalone) {
                    gameState.nextState = 10;
                    gameState.returnFromVillage();
                } else {
                    host.onChoice(1);
                }
                break;
        }
        repaint();
    }

    public final void bind(Hero h, City c) {
        hero = h;
        city = c;

        // Standalone mode loads the table fresh; otherwise it looks up one already held, both
        // keyed by the city's cityId.
        if (standalone) {
            itemTable = Assets.loadItemTable(c.cityId);
        } else {
            itemTable = Assets.findItemTable(c.cityId);
        }
    }

    public final void drawShop(Graphics g) {
        byte j;
        g.drawImage(Assets.shopBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.shopFooter, 0, 42, Graphics.TOP | Graphics.LEFT);
        UiText.drawCommandHeader(g, (byte) 4, (byte) 1);
        UiText.drawFooter(g, "请选择购买的兵器");
        // The column cursor steps 30 pixels per column from x 15.
        g.drawImage(Assets.cursorImage, 15 + 30 * column, 45, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Rows form a 2x2 grid; row 3, for example, gives x 66 and y 90, from 3 % 2 = 1 and 3 / 2
        // = 1.
        g.drawImage(Assets.selectorImage, 0 + 66 * (row % 2), 75 + 15 * (row / 2),
                Graphics.TOP | Graphics.LEFT);
        for (j = 0; j < 4; ++j) {
            if (j == row) {
                g.setColor(0xf85952);
            } else {
                g.setColor(0xffffff);
            }
            byte itemId = getItemAt(column, j);
            ItemInfo info = Assets.getItemInfo(itemId);
            // Name and cost share the grid layout, and the cost sits 41 pixels right of its name.
            g.drawString(info.name, 5 + 66 * (j % 2), 72 + 15 * (j / 2),
                    Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(info.cost), 46 + 66 * (j % 2), 72 + 15
                    * (j / 2), Graphics.TOP | Graphics.LEFT);
        }
        if (confirming) {
            drawConfirm(g);
        }
    }

    /**
     * A col outside 0..3 returns item id 0; idx comes from row or the draw loop, both within 0..3.
     */
    public final byte getItemAt(byte col, byte idx) {
        byte id = 0;
        switch (col) {
            case 0:
                id = itemTable.weapons[idx];
                break;
            case 1:
                id = itemTable.armors[idx];
                break;
            case 2:
                id = itemTable.horses[idx];
                break;
            case 3:
                id = itemTable.treasures[idx];
                break;
        }
        return id;
    }

    public final void drawConfirm(Graphics g) {
        g.drawImage(Assets.selectorImage, 25 + 45 * confirmChoice, 125,
                Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.okButton, 32, 119, Graphics.TOP | Graphics.LEFT);
        g.drawImage(Assets.cancelButton, 77, 119, Graphics.TOP | Graphics.LEFT);
    }

    public final void confirmPurchase() {
        byte itemId = getItemAt(column, row);
        // Ids 15, 22, 23 and 30 need a hero stat above a threshold and, once paid for, set one
        // unlockFlags bit each; for example, item 15 with attack 95 fails the check and reports 13
        // or onChoice(3) without taking any gold.
        if (itemId == 15 || itemId == 23) {
            // The test is strictly greater, so attack 96 passes and 95 does not.
            if (hero.attack > 95) {
                if (payForItem(itemId)) {
                    if (itemId == 15)
                        Assets.unlockFlags |= 0x01;
                    else if (itemId == 23)
                        Assets.unlockFlags |= 0x02;
                    if (standalone) {
                        gameState.nextState = 11;
                        gameState.returnFromVillage();
                    } else {
                        host.onChoice(0);
                    }
                } else {
                    if (standalone) {
                        gameState.nextState = 12;
                        gameState.returnFromVillage();
                    } else {
                        host.onChoice(2);
                    }
                }
            } else {
                if (standalone) {
                    gameState.nextState = 13;
                    gameState.returnFromVillage();
                } else {
                    host.onChoice(3);
                }
            }
        } else if (itemId == 22) {
            // Id 22 has a lower bar of attack above 90 and sets bit 0x04.
            if (hero.attack > 90) {
                if (payForItem(itemId)) {
                    Assets.unlockFlags |= 0x04;
                    if (standalone) {
                        gameState.nextState = 11;
                        gameState.returnFromVillage();
                    } else {
                        host.onChoice(0);
                    }
                } else {
                    if (standalone) {
                        gameState.nextState = 12;
                        gameState.returnFromVillage();
                    } else {
                        host.onChoice(2);
                    }
                }
            } else {
                if (standalone) {
                    gameState.nextState = 13;
                    gameState.returnFromVillage();
                } else {
                    host.onChoice(3);
                }
            }
        } else if (itemId == 30) {
            // Id 30 checks agility instead of attack.
            if (hero.agility > 90) {
                if (payForItem(itemId)) {
                    Assets.unlockFlags |= 0x08;
                    if (standalone) {
                        gameState.nextState = 11;
                        gameState.returnFromVillage();
                    } else {
                        host.onChoice(0);
                    }
                } else {
                    if (standalone) {
                        gameState.nextState = 12;
                        gameState.returnFromVillage();
                    } else {
                        host.onChoice(2);
                    }
                }
            } else {
                if (standalone) {
                    gameState.nextState = 13;
                    gameState.returnFromVillage();
                } else {
                    host.onChoice(3);
                }
            }
        } else {
            // Any other id only needs payment, so the stat outcome 13 or 3 cannot occur here.
            if (payForItem(itemId)) {
                if (standalone) {
                    gameState.nextState = 11;
                    gameState.returnFromVillage();
                } else {
                    host.onChoice(0);
                }
            } else {
                if (standalone) {
                    gameState.nextState = 12;
                    gameState.returnFromVillage();
                } else {
                    host.onChoice(2);
                }
            }
        }
    }

    /**
     * Standalone mode pays from gameState.playerGold, otherwise from the city's gold. Nothing is
     * taken when the balance is below the cost, and equal is enough.
     */
    public final boolean payForItem(byte itemId) {
        // For example, a cost of 120 against a balance of 120 succeeds and leaves 0, while 119
        // returns false with nothing changed.
        ItemInfo info = Assets.getItemInfo(itemId);
        if (standalone) {
            if (gameState.playerGold >= info.cost) {
                gameState.playerGold -= info.cost;
                // A column 3 item goes into treasureId; items from every other column go into
                // itemId.
                if (column == 3) {
                    hero.treasureId = itemId;
                } else {
                    hero.itemId = itemId;
                }
                return true;
            }
        } else if (city.gold >= info.cost) {
            city.gold -= info.cost;
            if (column == 3) {
                hero.treasureId = itemId;
            } else {
                hero.itemId = itemId;
            }
            return true;
        }
        return false;
    }

    public final void moveUp() {
        if (row > 0) {
            --row;
        }
    }

    public final void moveDown() {
        // Row is capped at 3 to match the four entries drawn per column.
        if (row < 3) {
            ++row;
        }
    }
}
