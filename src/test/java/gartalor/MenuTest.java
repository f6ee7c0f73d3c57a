/*
 * Tests the title, main menu, options, help, credits and scores screens by pressing keys on the
 * emulated phone. Each test reads MenuCanvas and MIDlet fields by reflection and catches strings
 * drawn into the menu buffer. Options and the best score live in the record stores options and
 * Enkat, so several tests seed a store, restart so the MIDlet reads it, and check records
 * afterwards. As the key sequences show, main-menu item 0 starts a game, 1 opens the options, 2
 * the scores, 3 help and 4 the credits, and the cursor wraps over these five.
 */
package gartalor;

import static gartalor.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest
{
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void startShowsTheSplashThenTheTitleAndCreatesTheOptions() throws Exception
    {
        long started = System.currentTimeMillis();
        start();
        Object splash = screen("SplashCanvas");
        // The image has the 176 by 208 screen size the emulator was started with, so its centre is
        // 88, 104.
        Image shown = Image.createImage(176, 208);
        Method paint = splash.getClass().getDeclaredMethod("paint", Graphics.class);
        // Canvas.paint is protected, so reflection must open it before the call.
        paint.setAccessible(true);
        paint.invoke(splash, shown.getGraphics());
        int[] centre = new int[1];
        shown.getRGB(centre, 0, 1, 88, 104, 1, 1);
        assertEquals(colour("logo.png"), centre[0] & 0xFFFFFF);

        Object menu = screen("MenuCanvas");
        // The splash stays at least a second before the menu appears.
        assertTrue(System.currentTimeMillis() - started >= 1000);
        List<String> texts = texts(menu);
        // drawScreen runs after texts is in place, so the title's strings are caught.
        call(menu, "drawScreen");
        assertTrue(texts.contains("ExampleSoft 出品"));
        // The OK soft-key label sits at the bottom left, 13 px above the bottom edge.
        assertEquals(colour("ok.png"), pixel(menu, "bufferImage", 3, 208 - 13));
        // A first start writes speed 1 with sound and effects off.
        assertArrayEquals(new String[] {"1", "false", "false"}, records("options"));
    }

    @Test
    public void theMainMenuCursorMovesAndWraps() throws Exception
    {
        Object menu = title();
        keys(LEFT_SOFT);
        waitUntil("the main menu", () -> is(menu, "inMainMenu"));
        keys(DOWN, DOWN, DOWN, DOWN);
        waitUntil("item 4", () -> number(menu, "selectedItem") == 4);
        // Items are 19 px apart, so item 4 puts the cursor image at y 104 + 76 - 37 = 143.
        assertShows("lapinak.png", menu, "bufferImage", 102, 104 + 4 * 19 - 37);
        keys(DOWN);
        waitUntil("item 0 after 4", () -> number(menu, "selectedItem") == 0);
        keys(UP);
        waitUntil("item 4 before 0", () -> number(menu, "selectedItem") == 4);
    }

    @Test
    public void optionsShowAndChangeEachRow() throws Exception
    {
        Object menu = title();
        List<String> texts = texts(menu);
        keys(FIRE, DOWN, FIRE);
        // The options open on row 2; the toggles below show rows 2 to 4 hold speed, sound and
        // effects.
        waitUntil("the options", () -> is(menu, "showOptions") && number(menu, "selectedItem") == 2);
        // First-start values are drawn as slow and off.
        assertDrawn(texts, "慢", "关");
        // From row 2, three DOWNs wrap past row 4 back to row 2.
        keys(DOWN, DOWN, DOWN);
        waitUntil("row 2 after row 4", () -> number(menu, "selectedItem") == 2);
        keys(UP);
        waitUntil("row 4 before row 2", () -> number(menu, "selectedItem") == 4);
        // Going up from row 4, FIRE switches effects, then sound, then speed from 1 to 2.
        keys(FIRE, UP, FIRE, UP, FIRE);
        waitUntil("all three changed", () -> is(midlet, "effectsEnabled") && is(midlet, "soundEnabled")
            && number(midlet, "speedLevel") == 2);
        assertDrawn(texts, "快", "开");
        keys(RIGHT_SOFT);
        waitUntil("the main menu", () -> is(menu, "inMainMenu") && !is(menu, "showOptions"));
    }

    @Test
    public void scoresShowTheStoredLevelAndTime() throws Exception
    {
        // 754 splits into 1, 15 and 4: the last digit goes after the comma, and the remaining 75
        // splits into one sixty and 15, padded to two digits.
        assertDrawn(scores("754", "3"), "3", "1.15,4");
        assertEquals(2, records("Enkat").length);
        Object menu = screen();
        keys(FIRE);
        waitUntil("the main menu", () -> is(menu, "inMainMenu") && !is(menu, "showScores"));
    }

    @Test
    public void helpTurnsItsThreePages() throws Exception
    {
        Object menu = title();
        List<String> texts = texts(menu);
        // Two UPs wrap from item 0 to item 4, then to 3, the help item.
        keys(FIRE, UP, UP, FIRE);
        waitUntil("help", () -> is(menu, "showHelp"));
        assertDrawn(texts, "移动控制键");
        // Three DOWNs stop at page 2 instead of wrapping as the menus do.
        keys(DOWN, DOWN, DOWN);
        waitUntil("the last page", () -> number(menu, "helpPage") == 2);
        assertDrawn(texts, "以吃金币获得", "有方向盘，防");
        keys(UP);
        waitUntil("page 1", () -> number(menu, "helpPage") == 1);
        keys(FIRE);
        waitUntil("the main menu", () -> is(menu, "inMainMenu") && !is(menu, "showHelp"));
    }

    @Test
    public void creditsShowAndGoBack() throws Exception
    {
        Object menu = title();
        List<String> texts = texts(menu);
        // One UP wraps to item 4, the credits.
        keys(FIRE, UP, FIRE);
        waitUntil("credits", () -> is(menu, "showCredits"));
        assertDrawn(texts, "ExampleSoft出品", "support@publisher.example");
        keys(FIRE);
        waitUntil("the main menu", () -> is(menu, "inMainMenu") && !is(menu, "showCredits"));
    }

    @Test
    public void quitSavesTheOptionsForTheNextStart() throws Exception
    {
        Object menu = title();
        // This opens the options, turns row 3 (sound) on and goes back to the main menu.
        keys(FIRE, DOWN, FIRE, DOWN, FIRE, RIGHT_SOFT);
        waitUntil("the main menu", () -> is(menu, "inMainMenu") && is(midlet, "soundEnabled"));
        // The press ends the MIDlet, so no release follows it.
        press(RIGHT_SOFT);
        waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Quitting wrote speed 1, sound on and effects off.
        assertArrayEquals(new String[] {"1", "true", "false"}, records("options"));
        // restart keeps the stores, so the new MIDlet reads these values.
        restart();
        assertTrue(is(midlet, "soundEnabled"));
        assertFalse(is(midlet, "effectsEnabled"));
    }

    @Test
    public void optionsReadAnyTextButFalseAsOn() throws Exception
    {
        // The emulator must be running for seed to reach its record store manager.
        title();
        // Any text other than false reads as on, so no turns effects on.
        seed("options", "2", "true", "no");
        restart();
        assertEquals(2, number(midlet, "speedLevel"));
        assertTrue(is(midlet, "soundEnabled"));
        assertTrue(is(midlet, "effectsEnabled"));
    }

    @Test
    public void aScoreIsKeptForMoreLevelsOrTheSameLevelInLessTime() throws Exception
    {
        title();
        String[][] results = {{"500", "3", "yes"}, {"400", "2", "no"}, {"600", "3", "no"}, {"500", "3", "no"},
            {"450", "3", "yes"}, {"900", "4", "yes"}};
        // A higher level wins even with a slower time; at the same level only a strictly lower
        // time wins, so a second 500 loses; a lower level always loses.
        for (String[] result : results)
        {
            set(midlet, "newRecord", false);
            midlet.getClass().getMethod("submitScore", short.class, byte.class)
                .invoke(midlet, Short.valueOf(result[0]), Byte.valueOf(result[1]));
            assertEquals(result[0] + " at " + result[1], result[2].equals("yes"), is(midlet, "newRecord"));
        }
        String[] kept = records("Enkat");
        // The last kept time is 900, and its level is stored as 3 for the 4 submitted.
        assertEquals("900", kept[0]);
        assertEquals("3", kept[1]);
    }

    @Test
    public void theScoresPanelSplitsTheTimeAndPadsTheSeconds() throws Exception
    {
        // 1234 gives 2, 03 and 4: the last digit follows the comma, and 123 makes two sixties and
        // 3, padded to 03.
        assertDrawn(scores("1234", "5"), "2.03,4");
    }

    /** Opens the scores panel over this stored score and level; returns the strings drawn. */
    private static List<String> scores(String score, String level) throws Exception
    {
        title();
        seed("Enkat", score, level);
        // restart makes the MIDlet read the seeded store.
        restart();
        Object menu = screen("MenuCanvas");
        List<String> texts = texts(menu);
        // FIRE opens the main menu, two DOWNs reach item 2, and FIRE opens the scores.
        keys(FIRE, DOWN, DOWN, FIRE);
        waitUntil("the scores", () -> is(menu, "showScores"));
        return texts;
    }

    /** Starts the game afresh and waits for its title screen. */
    private static Object title() throws Exception
    {
        start();
        return screen("MenuCanvas");
    }
}
