/*
 * Drives the Swing checksum window end to end. Each test opens a real JHashFile window, acts on it
 * through the event dispatch thread, and waits for results with find, which polls the showing
 * component tree. Two small files, written fresh in a temporary directory before each test, give
 * fixed expected rows. Every window is disposed afterwards so find never matches one left from an
 * earlier test. Modal dialogs are opened with invokeLater, which leaves the test thread free to
 * fill them in and close them.
 */
package org.evdevik;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JHashFileTest {
    /**
     * Expected table rows as name, MD5 and SHA-1. The hashes are those of the contents the setup
     * writes, so A_ROW matches a.txt and B_ROW matches the empty b.txt.
     */
    static final List<String> A_ROW = List.of("a.txt", "900150983cd24fb0d6963f7d28e17f72", "a9d6c8324dd7c13bf798e82164c14c0bfe27f39f");
    static final List<String> B_ROW = List.of("b.txt", "d41d8cd98f00b204e9800998ecf8427e", "da65b2d789c8e4755ffccaefdd482ef14ac16e40");

    @TempDir
    Path dir;
    File a, b;                                      // a.txt 內容 "abc"，b.txt 空檔

    @BeforeEach
    void files() throws Exception {
        a = Files.writeString(dir.resolve("a.txt"), "abc").toFile();
        b = Files.writeString(dir.resolve("b.txt"), "").toFile();
    }

    @AfterEach
    void closeWindows() {
        // Dialogs and file choosers are windows too, so disposing them all keeps later searches
        // from matching a component of a finished test.
        for (Window w : Window.getWindows())
            w.dispose();
    }

    // 等 EDT 做完手上的事，再在顯示中的視窗裡找合條件的元件，最多等 10 秒
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Class<T> type, Predicate<T> cond) throws Exception {
        // The empty invokeAndWait returns only after events already queued on the EDT have run, so
        // a search never starts before a just-posted action was processed.
        SwingUtilities.invokeAndWait(() -> { });
        // Retries every 50 ms until the deadline. Each pass walks all windows breadth first, since
        // pop takes from the head while children join the tail. It returns the first showing
        // match, so hidden components and closed dialogs are skipped.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            Deque<Component> todo = new ArrayDeque<>(Arrays.asList(Window.getWindows()));
            while (!todo.isEmpty()) {
                Component c = todo.pop();
                if (type.isInstance(c) && c.isShowing() && cond.test((T) c))
                    return (T) c;
                if (c instanceof Container)
                    todo.addAll(Arrays.asList(((Container) c).getComponents()));
            }
        }
        // fail throws, but its generic return type lets it stand as the method's result.
        return fail("no " + type.getSimpleName() + " found");
    }

    @Test
    void mainOpensWindowInNamedDefaultOrSystemLookAndFeel() throws Exception {
        // Pairs each argument list with the look and feel it must install: Metal by name, Nimbus
        // when no argument is given, and the system look and feel for an unknown name.
        String[][] args = { { "Metal" }, {}, { "NoSuchLookAndFeel" } };
        String[] lnf = { "javax.swing.plaf.metal.MetalLookAndFeel", "javax.swing.plaf.nimbus.NimbusLookAndFeel",
                UIManager.getSystemLookAndFeelClassName() };
        for (int i = 0; i < args.length; i++) {
            JHashFile.main(args[i]);
            assertEquals(lnf[i], UIManager.getLookAndFeel().getClass().getName());
            // Disposing the window found by title makes the next round's find match that round's
            // new window.
            find(JHashFile.class, x -> "Easy File Checksum Verifier".equals(x.getTitle())).dispose();
        }
    }

    @Test
    void computeHashReportsMd5AndSha1OrErrorForUnreadablePath() throws Exception {
        // The blocking queue carries each report from the hashing threads to the test thread. The
        // timed poll turns a missing report into a failure instead of a hang.
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        DnDListener listener = new DnDListener() {
            public void fileDroped(List<File> fla) {
            }
            public void reciveFileHash(File file, String md5, String sha1) {
                got.add(file.getName() + " " + md5 + " " + sha1);
            }
        };
        new ComputeHash(a, listener);
        assertEquals(String.join(" ", A_ROW), got.poll(10, TimeUnit.SECONDS));
        new ComputeHash(Files.writeString(dir.resolve("m"), "a".repeat(1000000)).toFile(), listener);   // 多於一個 10KB 緩衝
        assertEquals("m 7707d6ae4e027c70eea2a935c2296f21 34aa973cd4c4daa4f61eeb2bdbad27316534016f", got.poll(10, TimeUnit.SECONDS));
        // A path that does not exist must still be reported, with ERROR in place of both hashes.
        new ComputeHash(dir.resolve("missing").toFile(), listener);
        assertEquals("missing ERROR ERROR", got.poll(10, TimeUnit.SECONDS));
        for (int i = 0; i < 20000; i++)             // 許多執行緒同時增減實例個數，不可漏算
            new ComputeHash(b, listener);
        for (int i = 0; i < 20000; i++)
            assertNotNull(got.poll(10, TimeUnit.SECONDS));
        // Checked only after all 20000 reports were taken, so a lost increment or decrement among
        // the concurrent threads would leave the count nonzero.
        assertEquals(0, ComputeHash.getInstanceCount());
    }

    @Test
    void openFilesAddsChosenFilesAndCancelAddsNothing() throws Exception {
        new JHashFile();
        JButton open = find(JButton.class, x -> "開啟檔案".equals(x.getToolTipText()));
        for (boolean approve : new boolean[] { false, true }) {     // 先取消，再確定
            // invokeAndWait would block the test thread until the modal chooser closed. With
            // invokeLater the test can find the chooser and close it itself.
            SwingUtilities.invokeLater(open::doClick);
            JFileChooser fc = find(JFileChooser.class, x -> true);
            // Selecting files and approving or cancelling run on the EDT, where Swing components
            // must be changed.
            SwingUtilities.invokeAndWait(() -> {
                fc.setSelectedFiles(new File[] { a, b });
                if (approve)
                    fc.approveSelection();
                else
                    fc.cancelSelection();
            });
            // Waits for the idle status, then for the row count: zero in the cancel round and two
            // after approving.
            find(JLabel.class, x -> "閒置".equals(x.getText()));
            JTable t = find(JTable.class, x -> x.getRowCount() == (approve ? 2 : 0));
            // The table's row vectors compare equal to the expected lists element by element under
            // the List contract, so the sets match regardless of row order.
            assertEquals(approve ? Set.of(A_ROW, B_ROW) : Set.of(), new HashSet<>(((DefaultTableModel) t.getModel()).getDataVector()));
        }
    }

    @Test
    void openFolderAddsItsFilesOnlyAndSkipsMissingPath() throws Exception {
        Files.writeString(Files.createDirectory(dir.resolve("sub")).resolve("c.txt"), "c");
        new JHashFile();
        Set<Boolean> onEdt = ConcurrentHashMap.newKeySet();     // 列表只能在 UI 執行緒上改
        // Each model change records whether it ran on the EDT. A set equal to just true means at
        // least one change happened and none came from another thread.
        find(JTable.class, x -> true).getModel().addTableModelListener(e -> onEdt.add(SwingUtilities.isEventDispatchThread()));
        SwingUtilities.invokeLater(find(JButton.class, x -> "開啟資料夾".equals(x.getToolTipText()))::doClick);
        JFileChooser fc = find(JFileChooser.class, x -> true);
        SwingUtilities.invokeAndWait(() -> {
            // Only a.txt and b.txt may appear, so the missing path adds no row and the file c.txt
            // in the sub folder is not included.
            fc.setSelectedFiles(new File[] { dir.resolve("missing").toFile(), dir.toFile() });
            fc.approveSelection();
        });
        find(JLabel.class, x -> "閒置".equals(x.getText()));
        JTable t = find(JTable.class, x -> x.getRowCount() == 2);
        assertEquals(Set.of(A_ROW, B_ROW), new HashSet<>(((DefaultTableModel) t.getModel()).getDataVector()));
        assertEquals(Set.of(true), onEdt);
    }

    @Test
    void droppedFileListBecomesRowsAndOtherDataIsRefused() throws Exception {
        new JHashFile();
        JScrollPane sp = find(JScrollPane.class, x -> x.getViewport().getView() instanceof JTable);
        TransferHandler th = sp.getTransferHandler();
        // A StringSelection offers only string flavors, so canImport must refuse it. The || calls
        // importData only if canImport wrongly accepted.
        TransferHandler.TransferSupport text = new TransferHandler.TransferSupport(sp, new StringSelection(a.getPath()));
        assertFalse(th.canImport(text) || th.importData(text));
        // Offers only the file list flavor and yields both test files, so importData passes them
        // to the window's listener.
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return List.of(a, b); }
        };
        assertTrue(th.importData(new TransferHandler.TransferSupport(sp, files)));
        JTable t = find(JTable.class, x -> x.getRowCount() == 2);
        assertEquals(Set.of(A_ROW, B_ROW), new HashSet<>(((DefaultTableModel) t.getModel()).getDataVector()));
    }

    @Test
    void clickingRowShowsHashesAndClickingFieldCopiesIt() throws Exception {
        JHashFile w = new JHashFile();
        // fileDroped runs on the EDT, as it would for a real drop.
        SwingUtilities.invokeAndWait(() -> w.fileDroped(List.of(a)));
        JTable t = find(JTable.class, x -> x.getRowCount() == 1);
        // A press, release and click at (5, 5) fall in the first row and select it, which fills
        // the hash fields.
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                t.dispatchEvent(new MouseEvent(t, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        JTextField md5 = find(JTextField.class, x -> A_ROW.get(1).equals(x.getText()));
        JTextField sha1 = find(JTextField.class, x -> A_ROW.get(2).equals(x.getText()));
        assertTrue(md5.getY() < sha1.getY());       // MD5 欄在上，SHA1 欄在下
        for (JTextField f : List.of(md5, sha1)) {
            // Clicking a field must put its text on the system clipboard, where it is read back as
            // a string.
            SwingUtilities.invokeAndWait(() -> f.dispatchEvent(new MouseEvent(f, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
            assertEquals(f.getText(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        }
    }

    @Test
    void removeTakesSelectedRowAndClearsFieldsButNothingWithoutSelection() throws Exception {
        JHashFile w = new JHashFile();
        SwingUtilities.invokeAndWait(() -> w.fileDroped(List.of(a, b)));
        JTable t = find(JTable.class, x -> x.getRowCount() == 2);
        JButton remove = find(JButton.class, x -> "移除項目".equals(x.getToolTipText()));
        SwingUtilities.invokeAndWait(remove::doClick);      // 未選取：不變
        assertEquals(2, t.getRowCount());
        // The name in row 1 is kept to show that removal takes row 0, the clicked row, and not the
        // other.
        Object kept = t.getValueAt(1, 0);
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
                t.dispatchEvent(new MouseEvent(t, id, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
        });
        // Both fields are found while they still show row 0's hashes, so the same components can
        // be checked as empty after the removal.
        JTextField md5 = find(JTextField.class, x -> x.getText().equals(t.getValueAt(0, 1)));
        JTextField sha1 = find(JTextField.class, x -> x.getText().equals(t.getValueAt(0, 2)));
        SwingUtilities.invokeAndWait(remove::doClick);
        assertEquals(1, t.getRowCount());
        assertEquals(kept, t.getValueAt(0, 0));
        assertEquals("", md5.getText() + sha1.getText());
    }

    @Test
    void refreshRehashesChangedFileAndClearEmptiesList() throws Exception {
        JHashFile w = new JHashFile();
        SwingUtilities.invokeAndWait(() -> w.fileDroped(List.of(a, b)));
        JTable t = find(JTable.class, x -> x.getRowCount() == 2);
        // a.txt is emptied on disk, so after refresh its row must carry the empty-file hashes of
        // B_ROW under its own name.
        Files.writeString(a.toPath(), "");
        SwingUtilities.invokeAndWait(find(JButton.class, x -> "重新整理".equals(x.getToolTipText()))::doClick);
        Set<List<String>> now = Set.of(List.of("a.txt", B_ROW.get(1), B_ROW.get(2)), B_ROW);
        // find keeps polling until rehashing finishes and the table holds exactly these two rows.
        find(JTable.class, x -> now.equals(new HashSet<>(((DefaultTableModel) x.getModel()).getDataVector())));
        SwingUtilities.invokeAndWait(find(JButton.class, x -> "清除所有項目".equals(x.getToolTipText()))::doClick);
        assertEquals(0, t.getRowCount());
    }

    @Test
    void gridButtonHidesAndShowsGrid() throws Exception {
        new JHashFile();
        JTable t = find(JTable.class, x -> true);
        JToggleButton grid = find(JToggleButton.class, x -> "顯示/隱藏格線".equals(x.getToolTipText()));
        // Each doClick toggles the grid: the first hides both kinds of line, the second shows both
        // again.
        SwingUtilities.invokeAndWait(grid::doClick);
        assertFalse(t.getShowHorizontalLines() || t.getShowVerticalLines());
        SwingUtilities.invokeAndWait(grid::doClick);
        assertTrue(t.getShowHorizontalLines() && t.getShowVerticalLines());
    }

    @Test
    void statusIsIdleAgainWhenNothingIsLeftToHash() throws Exception {
        JHashFile w = new JHashFile();                  // 有檔案時由 reciveFileHash 設回，見開啟檔案/資料夾的測試
        // An empty directory contributes no files, so no hashing starts and the status must return
        // to idle without a hash report.
        File empty = Files.createDirectory(dir.resolve("empty")).toFile();
        SwingUtilities.invokeAndWait(() -> w.fileDroped(List.of(empty)));
        assertEquals("閒置", find(JLabel.class, x -> "目前狀態".equals(x.getToolTipText())).getText());
    }

    @Test
    void exportWritesRemainingRowsInBig5AndKeepsFileWhenNotOverwritten() throws Exception {
        JHashFile w = new JHashFile();
        SwingUtilities.invokeAndWait(() -> w.fileDroped(List.of(a, b)));
        JTable t = find(JTable.class, x -> x.getRowCount() == 2);
        // Row 0 is removed, and its name must then be absent from both exports. The row string is
        // the HTML row the remaining file should produce, starting with its folder path.
        Object removed = t.getValueAt(0, 0);
        SwingUtilities.invokeAndWait(() -> t.setRowSelectionInterval(0, 0));
        SwingUtilities.invokeAndWait(find(JButton.class, x -> "移除項目".equals(x.getToolTipText()))::doClick);
        String row = "<tr><td>" + dir + "</td><td>" + t.getValueAt(0, 0) + "</td><td>" + t.getValueAt(0, 1) + "</td><td>"
                + t.getValueAt(0, 2) + "</td></tr>";
        Files.createSymbolicLink(dir.resolve("full.xls"), Path.of("/dev/full"));    // 寫入時磁碟已滿
        for (int round = 0; round < 4; round++) {  // HTML、Excel，清空列表後再 Excel 一次並答「否」，再覆蓋 full.xls
            SwingUtilities.invokeLater(find(JButton.class, x -> "匯出".equals(x.getToolTipText()))::doClick);
            Container d = find(JDialog.class, x -> "匯出資料".equals(x.getTitle())).getContentPane();
            // Button 1 of the export dialog is pressed in round 0 and button 0 afterwards,
            // matching the HTML-then-Excel order in the loop comment.
            SwingUtilities.invokeLater(((JButton) d.getComponent(round == 0 ? 1 : 0))::doClick);
            JFileChooser fc = find(JFileChooser.class, x -> true);
            // Round 3 saves as full, so with the .xls extension it writes through the link to
            // /dev/full.
            File target = dir.resolve(round == 3 ? "full" : "list").toFile();
            SwingUtilities.invokeAndWait(() -> {
                fc.setSelectedFile(target);
                fc.approveSelection();
            });
            // Each save ends in an option pane. Round 2 answers No, so list.xls keeps the rows
            // from round 1 although the list was cleared.
            JOptionPane op = find(JOptionPane.class, x -> true);
            int answer = round == 2 ? JOptionPane.NO_OPTION : JOptionPane.OK_OPTION;
            SwingUtilities.invokeAndWait(() -> op.setValue(answer));
            if (round == 3)                         // 寫不進去就不能說完成
                assertEquals(JOptionPane.ERROR_MESSAGE, find(JOptionPane.class, x -> true).getMessageType());
            if (round == 1)
                SwingUtilities.invokeAndWait(find(JButton.class, x -> "清除所有項目".equals(x.getToolTipText()))::doClick);
        }
        for (String ext : List.of(".html", ".xls")) {
            // Both files are decoded as Big5, so the Chinese header matches only if the export
            // used that encoding. The content is passed as the failure message.
            String s = new String(Files.readAllBytes(dir.resolve("list" + ext)), "Big5");
            assertTrue(s.contains("<td>檔案路徑</td><td>檔案名稱</td><td>MD5 編碼</td><td>SHA-1 編碼</td>"), s);
            assertTrue(s.contains(row) && !s.contains("<td>" + removed + "</td>"), s);
        }
    }
}
