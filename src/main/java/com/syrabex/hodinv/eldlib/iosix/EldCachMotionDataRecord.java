/*
 * Splits a comma-separated cached motion line into numbered numeric fields and a sequence number.
 * Any field that does not parse is stored as 0. Field 0 is never read, and only the sequence
 * number has a getter.
 */
package com.syrabex.hodinv.eldlib.iosix;

public class EldCachMotionDataRecord {


    private int data1; //1
    private int data2; //2
    private double data3; //3
    private double data4; //4
    private double data5; //5
    private double data6; //6
    private int data7; //7
    private int data8; //8
    private int data9; //9
    private int data10; //10
    private double data11; //11
    private int data12; //10

    private int seqNum;


    /**
     * Reads fixed indices 1 through 13, so the line needs at least 14 fields. A shorter line
     * throws ArrayIndexOutOfBoundsException, because only NumberFormatException is caught.
     */
    EldCachMotionDataRecord(String bufferString) {

        String listBufferStatus[] = bufferString.split(",");

        // Integer fields reject decimals: "3.5" throws NumberFormatException here, and 0 is
        // stored.
        try {
            data1 = Integer.parseInt(listBufferStatus[1]);
        } catch (NumberFormatException ignored) {
            data1 = 0;
        }

        try {
            data2 = Integer.parseInt(listBufferStatus[2]);
        } catch (NumberFormatException ignored) {
            data2 = 0;
        }

        try {
            data3 = Double.parseDouble(listBufferStatus[3]);
        } catch (NumberFormatException ignored) {
            data3 = 0;
        }

        try {
            data4 = Double.parseDouble(listBufferStatus[4]);
        } catch (NumberFormatException ignored) {
            data4 = 0;
        }


        try {
            data5 = Double.parseDouble(listBufferStatus[5]);
        } catch (NumberFormatException ignored) {
            data5 = 0;
        }


        try {
            data6 = Double.parseDouble(listBufferStatus[6]);
        } catch (NumberFormatException ignored) {
            data6 = 0;
        }


        try {
            data7 = Integer.parseInt(listBufferStatus[7]);
        } catch (NumberFormatException ignored) {
            data7 = 0;
        }

        try {
            data8 = Integer.parseInt(listBufferStatus[8]);
        } catch (NumberFormatException ignored) {
            data8 = 0;
        }

        try {
            data9 = Integer.parseInt(listBufferStatus[9]);
        } catch (NumberFormatException ignored) {
            data9 = 0;
        }

        try {
            data10 = Integer.parseInt(listBufferStatus[10]);
        } catch (NumberFormatException ignored) {
            data10 = 0;
        }

        try {
            data11 = Double.parseDouble(listBufferStatus[11]);
        } catch (NumberFormatException ignored) {
            data11 = 0;
        }


        try {
            data12 = Integer.parseInt(listBufferStatus[10]);
        } catch (NumberFormatException ignored) {
            data12 = 0;
        }


        try {
            // The sequence number comes from fixed index 13, not from the last field. Its CRLF is
            // removed first so that parseInt accepts it. For example, "57\r\n" becomes 57.
            seqNum = Integer.parseInt(listBufferStatus[13].replaceAll("\r\n", ""));
        } catch (NumberFormatException ignored) {
            seqNum = 0;
        }

    }

    public int getSeqNum() { return seqNum; }

}
