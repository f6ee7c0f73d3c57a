/*
 * Checks how the MIDlet fails without its resources, starting it on a class path that holds only
 * its compiled classes. Without images it must end, with the splash message printed. Once the .png
 * files are copied into the same directory, the menu comes up, and starting a game ends the MIDlet
 * for want of a map.
 */
package gartalor;

import static gartalor.Phone.*;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a JVM of its own: the MIDlet class path here lacks the shipped resources. */
public class MissingResourceTest
{
    static final Path CLASSES = new File("target/classes").toPath();
    static Path COPY;

    @Test
    public void aMissingLogoOnlyPrintsButAMissingImageOrMapEndsTheMIDlet() throws Exception
    {
        // The first launch in the JVM fixes the class path, so restart sees what is later copied
        // into this same directory.
        COPY = Files.createTempDirectory(new File("target").toPath(), "without-resources");
        copy(".class");
        launch(COPY.toString());
        waitUntil("the end of the MIDlet without images", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue(printed.contains("SplashImage File not Find"));

        copy(".png");
        restart();
        screen("MenuCanvas");
        // From the title, this FIRE opens the main menu; the next FIRE picks a new game, which
        // needs a map.
        keys(-5);
        // The press ends the MIDlet, so no release follows it.
        press(-5);
        waitUntil("the end of the MIDlet without maps", () -> MIDletBridge.getCurrentMIDlet() != midlet);
    }

    private static void copy(String ending) throws Exception
    {
        try (Stream<Path> files = Files.walk(CLASSES))
        {
            // The cast turns the stream's iterator method into an Iterable for the for-each, and
            // the try closes the walk.
            for (Path file : (Iterable<Path>) files.filter(file -> file.toString().endsWith(ending))::iterator)
            {
                // Relativizing keeps each file's package directories under the copy.
                Path copy = COPY.resolve(CLASSES.relativize(file));
                Files.createDirectories(copy.getParent());
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
