/*
 * A modal dialog that exports the hash table as an HTML table, saved with a .xls or .html suffix.
 * The suffix also sets the table border. The constructor builds three icon buttons, centers the
 * dialog over the parent and shows it, blocking the caller until dispose. Row i of the table model
 * is written beside element i of the file list, so both must hold the same files in the same
 * order.
 */
package org.evdevik;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableModel;

public class ExportWin extends JDialog implements ActionListener {
    private DefaultTableModel dataList;
    private List<File> fileList;
    private JButton btnXls, btnHtml, btnClose;
    private JFileChooser jfc;
    private ImageIcon imgXls, imgHtml, imgClose;

    public ExportWin(Frame parent, DefaultTableModel dataList, List<File> fileList) {
        super(parent, "匯出資料", true);
        this.dataList = dataList;
        this.fileList = fileList;
        setComps();
        Rectangle r = parent.getBounds();
        // Centers a 280x100 box on the parent. For a parent at (100,100) sized 400x300, the corner
        // is 100+200-140=160 across and 100+150-50=200 down.
        setBounds(r.x + r.width / 2 - 140, r.y + r.height / 2 - 50, 280, 100);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnClose)
            dispose();
        else if (e.getSource() == btnXls || e.getSource() == btnHtml) {
            jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
            if (e.getSource() == btnXls)
                jfc.setDialogTitle("匯出成 Excel 檔");
            else
                jfc.setDialogTitle("匯出成 HTML 檔");
            jfc.setApproveButtonText("儲存");
            // Cancelling or closing the chooser leaves this dialog open and writes nothing.
            if (jfc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
                return;
            // doExport always appends the suffix to this path, so choosing report saves report.xls
            // or report.html.
            String fName = jfc.getSelectedFile().getAbsolutePath();
            if (e.getSource() == btnXls)
                doExport(fName, ".xls");
            else
                doExport(fName, ".html");
        }
    }

    private void doExport(String fName, String ext) {
        File flExport = new File(fName + ext);
        // Only No cancels. Yes, or closing the confirm box (CLOSED_OPTION), goes on to overwrite
        // the file.
        if (flExport.exists())
            if (JOptionPane.showConfirmDialog(ExportWin.this, "檔案已存在，是否覆蓋？", "匯出檔案",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.NO_OPTION)
                return;
        try {
            PrintStream ps = new PrintStream(flExport, "Big5");   // 與 meta 宣告的編碼一致
            ps.printf("<html><head><title>Easy File Checksum Verifier Export Data</title>\n");
            ps.printf("<style type=\"text/css\">.HEAD{font-weight: bold;text-align: center};</style>\n");
            ps.printf("<meta http-equiv=\"content-type\" content=\"text/html; charset=Big5\">\n");
            // Border 0 for the .xls variant and 1 for .html. The markup is otherwise identical.
            ps.printf("</head><body><table border=%d>\n", ext.equals(".xls") ? 0 : 1);
            ps.printf("<tr class=\"HEAD\"><td>檔案路徑</td><td>檔案名稱</td>" + "<td>MD5 編碼</td><td>SHA-1 編碼</td></tr>\n");
            String fPath;
            String fileName;
            String md5, sha1;
            for (int i = 0; i < dataList.getRowCount(); i++) {
                // Path and name come from the file list, and the hashes from model columns 1 and
                // 2. Column 0 (the name) is not read.
                fPath = fileList.get(i).getParent();
                fileName = fileList.get(i).getName();
                md5 = (String) dataList.getValueAt(i, 1);
                sha1 = (String) dataList.getValueAt(i, 2);
                ps.printf("<tr><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>\n", fPath, fileName, md5, sha1);
            }
            ps.printf("</table></body></html>\n");
            ps.close();
            // close comes first so that buffered output is flushed and any error from flushing is
            // included in the check.
            if (ps.checkError())    // PrintStream 不丟出寫入錯誤，要自己檢查
                throw new Exception("寫入失敗");
        } catch (Exception err) {
            err.printStackTrace();
            // On failure the dialog stays open so the user can try another location.
            JOptionPane.showMessageDialog(ExportWin.this, "匯出檔案失敗\n" + err.getMessage(), "匯出檔案", JOptionPane.ERROR_MESSAGE);
            return;
        }
        JOptionPane.showMessageDialog(ExportWin.this, "匯出檔案完成", "匯出檔案", JOptionPane.INFORMATION_MESSAGE);
        // The dialog is closed only after a successful write.
        dispose();
    }

    private void setComps() {
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setLayout(new FlowLayout());

        imgXls = new ImageIcon(getClass().getResource("/image/xls.png"));
        imgHtml = new ImageIcon(getClass().getResource("/image/htm.png"));
        imgClose = new ImageIcon(getClass().getResource("/image/close.png"));
        btnXls = new JButton(imgXls);
        btnHtml = new JButton(imgHtml);
        btnClose = new JButton(imgClose);
        btnXls.addActionListener(this);
        btnHtml.addActionListener(this);
        btnClose.addActionListener(this);
        add(btnXls);
        add(btnHtml);
        add(btnClose);

        // The chooser starts in the working directory and is reused, so each export opens where
        // the last one left off.
        jfc = new JFileChooser(System.getProperty("user.dir"));
    }
}
