/*
 * Accepts drag-and-drop transfers that carry a file list and passes the dropped files to the
 * DnDListener given at construction, refusing every other kind of data.
 */
package org.evdevik;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.TransferHandler;

class MyTransferHandler extends TransferHandler {
    private DnDListener listener;                   // 參數監聽

    public MyTransferHandler(DnDListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean canImport(TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);   // 只接受檔案列表
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean importData(TransferSupport support) {
        if (!canImport(support))
            return false;
        try {
            // The unchecked cast relies on file-list data being a List of File. Any exception from
            // reading the data or from the listener is printed and reported as a failed import.
            listener.fileDroped((List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
