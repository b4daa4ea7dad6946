/*
 * The main window shows a table of file name, MD5 and SHA-1, with a toolbar to add files or
 * folders, remove, clear, rehash, toggle grid lines and export. Two read-only fields show the
 * selected row's hashes and copy them to the clipboard when clicked. Files from the chooser, from
 * a drop or from refresh all pass through fileDroped, which starts one ComputeHash thread per
 * file. Each result returns through reciveFileHash, which appends the table row and the File
 * together on the event thread. That keeps table row i and fileList element i the same file, which
 * removal and export both rely on.
 */
package org.evdevik;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

public class JHashFile extends JFrame implements ActionListener, DnDListener, MouseListener {
    private Clipboard clip;                         // 剪貼簿
    private JFileChooser jfc;                      // 檔案選擇器
    private JToolBar jtbar; // 工具條
    private JScrollPane jsp; // 捲軸
    private JTable jtb; // 列表
    private DefaultTableModel tbm; // 列表 Model
    private JTextField txtMD5, txtSHA1; // 顯示結果
    private JLabel lbMD5, lbSHA1, lbLogo, lbState; // Label
    private JButton btnAddFile, btnAddFolder, btnRemove, btnClear, btnExport, btnRefresh;
    private JToggleButton btnShowGrid;
    private ImageIcon imgAddFile, imgAddFolder, imgRemove, imgClear, imgExport, imgRefresh, imgShowGrid;
    /**
     * Parallel to the table rows: element i is the File whose hashes appear in row i.
     */
    private Vector<File> fileList = new Vector<File>();
    /**
     * Stays false while fileDroped is still starting threads, so a result cannot mark the window
     * idle before every file has been dispatched.
     */
    private boolean isLastFileLoad;

    public static void main(String[] args) throws Exception {
        String lnfName = null;
        // Default look-and-feel name. A first argument replaces it, and if no installed look and
        // feel has that name, the system one is used.
        String keyLnf = "Nimbus";
        UIManager.LookAndFeelInfo lnfList[] = javax.swing.UIManager.getInstalledLookAndFeels();
        if (args.length > 0) {
            keyLnf = args[0];
        }
        for (UIManager.LookAndFeelInfo lnfInfo : lnfList) {
            if (lnfInfo.getName().equals(keyLnf)) {
                lnfName = lnfInfo.getClassName();
            }
        }
        if (lnfName == null) {
            lnfName = javax.swing.UIManager.getSystemLookAndFeelClassName();
        }
        // If setLookAndFeel fails, the current look and feel stays in place and startup continues.
        try {
            javax.swing.UIManager.setLookAndFeel(lnfName);
        } catch (Exception ex) {
        }
        new JHashFile();
    }

    public JHashFile() {
        super("Easy File Checksum Verifier");
        setComp();
        setPos();
        setSize(400, 300);
        // Runs after setSize because centering reads the window's current size.
        setWindowAtCenter();
        setVisible(true);
    }

    private void showMD5SHA1() {
        int row = jtb.getSelectedRow();
        // With no selection the fields keep their current text.
        if (row == -1)
            return;
        String md5 = (String) tbm.getValueAt(row, 1);
        String sha1 = (String) tbm.getValueAt(row, 2);
        txtMD5.setText(md5);
        txtSHA1.setText(sha1);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnShowGrid) {
            // The toggle's state maps directly to grid lines. It starts selected to match
            // setShowGrid(true) in setComp.
            jtb.setShowGrid(btnShowGrid.isSelected());
        } else if (e.getSource() == btnRemove) {
            if (jtb.getSelectedRow() == -1)
                return;
            // fileList must lose the entry first. The next line reads the selected row again, and
            // removing the table row first would shift or clear that selection.
            fileList.remove(jtb.getSelectedRow());
            tbm.removeRow(jtb.getSelectedRow());
            txtMD5.setText("");
            txtSHA1.setText("");
        } else if (e.getSource() == btnClear) {
            // Rows are removed one at a time from the front until the model is empty.
            while (tbm.getRowCount() > 0) {
                tbm.removeRow(0);
            }
            fileList.clear();
            txtMD5.setText("");
            txtSHA1.setText("");
        } else if (e.getSource() == btnAddFile) {
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            jfc.setDialogTitle("選擇檔案");
            jfc.setApproveButtonText("開啟");
            if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            fileDroped(Arrays.asList(jfc.getSelectedFiles()));
        } else if (e.getSource() == btnAddFolder) {
            jfc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            jfc.setDialogTitle("選擇資料夾");
            jfc.setApproveButtonText("確定");
            if (jfc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            // Folders go the same route. fileDroped hashes only the regular files directly inside
            // each folder, not its subfolders.
            fileDroped(Arrays.asList(jfc.getSelectedFiles()));
        } else if (e.getSource() == btnRefresh) {
            // Copied because fileList is cleared next and then refilled as results arrive. Rows
            // come back in completion order, which may differ from before.
            List<File> fl = (List<File>) fileList.clone();
            while (tbm.getRowCount() > 0) {
                tbm.removeRow(0);
            }
            fileList.clear();
            fileDroped(fl);
        } else if (e.getSource() == btnExport) {
            // The dialog gets the live model but a snapshot of the file list. Since it is modal,
            // this call returns only after it closes.
            new ExportWin(this, tbm, (List<File>) fileList.clone());
        }
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.getSource() == jtb) {
            showMD5SHA1();
        } else if (e.getSource() == txtMD5) {
            // Clicking a field copies its text, even when empty, to the system clipboard.
            clip.setContents(new StringSelection(txtMD5.getText()), null);
        } else if (e.getSource() == txtSHA1) {
            clip.setContents(new StringSelection(txtSHA1.getText()), null);
        }
    }

    /**
     * Only clicks are used. This and the remaining MouseListener methods do nothing.
     */
    @Override
    public void mouseEntered(MouseEvent arg0) {
    }

    @Override
    public void mouseExited(MouseEvent arg0) {
    }

    @Override
    public void mousePressed(MouseEvent arg0) {
    }

    @Override
    public void mouseReleased(MouseEvent arg0) {
    }

    @Override
    public void fileDroped(List<File> fla) {
        lbState.setText("載入中...");
        isLastFileLoad = false;
        for (File f : fla) {
            // Entries that no longer exist are skipped silently.
            if (!f.exists())
                continue;
            if (f.isDirectory()) {
                // Only one level is expanded: regular files directly in the folder each get a
                // ComputeHash, and nested folders are ignored.
                for (File inFile : f.listFiles()) {
                    if (inFile.isFile())
                        new ComputeHash(inFile, this);
                }
            } else {
                new ComputeHash(f, this);
            }
            // Set after each dispatched entry, since results may already be coming back while the
            // loop runs.
            lbState.setText("演算中...");
        }
        isLastFileLoad = true;
        // This runs on the event thread, so queued results run after it and will see
        // isLastFileLoad true. It covers the case where nothing was dispatched, such as an empty
        // list or only missing files, when no callback would reset the label.
        if (ComputeHash.getInstanceCount() == 0)
            lbState.setText("閒置");
    }

    @Override
    public void reciveFileHash(final File file, final String md5, final String sha1) {
        // Called on a ComputeHash worker thread, so all Swing changes are posted to the event
        // thread.
        SwingUtilities.invokeLater(new Runnable() {     // 回到 UI 執行緒更新列表
            @Override
            public void run() {
                synchronized (JHashFile.this) {
                    // Row and File are added in one step, so table row i and fileList element i
                    // stay the same file.
                    tbm.addRow(new String[] { file.getName(), md5, sha1 });
                    fileList.add(file);
                }
                // Idle only once dispatch has finished and no ComputeHash instance is still
                // running.
                if (isLastFileLoad && ComputeHash.getInstanceCount() == 0)
                    lbState.setText("閒置");
            }
        });
    }

    private void setComp() {
        this.setDefaultCloseOperation(EXIT_ON_CLOSE);
        this.setLayout(new GridBagLayout());
        this.setIconImage(new ImageIcon(getClass().getResource("/image/icon.png")).getImage());

        // 工具條
        jtbar = new JToolBar(JToolBar.HORIZONTAL);
        jtbar.setRollover(true);
        jtbar.setFloatable(false);
        jtbar.setVisible(true);

        imgAddFile = new ImageIcon(getClass().getResource("/image/openFile.png"));
        imgRemove = new ImageIcon(getClass().getResource("/image/remove.png"));
        imgAddFolder = new ImageIcon(getClass().getResource("/image/openFolder.png"));
        imgClear = new ImageIcon(getClass().getResource("/image/clear.png"));
        imgExport = new ImageIcon(getClass().getResource("/image/export.png"));
        imgRefresh = new ImageIcon(getClass().getResource("/image/refresh.png"));
        imgShowGrid = new ImageIcon(getClass().getResource("/image/grid.png"));
        lbLogo = new JLabel(new ImageIcon(getClass().getResource("/image/logo.png")));
        lbLogo.setToolTipText("by Maple Labs");
        lbState = new JLabel("閒置");
        lbState.setToolTipText("目前狀態");
        btnAddFile = new JButton(imgAddFile);
        btnRemove = new JButton(imgRemove);
        btnAddFolder = new JButton(imgAddFolder);
        btnClear = new JButton(imgClear);
        btnExport = new JButton(imgExport);
        btnRefresh = new JButton(imgRefresh);
        btnShowGrid = new JToggleButton(imgShowGrid, true);
        btnAddFile.addActionListener(this);
        btnRemove.addActionListener(this);
        btnAddFolder.addActionListener(this);
        btnClear.addActionListener(this);
        btnExport.addActionListener(this);
        btnRefresh.addActionListener(this);
        btnShowGrid.addActionListener(this);
        btnAddFile.setToolTipText("開啟檔案");
        btnRemove.setToolTipText("移除項目");
        btnAddFolder.setToolTipText("開啟資料夾");
        btnClear.setToolTipText("清除所有項目");
        btnExport.setToolTipText("匯出");
        btnRefresh.setToolTipText("重新整理");
        btnShowGrid.setToolTipText("顯示/隱藏格線");
        jtbar.add(btnAddFile);
        jtbar.add(btnAddFolder);
        jtbar.add(btnRemove);
        jtbar.add(btnClear);
        jtbar.add(btnRefresh);
        jtbar.add(btnShowGrid);
        jtbar.add(btnExport);
        jtbar.addSeparator();
        jtbar.add(lbLogo);
        jtbar.addSeparator();
        jtbar.add(lbState);

        // 列表
        String cname[] = { "檔案名稱", "MD5 編碼", "SHA-1 編碼" };
        tbm = new DefaultTableModel(cname, 0);
        jtb = new JTable(tbm) {
            @Override
            public boolean isCellEditable(int x, int y) {
                return false;
            }
        };
        jtb.setShowGrid(true);
        // Single selection makes getSelectedRow the one row that remove and the hash fields act
        // on.
        jtb.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jtb.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        jtb.addMouseListener(this);
        jsp = new JScrollPane(jtb);
        // Drops on the scroll pane are handled by a MyTransferHandler built with this window.
        jsp.setTransferHandler(new MyTransferHandler(this));
        jsp.setVisible(true);

        // 顯示結果
        txtMD5 = new JTextField();
        txtSHA1 = new JTextField();
        txtMD5.setToolTipText("點選複製");
        txtSHA1.setToolTipText("點選複製");
        txtMD5.setEditable(false);
        txtSHA1.setEditable(false);
        txtMD5.addMouseListener(this);
        txtSHA1.addMouseListener(this);
        lbMD5 = new JLabel("MD5：");
        lbSHA1 = new JLabel("SHA1：");

        // 檔案選擇器
        jfc = new JFileChooser(System.getProperty("user.dir"));
        // Multi-selection lets one open dialog add several files or folders at once.
        jfc.setMultiSelectionEnabled(true);

        // 剪貼簿
        clip = Toolkit.getDefaultToolkit().getSystemClipboard();
    }

    private void setPos() {
        // Each area array holds weightx, weighty, fill and anchor, in the order myAdd reads them.
        // Only the table's area has weighty (3), so it takes all extra height.
        int area0[] = { 1, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER };
        int area1[] = { 1, 3, GridBagConstraints.BOTH, GridBagConstraints.CENTER };
        // The labels get weightx 0 and no fill, so they keep their natural size at the right edge
        // of column 0.
        int area2[] = { 0, 0, GridBagConstraints.NONE, GridBagConstraints.EAST };
        int area3[] = { 2, 0, GridBagConstraints.BOTH, GridBagConstraints.CENTER };
        // Given in the order top, bottom, left, right, with 5 pixels on every side.
        int pad[] = { 5, 5, 5, 5 };
        myAdd(this, jtbar, 0, 0, 2, 1, area0, pad);
        myAdd(this, jsp, 0, 1, 2, 1, area1, pad);
        myAdd(this, lbMD5, 0, 2, 1, 1, area2, pad);
        myAdd(this, txtMD5, 1, 2, 1, 1, area3, pad);
        myAdd(this, lbSHA1, 0, 3, 1, 1, area2, pad);
        myAdd(this, txtSHA1, 1, 3, 1, 1, area3, pad);
    }

    /**
     * Copies up to four data entries into the constraints by position. A shorter array leaves the
     * rest at the GridBagConstraints defaults, and the default branch stops the loop at a fifth
     * entry.
     */
    private void myAdd(Container c, Component comp, int gx, int gy, int iw, int ih, int data[], int pad[]) {
        GridBagConstraints gb = new GridBagConstraints();
        gb.gridx = gx;
        gb.gridy = gy;
        gb.gridwidth = iw;
        gb.gridheight = ih;
        for (int i = 0; i < data.length; i++) {
            switch (i) {
            case 0:
                gb.weightx = data[i];
                break;
            case 1:
                gb.weighty = data[i];
                break;
            case 2:
                gb.fill = data[i];
                break;
            case 3:
                gb.anchor = data[i];
                break;
            default:
                i = data.length;
                break;
            }
        }
        if (pad.length > 0)
            gb.insets = new Insets(pad[0], pad[2], pad[1], pad[3]);
        // Optional fifth and sixth pad entries set the internal padding ipadx and ipady.
        if (pad.length >= 5)
            gb.ipadx = pad[4];
        if (pad.length == 6)
            gb.ipady = pad[5];
        c.add(comp, gb);
    }

    private void setWindowAtCenter() {
        Dimension ds = Toolkit.getDefaultToolkit().getScreenSize();
        int x = getSize().width;
        int y = getSize().height;
        // For example, a 1920x1080 screen and a 400x300 window give the corner (760, 390).
        this.setLocation((ds.width - x) / 2, (ds.height - y) / 2);
    }
}
