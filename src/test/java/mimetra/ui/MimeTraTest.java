/*
 * Starts the real application once and drives its window from the test thread through private
 * controls read by reflection, running each Swing change on the event dispatch thread. Helpers
 * answer the real file chooser and later modal dialogs, run a retarget and wait for its worker
 * threads, and paint a canvas into an image so its pixels can be compared. All tests share the one
 * frame, so each one after the first opens its own image; only the first is ordered, so it sees
 * the controls before any image is loaded.
 */
package mimetra.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import mimetra.lib.OpenImageFilter;
import mimetra.lib.Retargeting;

/**
 * Drives the one window that MimeTra.main opens, as MimeTra names its frame getFrames()[0].
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MimeTraTest {

    /**
     * Created once by JUnit for the whole class, as the field is static; every image the tests
     * write or save goes here.
     */
    @TempDir
    static File dir;
    static MimeTra frame;

    @BeforeAll
    static void start() throws Exception {
        // The window may appear after main returns, so the test polls until the first frame is
        // showing before taking it.
        MimeTra.main(new String[0]);
        waitFor(() -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing());
        frame = (MimeTra) Frame.getFrames()[0];
        // Everything the EDT did so far is seen by the test thread after this.
        onEdt(() -> { });
    }

    /**
     * Looks the name up only among the fields declared by the owner's own class; the unchecked
     * cast fails only where the caller assigns the result to a different type.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Polls every 20 ms on the test thread and fails with "timed out" once 20 seconds pass without
     * the condition holding.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Blocks until the action has run on the event dispatch thread, so an empty action also waits
     * for every event queued before it.
     */
    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks a control of the frame without waiting, as its action may show a modal dialog. */
    static void click(String control) throws Exception {
        AbstractButton button = field(frame, control);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for a modal dialog and returns its content of the given type. */
    static <T> T dialog(Class<T> type) throws Exception {
        // A one-slot array holds the match because the lambda can only capture effectively final
        // locals; the null check keeps the first match found.
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window != frame && window.isShowing() && found[0] == null) {
                    found[0] = find(window, type);
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    /**
     * The filter is picked by its index among the chooser's filters; in the save test 0, 1 and 2
     * produce .jpg, .png and .bmp files.
     */
    static void choose(String item, File file, int filter) throws Exception {
        click(item);
        JFileChooser chooser = dialog(JFileChooser.class);
        onEdt(() -> {
            chooser.setFileFilter(chooser.getChoosableFileFilters()[filter]);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Waits for the events queued behind the approval, so what the menu action does after the
        // chooser closes is done before the caller reads it.
        onEdt(() -> { });
    }

    static File write(BufferedImage image, String name) throws Exception {
        File file = new File(dir, name);
        // The format name comes from the extension, e.g. "b.bmp" gives "bmp"; the boolean telling
        // whether a writer was found is ignored.
        ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    static BufferedImage noise(int width, int height) {
        // Seeding with the pixel count makes each size repeatable: every noise(90, 45) is the same
        // image, seeded with 4050.
        Random random = new Random(width * height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        return image;
    }

    /**
     * After starting the run it waits for Save to become enabled and then joins, for at most 20
     * seconds each, every live thread whose class is declared inside Retargeting, before the empty
     * EDT task lets the task field and its result be read.
     */
    static BufferedImage retarget(int width) throws Exception {
        JSlider slider = field(frame, "WidthSlider");
        JButton retarget = field(frame, "RetargetButton");
        JMenuItem save = field(frame, "FileMenuSave");
        onEdt(() -> slider.setValue(width));
        onEdt(retarget::doClick);
        waitFor(save::isEnabled);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == Retargeting.class) {
                thread.join(20000);
            }
        }
        onEdt(() -> { });
        Retargeting task = field(frame, "task");
        return task.getResult();
    }

    /** What a canvas shows when it is as large as the image. */
    static BufferedImage shown(String canvas, int width, int height) throws Exception {
        JPanel panel = field(frame, canvas);
        BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            // The panel is sized before painting so the shot covers exactly width by height; the
            // pixel comparisons pass the image's own size.
            panel.setSize(width, height);
            panel.paint(shot.getGraphics());
            frame.validate();
        });
        return shot;
    }

    static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    static double canvasRatio() throws Exception {
        JPanel canvas = field(frame, "CanvasOrig");
        // Lays the frame out first, so the ratio reflects the latest resize or image; a 90 by 45
        // image gives 45 / 90 = 0.5.
        onEdt(frame::validate);
        return (double) canvas.getHeight() / canvas.getWidth();
    }

    /**
     * Ordered first so it runs before any other test opens an image into the shared frame.
     */
    @Test
    @Order(1)
    public void startShowsTheWindowWithItsControlsDisabled() throws Exception {
        assertEquals("Seam Carving", frame.getTitle());
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
        JTabbedPane tabs = field(frame, "TabbedPane");
        String[] titles = new String[tabs.getTabCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = tabs.getTitleAt(i);
        }
        assertArrayEquals(new String[]{"Original", "Luma", "Edges", "Seams", "Result"}, titles);
        JMenu file = frame.getJMenuBar().getMenu(0);
        assertEquals("File", file.getText());
        String[][] items = {{"Open", "ctrl O"}, {"Save", "ctrl S"}, null, {"Exit", "ctrl X"}};
        for (int i : new int[]{0, 1, 3}) {
            assertEquals(items[i][0], file.getItem(i).getText());
            assertEquals(KeyStroke.getKeyStroke(items[i][1]), file.getItem(i).getAccelerator());
        }
        assertFalse(((JTextField) field(frame, "WidthEdit")).isEditable());
        for (String control : new String[]{"RatioButton", "WidthSlider", "RetargetButton", "FileMenuSave"}) {
            assertFalse(((Component) field(frame, control)).isEnabled(), control);
        }
        assertTrue(((Component) field(frame, "FileMenuOpen")).isEnabled());
    }

    @Test
    public void openShowsTheImageAndSetsTheSlider() throws Exception {
        BufferedImage image = noise(90, 45);
        choose("FileMenuOpen", write(image, "a.png"), 0);
        assertEquals("Seam Carving - a.png", frame.getTitle());
        JSlider slider = field(frame, "WidthSlider");
        // For these widths the slider's minimum is a third of the width and it starts at the
        // maximum: 90 gives 30 to 90 here, and 60 gives 20 to 60 below.
        assertArrayEquals(new int[]{30, 90, 90}, new int[]{slider.getMinimum(), slider.getMaximum(), slider.getValue()});
        assertEquals("90", ((JTextField) field(frame, "WidthEdit")).getText());
        for (String control : new String[]{"RatioButton", "WidthSlider", "RetargetButton"}) {
            assertTrue(((Component) field(frame, control)).isEnabled(), control);
        }
        assertFalse(((Component) field(frame, "FileMenuSave")).isEnabled());
        assertEquals(0.5, canvasRatio(), 0.01);
        Retargeting task = field(frame, "task");
        assertArrayEquals(pixels(image), pixels(shown("CanvasOrig", 90, 45)));
        // At twice the image size the bottom-right corner still shows the image's last pixel, so
        // the canvas stretches the image to the panel.
        assertEquals(image.getRGB(89, 44), shown("CanvasOrig", 180, 90).getRGB(179, 89));
        assertArrayEquals(pixels(task.getLuma()), pixels(shown("CanvasLuma", 90, 45)));
        assertArrayEquals(pixels(task.getEdges()), pixels(shown("CanvasEdge", 90, 45)));

        BufferedImage bitmap = noise(60, 40);
        choose("FileMenuOpen", write(bitmap, "b.bmp"), 0);
        assertEquals("Seam Carving - b.bmp", frame.getTitle());
        assertArrayEquals(new int[]{20, 60, 60}, new int[]{slider.getMinimum(), slider.getMaximum(), slider.getValue()});
        assertArrayEquals(pixels(bitmap), pixels(shown("CanvasOrig", 60, 40)));

        // Cancelling a third open must leave the title, slider, width field and shown image of
        // b.bmp as they were.
        click("FileMenuOpen");
        JFileChooser chooser = dialog(JFileChooser.class);
        // The open chooser offers only the combined image filter, which is why choose passes index
        // 0 for every open.
        assertEquals(1, chooser.getChoosableFileFilters().length);
        assertTrue(chooser.getFileFilter() instanceof OpenImageFilter);
        onEdt(chooser::cancelSelection);
        onEdt(() -> { });
        assertEquals("Seam Carving - b.bmp", frame.getTitle());
        assertEquals(60, slider.getValue());
        assertEquals("60", ((JTextField) field(frame, "WidthEdit")).getText());
        assertArrayEquals(pixels(bitmap), pixels(shown("CanvasOrig", 60, 40)));
    }

    @Test
    public void sliderShowsItsValueInTheWidthField() throws Exception {
        choose("FileMenuOpen", write(noise(90, 45), "a.png"), 0);
        JSlider slider = field(frame, "WidthSlider");
        onEdt(() -> slider.setValue(42));
        assertEquals("42", ((JTextField) field(frame, "WidthEdit")).getText());
    }

    @Test
    public void retargetRemovesTheSeamsAndShowsThem() throws Exception {
        // Noise with a smooth band from top left to bottom right, where the seams go side by side.
        BufferedImage image = noise(120, 80);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < 120; x++) {
                // With integer division, row 0 is grey at x 0 to 9, and row 79, centred at 79 * 3
                // / 2 = 118, is grey from 109 to the right edge.
                if (Math.abs(x - y * 3 / 2) < 10) {
                    image.setRGB(x, y, 0x808080);
                }
            }
        }
        choose("FileMenuOpen", write(image, "band.png"), 0);
        JSlider slider = field(frame, "WidthSlider");
        // Retargeting at the full width of 120 must return the input unchanged.
        BufferedImage untouched = retarget(slider.getValue());
        assertArrayEquals(pixels(image), pixels(untouched));

        BufferedImage result = retarget(112);
        assertEquals(112, result.getWidth());
        assertEquals(80, result.getHeight());
        BufferedImage seams = shown("CanvasSeam", 120, 80);
        // Removing 8 seams from 120 columns must mark exactly 8 pure red pixels in every row of
        // the seam view, so no two seams share a pixel there.
        for (int y = 0; y < 80; y++) {
            int red = 0;
            for (int x = 0; x < 120; x++) {
                red += seams.getRGB(x, y) == 0xffff0000 ? 1 : 0;
            }
            assertEquals(8, red, "row " + y);
        }
        assertArrayEquals(pixels(result), pixels(shown("CanvasRslt", 112, 80)));
        // Tab 4 is Result; after the run the controls are enabled again, the cursor is back to
        // default, and the canvas ratio follows the 112 by 80 result, about 0.714.
        assertEquals(4, ((JTabbedPane) field(frame, "TabbedPane")).getSelectedIndex());
        for (String control : new String[]{"FileMenuOpen", "RetargetButton", "FileMenuSave"}) {
            assertTrue(((Component) field(frame, control)).isEnabled(), control);
        }
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
        assertEquals(80.0 / 112, canvasRatio(), 0.01);
    }

    @Test
    public void ratioFitsTheCanvasToTheSelectedTabsImage() throws Exception {
        choose("FileMenuOpen", write(noise(90, 45), "a.png"), 0);
        retarget(60);
        JTabbedPane tabs = field(frame, "TabbedPane");
        onEdt(() -> {
            tabs.setSelectedIndex(0);
            // Growing the frame by 50 pixels changes the canvas shape, giving the ratio button
            // something to correct.
            frame.setSize(frame.getWidth(), frame.getHeight() + 50);
        });
        onEdt(((JButton) field(frame, "RatioButton"))::doClick);
        // On Original the ratio is 45 / 90 = 0.5; on Result, retargeted to 60, it is 45 / 60 =
        // 0.75.
        assertEquals(0.5, canvasRatio(), 0.01);
        onEdt(() -> tabs.setSelectedIndex(4));
        onEdt(((JButton) field(frame, "RatioButton"))::doClick);
        assertEquals(0.75, canvasRatio(), 0.01);
    }

    @Test
    public void saveWritesTheChosenFormatAndAsksBeforeOverwriting() throws Exception {
        choose("FileMenuOpen", write(noise(90, 45), "a.png"), 0);
        retarget(60);
        // With filter 0 the name "out" gets .jpg appended, and the JPEG keeps the 60 by 45 result
        // size.
        choose("FileMenuSave", new File(dir, "out"), 0);
        BufferedImage jpeg = ImageIO.read(new File(dir, "out.jpg"));
        assertArrayEquals(new int[]{60, 45}, new int[]{jpeg.getWidth(), jpeg.getHeight()});
        choose("FileMenuSave", new File(dir, "x.Png"), 1);
        // The mixed-case ending is not taken as a PNG name, so .png is appended; reading the
        // stream's format confirms it holds PNG data.
        File png = new File(dir, "x.Png.png");
        assertEquals("png", ImageIO.getImageReaders(ImageIO.createImageInputStream(png)).next().getFormatName().toLowerCase());
        assertEquals(60, ImageIO.read(png).getWidth());

        File old = new File(dir, "old.bmp");
        Files.writeString(old.toPath(), "keep");
        choose("FileMenuSave", new File(dir, "old"), 2);
        JOptionPane question = dialog(JOptionPane.class);
        assertEquals("Overwrite existing file?", question.getMessage());
        // The buttons are found as the siblings of the first JButton in the option pane, and only
        // the one labelled Cancel is clicked.
        for (Component button : find(question, JButton.class).getParent().getComponents()) {
            if ("Cancel".equals(((JButton) button).getText())) {
                onEdt(((JButton) button)::doClick);
            }
        }
        onEdt(() -> { });
        assertEquals("keep", Files.readString(old.toPath()));
        choose("FileMenuSave", new File(dir, "old"), 2);
        Window asking = SwingUtilities.getWindowAncestor(dialog(JOptionPane.class));
        onEdt(() -> asking.dispatchEvent(new WindowEvent(asking, WindowEvent.WINDOW_CLOSING)));
        onEdt(() -> { });
        assertEquals("keep", Files.readString(old.toPath()));
    }

    @Test
    public void seamsAvoidTheDetailedPart() throws Exception {
        // Columns 0 to 59 are black and 40 columns of noise stay on the right; removing 20 seams
        // must leave those 40 columns intact at x 40 to 79, so every seam ran through the flat
        // part.
        BufferedImage image = noise(100, 40);
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 60; x++) {
                image.setRGB(x, y, 0);
            }
        }
        choose("FileMenuOpen", write(image, "half.png"), 0);
        BufferedImage result = retarget(80);
        assertArrayEquals(image.getRGB(60, 0, 40, 40, null, 0, 40), result.getRGB(40, 0, 40, 40, null, 0, 40));
    }

    @Test
    public void pixelAfterARemovedOneIsAveragedWithThePixelBeforeIt() throws Exception {
        BufferedImage image = noise(40, 30);
        choose("FileMenuOpen", write(image, "c.png"), 0);
        // One seam is removed from 40 columns, and the seam view of the original marks its pixel
        // in each row red.
        BufferedImage result = retarget(39);
        BufferedImage seams = shown("CanvasSeam", 40, 30);
        for (int y = 0; y < 30; y++) {
            int x = 0;
            while (seams.getRGB(x, y) != 0xffff0000) {
                x++;
            }
            // The seam must not touch either edge, so both neighbours exist; the pixel left of it
            // must stay unchanged.
            assertTrue(x > 0 && x < 39, "row " + y);
            int before = image.getRGB(x - 1, y);
            int after = image.getRGB(x + 1, y);
            int average = 0xff000000;
            // Averages blue, green and red separately with truncation, e.g. channel values 10 and
            // 21 give 15, with full alpha; the result's pixel at the seam's position must equal
            // this mix.
            for (int shift = 0; shift < 24; shift += 8) {
                average |= (((before >> shift & 0xff) + (after >> shift & 0xff)) / 2) << shift;
            }
            assertEquals(before, result.getRGB(x - 1, y));
            assertEquals(average, result.getRGB(x, y), "row " + y);
        }
    }
}
