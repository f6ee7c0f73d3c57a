/*
 * Drives whole games on the emulated phone through the helpers in Phone. Each test writes small
 * maps, starts the MIDlet and presses keys, then waits on three kinds of evidence: GameScreen or
 * MenuCanvas fields read by reflection, strings caught from the off-screen buffer, and placeholder
 * colours at fixed pixels. Map rows split at '/' and start at column 1 inside a wall border, so a
 * tile in column c begins at x = 16c. Checks that depend on the game clock poll with waitUntil,
 * because the game's ticks come from its own Timer thread.
 */
package gartalor;

import static gartalor.Phone.*;
import static org.junit.Assert.*;

import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class GameTest
{
    /**
     * Key codes as the tests hand them to the display: negative codes for the arrows, fire and the
     * two soft keys, and 50, the character code of the 2 key.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_NUM2 = 50;

    @Test
    public void aLevelStartsOnItsStartTileAndTheBallRollsAtTheSpeedOption() throws Exception
    {
        // No maps are given, so level 1 comes from the shipped maps and the ball starts in column
        // 2, row 4 of 16 px tiles.
        Object game = play();
        List<String> texts = texts(game);
        assertEquals(1, number(game, "level"));
        assertEquals(2 * 16, number(game, "ballX"));
        assertEquals(4 * 16, number(game, "ballY"));
        // The strip shows the 30 starting lives and a clock of 0:00.
        waitUntil("the bottom strip", () -> texts.contains("30") && texts.contains("0:00"));
        assertShows("seina16.png", game, "offscreenImage", 60, 110);
        // A one-element array, because the lambda below can change a captured local only through
        // it.
        int[] top = {0};
        int ticks = number(game, "elapsedTicks");
        holdUntil(RIGHT, "eight ticks of rolling", () -> {
            top[0] = Math.max(top[0], number(game, "velX"));
            return number(game, "elapsedTicks") > ticks + 8;
        });
        // Eight is the top rolling speed with the speed option that a first start stores as 1; the
        // slides test relies on this limit.
        assertEquals(8, top[0]);
        // The screen pixel that showed the wall now shows floor, so the drawn map has moved with
        // the ball.
        assertShows("lattia16.png", game, "offscreenImage", 60, 110);
    }

    @Test
    public void wallsStopTheBall() throws Exception
    {
        // s000 opens columns 1 to 4 of row 1; column 0, column 5 and row 0 are wall.
        Object game = play("s000");
        hold(LEFT);
        // The ball stops at x 15 on the left, and on the right at 4 * 16 + 1 = 65, just before the
        // wall column that begins at 80.
        waitUntil("the ball at the left wall", () -> number(game, "ballX") == 15);
        holdUntil(RIGHT, "the ball at the right wall", () -> number(game, "ballX") == 4 * 16 + 1);
        // Three more ticks prove the ball stays at the wall after the key is let go.
        waitTicks(game, 3);
        assertEquals(4 * 16 + 1, number(game, "ballX"));
        hold(UP);
        waitUntil("the ball at the top wall", () -> number(game, "ballY") == 15);
        waitTicks(game, 3);
        assertEquals(15, number(game, "ballY"));

        // The start tile at index 24 puts the ball in column 25; the row fills columns 1 to 32, so
        // column 33 is wall and the ball stops at 32 * 16 + 1 = 513.
        Object wide = play("000000000000000000000000s0000000");
        holdUntil(RIGHT, "the ball at the wall in the map's last column", () -> number(wide, "ballX") == 32 * 16 + 1);
        // Ticks must still go on with the ball at the last open column of the map.
        waitTicks(wide, 3);
    }

    @Test
    public void everyTenthCoinGivesALifeAndATimeBonus() throws Exception
    {
        // Twenty coins follow the start tile in row 1.
        Object game = play("s22222222222222222222");
        List<String> texts = texts(game);
        holdUntil(RIGHT, "twenty coins", () -> number(game, "coinsCollected") == 20);
        // Lives go from 30 to 32, one at the tenth coin and one at the twentieth.
        waitUntil("two bonus lives", () -> number(game, "lives") == 32);
        // The banners grow from 3 seconds at the tenth coin to 6 at the twentieth.
        waitUntil("the second banner", () -> texts.contains("奖金 6 秒!"));
        assertTrue(texts.contains("奖金 3 秒!"));
        // Sound is off on a first start, so no coin may print a tone line through the Sound class.
        for (String line : printed)
            assertFalse("no tone with the sound off: " + line, line.startsWith("Sound"));
    }

    @Test
    public void wheelBoostAndDizzyChangeSteeringAndSpeed() throws Exception
    {
        Object game = play("s4500000000000000000000003");
        // 12 is above the normal top speed of 8.
        holdUntil(RIGHT, "the boost speed", () -> number(game, "velX") == 12);
        press(RIGHT);
        // steerX doubles to 2 while right is held.
        waitUntil("steering doubled by the wheel", () -> number(game, "steerX") == 2);
        release(RIGHT);
        // A negative steerPower turns the same key's steerX negative.
        waitUntil("the dizzy pickup", () -> number(game, "steerPower") < 0);
        press(RIGHT);
        waitUntil("steering reversed", () -> number(game, "steerX") < 0);
        release(RIGHT);
    }

    @Test
    public void aHoleCostsALifeAndFiveSecondsThenPlayGoesOn() throws Exception
    {
        Object game = play("s0x");
        List<String> texts = texts(game);
        // The hole two tiles to the right takes one of the 30 lives.
        holdUntil(RIGHT, "the fall", () -> number(game, "lives") == 29);
        waitUntil("the popup", () -> texts.contains("29挂了"));
        // The fall adds at least 50 ticks to the clock.
        assertTrue(number(game, "elapsedTicks") >= 50);
        // playOn clears the popup; the clock must then move on again.
        playOn(game);
        int ticks = number(game, "elapsedTicks");
        waitUntil("the clock", () -> number(game, "elapsedTicks") > ticks);
    }

    @Test
    public void protectionAndShieldKeepOffHolesAndBumpers() throws Exception
    {
        // The ball crosses the pickup in column 2 and the holes in columns 3 and 4, then stops at
        // 5 * 16 + 1 = 81 against the launcher in column 6, as it would against a wall.
        Object game = play("s7xx0A");
        holdUntil(RIGHT, "the ball over the holes to the launcher", () -> number(game, "ballX") == 81);
        short[][] bumpers = (short[][]) get(game, "spriteDX");
        // A bumper can hit the ball from 4 to 28 px out of the launcher: one goes past, the next
        // leaves the launcher, and that one goes past too.
        waitUntil("a bumper past the ball", () -> bumpers[0][0] > 28);
        waitUntil("the next bumper at the ball", () -> bumpers[0][0] <= 28);
        waitUntil("that bumper past the ball", () -> bumpers[0][0] > 28);
        // Neither the holes nor the bumper cost a life, and ballPhase stays 0.
        assertEquals(30, number(game, "lives"));
        assertEquals(0, number(game, "ballPhase"));

        // Five of the same pickup in a row; ballPhase must reach 0 somewhere among them.
        Object five = play("s0077777");
        holdUntil(RIGHT, "protection from one of five", () -> number(five, "ballPhase") == 0);

        // The shield pickup is on row 2 below the start, so holding down reaches it; the launcher
        // ends that row.
        Object shielded = play("s/y000000A");
        holdUntil(DOWN, "the shield", () -> number(shielded, "arrowDir") == 0);
        // flashActive shows the shield sent a bumper back, and no life was lost.
        waitUntil("the shield sending a bumper back", () -> is(shielded, "flashActive"));
        assertEquals(30, number(shielded, "lives"));
        // The 2 key turns the shield to face down (arrowDir 1), so the next bumper reaches the
        // ball.
        keys(KEY_NUM2);
        waitUntil("the shield facing down", () -> number(shielded, "arrowDir") == 1);
        waitUntil("a bumper hit", () -> number(shielded, "lives") == 29);
    }

    @Test
    public void slidesPushTheBall() throws Exception
    {
        Object game = play("s0aaaa000000000000000");
        // A single tap rather than a hold, so any speed past 8 comes from the four slide tiles.
        keys(RIGHT);
        waitUntil("a push past the top speed", () -> number(game, "velX") > 8);
    }

    @Test
    public void finishingALevelStartsTheNextUntilTheGameIsDone() throws Exception
    {
        // Eight one-row levels; level 6 puts a hole before its goal.
        Object game = play("s8", "s8", "s8", "s8", "s8", "s0x8", "s8", "s8");
        List<String> texts = texts(game);
        assertShows("maali16.png", game, "offscreenImage", 110, 110);
        for (int level = 1; level <= 8; level++)
        {
            // Each pass waits for the overlay that ends the level.
            holdUntil(RIGHT, "the end of level " + level, () -> is(game, "showingOverlay"));
            // On level 6 the ball meets the hole before the goal; that overlay draws 结束 and 奖金!,
            // yet play still moves on to level 7.
            if (level == 6)
                assertDrawn(texts, "结束", "奖金!");
            else if (level < 8)
                assertDrawn(texts, "级别 " + level, " 完成!");
            else
                assertDrawn(texts, "游戏完成!");
            // Level 8 has no next level, so the game-complete overlay stays up until FIRE returns
            // to the menu.
            if (level < 8)
            {
                playOn(game);
                assertEquals(level + 1, number(game, "level"));
            }
        }
        hold(FIRE);
        screen("MenuCanvas");
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception
    {
        Object game = play("s0x");
        set(game, "lives", (byte) 1);
        List<String> texts = texts(game);
        // With lives set to 1, the hole's fall ends the game.
        holdUntil(RIGHT, "game over", () -> is(game, "gameOver"));
        assertShows("over.png", game, "offscreenImage", 63, 91);
        // The game-over screen draws a time beginning 00:.
        assertDrawn(texts, "00:");
        hold(FIRE);
        Object menu = screen("MenuCanvas");
        // With no level finished, the menu comes back without the scores panel.
        assertFalse(is(menu, "showScores"));
    }

    @Test
    public void theEndOfAGameStoresABetterScoreAndShowsIt() throws Exception
    {
        Object game = play("s8", "s0x");
        holdUntil(RIGHT, "level 1 done", () -> number(game, "level") == 2);
        // The time of the finished level is the score expected in the store.
        int time = number(game, "finalTime");
        playOn(game);
        set(game, "lives", (byte) 1);
        holdUntil(RIGHT, "game over", () -> is(game, "gameOver"));
        hold(FIRE);
        Object menu = screen("MenuCanvas");
        // The store holds that time and 1 for the one finished level.
        assertArrayEquals(new String[] {"" + time, "1"}, records("Enkat"));
        assertTrue(is(menu, "showScores"));
        assertEquals(1, number(menu, "level"));
        // The scores panel draws the record placeholder at the centre of the 176 by 208 screen.
        assertEquals(colour("record.png"), pixel(menu, "bufferImage", 88, 104));
    }

    @Test
    public void theSoftKeysPauseResumeAndLeave() throws Exception
    {
        Object game = play("s000");
        // The left soft key pauses; the clock then stays put for 400 ms.
        keys(LEFT_SOFT);
        assertShows("paused.png", game, "offscreenImage", 70, 102);
        int ticks = number(game, "elapsedTicks");
        Thread.sleep(400);
        assertEquals(ticks, number(game, "elapsedTicks"));
        keys(LEFT_SOFT);
        // Resuming is checked by the clock moving and by the pause image leaving that pixel.
        waitUntil("the clock again", () -> number(game, "elapsedTicks") > ticks
            && pixel(game, "offscreenImage", 70, 102) != colour("paused.png"));
        // The right soft key also pauses first; pressed again, it leaves to the menu.
        keys(RIGHT_SOFT);
        assertShows("paused.png", game, "offscreenImage", 70, 102);
        keys(RIGHT_SOFT);
        screen("MenuCanvas");
        // Leaving mid-game stores no score, so the score store is never created.
        assertNull(records("Enkat"));
    }

    @Test
    public void hidingTheGamePausesIt() throws Exception
    {
        Object game = play("s000");
        waitUntil("the clock", () -> number(game, "elapsedTicks") > 0);
        // Showing another Displayable hides the game canvas, and the game pauses just as with the
        // soft key.
        display().setCurrent(new Form("call"));
        assertShows("paused.png", game, "offscreenImage", 70, 102);
        int ticks = number(game, "elapsedTicks");
        Thread.sleep(400);
        assertEquals(ticks, number(game, "elapsedTicks"));
    }

    @Test
    public void soundAndEffectsOptionsPlayTonesAndVibrate() throws Exception
    {
        start("s2aa000000");
        screen("MenuCanvas");
        // FIRE, DOWN, FIRE opens the options on row 2; DOWN, FIRE turns sound on and DOWN, FIRE
        // turns effects on; the right soft key goes back and FIRE starts a game.
        keys(FIRE, DOWN, FIRE, DOWN, FIRE, DOWN, FIRE, RIGHT_SOFT, FIRE);
        screen("GameScreen");
        // A coin and two slides set off the tone and the vibration, which reach printed through
        // what the MIDlet prints.
        holdUntil(RIGHT, "a tone and a vibration",
            () -> printed.contains("Sound: 2093 Hz for 140 ms") && printed.stream().anyMatch(line -> line.startsWith("Vibra: ")));
    }

    /** Starts the game with these maps and picks the first menu item. */
    private static Object play(String... maps) throws Exception
    {
        start(maps);
        screen("MenuCanvas");
        // The first FIRE leaves the title for the main menu, and the second picks item 0, which
        // starts play.
        keys(FIRE, FIRE);
        return screen("GameScreen");
    }
}
