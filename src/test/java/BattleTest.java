import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * Level 1's battles in order: its first troop card, the earth general (unlocks earth, gives an
 * archer), the water general (earth counters it) and the wind general, who wins at last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static BattleCanvas map;
	static BattleCanvas2 fight;

	@BeforeClass
	public static void newGame() {
		map = Phone.newGame();
	}

	static int playerHp() {
		int sum = 0;
		for (byte hp : fight.playerHp) {
			sum += Math.max(hp, 0);
		}
		return sum;
	}

	/** A digit key other than the one the sequence's first digit asks for. */
	static int wrongDigit() {
		return fight.commandSequence[0] == 0 ? 50 : 49;
	}

	/** Waits for the command screen and types its four digits. */
	static void typeSequence() {
		Phone.waitFor("the command screen", () -> fight.screenState == fight.stateSelect && fight.commandIndex == 0);
		for (int i = 0; i < 4; i++) {
			Phone.press(49 + fight.commandSequence[fight.commandIndex]);
		}
	}

	/** Waits for the enemy's strike that an unfinished sequence hands over, and the next command screen. */
	static void enemyStrikes(int hpBefore) {
		Phone.waitFor("the enemy's turn", () -> fight.screenState == fight.stateAttack);
		Phone.waitFor("the next command screen", () -> fight.screenState == fight.stateSelect);
		assertEquals(0, fight.commandIndex);
		assertTrue(playerHp() < hpBefore);
	}

	@Test
	public void a_wrongDigitAndRunOutGaugeEachHandTheTurnToTheEnemy() {
		fight = Phone.battle(Phone.walkBeside(map, 2, 1));
		Phone.waitFor("the command screen", () -> fight.screenState == fight.stateSelect);
		assertFalse(fight.bossBattle);
		Phone.press(Phone.POUND);
		assertEquals(0, fight.cursorIndex);
		int hp = playerHp();
		Phone.press(wrongDigit());
		enemyStrikes(hp);
		hp = playerHp();
		Phone.waitFor("the gauge to fill", () -> fight.tickCount * fight.gaugeStep >= 68 || fight.screenState != fight.stateSelect);
		enemyStrikes(hp);
	}

	@Test
	public void b_troopBattleWonClearsTheCardAndReturnsTheSurvivors() {
		Phone.win(fight);
		int survivors = 0;
		for (byte hp : fight.playerHp) {
			survivors += hp > 0 ? 1 : 0;
		}
		Phone.press(Phone.DOWN);
		Phone.waitFor("the map", () -> Phone.current() == map);
		assertEquals(100, map.cellGrid[2][1]);
		assertEquals(survivors, map.typeOneCount);
		for (int slot = 0; slot < 12; slot++) {
			assertEquals(slot < survivors ? 1 : 0, map.slotTypes[slot]);
		}
	}

	@Test
	public void c_bossBattleWonUnlocksItsElementAndAddsTheRewardSoldier() {
		assertFalse(BattleCanvas2.landUnlocked);
		fight = Phone.battle(Phone.walkBeside(map, 0, 3));
		assertTrue(fight.bossBattle);
		assertEquals(2, fight.tacticType);
		Phone.win(fight);
		assertTrue(BattleCanvas2.landUnlocked);
		assertEquals("土", fight.attributeText);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the map", () -> Phone.current() == map);
		assertEquals(1, map.typeTwoCount);
	}

	/** Earth's tactic, chosen with #, hits the water general for 300 and the wind general for 150. */
	@Test
	public void d_elementalTacticNeedsThreeSequencesAndItsCounterHitsTwiceAsHard() {
		fight = Phone.battle(Phone.walkBeside(map, 3, 3));
		assertEquals(3, fight.tacticType);
		Phone.waitFor("the command screen", () -> fight.screenState == fight.stateSelect);
		Phone.press(Phone.POUND);
		Phone.waitFor("earth's tactic", () -> fight.selectedTactic == 2);
		Phone.press(Phone.STAR, Phone.POUND);
		Phone.waitFor("earth's tactic", () -> fight.selectedTactic == 2);
		typeSequence();
		typeSequence();
		Phone.pause(200);
		assertEquals(fight.stateSelect, fight.screenState);
		assertEquals(600, fight.enemyTotalHp);
		typeSequence();
		Phone.waitFor("earth's blow", () -> fight.enemyTotalHp < 600);
		assertEquals(300, fight.enemyTotalHp);
		Phone.win(fight);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the map", () -> Phone.current() == map);

		// One soldier alone goes to the wind general, so the next test loses that battle.
		Phone.command(2);
		Phone.waitFor("the formation", () -> Phone.current() instanceof TroopPlacementCanvas);
		TroopPlacementCanvas formation = (TroopPlacementCanvas) Phone.current();
		while (formation.cursorSlot > 1) {
			Phone.press(Phone.LEFT);
		}
		Phone.press(Phone.POUND);
		Phone.waitFor("the map", () -> Phone.current() == map);
		Phone.press(Phone.POUND);
		fight = Phone.battle(Phone.walkBeside(map, 5, 3));
		assertEquals(1, fight.tacticType);
		Phone.waitFor("the command screen", () -> fight.screenState == fight.stateSelect);
		Phone.press(Phone.POUND);
		Phone.waitFor("earth's tactic", () -> fight.selectedTactic == 2);
		typeSequence();
		typeSequence();
		typeSequence();
		Phone.waitFor("earth's blow", () -> fight.enemyTotalHp < 300);
		assertEquals(150, fight.enemyTotalHp);
	}

	@Test
	public void e_lostBattleShowsTheDefeatSceneThenTheMainMenu() {
		Phone.waitFor("the battle lost", () -> {
			if (fight.screenState == fight.stateSelect && fight.commandIndex == 0) {
				Phone.press(wrongDigit());
			}
			return fight.screenState == fight.stateLose;
		});
		Phone.waitFor("the defeat scene", () -> fight.defeatShown);
		Phone.press(Phone.DOWN);
		Phone.waitFor("the main menu", () -> Phone.current() instanceof MenuCanvas && ((MenuCanvas) Phone.current()).mainMenu);
	}

	@Test
	public void f_moraleWeighsEachKindAgainstTheKindItBeatsAndTheKindThatBeatsIt() {
		byte[] four = {100, 100, 100, 100}, one = {100, 0, 0, 0};
		// Four soldiers of one kind against one opponent and three empty slots, each worth 3.
		for (int kind = 0; kind < 3; kind++) {
			byte[] kinds = {(byte) kind, (byte) kind, (byte) kind, (byte) kind};
			int beaten = (kind + 1) % 3, beater = (kind + 2) % 3;
			assertEquals("kind " + kind + " against " + beaten, 4 * (9 + 2), fight.computeMorale(four, one, kinds, new byte[] {(byte) beaten, (byte) beater, (byte) beater, (byte) beater}));
			assertEquals("kind " + kind + " against " + beater, 4 * (9 - 2), fight.computeMorale(four, one, kinds, new byte[] {(byte) beater, (byte) beaten, (byte) beaten, (byte) beaten}));
		}
		// A dead soldier costs 3 for each living opponent.
		assertEquals(-12, fight.computeMorale(new byte[] {0, 0, 0, 0}, one, new byte[4], new byte[4]));
	}

	@Test
	public void g_aCardsTroopsTakeTheirOwnKindsWhenAKindRunsOut() {
		// One soldier and three archers: the turn that would take cavalry takes an archer.
		fight.enemyKinds = new byte[12];
		fight.assignKinds(1, 3, 0);
		assertArrayEquals(new byte[] {1, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0}, fight.enemyKinds);
	}
}
