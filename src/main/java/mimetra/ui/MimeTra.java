/*
 * Runs a Swing window that loads an image, lets the user choose a narrower target width, and hands
 * the resize work to a Retargeting task while showing the original, luma, edge, seam and result
 * images in five tabs. Opening a file records the original size in oWidth and oHeight, sets the
 * slider range from one third of the width up to the full width, and builds the task, which
 * immediately supplies the luma and edge images. Retarget locks Open and Retarget, passes the
 * number of columns to remove (oWidth minus rWidth) to the task and calls its Run method. The task
 * receives this frame, so it can reach the seam and result panels through the public getters. The
 * public unlockGUI method is the only shown code that turns Open back on and enables Save after a
 * retarget.
 */
package mimetra.ui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import mimetra.lib.BMPFilter;
import mimetra.lib.ImagePanel;
import mimetra.lib.JPGFilter;
import mimetra.lib.OpenImageFilter;
import mimetra.lib.PNGFilter;
import mimetra.lib.Retargeting;

/**
 * The main class. Extends JFrame and initializes the main GUI.
 */
public class MimeTra extends JFrame {

    private Retargeting task; // The retargeting task.
    private String fname; // The name of the file of input image.
    private int oWidth; // The input image's original width.
    private int oHeight; // The input image's original height.
    /**
     * Kept equal to the slider value by WidthSliderStateChanged, so it stays between oWidth / 3
     * and oWidth once an image is open; oWidth - rWidth is the seam count given to the task.
     */
    private int rWidth; // The width of the target image.
    /**
     * One image panel per tab; they are added in the order Original, Luma, Edges, Seams, Result,
     * so the Result tab has index 4.
     */
    private ImagePanel CanvasEdge;
    private ImagePanel CanvasLuma;
    private ImagePanel CanvasOrig;
    /**
     * Never filled by this class itself; getCanvasRslt exposes it to other code.
     */
    private ImagePanel CanvasRslt;
    /**
     * Never filled by this class itself; getCanvasSeam exposes it to other code.
     */
    private ImagePanel CanvasSeam;
    private JPanel ControlPanel;
    private JMenu FileMenu;
    private JMenuItem FileMenuExit;
    private JMenuItem FileMenuOpen;
    private JMenuItem FileMenuSave;
    private JMenuBar MenuBar;
    private JButton RatioButton;
    private JButton RetargetButton;
    private JTabbedPane TabbedPane;
    private JTextField WidthEdit;
    private JLabel WidthLabel;
    private JSlider WidthSlider;
    private JPopupMenu.Separator jSeparator1;

    /**
     * Creates new form MimeTra
     */
    public MimeTra() {
        initComponents();
    }

    /**
     * Builds every widget and its layout, wires each listener to its handler method, and packs the
     * frame; the constructor calls it once before the window is shown.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        TabbedPane = new JTabbedPane();
        CanvasOrig = new ImagePanel();
        CanvasLuma = new ImagePanel();
        CanvasEdge = new ImagePanel();
        CanvasSeam = new ImagePanel();
        CanvasRslt = new ImagePanel();
        ControlPanel = new JPanel();
        RetargetButton = new JButton();
        WidthSlider = new JSlider();
        WidthLabel = new JLabel();
        WidthEdit = new JTextField();
        RatioButton = new JButton();
        MenuBar = new JMenuBar();
        FileMenu = new JMenu();
        FileMenuOpen = new JMenuItem();
        FileMenuSave = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        FileMenuExit = new JMenuItem();

        // Closing the window ends the JVM, the same outcome as the Exit menu item.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("Seam Carving");
        setMinimumSize(new Dimension(276, 250));
        setName("frame"); // NOI18N

        // Each canvas gets an empty GroupLayout whose single gap prefers 439 by 306 pixels and may
        // grow to Short.MAX_VALUE, which gives the tabs a starting size before any image is
        // loaded.
        GroupLayout CanvasOrigLayout = new GroupLayout(CanvasOrig);
        CanvasOrig.setLayout(CanvasOrigLayout);
        CanvasOrigLayout.setHorizontalGroup(
                CanvasOrigLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 439, Short.MAX_VALUE)
        );
        CanvasOrigLayout.setVerticalGroup(
                CanvasOrigLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 306, Short.MAX_VALUE)
        );

        // Tab order matters: RatioButtonActionPerformed and unlockGUI both treat index 4 as the
        // Result tab.
        TabbedPane.addTab("Original", CanvasOrig);

        GroupLayout CanvasLumaLayout = new GroupLayout(CanvasLuma);
        CanvasLuma.setLayout(CanvasLumaLayout);
        CanvasLumaLayout.setHorizontalGroup(
                CanvasLumaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 439, Short.MAX_VALUE)
        );
        CanvasLumaLayout.setVerticalGroup(
                CanvasLumaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 306, Short.MAX_VALUE)
        );

        TabbedPane.addTab("Luma", CanvasLuma);

        GroupLayout CanvasEdgeLayout = new GroupLayout(CanvasEdge);
        CanvasEdge.setLayout(CanvasEdgeLayout);
        CanvasEdgeLayout.setHorizontalGroup(
                CanvasEdgeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 439, Short.MAX_VALUE)
        );
        CanvasEdgeLayout.setVerticalGroup(
                CanvasEdgeLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 306, Short.MAX_VALUE)
        );

        TabbedPane.addTab("Edges", CanvasEdge);

        GroupLayout CanvasSeamLayout = new GroupLayout(CanvasSeam);
        CanvasSeam.setLayout(CanvasSeamLayout);
        CanvasSeamLayout.setHorizontalGroup(
                CanvasSeamLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 439, Short.MAX_VALUE)
        );
        CanvasSeamLayout.setVerticalGroup(
                CanvasSeamLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 306, Short.MAX_VALUE)
        );

        TabbedPane.addTab("Seams", CanvasSeam);

        GroupLayout CanvasRsltLayout = new GroupLayout(CanvasRslt);
        CanvasRslt.setLayout(CanvasRsltLayout);
        CanvasRsltLayout.setHorizontalGroup(
                CanvasRsltLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 439, Short.MAX_VALUE)
        );
        CanvasRsltLayout.setVerticalGroup(
                CanvasRsltLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGap(0, 306, Short.MAX_VALUE)
        );

        TabbedPane.addTab("Result", CanvasRslt);

        ControlPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));

        RetargetButton.setText("Retarget");
        // Retarget, Ratio and the slider all start disabled and are switched on only after an
        // image has loaded.
        RetargetButton.setEnabled(false);
        RetargetButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                RetargetButtonActionPerformed(evt);
            }
        });

        // Until an image is opened the slider keeps its default 0 to 100 range, so this value is
        // only a placeholder.
        WidthSlider.setValue(100);
        WidthSlider.setEnabled(false);
        WidthSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                WidthSliderStateChanged(evt);
            }
        });

        WidthLabel.setText("Width:");

        // Read-only display of the chosen width; only the slider listener and the Open handler
        // change its text.
        WidthEdit.setEditable(false);
        WidthEdit.setText("0");

        RatioButton.setText("Ratio");
        RatioButton.setEnabled(false);
        RatioButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                RatioButtonActionPerformed(evt);
            }
        });

        GroupLayout ControlPanelLayout = new GroupLayout(ControlPanel);
        ControlPanel.setLayout(ControlPanelLayout);
        // Left to right: Ratio, a slider that takes all spare width, the label, a 52-pixel text
        // field and a 75-pixel Retarget button.
        ControlPanelLayout.setHorizontalGroup(
                ControlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, ControlPanelLayout.createSequentialGroup()
                        .addComponent(RatioButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(WidthSlider, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(WidthLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(WidthEdit, GroupLayout.PREFERRED_SIZE, 52, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(RetargetButton, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );
        // The button, label and text field share a baseline, and the whole row sits at the bottom
        // of the panel.
        ControlPanelLayout.setVerticalGroup(
                ControlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(ControlPanelLayout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(ControlPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(GroupLayout.Alignment.TRAILING, ControlPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(RetargetButton)
                                        .addComponent(WidthLabel)
                                        .addComponent(WidthEdit, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addComponent(WidthSlider, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addComponent(RatioButton, GroupLayout.Alignment.TRAILING)))
        );

        FileMenu.setText("File");

        // Ctrl+O, Ctrl+S and Ctrl+X open, save and exit; an accelerator does nothing while its
        // menu item is disabled.
        FileMenuOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_MASK));
        FileMenuOpen.setText("Open");
        FileMenuOpen.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                FileMenuOpenActionPerformed(evt);
            }
        });
        FileMenu.add(FileMenuOpen);

        FileMenuSave.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK));
        FileMenuSave.setText("Save");
        // Save stays disabled until unlockGUI runs, so there is a result for task.getResult() to
        // return.
        FileMenuSave.setEnabled(false);
        FileMenuSave.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                FileMenuSaveActionPerformed(evt);
            }
        });
        FileMenu.add(FileMenuSave);
        FileMenu.add(jSeparator1);

        FileMenuExit.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
        FileMenuExit.setText("Exit");
        FileMenuExit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                FileMenuExitActionPerformed(evt);
            }
        });
        FileMenu.add(FileMenuExit);

        MenuBar.add(FileMenu);

        setJMenuBar(MenuBar);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(TabbedPane)
                .addComponent(ControlPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // The control panel sits on top at its preferred height, and the tabbed pane below takes
        // the rest of the height.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(ControlPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(TabbedPane))
        );

        // Sizes the frame from the preferred sizes set above.
        pack();
    }// </editor-fold>

    private void FileMenuExitActionPerformed(ActionEvent evt) {
        System.exit(0);
    }

    /**
     * Lets the user pick a file, decodes it, resets the size fields and slider, builds a new
     * Retargeting task and fills the Original, Luma and Edges tabs; any read failure leaves the
     * earlier state in place apart from fields already changed.
     */
    private void FileMenuOpenActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new OpenImageFilter());
        // With the all-files choice removed, only files accepted by OpenImageFilter can be chosen
        // in the dialog.
        chooser.setAcceptAllFileFilterUsed(false);

        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            try {
                BufferedImage image = ImageIO.read(file);
                // ImageIO.read returns null when no installed reader can decode the file, so that
                // case is turned into an IOException and reaches the same error dialog.
                if (image == null) {
                    throw new IOException("No reader for " + file.getName());
                }
                oWidth = image.getWidth();
                oHeight = image.getHeight();
                rWidth = oWidth;
                WidthEdit.setText(Integer.toString(oWidth));
                // For a 900-pixel-wide image the range becomes 300 to 900 and the value 900; a
                // 100-pixel width gives a minimum of 33 because of integer division. Any change of
                // the slider value here also runs WidthSliderStateChanged.
                WidthSlider.setMaximum(oWidth);
                WidthSlider.setMinimum(oWidth / 3);
                WidthSlider.setValue(oWidth);
                // The task is given this frame; getLuma and FindEdges are called on it right away
                // to fill the second and third tabs.
                task = new Retargeting(image, this);
                CanvasOrig.buffImage(image);
                CanvasLuma.buffImage(task.getLuma());
                CanvasEdge.buffImage(task.FindEdges());
                WidthSlider.setEnabled(true);
                RetargetButton.setEnabled(true);
                // Save is turned off again because any earlier result belongs to the previous
                // image.
                FileMenuSave.setEnabled(false);
                RatioButton.setEnabled(true);

                fname = file.getName();
                // getFrames()[0] is the first frame the application created.
                getFrames()[0].setTitle("Seam Carving - " + fname);
                // Resizes the window to the new image's aspect ratio; passing null is fine because
                // the handler never reads its event.
                RatioButtonActionPerformed(null);
            } catch (IOException ex) {
                Logger.getLogger(MimeTra.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Open Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Asks for a target file, makes sure its extension fits the chosen format, confirms any
     * overwrite and writes the task's result with ImageIO.
     */
    private void FileMenuSaveActionPerformed(ActionEvent evt) {
        JFileChooser chooser = new JFileChooser();
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(new JPGFilter());
        chooser.addChoosableFileFilter(new PNGFilter());
        chooser.addChoosableFileFilter(new BMPFilter());

        int returnVal = chooser.showSaveDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            String path = file.getAbsolutePath();
            // Splits on a literal dot, so a name with no dot gives one element.
            String[] name = file.getName().split("\\.");
            String description = chooser.getFileFilter().getDescription();
            String exts = "";
            String ext = "";
            // The chosen filter's description picks both the accepted extension spellings and the
            // format name handed to ImageIO.write.
            switch (description) {
                case "Bitmap Images":
                    exts = "bmp BMP";
                    ext = "bmp";
                    break;
                case "PNG Images":
                    exts = "png PNG";
                    ext = "png";
                    break;
                case "JPEG Images":
                    exts = "jpg JPG jpeg JPEG";
                    ext = "jpg";
                    break;
                default:
                    break;
            }
            // Examples: "photo" with the JPEG filter becomes "photo.jpg"; "photo.png" with the PNG
            // filter is kept; "photo.gif" with the PNG filter becomes "photo.gif.png".
            if (name.length == 1) {
                // No extension specified.
                file = new File(path + "." + ext);
            } else {
                // Check if extension is specified and supported.
                String end = name[name.length - 1];
                // The match is case-sensitive against the listed spellings, so "photo.Png" is not
                // accepted and gets ".png" appended.
                if (!Arrays.asList(exts.split(" ")).contains(end)) {
                    // Unsupported extension.
                    file = new File(path + "." + ext);
                }
            }

            // Overwrite?
            if (file.exists()) {
                // Closing the dialog or pressing Cancel returns without writing; only OK goes on
                // to save.
                int response = JOptionPane.showConfirmDialog(null, "Overwrite existing file?", "Confirm Overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
                switch (response) {
                    case JOptionPane.CLOSED_OPTION:
                    case JOptionPane.CANCEL_OPTION:
                        return;
                    case JOptionPane.OK_OPTION:
                        break;
                }
            }

            try {
                // ext doubles as the ImageIO format name, such as "png", "bmp" or "jpg".
                ImageIO.write(task.getResult(), ext, file);
            } catch (IOException ex) {
                Logger.getLogger(MimeTra.class.getName()).log(Level.SEVERE, null, ex);
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Save Failed", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Keeps rWidth and the read-only text field in step with the slider as it moves.
     */
    private void WidthSliderStateChanged(ChangeEvent evt) {
        rWidth = WidthSlider.getValue();
        WidthEdit.setText(Integer.toString(rWidth));
    }

    /**
     * Locks Open and Retarget and shows the wait cursor; unlockGUI is the shown code that undoes
     * all three.
     */
    private void RetargetButtonActionPerformed(ActionEvent evt) {
        FileMenuOpen.setEnabled(false);
        RetargetButton.setEnabled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Columns to remove: a 900-pixel image with the slider at 600 gives 300, and the slider
        // left at its maximum gives 0.
        task.setCount(oWidth - rWidth);
        task.Run();
    }

    /**
     * Changes only the frame height so the image area matches the image's aspect ratio at the
     * current canvas width. dh is the height taken by the menu, control panel and tab headers.
     * Example: an 800 by 600 image, a 439-pixel canvas and dh of 120 give 0.75 * 439 + 120 =
     * 449.25, set as 449.
     */
    private void RatioButtonActionPerformed(ActionEvent evt) {
        Frame frame = getFrames()[0];
        // The float cast makes this a floating-point division; integer division would give 0 for
        // any image wider than it is tall.
        double ratio = ((float) (oHeight)) / oWidth;
        // On the Result tab the ratio uses the target width, so 600 high and 400 wide gives 1.5.
        if (TabbedPane.getSelectedIndex() == 4) {
            // Result Tab is selected.
            ratio = ((float) (oHeight)) / rWidth;
        }
        // CanvasOrig is measured even when another tab is showing, because a JTabbedPane lays out
        // all its tab panels in the same area.
        int width = CanvasOrig.getWidth();
        int dh = frame.getHeight() - CanvasOrig.getHeight();
        frame.setSize(frame.getWidth(), (int) (ratio * width + dh));
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Uses the Nimbus look and feel when it is installed; if it is missing or fails to load,
        // the default look stays and the error is logged.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
            Logger.getLogger(MimeTra.class.getName()).log(Level.SEVERE, null, ex);
        }

        // The frame is built and shown on the event dispatch thread, as Swing requires for
        // component creation.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                new MimeTra().setVisible(true);
            }
        });
    }

    /**
     * Lets other code, such as the task that receives this frame, draw into the Seams tab.
     */
    public ImagePanel getCanvasSeam() {
        return this.CanvasSeam;
    }

    /**
     * Lets other code draw the retargeted image into the Result tab.
     */
    public ImagePanel getCanvasRslt() {
        return this.CanvasRslt;
    }

    /**
     * Undoes the lock set by RetargetButtonActionPerformed and enables Save. The Result tab is
     * selected before RatioButtonActionPerformed runs, so the window height follows the result's
     * aspect ratio (oHeight over rWidth) rather than the original's.
     */
    public void unlockGUI() {
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        FileMenuOpen.setEnabled(true);
        RetargetButton.setEnabled(true);
        FileMenuSave.setEnabled(true);
        TabbedPane.setSelectedIndex(4);
        RatioButtonActionPerformed(null);
    }

}
