package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import evsaria.Evsaria;

/**
 * Drives every player command as a small state machine: actionId picks a row of actionTable, step
 * indexes into that row, and dispatchStep runs the screen or operation stored there. Callbacks
 * from the screens move step forward, reset it, or jump it to a fixed value, so the row contents
 * and the step numbers used in those callbacks must change together.
 */
public final class GameController {
	public Evsaria game;
	public GameThread thread;
	public byte actionId;
	public byte step;
	public Lord currentLord;
	public Lord targetLord;
	public City city;
	public City targetCity;
	public Hero[] generals;
	public Hero general;
	public Hero targetGeneral;
	public byte generalCount;
	public byte commandsLeft;
	public short amount;
	public short food;
	public byte slot;
	public byte[][] actionTable;
	public byte battleOutcome= 0;
	public MarchAction battle;
	public boolean busy= false;
	
	/**
	 * Each row is the step sequence for one actionId. An entry of 100 runs executeAction, and the
	 * other values pick a screen in dispatchStep. Row 17 is never filled and stays null, so
	 * beginning action 17 would fail in dispatchStep. Row 24 is allocated with three entries, but
	 * only two are set, so its last entry holds 0.
	 */
	public final void initActionTable() {
		this.actionTable= new byte[25][];
		this.actionTable[0]= new byte[3];
		this.actionTable[0][0]= 2;
		this.actionTable[0][1]= 100;
		this.actionTable[0][2]= 0;
		this.actionTable[1]= new byte[12];
		this.actionTable[1][0]= 2;
		this.actionTable[1][1]= 3;
		this.actionTable[1][2]= 4;
		this.actionTable[1][3]= 1;
		this.actionTable[1][4]= 4;
		this.actionTable[1][5]= 0;
		this.actionTable[1][6]= 4;
		this.actionTable[1][7]= 3;
		this.actionTable[1][8]= 100;
		this.actionTable[1][9]= 1;
		this.actionTable[1][10]= 4;
		this.actionTable[1][11]= 0;
		this.actionTable[2]= new byte[2];
		this.actionTable[2][0]= 5;
		this.actionTable[2][1]= 1;
		this.actionTable[3]= new byte[15];
		this.actionTable[3][0]= 2;
		this.actionTable[3][1]= 3;
		this.actionTable[3][2]= 6;
		this.actionTable[3][3]= 3;
		this.actionTable[3][4]= 100;
		this.actionTable[3][5]= 4;
		this.actionTable[3][6]= 7;
		this.actionTable[3][7]= 1;
		this.actionTable[3][8]= 2;
		this.actionTable[3][9]= 3;
		this.actionTable[3][10]= 4;
		this.actionTable[3][11]= 1;
		this.actionTable[3][12]= 4;
		this.actionTable[3][13]= 0;
		this.actionTable[4]= new byte[2];
		this.actionTable[4][0]= 2;
		this.actionTable[4][1]= 8;
		this.actionTable[5]= new byte[6];
		this.actionTable[5][0]= 9;
		this.actionTable[5][1]= 3;
		this.actionTable[5][2]= 100;
		this.actionTable[5][3]= 1;
		this.actionTable[5][4]= 4;
		this.actionTable[5][5]= 0;
		this.actionTable[6]= new byte[3];
		this.actionTable[6][0]= 3;
		this.actionTable[6][1]= 10;
		this.actionTable[6][2]= 1;
		this.actionTable[7]= new byte[7];
		this.actionTable[7][0]= 3;
		this.actionTable[7][1]= 3;
		this.actionTable[7][2]= 100;
		this.actionTable[7][3]= 1;
		this.actionTable[7][4]= 4;
		this.actionTable[7][5]= 4;
		this.actionTable[7][6]= 0;
		this.actionTable[8]= new byte[6];
		this.actionTable[8][0]= 3;
		this.actionTable[8][1]= 11;
		this.actionTable[8][2]= 100;
		this.actionTable[8][3]= 1;
		this.actionTable[8][4]= 4;
		this.actionTable[8][5]= 0;
		this.actionTable[9]= new byte[3];
		this.actionTable[9][0]= 3;
		this.actionTable[9][1]= 100;
		this.actionTable[9][2]= 0;
		this.actionTable[10]= new byte[5];
		this.actionTable[10][0]= 3;
		this.actionTable[10][1]= 12;
		this.actionTable[10][2]= 100;
		this.actionTable[10][3]= 1;
		this.actionTable[10][4]= 0;
		this.actionTable[11]= new byte[5];
		this.actionTable[11][0]= 3;
		this.actionTable[11][1]= 12;
		this.actionTable[11][2]= 100;
		this.actionTable[11][3]= 1;
		this.actionTable[11][4]= 0;
		this.actionTable[12]= new byte[5];
		this.actionTable[12][0]= 2;
		this.actionTable[12][1]= 16;
		this.actionTable[12][2]= 4;
		this.actionTable[12][3]= 1;
		this.actionTable[12][4]= 0;
		this.actionTable[13]= new byte[5];
		this.actionTable[13][0]= 3;
		this.actionTable[13][1]= 13;
		this.actionTable[13][2]= 100;
		this.actionTable[13][3]= 1;
		this.actionTable[13][4]= 0;
		this.actionTable[14]= new byte[5];
		this.actionTable[14][0]= 3;
		this.actionTable[14][1]= 12;
		this.actionTable[14][2]= 100;
		this.actionTable[14][3]= 1;
		this.actionTable[14][4]= 0;
		this.actionTable[15]= new byte[5];
		this.actionTable[15][0]= 14;
		this.actionTable[15][1]= 4;
		this.actionTable[15][2]= 1;
		this.actionTable[15][3]= 4;
		this.actionTable[15][4]= 0;
		this.actionTable[16]= new byte[6];
		this.actionTable[16][0]= 3;
		this.actionTable[16][1]= 15;
		this.actionTable[16][2]= 4;
		this.actionTable[16][3]= 1;
		this.actionTable[16][4]= 4;
		this.actionTable[16][5]= 0;
		this.actionTable[18]= new byte[5];
		this.actionTable[18][0]= 3;
		this.actionTable[18][1]= 100;
		this.actionTable[18][2]= 1;
		this.actionTable[18][3]= 4;
		this.actionTable[18][4]= 0;
		this.actionTable[19]= new byte[4];
		this.actionTable[19][0]= 3;
		this.actionTable[19][1]= 100;
		this.actionTable[19][2]= 1;
		this.actionTable[19][3]= 0;
		this.actionTable[20]= new byte[5];
		this.actionTable[20][0]= 2;
		this.actionTable[20][1]= 3;
		this.actionTable[20][2]= 3;
		this.actionTable[20][3]= 100;
		this.actionTable[20][4]= 1;
		this.actionTable[21]= new byte[6];
		this.actionTable[21][0]= 2;
		this.actionTable[21][1]= 3;
		this.actionTable[21][2]= 3;
		this.actionTable[21][3]= 100;
		this.actionTable[21][4]= 1;
		this.actionTable[21][5]= 0;
		this.actionTable[22]= new byte[3];
		this.actionTable[22][0]= 17;
		this.actionTable[22][1]= 100;
		this.actionTable[22][2]= 0;
		this.actionTable[23]= new byte[3];
		this.actionTable[23][0]= 17;
		this.actionTable[23][1]= 100;
		this.actionTable[23][2]= 0;
		this.actionTable[24]= new byte[3];
		this.actionTable[24][0]= 18;
		this.actionTable[24][1]= 0;
	}
	
	public final void init(Evsaria game, GameThread thread) {
		this.game= game;
		this.thread= thread;
		this.actionId= 0;
		this.step= 0;
		Assets.mapCanvas= new MapCanvas(this);
		Assets.mapCanvas.setSelectedCity((City) null);
		Assets.cityScreen= new CityCommandScreen(this, game);
		Assets.teamCanvas= new TeamSelectCanvas(this);
		Assets.resultCanvas= new ResultCanvas(this);
		Assets.provinceCanvas= new ProvinceCanvas(this);
		this.initActionTable();
	}

	public final void start(Evsaria game, Lord lord, GameThread thread) {
		// init builds new screens and rebuilds actionTable, so currentLord has to be set after it.
		this.init(game, thread);
		this.currentLord= lord;
		Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
	}
	
	public final void setLocation(Lord lord, byte cityIndex, byte commandsLeft) {
		this.currentLord= lord;
		this.city= Assets.cities[cityIndex];
		this.commandsLeft= commandsLeft;
	}
	
	/**
	 * A result of 1 is the cancel path shared by most callbacks: actionId 0, step 2 shows the city
	 * view from row 0. Any other result records the chosen city and moves on one step.
	 */
	public final void onResult(City city, int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
			this.dispatchStep();
		} else {
			this.targetCity= city;
			++this.step;
			this.dispatchStep();
		}
	}	
	
	/**
	 * Clamps the lord's cityCount into the range 3..8. For example, a cityCount of 1 becomes 3 and a cityCount of
	 * 10 becomes 8. chooseCapital uses the result as the starting value for the commandsLeft countdown in
	 * nextTurn.
	 */
	public final byte commandCount(Lord lord) {
		byte level;		
		if ((level = lord.cityCount) < 3) { level = 3; }
		else if (level > 8) { level = 8; }		
		return level;
	}
	
	public final void chooseCapital() {
		this.commandsLeft= this.commandCount(this.currentLord);
		// Picks the first listed city whose rulerId equals its governorId. If none matches, city
		// keeps its previous value.
		for(byte index= 0; index < this.currentLord.cityCount; ++index) {
			if(this.currentLord.cities[index].rulerId == this.currentLord.cities[index].governorId) {
				this.city= this.currentLord.cities[index];
				break;
			}
		}
		Assets.mapCanvas.setSelectedCity(this.city);
		Assets.mapCanvas.setMode((byte) 0);
		Assets.mapCanvas.repaint();
	}
	
	public final void showCityView() {
		Assets.mapCanvas.setSelectedCity(this.city);
		Assets.mapCanvas.setMode(this.actionId);
		// Action 3 at step 8 needs map mode 111 instead of the action's own mode. onGeneralChosen
		// and resumeCity both jump to step 8.
		if(this.actionId == 3 && this.step == 8)
			Assets.mapCanvas.setMode((byte) 111);
		Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
	}
	
	public final void showCityMenu() {
		this.targetCity= this.city;
		Assets.cityScreen.reset();
		Assets.cityScreen.setCities(this.city, this.targetCity);
		Assets.cityScreen.setScreen(this.actionId);
		Display.getDisplay(this.game).setCurrent(Assets.cityScreen);
		Assets.cityScreen.repaint();
	}

	/**
	 * Also resets actionId and step, so every caller returns to the idle state. Only the first
	 * garrisonCount garrison slots and the first generalCount generals slots are read as filled.
	 */
	public final void clearCityFlags() {
		this.step= 0;
		this.actionId= 0;
		int slot= 0;
		while(slot < this.city.garrisonCount) {
			this.city.garrison[slot].picked= false;
			++slot;
		}
		slot= 0;
		while(slot < this.city.generalCount) {
			this.city.generals[slot].picked= false;
			++slot;
		}
		System.gc();
	}
		
	public final void refreshCity() {
		this.clearCityFlags();
		Assets.cityScreen.reset();
		Assets.cityScreen.setCities(this.city, this.targetCity);
		Assets.cityScreen.setScreen(this.actionId);
		Display.getDisplay(this.game).setCurrent(Assets.cityScreen);
		Assets.cityScreen.repaint();
	}
	
	/**
	 * Counts commandsLeft down by one per call. Once it reaches 0 or less, control goes back to the map
	 * and the thread is woken. Otherwise the city screen is shown again, after first moving
	 * to the first matching listed city when the current city's rulerId differs from currentLord's
	 * rulerId.
	 */
	public final void nextTurn() {
		this.clearCityFlags();
		--this.commandsLeft;
		if(this.commandsLeft <= 0) {
			this.actionId= 0;
			Assets.mapCanvas.setSelectedCity((City) null);
			Display.getDisplay(this.game).setCurrent(Assets.mapCanvas);
			this.thread.wake();
		} else {
			if(this.city.rulerId != this.currentLord.rulerId)
				for(byte index= 0; index < this.currentLord.cityCount; ++index)
					if(this.currentLord.cities[index].rulerId == this.currentLord.cities[index].governorId) {
						this.city= this.currentLord.cities[index];
						break;
					}
			Assets.cityScreen.reset();
			Assets.cityScreen.setCities(this.city, this.targetCity);
			Assets.cityScreen.setScreen(this.actionId);
			Display.getDisplay(this.game).setCurrent(Assets.cityScreen);
			Assets.cityScreen.repaint();
		}
	}
	
	public final void showConscript() {
		TroopCanvas troops= new TroopCanvas(this);
		troops.city= this.city;
		Display.getDisplay(this.game).setCurrent(troops);
	}
	
	public final void openTransfer() {
		TransferCanvas transfer= new TransferCanvas(this);
		transfer.setCities(this.city, this.targetCity);
		Display.getDisplay(this.game).setCurrent(transfer);		
	}
	
	public final void showSearch() {
		SearchResultCanvas searchResult= new SearchResultCanvas(this);
		searchResult.bind(this.general, this.city);
		searchResult.applyFound();
		Display.getDisplay(this.game).setCurrent(searchResult);
		// step advances after the canvas is shown, so the canvas's later callback continues from
		// the next entry.
		this.step++;
	}
	
	/**
	 * Picks the message by the (actionId, step) pair. Each branch must match the step at which
	 * actionTable puts a 4 for that action, or nothing is shown except the repaint. Action 7 at
	 * step 4 moves by two so that it skips the step-5 message.
	 */
	public final void showActionMessage() {
		Assets.resultCanvas.waiting= true;
		if(this.actionId == 1 && (this.step == 2 || this.step == 6)) {
			Assets.resultCanvas.hero= this.generals[0];
			Assets.resultCanvas.message= UiText.resultMessages[0][0];		
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 1 && this.step == 4) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "当前无可移动的城!";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 1 && this.step == 10) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "城内武将已满!";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 3 && this.step == 5) {
			Assets.resultCanvas.hero= this.generals[0];
			Assets.resultCanvas.message= UiText.resultMessages[0][2];
			// pendingClose is only set when the target city has a nonzero rulerId.
			if(this.targetCity.rulerId > 0)
				Assets.resultCanvas.pendingClose= true;		
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 3 && this.step == 10) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "新君主继位了";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 3 && this.step == 12) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "当前无可战争城市!";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 5) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "所有势力都已是我方盟国,无须同盟";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 7 && this.step == 4) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "城内武将已满!";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step += 2;
		} else if(this.actionId == 7 && this.step == 5) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "没有可登用的武将!";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 8) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "城内武将都不需要奖赏!";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 12) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= UiText.resultMessages[0][0];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 15 && this.step == 1) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= UiText.resultMessages[4][0];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 15 && this.step == 3) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "本城无粮店,无法买卖粮草";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 16 && this.step == 2) {
			Assets.resultCanvas.hero= this.general;
			Assets.resultCanvas.message= UiText.resultMessages[4][1];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 16 && this.step == 4) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "本城无武器店,无法购入武器";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else if(this.actionId == 18) {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "本城无学堂,无法修习智力";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		}
		Assets.resultCanvas.repaint();
	}
	
	/**
	 * Moves targetGeneral from the city's generals list into its garrison. garrisonCount counts the
	 * garrison and generalCount counts the generals list, so both counters have to change with the
	 * arrays. No capacity check is done here; beginRecruit stops at 10 garrison members before this
	 * can be reached.
	 */
	public final void recruitGeneral() {
		if(Assets.rules.rollSuccess(this.general, this.targetGeneral)) {
			this.city.garrison[this.city.garrisonCount]= this.targetGeneral;
			++this.city.garrisonCount;
			this.city.troops += this.targetGeneral.troops;
			this.city.generals= Assets.withoutGeneral(this.city.generals, this.city.generalCount, this.targetGeneral);
			--this.city.generalCount;
			Assets.resultCanvas.message= UiText.resultMessages[2][0];
		} else {
			Assets.resultCanvas.message= UiText.resultMessages[2][1];
		}
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	public final void rewardGeneral() {
		// The rise from rollRewardGain is capped at 99. An amount of exactly 200 is paid by lowering
		// treasures by one instead of taking it from gold.
		this.general.loyalty += Assets.rules.rollRewardGain(this.amount);
		if(this.general.loyalty > 99)
			this.general.loyalty= 99;
		if(this.amount == 200)
			--this.city.treasures;
		else
			this.city.gold -= this.amount;
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Assets.resultCanvas.message= UiText.resultMessages[2][2];
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	public final void assignGovernor() {
		this.city.governorId= this.general.heroId;
		this.city.governorName= this.general.name;
		Assets.rules.promoteLeader(this.city);
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Assets.resultCanvas.message= UiText.resultMessages[2][3];
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * gold is reduced by the full amount chosen. agriculture is capped at 999, and
	 * beginDevelop uses that exact value to refuse action 10. growthFactor goes up by one per
	 * call, up to 99.
	 */
	public final void investFarm() {
		int gain= Assets.rules.rollDamageRange(this.general, this.amount);
		this.city.gold -= this.amount;
		this.city.agriculture += gain;
		if(this.city.agriculture > 999)
			this.city.agriculture= 999;
		if(this.city.growthFactor < 99)
			++this.city.growthFactor;
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Assets.resultCanvas.message= UiText.resultMessages[3][0];
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * Same as investFarm, except that it raises commerce. The 999 cap is what
	 * beginDevelop checks for action 11.
	 */
	public final void investCommerce() {
		int gain= Assets.rules.rollDamageRange(this.general, this.amount);
		this.city.gold -= this.amount;
		this.city.commerce += gain;
		if(this.city.commerce > 999)
			this.city.commerce= 999;
		if(this.city.growthFactor < 99)
			++this.city.growthFactor;
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Assets.resultCanvas.message= UiText.resultMessages[3][1];
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * disasterResistance is capped at 99, the value beginDevelop tests for action 13. growthFactor is
	 * left unchanged here.
	 */
	public final void investFloodControl() {
		int gain= Assets.rules.rollCasualties(this.general, this.amount);
		this.city.gold -= this.amount;
		this.city.disasterResistance += gain;
		if(this.city.disasterResistance > 99)
			this.city.disasterResistance= 99;
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Assets.resultCanvas.message= UiText.resultMessages[3][3];
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * population is capped at 990000, the value beginDevelop tests for action 14. writeCity
	 * stores it in four bytes, since it can go beyond a short.
	 */
	public final void investPatrol() {
		int gain= Assets.rules.rollIncome(this.general, this.amount);
		this.city.gold -= this.amount;
		this.city.population += gain;
		if(this.city.population > 990000)
			this.city.population= 990000;
		if(this.city.growthFactor < 99)
			++this.city.growthFactor;
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Assets.resultCanvas.message= UiText.resultMessages[3][4];
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * A return value of 0 from rollAlliance counts as success and adds an AllianceRecord entry with 12
	 * days left. beginAlliance limits AllianceRecord.count by counting lords whose index is greater than
	 * 0, but allyRecords itself is never bounds-checked here.
	 */
	public final void formAlliance() {
		Hero target= Assets.heroes[this.targetLord.rulerId];
		int outcome= Assets.rules.rollAlliance(this.general, target);
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		if(outcome == 0) {
			Assets.resultCanvas.message= UiText.resultMessages[1][0];
			Assets.allyRecords[AllianceRecord.count]= new AllianceRecord();
			Assets.allyRecords[AllianceRecord.count].lordIndex= this.targetLord.index;
			Assets.allyRecords[AllianceRecord.count].turnsLeft= 12;
			++AllianceRecord.count;
		} else {
			Assets.resultCanvas.message= UiText.resultMessages[1][1];
		}
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	public final void reduceLoyalty() {
		int loss;
		if((loss= Assets.rules.rollLoyaltyLoss(this.general, this.targetGeneral)) == 0)
			Assets.resultCanvas.message= UiText.resultMessages[5][0];
		else {
			// The reduction is cast to byte and the result is floored at 0.
			this.targetGeneral.loyalty -= (byte) loss;
			if(this.targetGeneral.loyalty < 0)
				this.targetGeneral.loyalty= 0;
			Assets.resultCanvas.message= UiText.resultMessages[5][1];
		}
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * Removes targetGeneral from targetCity's garrison by shifting the later entries down by one,
	 * then appends it to this city's garrison. Its troops are moved between the two troops
	 * totals. If the general is not found, position ends at garrisonCount and only the count drops.
	 */
	public final void lureGeneral() {
		if(!Assets.rules.tryLure(this.general, this.targetGeneral))
			Assets.resultCanvas.message= UiText.resultMessages[5][2];
		else {
			int position= 0;
			while(position < this.targetCity.garrisonCount){
				if(this.targetCity.garrison[position].heroId == this.targetGeneral.heroId)
					break;
				++position;
			}
			--this.targetCity.garrisonCount;
			int index= position;
			while(index < this.targetCity.garrisonCount){
				this.targetCity.garrison[index]= this.targetCity.garrison[index + 1];
				++index;
			}
			this.city.garrison[this.city.garrisonCount]= this.targetGeneral;
			++this.city.garrisonCount;			
			this.targetCity.troops -= this.targetGeneral.troops;
			this.city.troops += this.targetGeneral.troops;
			// Matching is done by cityId. The shift keeps the lord's first cityCount entries filled
			// with no gaps.
			if(this.targetCity.garrisonCount == 0) {
				// the emptied city drops out of its lord's city list
				Lord lord= Assets.lords[Assets.rules.findIndexById(this.targetCity.rulerId)];
				position= 0;
				while(position < lord.cityCount){
					if(lord.cities[position].cityId == this.targetCity.cityId)
						break;
					++position;
				}
				--lord.cityCount;
				index= position;
				while(index < lord.cityCount){
					lord.cities[index]= lord.cities[index + 1];
					++index;
				}
				this.targetCity.rulerId= 0;
				this.targetCity.rulerName= null;
				this.targetCity.governorId= 0;
				this.targetCity.governorName= null;
			}
			Assets.resultCanvas.message= UiText.resultMessages[5][3];
		}
		Assets.resultCanvas.waiting= true;
		Assets.resultCanvas.hero= this.general;
		Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
		++this.step;
	}
	
	/**
	 * Training costs 30 gold below intelligence 30, 20 gold below 60, and 10 gold otherwise. For
	 * example, intelligence 45 costs 20. When gold is short, step is set to 4 rather than advanced.
	 */
	public final void trainGeneral() {
		int cost= 10;
		if(this.general.intelligence < 30)
			cost= 30;
		else if(this.general.intelligence < 60)
			cost= 20;
		Assets.resultCanvas.waiting= true;
		if(this.city.gold >= cost) {
			this.general.intelligence += Assets.rules.rollActionPoints(this.general);
			this.city.gold -= cost;
			Assets.resultCanvas.hero= this.general;
			Assets.resultCanvas.message= UiText.resultMessages[4][3];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		} else {
			Assets.resultCanvas.hero= this.city.garrison[0];
			Assets.resultCanvas.message= "城市无足够黄金";			
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		}
	}

	public final void healGeneral() {
		Assets.resultCanvas.waiting= true;
		if(this.city.gold < 50) {
			Assets.resultCanvas.hero= this.general;
			Assets.resultCanvas.message= "城市无足够黄金";
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 3;
		} else {
			// A heal that goes past maxStamina, or wraps below 0 in byte arithmetic, is clamped to
			// maxStamina. Each heal costs a fixed 50 gold.
			this.general.stamina += (byte) Assets.rules.rollInitialMorale();
			if(this.general.stamina > this.general.maxStamina || this.general.stamina < 0)
				this.general.stamina= this.general.maxStamina;
			this.city.gold -= 50;
			Assets.resultCanvas.hero= this.general;
			Assets.resultCanvas.message= UiText.resultMessages[4][4];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			++this.step;
		}
	}	

	/**
	 * Writes a fixed 27-byte little-endian block for one city. population takes four bytes, and
	 * each of the byte fields keeps only its low 8 bits. The field order is the save format, so
	 * any loader has to read the fields in this same order.
	 */
	public final short writeCity(City c, byte[] buf, short offset) {
		short off= offset; 	
		buf[off++]= (byte) (c.rulerId & 0xff);
		buf[off++]= (byte) (c.rulerId >> 8);
		buf[off++]= (byte) (c.governorId & 0xff);
		buf[off++]= (byte) (c.governorId >> 8);
		buf[off++]= c.growthFactor;
		buf[off++]= (byte) (c.gold & 0xff);
		buf[off++]= (byte) (c.gold >> 8);
		buf[off++]= (byte) (c.food & 0xff);
		buf[off++]= (byte) (c.food >> 8);
		buf[off++]= (byte) (c.agriculture & 0xff);
		buf[off++]= (byte) (c.agriculture >> 8);
		buf[off++]= (byte) (c.commerce & 0xff);
		buf[off++]= (byte) (c.commerce >> 8);
		buf[off++]= (byte) (c.population & 0xff);
		buf[off++]= (byte) (c.population >> 8 & 0xff);
		buf[off++]= (byte) (c.population >> 16 & 0xff);
		buf[off++]= (byte) (c.population >> 24);
		buf[off++]= c.disasterResistance;
		buf[off++]= c.garrisonCount;
		buf[off++]= c.officerCount;
		buf[off++]= c.generalCount;
		buf[off++]= (byte) (c.troops & 0xff);
		buf[off++]= (byte) (c.troops >> 8);
		buf[off++]= (byte) (c.reserveTroops & 0xff);
		buf[off++]= (byte) (c.reserveTroops >> 8);
		buf[off++]= c.treasures;
		buf[off++]= c.facilities;		
		return off;
	}

	/**
	 * A two-byte little-endian reference by heroId.
	 */
	public final short writeGeneralRef(Hero h, byte[] buf, short offset) {
		short off= offset;
		buf[off++]= (byte) (h.heroId & 0xff);
		buf[off++]= (byte) (h.heroId >> 8);
		return off;	
	}
	
	/**
	 * Writes a fixed 11 bytes per hero. Each record of 80 heroes therefore uses 880 bytes of the
	 * 1024-byte buffer.
	 */
	public final short writeGeneral(Hero h, byte[] buf, short offset) {
		short off= offset;
		buf[off++]= h.level;
		buf[off++]= h.attack;
		buf[off++]= (byte) (h.troops & 0xff);
		buf[off++]= (byte) (h.troops >> 8);		
		buf[off++]= h.stamina;
		buf[off++]= h.intelligence;
		buf[off++]= h.loyalty;
		buf[off++]= (byte) (h.experience & 0xff);
		buf[off++]= (byte) (h.experience >> 8);
		buf[off++]= h.itemId;
		buf[off++]= h.treasureId;
		return off;	
	}

	public final short writeLord(Lord l, byte[] buf, short offset){
		short off= offset; 	
		buf[off++]= (byte) (l.rulerId & 0xff);
		buf[off++]= (byte) (l.rulerId >> 8);
		return off;
	}

	/**
	 * Saves into two record stores for the slot. "overview" holds one 5-byte record with rulerId,
	 * month and year. "record" holds the full state in several records, each written before buf
	 * could overflow: cities 1..18, cities 19..36, heroes 1..80, heroes 81..160, then heroes
	 * 161..228 followed by lords, alliances and flags. Any exception is only printed (the open store
	 * is closed), so a failure part-way can leave the old stores deleted and the new ones incomplete.
	 */
	public final void save() {
		RecordStore db= null;
		String overviewName= "overview" + this.slot;
		String recordName= "record" + this.slot;
		try {
			// Old stores are deleted only when the slot has a nonzero heroIndex. Otherwise
			// openRecordStore with create=true adds records to any store that already exists.
			if(Assets.records[this.slot].heroIndex > 0) {
				RecordStore.deleteRecordStore(overviewName);
				RecordStore.deleteRecordStore(recordName);
			}
			byte[] buf= new byte[1024];
			db= RecordStore.openRecordStore(overviewName, true);
			buf[0]= (byte) (this.currentLord.rulerId & 0xff);
			buf[1]= (byte) (this.currentLord.rulerId >> 8);
			buf[2]= Assets.month;
			buf[3]= (byte) (Assets.year & 0xff);
			buf[4]= (byte) (Assets.year >> 8);
			Assets.records[this.slot].heroIndex= this.currentLord.rulerId;
			Assets.records[this.slot].month= Assets.month;
			Assets.records[this.slot].year= Assets.year;
			db.addRecord(buf, 0, 5);
			db.closeRecordStore();
			db= RecordStore.openRecordStore(recordName, true);
			short off= 0;
			short index= 0;
			while(index < 7){
				buf[index]= this.thread.pickFlags[index];
				++index;
			}
			buf[index++]= this.currentLord.index;
			buf[index++]= this.city.cityId;
			buf[index++]= this.commandsLeft;
			buf[index++]= Assets.month;
			buf[index++]= (byte) (Assets.year & 0xff);
			buf[index++]= (byte) (Assets.year >> 8);
			buf[index++]= Assets.season;
			// The 14-byte header, made of 7 pick flags and 7 state bytes, shares the first record
			// with cities 1..18.
			off= index;
			index= 1;
			while(index < 37){
				City c= Assets.cities[index];
				off= this.writeCity(c, buf, off);
				short ref= 0;
				while(ref < c.garrisonCount){
					off= this.writeGeneralRef(c.garrison[ref], buf, off);
					++ref;
				}
				ref= 0;
				while(ref < c.generalCount){
					off= this.writeGeneralRef(c.generals[ref], buf, off);
					++ref;
				}
				ref= 0;
				while(ref < c.officerCount){
					off= this.writeGeneralRef(c.officers[ref], buf, off);
					++ref;
				}
				// Splits the city data after city 18 so that neither record overruns the 1024-byte
				// buffer. City blocks vary in size with the number of general references.
				if(index == 18) {
					db.addRecord(buf, 0, off);
					off= 0;
				}				
				++index;
			}
			db.addRecord(buf, 0, off);
			off= 0;
			index= 1;
			while(index < 81){
				off= this.writeGeneral(Assets.heroes[index], buf, off);
				++index;
			}
			db.addRecord(buf, 0, off);
			off= 0;
			index= 81;
			while(index < 161){
				off= this.writeGeneral(Assets.heroes[index], buf, off);
				++index;
			}			
			db.addRecord(buf, 0, off);
			off= 0;
			index= 161;
			while(index < 229){
				off= this.writeGeneral(Assets.heroes[index], buf, off);
				++index;
			}
			index= 1;
			while(index <= 7){
				off= this.writeLord(Assets.lords[index], buf, off);
				++index;
			}
			buf[off++]= AllianceRecord.count;
			index= 0;
			while(index < AllianceRecord.count){
				buf[off++]= Assets.allyRecords[index].lordIndex;
				buf[off++]= Assets.allyRecords[index].turnsLeft;
				++index;
			}
			if(Assets.sound.paused)
				buf[off++]= 1;
			else
				buf[off++]= 0;
			if(Assets.sound.enabled)
				buf[off++]= 1;
			else
				buf[off++]= 0;
			buf[off++]= Assets.sound.volume;
			buf[off++]= Assets.mode;
			db.addRecord(buf, 0, off);
			db.closeRecordStore();
		} catch (Exception e) {
			System.out.println("save err");
			try { db.closeRecordStore(); } catch (Exception x) {}
		}
		System.out.println("finish save");
	}
	
	public final void loadGame(){
		this.thread.saveSlot= this.slot;
		this.thread.resuming= true;
		this.clearCityFlags();
		this.thread.wake();
	}
			
	/**
	 * Runs the operation for the current action when its row reaches 100. Branches that return
	 * have already shown a result screen and advanced step themselves. The cases that break (0,
	 * 22, and ids with no case) advance here and dispatch the next step.
	 */
	public final void executeAction() {
		switch(this.actionId) {
		case 0:
			this.city= this.targetCity;
			break;
		case 1:
		case 3:
		case 9:
			this.assignGovernor();
			return;
		case 5:
			this.formAlliance();
			return;
		case 7:
			this.recruitGeneral();
			return;
		case 8:
			this.rewardGeneral();
			return;
		case 10:
			this.investFarm();
			return;
		case 11:
			this.investCommerce();
			return;
		case 13:
			this.investFloodControl();
			return;
		case 14:
			this.investPatrol();
			return;
		case 18:
			this.trainGeneral();
			return;
		case 19:
			this.healGeneral();
			return;
		case 20:
			this.reduceLoyalty();
			return;
		case 21:
			this.lureGeneral();
			return;
		case 22:
			this.save();
			break;
		case 23:
			this.loadGame();
			return;		
		}
		++this.step;
		this.dispatchStep();
	}

	public final void showCommandMenu() {
		Assets.teamCanvas.resetSelection();
		Assets.teamCanvas.setTeams(this.city, this.targetCity);
		// Some (actionId, step) pairs need a special team-selection phase (6, 100 or 111).
		// Otherwise the phase is the actionId.
		if(this.actionId == 7 && step == 1 || this.actionId == 20 && this.step == 2 || this.actionId == 21 && this.step == 2)
			Assets.teamCanvas.setPhase((byte) 6);
		else if(this.actionId == 1 && this.step == 7 || this.actionId == 3 && this.step == 3)
			Assets.teamCanvas.setPhase((byte) 100);
		else if(this.actionId == 3 && this.step == 9)
			Assets.teamCanvas.setPhase((byte) 111);
		else
			Assets.teamCanvas.setPhase(this.actionId);
		Display.getDisplay(this.game).setCurrent(Assets.teamCanvas);
	}
	
	public final void showReward() {
		RewardCanvas reward= new RewardCanvas(this);
		reward.setData(this.general, this.city);
		Display.getDisplay(this.game).setCurrent(reward);
	}

	public final void promptGoldAmount() {
		// The amount offered is the general's maximum, limited to the gold the city holds.
		this.amount= (short) Assets.rules.rollSpeed(this.general);
		if(this.amount > this.city.gold)
			this.amount= this.city.gold;		
		Assets.provinceCanvas.init(this.amount, this.general, this.city);
		Assets.provinceCanvas.setPage(this.actionId);
		Display.getDisplay(this.game).setCurrent(Assets.provinceCanvas);
	}
	
	public final void promptFoodAmount() {
		this.amount= (short) Assets.rules.rollDefense(this.general);
		if(this.amount > this.city.gold)
			this.amount= this.city.gold;		
		Assets.provinceCanvas.init(this.amount, this.general, this.city);
		Assets.provinceCanvas.setPage(this.actionId);
		Display.getDisplay(this.game).setCurrent(Assets.provinceCanvas);
	}
	
	public final void showAllySelect() {
		SelectCanvas select= new SelectCanvas(this);
		Display.getDisplay(this.game).setCurrent(select);
	}
	
	public final void showMarket() {
		MarketCanvas market= new MarketCanvas(this);
		market.setCity(this.city);
		Display.getDisplay(this.game).setCurrent(market);
	}
	
	public final void showIntelReport() {
		Assets.cityScreen.setCities(this.city, this.targetCity);
		Assets.cityScreen.setScreen(this.actionId);
		Display.getDisplay(this.game).setCurrent(Assets.cityScreen);
		Assets.cityScreen.repaint();
	}
	
	public final void showWeaponShop() {
		WeaponShopCanvas weaponShop= new WeaponShopCanvas(this);
		weaponShop.bind(this.general, this.city);
		Display.getDisplay(this.game).setCurrent(weaponShop);
	}
	
	public final void showOptions() {
		OptionsCanvas options= new OptionsCanvas(this);
		Display.getDisplay(this.game).setCurrent(options);
		++this.step;
	}
	
	/**
	 * busy prevents the march from starting twice while a battle is running. Gold and food are
	 * taken from the source city before either branch runs.
	 */
	public final void startBattle() {
		if (this.busy) return;
		this.busy= true;
		this.city.gold -= this.amount;
		this.city.food -= this.food;
		// The city joins currentLord's list at index cityCount, and the chosen generals become its
		// garrison. The gold and food sent are added to the city, and the player moves there.
		if(this.targetCity.rulerId == 0) {
			// an unowned city is taken without a fight
			this.currentLord.cities[this.currentLord.cityCount]= this.targetCity;
			++this.currentLord.cityCount;
			this.targetCity.rulerId= this.currentLord.rulerId;
			this.targetCity.rulerName= this.currentLord.name;
			this.targetCity.governorId= this.generals[0].heroId;
			this.targetCity.governorName= this.generals[0].name;
			this.targetCity.garrisonCount= this.generalCount;
			for(byte i= 0; i < this.generalCount; ++i) {
				this.targetCity.garrison[i]= this.generals[i];
				this.targetCity.troops += this.generals[i].troops;
			}
			this.targetCity.gold += this.amount;
			this.targetCity.food += this.food;
			this.city= this.targetCity;
			++this.step;
			this.busy= false;
			this.dispatchStep();
		} else {
			// Every shared screen is released before the battle starts, presumably to free memory.
			// resumeCity rebuilds them, so nothing may touch Assets screens until it runs.
			Assets.clearCache();
			Assets.mapCanvas= null;
			Assets.cityScreen= null;
			Assets.teamCanvas= null;
			Assets.resultCanvas= null;
			Assets.provinceCanvas= null;
			System.gc();
			this.battle= new MarchAction(this.game, this, this.currentLord.rulerId, this.city, this.targetCity, this.generals, this.generalCount, this.amount, this.food);
			this.battle.start();
		}
	}	
		
	public final void showWarehouse() {
		CityScreen warehouse= new CityScreen(this);
		warehouse.setCity(this.city);
		Display.getDisplay(this.game).setCurrent(warehouse);
	}
		
	public final void showRecords() {
		RecordCanvas records= new RecordCanvas(this);
		records.pendingAction= this.actionId;
		Display.getDisplay(this.game).setCurrent(records);
	}	
	
	/**
	 * The table value picks the step. A value of 100 runs executeAction, which may call back in
	 * here. Any unknown value does nothing, which leaves the controller waiting.
	 */
	public final void dispatchStep(){
		System.gc();
		switch(this.actionTable[this.actionId][this.step]) {
		case 0:
			this.refreshCity();
			return;
		case 1:
			this.nextTurn();
			return;
		case 2:
			this.showCityView();
			return;
		case 3:
			this.showCommandMenu();
			return;
		case 4:
			this.showActionMessage();
			return;
		case 5:
			this.showConscript();
			return;
		case 6:
			this.showWarehouse();
			return;
		case 7:
			this.startBattle();
			return;
		case 8:
			this.showIntelReport();
			return;
		case 9:
			this.showAllySelect();
			return;
		case 10:
			this.showSearch();
			return;
		case 11:
			this.showReward();
			return;
		case 12:
			this.promptGoldAmount();
			return;
		case 13:
			this.promptFoodAmount();
			return;
		case 14:
			this.showMarket();
			return;
		case 15:
			this.showWeaponShop();
			return;
		case 16:
			this.openTransfer();
			return;
		case 17:
			this.showRecords();
			return;
		case 18:
			this.showOptions();
			return;
		case 100:
			this.executeAction();
			break;
		}
	}
	
	/**
	 * The action proceeds from step 0 only when some city on the route from this city has the same
	 * rulerId. Otherwise it starts at step 4, the message entry in the row.
	 */
	public final void beginMove(byte what) {
		this.actionId= what;
		this.step= 0;
		Route route= Assets.routeOf(this.city.cityId);
		for(byte index= 0; index < route.count; ++index)
			if(Assets.cities[route.cityIds[index]].rulerId == this.city.rulerId) {
				this.dispatchStep();
				return;
			}
		this.step= 4;
		this.dispatchStep();
	}
	
	public final void beginPlain(byte what) {
		this.actionId= what;
		this.step= 0;
		this.dispatchStep();
	}
	
	public final void beginTransport(byte what) {
		this.actionId= what;
		this.step= 0;
		// A lord with a single city cannot carry out this transport. The message is shown and step is
		// set to 4, so the canvas callback continues from there.
		if(this.currentLord.cityCount == 1) {
			Assets.resultCanvas.waiting= true;
			Assets.resultCanvas.message= UiText.resultMessages[0][1];
			Assets.resultCanvas.hero= Assets.heroes[this.city.governorId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		} else {
			this.dispatchStep();
		}
	}

	public final void beginRecruit(byte what) {
		this.actionId= what;
		// 10 is treated as the garrison limit. Step 4 reports a full city, and step 5 reports that
		// there are no generals to recruit.
		if(this.city.garrisonCount == 10)
			this.step= 4;
		else if(this.city.generalCount == 0)
			this.step= 5;
		else
			this.step= 0;
		this.dispatchStep();
	}
	
	public final void beginReward(byte what) {
		this.actionId= what;
		// Reward only proceeds if some garrison member has loyalty below 90.
		for(byte slot= 0; slot < this.city.garrisonCount; ++slot)
			if(this.city.garrison[slot].loyalty < 90) {
				this.step= 0;
				this.dispatchStep();
				return;
			}
		this.step= 4;
		this.dispatchStep();
	}
	
	public final void beginAppoint(byte what) {
		this.actionId= what;
		this.step= 0;
		if(this.city.rulerId == this.city.governorId) {
			Assets.resultCanvas.waiting= true;
			Assets.resultCanvas.message= UiText.resultMessages[2][4];
			Assets.resultCanvas.hero= Assets.heroes[this.city.rulerId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 2;
		} else {
			this.dispatchStep();
		}		
	}
	
	public final void beginDevelop(byte what) {
		this.actionId= what;
		this.step= 0;
		Assets.resultCanvas.waiting= true;
		if(this.actionId == 10 && this.city.agriculture == 999) {
			Assets.resultCanvas.message= UiText.resultMessages[3][2];
			Assets.resultCanvas.hero= Assets.heroes[this.city.governorId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		} else if(this.actionId == 11 && this.city.commerce == 999) {
			Assets.resultCanvas.message= UiText.resultMessages[3][5];
			Assets.resultCanvas.hero= Assets.heroes[this.city.governorId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		} else if(this.actionId == 13 && this.city.disasterResistance == 99) {
			Assets.resultCanvas.message= UiText.resultMessages[3][6];
			Assets.resultCanvas.hero= Assets.heroes[this.city.governorId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		} else if(this.actionId == 14 && this.city.population == 990000) {
			Assets.resultCanvas.message= UiText.resultMessages[3][7];
			Assets.resultCanvas.hero= Assets.heroes[this.city.governorId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		} else if(this.city.gold == 0) {
			Assets.resultCanvas.message= "城市无足够黄金";
			Assets.resultCanvas.hero= this.city.garrison[0];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 4;
		} else {
			this.dispatchStep();
		}				
	}

	public final void beginAlliance(byte what) {
		this.actionId= what;
		byte others= 0;
		byte lordIndex= 1;
		while(lordIndex <= 7){
			if(Assets.lords[lordIndex].index > 0 && lordIndex != this.currentLord.index)
				++others;
			++lordIndex;
		}		
		// Refused once every other lord still in the game is an ally.
		if(AllianceRecord.count >= others)
			this.step= 4;
		else
			this.step= 0;
		this.dispatchStep();
	}
	
	public final void beginLure(byte what) {
		this.actionId= what;
		if(this.city.garrisonCount == 10) {
			Assets.resultCanvas.waiting= true;
			Assets.resultCanvas.message= "城内武将已满!";
			Assets.resultCanvas.hero= Assets.heroes[this.city.governorId];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 5;
		} else
			this.dispatchStep();	
	}
	
	public final void beginMarket(byte what) {
		this.actionId= what;
		// facilities bits act as building flags checked before the action: 8 for the market
		// action, 1 for weapon shop, 2 for study and 4 for treatment. A missing flag jumps to the
		// row's message step.
		if((city.facilities & 8) == 8)
			this.step= 0;
		else
			this.step= 3;
		this.dispatchStep();
	}
	
	public final void beginWeaponShop(byte what) {
		this.actionId= what;
		if((city.facilities & 1) == 1)
			this.step= 0;
		else
			this.step= 4;
		this.dispatchStep();
	}	

	public final void beginStudy(byte what) {
		this.actionId= what;
		if((city.facilities & 2) == 2)
			this.step= 0;
		else
			this.step= 3;
		this.dispatchStep();
	}
	
	public final void beginTreat(byte what) {
		this.actionId= what;
		byte slot= 0;
		this.step= 0;
		Assets.resultCanvas.waiting= true;
		boolean needsTreatment= false;
		if((city.facilities & 4) != 4) {
			Assets.resultCanvas.message= "本城无医院,无法治疗武将";
			Assets.resultCanvas.hero= this.city.garrison[0];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 3;
		} else {
			while(slot < this.city.garrisonCount) {
				if(this.city.garrison[slot].stamina < this.city.garrison[slot].maxStamina) {
					needsTreatment= true;
					break;
				}
				++slot;
			}
			if(!needsTreatment) {
				Assets.resultCanvas.message= "暂时无需治疗的武将!";
				Assets.resultCanvas.hero= this.city.garrison[0];
				Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
				this.step= 3;
			} else {
				this.dispatchStep();
			}
		}
	}
	
	public final void onProceed(int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else {
			++this.step;
		}
		this.dispatchStep();
	}
		
	public final void onGeneralChosen(Hero hero, int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else if(result == 2) {
			this.step= 8;
		} else {
			this.general= hero;
			++this.step;
			// These steps select the target general instead of the acting one. Action 3 at step 10
			// moves to the target city and assigns the hero there.
			if(this.step == 1 && this.actionId == 7 || this.actionId == 20 && this.step == 2 || this.actionId == 21 && this.step == 2) {
				this.targetGeneral= this.general;
			} else if(this.actionId == 3 && this.step == 10) {
				this.city= this.targetCity;
				Assets.rules.setLeader(this.currentLord, this.city, hero);
			}
			hero.picked= false;
		}
		this.dispatchStep();
	}
	
	/**
	 * The picked flag is cleared on every chosen hero before the result is read. Results 1, 2
	 * and 3 are cancel and fixed jumps. Any other value is stored as slot and advances step.
	 */
	public final void onGeneralsChosen(Hero[] heros, byte count, int result, City city) {
		for(byte index= 0; index < count; ++index)
			heros[index].picked= false;
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else if(result == 3) {
			this.step= 10;
		} else {
			this.generalCount= count;
			this.generals= heros;
			this.city= city;
			if(result == 2) {
				this.step= 6;
			} else {
				this.slot= (byte) result;
				++this.step;
			}
		}
		this.dispatchStep();
	}
	
	public final void advance() {
		this.dispatchStep();
	}
	
	public final void onSimpleConfirm(int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else {
			++this.step;
		}
		this.dispatchStep();
	}	
	
	public final void onLordChosen(Lord lord, int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else {
			this.targetLord= lord;
			++this.step;
		}
		this.dispatchStep();
	}
	
	public final void onAdvance(int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else
			++this.step;
		this.dispatchStep();
	}

	public final void onStepDone(int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else
			++this.step;
		this.dispatchStep();
	}
	
	public final void onAmountChosen(short amount, int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else {
			this.amount= amount;
			++this.step;
		}
		this.dispatchStep();
	}
	
	public final void onChoice(int index) {
		Assets.resultCanvas.waiting= true;
		switch(index) {
		case 0:
			++this.step;
			break;
		case 1:
			this.actionId= 0;
			this.step= 2;
			break;
		case 2:
			Assets.resultCanvas.message= "城市无足够黄金";
			Assets.resultCanvas.hero= this.city.garrison[0];
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 5;
			return;
		case 3:
			Assets.resultCanvas.message= "启禀主公,属下无法使用此武器";
			Assets.resultCanvas.hero= this.general;
			Display.getDisplay(this.game).setCurrent(Assets.resultCanvas);
			this.step= 5;
			return;
		}
		this.dispatchStep();
	}
	
	public final void refreshView() {
		Assets.mapCanvas.repaint();
		Assets.mapCanvas.serviceRepaints();
	}
	
	public final void onTransferChosen(short gold, short food, byte index, int result) {
		if(result == 1) {
			this.actionId= 0;
			this.step= 2;
		} else {
			this.amount= gold;
			this.food= food;
			// A result of 0 jumps to step 5. Any other non-cancel result advances by one.
			if(result == 0)
				this.step= 5;
			else
				++this.step;
		}
		this.dispatchStep();
	}
	
	/**
	 * Runs after a battle. It clears busy, advances past the battle step, clears the high bits of
	 * the terrain cells, and rebuilds the screens that startBattle released. battleOutcome carries
	 * the battle outcome: 2 overrides step to 8, and 3 sets commandsLeft to 1 and marks thread as aborted.
	 */
	public final void resumeCity() {
		this.busy= false;
		this.step++;
		for(byte i= 0; i < 32; ++i) {
			for(byte j= 0; j < 19; ++j) {
				Assets.terrain[j][i]&= 0xf;
			}
		}		
		System.gc();
		Assets.mapCanvas= new MapCanvas(this);
		Assets.mapCanvas.setSelectedCity(this.city);
		Assets.cityScreen= new CityCommandScreen(this, this.game);
		Assets.cityScreen.setCities(this.city, this.targetCity);
		Assets.teamCanvas= new TeamSelectCanvas(this);
		Assets.resultCanvas= new ResultCanvas(this);
		Assets.provinceCanvas= new ProvinceCanvas(this);
		Assets.loadSprites();
		System.gc();
		Assets.loadIcons();
		if(this.battleOutcome == 1) {
			Assets.rules.selectCommander(this.targetLord.index);
			this.battleOutcome= 0;
		} else if(this.battleOutcome == 2) {
			Assets.mapCanvas.showRulerDeath(this.currentLord);
			this.battleOutcome = 0;			
			this.step= 8;			
		} else if(this.battleOutcome == 3) {
			this.commandsLeft= 1;
			this.battleOutcome = 0;
			this.thread.aborted= true;
		}		
		this.battle= null;
		this.dispatchStep();		
	}
	
	public final void onFinish(int result) {
		if(result == 5) {
			this.actionId= 0;
			this.step= 2;
		} else {
			this.slot= (byte) result;
			++this.step;
		}
		this.dispatchStep(); 
	}	
}
