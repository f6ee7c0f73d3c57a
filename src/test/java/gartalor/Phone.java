package gartalor;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * The game in MicroEmulator's window-less host, started as its users start it: the MIDlet and its
 * resources come from the emulator's MIDlet class loader, so the tests reach them by reflection.
 */
class Phone
{
    /** Maps written here come ahead of the shipped ones on the MIDlet class path. */
    static final File MAPS = new File("target/test-maps");
    /** What the MIDlet printed. */
    static final List<String> printed = new CopyOnWriteArrayList<String>();
    static Object midlet;

    /** Starts the MIDlet afresh with no record stores; maps[i] is level i + 1 (see map). */
    static void start(String... maps) throws Exception
    {
        MAPS.mkdirs();
        for (File file : MAPS.listFiles())
            file.delete();
        for (int i = 0; i < maps.length; i++)
        {
            FileOutputStream out = new FileOutputStream(new File(MAPS, "kentta" + (i + 1) + ".txt"));
            out.write(map(maps[i]).getBytes("US-ASCII"));
            out.close();
        }
        if (MIDletBridge.getMicroEmulator() != null)
            MIDletBridge.getRecordStoreManager().deleteStores();
        launch(MAPS + File.pathSeparator + "target/classes");
    }

    /**
     * A 34 by 34 map whose rows, split at '/', start at row 1 and column 1; the rest is wall.
     */
    static String map(String rows)
    {
        String[] given = rows.split("/");
        StringBuilder map = new StringBuilder();
        for (int row = 0; row < 34; row++)
        {
            String line = "1" + (row >= 1 && row <= given.length ? given[row - 1] : "");
            while (line.length() < 34)
                line += "1";
            map.append(line).append("\r\n");
        }
        return map.toString();
    }

    /** Starts the MIDlet again, keeping the record stores. */
    static void restart() throws Exception
    {
        launch(null);
    }

    /** Starts the MIDlet; the first start in the JVM sets the MIDlet class path. */
    static void launch(String appClassPath) throws Exception
    {
        Object game = midlet == null ? null : get(midlet, "gameScreen");
        if (game != null)
            ((java.util.Timer) get(game, "timer")).cancel();
        printed.clear();
        if (MIDletBridge.getMicroEmulator() == null)
        {
            Logger.removeAllAppenders();
            Logger.addAppender(event -> printed.add(event.getMessage()));
            Headless.main(new String[] {"--resizableDevice", "176", "208", "--appclasspath", appClassPath,
                "gartalor.RallyballMIDlet"});
        }
        else
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    static Displayable screen()
    {
        return display().getCurrent();
    }

    /** Waits for the screen of that class, such as "MenuCanvas", and returns it. */
    static Object screen(String name) throws Exception
    {
        waitUntil(name, () -> screen() != null && screen().getClass().getName().equals("gartalor." + name));
        return screen();
    }

    static void press(int key)
    {
        display().keyPressed(key);
    }

    static void release(int key)
    {
        display().keyReleased(key);
    }

    /** Presses and releases each key in turn, as a person does. */
    static void keys(int... keys) throws Exception
    {
        for (int key : keys)
        {
            press(key);
            Thread.sleep(40);
            release(key);
        }
        Thread.sleep(100);
    }

    /** Holds the key long enough for the game's next tick, then lets it go. */
    static void hold(int key) throws Exception
    {
        press(key);
        Thread.sleep(300);
        release(key);
    }

    /** Holds the key until the condition holds. */
    static void holdUntil(int key, String what, Callable<Boolean> condition) throws Exception
    {
        press(key);
        try
        {
            waitUntil(what, condition);
        }
        finally
        {
            release(key);
        }
    }

    /**
     * After a lost life or a finished level, plays on as a person does: fire is pressed, released
     * once the game's next tick has made it ready, and then play goes on.
     */
    static void playOn(Object game) throws Exception
    {
        press(-5);
        waitUntil("the game ready to play on", () -> is(game, "readyForNext"));
        release(-5);
        waitUntil("play going on", () -> !is(game, "readyForNext") && !is(game, "showingOverlay"));
    }

    /** Waits until the game's clock has gone on by that many ticks. */
    static void waitTicks(Object game, int ticks) throws Exception
    {
        int end = number(game, "elapsedTicks") + ticks;
        waitUntil(ticks + " ticks", () -> number(game, "elapsedTicks") >= end);
    }

    /** Asserts that the screen draws these strings, waiting for them as waitUntil does. */
    static void assertDrawn(List<String> texts, String... strings) throws Exception
    {
        waitUntil(Arrays.toString(strings) + " drawn", () -> texts.containsAll(Arrays.asList(strings)));
    }

    /** Asserts that the screen's image shows that placeholder at x, y, waiting for it as waitUntil does. */
    static void assertShows(String placeholder, Object screen, String image, int x, int y) throws Exception
    {
        int colour = colour(placeholder);
        waitUntil(placeholder + " at " + x + ", " + y, () -> pixel(screen, image, x, y) == colour);
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception
    {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20))
            if (condition.call())
                return;
        fail("waited in vain for " + what);
    }

    static Object get(Object object, String name) throws Exception
    {
        return field(object, name).get(object);
    }

    static int number(Object object, String name) throws Exception
    {
        return ((Number) get(object, name)).intValue();
    }

    static boolean is(Object object, String name) throws Exception
    {
        return (Boolean) get(object, name);
    }

    static void set(Object object, String name, Object value) throws Exception
    {
        field(object, name).set(object, value);
    }

    private static Field field(Object object, String name) throws Exception
    {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass())
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            }
            catch (NoSuchFieldException e)
            {
                if (type.getSuperclass() == null)
                    throw e;
            }
    }

    static Object call(Object object, String method) throws Exception
    {
        return object.getClass().getMethod(method).invoke(object);
    }

    /** The records of that store as text, or null when the store is missing. */
    static String[] records(String store) throws Exception
    {
        if (!Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains(store))
            return null;
        RecordStore records = MIDletBridge.getRecordStoreManager().openRecordStore(store, false);
        String[] texts = new String[records.getNumRecords()];
        for (int id = 1; id <= texts.length; id++)
            texts[id - 1] = new String(records.getRecord(id));
        return texts;
    }

    /** Writes the values as records 1, 2, ... of that store. */
    static void seed(String store, String... values) throws Exception
    {
        RecordStore records = MIDletBridge.getRecordStoreManager().openRecordStore(store, true);
        for (int id = 1; id <= values.length; id++)
            if (id <= records.getNumRecords())
                records.setRecord(id, values[id - 1].getBytes(), 0, values[id - 1].length());
            else
                records.addRecord(values[id - 1].getBytes(), 0, values[id - 1].length());
    }

    /** The colour of a pixel of the screen's off-screen image. */
    static int pixel(Object screen, String image, int x, int y) throws Exception
    {
        int[] rgb = new int[1];
        ((Image) get(screen, image)).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The flat colour of a placeholder image. */
    static int colour(String image) throws Exception
    {
        return ImageIO.read(new File("src/main/resources", image)).getRGB(0, 0) & 0xFFFFFF;
    }

    /** From now on records the strings that the screen draws into its off-screen buffer. */
    static List<String> texts(Object screen) throws Exception
    {
        Texts texts = new Texts((Graphics) get(screen, "bufferGraphics"));
        set(screen, "bufferGraphics", texts);
        return texts.drawn;
    }

    /** Passes the calls that the game makes on to its Graphics, noting each string. */
    static class Texts extends Graphics
    {
        final List<String> drawn = new CopyOnWriteArrayList<String>();
        private final Graphics graphics;

        Texts(Graphics graphics)
        {
            this.graphics = graphics;
        }

        public void drawString(String text, int x, int y, int anchor)
        {
            drawn.add(text);
            graphics.drawString(text, x, y, anchor);
        }

        public void drawImage(Image image, int x, int y, int anchor)
        {
            graphics.drawImage(image, x, y, anchor);
        }

        public void drawRect(int x, int y, int width, int height)
        {
            graphics.drawRect(x, y, width, height);
        }

        public void fillRect(int x, int y, int width, int height)
        {
            graphics.fillRect(x, y, width, height);
        }

        public void setColor(int rgb)
        {
            graphics.setColor(rgb);
        }

        public void setColor(int red, int green, int blue)
        {
            graphics.setColor(red, green, blue);
        }

        public void setFont(Font font)
        {
            graphics.setFont(font);
        }
    }
}
