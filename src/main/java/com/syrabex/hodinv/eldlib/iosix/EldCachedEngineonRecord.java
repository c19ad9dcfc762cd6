/*
 * Parses a cached engine-on line into the VIN text at index 1, a Unix time at index 2 and a
 * sequence number from the final field.
 */
package com.syrabex.hodinv.eldlib.iosix;

public class EldCachedEngineonRecord {


    private String Vin; //1
    private long unixTime; //2

    private int seqNum;


    public EldCachedEngineonRecord(String bufferString) {

        String listBufferStatus[] = bufferString.split(",");

        Vin = listBufferStatus[1];

        try {
            unixTime = Long.parseLong(listBufferStatus[2]);
        } catch (NumberFormatException ignored) {
            unixTime = 0;
        }

        try {
            // The CRLF is stripped because this field ends the line. The unparsed VIN text is
            // stored as is, even when it is empty.
            seqNum = Integer.parseInt(listBufferStatus[listBufferStatus.length - 1].replaceAll("\r\n", ""));
        } catch (NumberFormatException ignored) {
            seqNum = 0;
        }


    }
    public String getVin() { return Vin; }
    public long getUnixTime() { return unixTime; }
    public int getSeqNum() { return seqNum; }


}
