/*
 * Parses a cached power-on line into hard-boot and crash counts, a Unix event time and a sequence
 * number from the last field. Each value defaults to 0 when its text does not parse.
 */
package com.syrabex.hodinv.eldlib.iosix;

public class EldCachedPoweronRecord {

    private int hardBoots; //1
    private int crashes; //2
    private long unixTime; //3

    private int seqNum;


    /**
     * Reads indices 1 to 3, so fewer than four fields throws ArrayIndexOutOfBoundsException. For
     * example, "x,3,1,1000,57\r\n" gives 3 boots, 1 crash, time 1000 and seqNum 57.
     */
    public EldCachedPoweronRecord(String bufferString) {

        String listBufferStatus[] = bufferString.split(",");

        try {
            hardBoots = Integer.parseInt(listBufferStatus[1]);
        } catch (NumberFormatException ignored) {
            hardBoots = 0;
        }


        try {
            crashes = Integer.parseInt(listBufferStatus[2]);
        } catch (NumberFormatException ignored) {
            crashes = 0;
        }


        try {
            unixTime = Long.parseLong(listBufferStatus[3]);
        } catch (NumberFormatException ignored) {
            unixTime = 0;
        }

        try {
            seqNum = Integer.parseInt(listBufferStatus[listBufferStatus.length - 1].replaceAll("\r\n", ""));
        } catch (NumberFormatException ignored) {
            seqNum = 0;
        }
    }

    public int getHardBoots() {
        return hardBoots;
    }

    public int getCrashes() {
        return crashes;
    }

    /**
     * Returns the parsed unixTime field under the name getEventTime.
     */
    public long getEventTime() {
        return unixTime;
    }

    public int getSeqNum() {
        return seqNum;
    }


}
