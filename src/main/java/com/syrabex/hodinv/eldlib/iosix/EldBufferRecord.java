/*
 * Parses a buffer-status line of the form "Buffer: start,end,total,remaining" into integers for
 * the sequence range, the record count and the remaining storage, and also keeps each field's raw
 * text.
 */
package com.syrabex.hodinv.eldlib.iosix;

public class EldBufferRecord {

    private int startSeqNo;
    private int endSeqNo;
    private int totRecords;
    private int storageRemaining;
    private String strStartSeqNo;
    private String strEndSeqNo;
    private String strStorageRemaining;
    private String strTotRecords;


    /**
     * The line needs at least four comma-separated fields, or an ArrayIndexOutOfBoundsException is
     * thrown. A field that fails to parse leaves its int at 0. For example, "Buffer:
     * 12,40,29,980\r\n" gives start 12, end 40, total 29 and remaining 980.
     */
    EldBufferRecord (String bufferString) {

        String listBufferStatus[] = bufferString.split(",");
        listBufferStatus[0] = listBufferStatus[0].replace("Buffer: ", "");

        strStartSeqNo = listBufferStatus[0];
        strEndSeqNo = listBufferStatus[1];
        strTotRecords = listBufferStatus[2];
        strStorageRemaining = listBufferStatus[3];

        try {
            startSeqNo = Integer.parseInt(strStartSeqNo);
        } catch (NumberFormatException ignored) {
        }

        try {
            endSeqNo = Integer.parseInt(strEndSeqNo);
        } catch (NumberFormatException ignored) {
        }

        try {
            totRecords = Integer.parseInt(strTotRecords);
        } catch (NumberFormatException ignored) {
        }

        try {
            // Only the last field carries the line's CRLF, which would make parseInt fail if it
            // were not removed.
            storageRemaining = Integer.parseInt(strStorageRemaining.replaceAll("\\r\\n", ""));
        } catch (NumberFormatException ignored) {
        }

    }

    /**
     * Builds an empty status in which -1 marks that no sequence range is known.
     */
    EldBufferRecord() {
        startSeqNo = -1;
        endSeqNo = -1;
        totRecords = 0;
        storageRemaining = 0;
        strStartSeqNo = "";
        strEndSeqNo = "";
        strStorageRemaining = "";
    }

    public int getStartSeqNo() { return startSeqNo; }
    public int getEndSeqNo() { return endSeqNo; }
    public int getTotRecords() { return totRecords; }
    public int getStorageRemaining() { return storageRemaining; }
}
