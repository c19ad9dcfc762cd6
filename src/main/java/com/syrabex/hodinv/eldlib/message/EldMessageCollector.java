package com.syrabex.hodinv.eldlib.message;

import android.util.Log;

import com.syrabex.hodinv.eldlib.EldController;
import com.syrabex.hodinv.eldlib.channel.EldChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class is responsible for collecting messages received from ELD hardware virtual port
 * It is an implementation of {@link EldChannel.OnReadCallback} interface
 */
public class EldMessageCollector implements EldChannel.OnReadCallback {

    /**
     * This is only the initial list capacity, and the list grows beyond it.
     */
    public static final int CAPACITY = 50;

    private EldController mController;

    List<Byte> bytesNotProcessed = new ArrayList<>(CAPACITY);

    public EldMessageCollector(EldController controller) {
        this.mController = controller;
    }

    /**
     * Synchronized so appends and parsing from concurrent reads do not interleave. Parsing runs
     * after each chunk, so a frame split across reads completes on a later call.
     */
    @Override
    public synchronized void onRead(byte[] buffer) {
        for (byte b : buffer) {
            bytesNotProcessed.add(b);
        }

        Log.d("CONNECTION","data" + Arrays.toString(buffer));

        StringBuilder sb = new StringBuilder();
        for (byte b : buffer) {
            sb.append(String.format("%02X ", b));
        }

        Log.d("CONNECTION", "Raw response data: " + sb.toString());


        processBytes();
    }

    /**
     * This method controls collection and processing of data bytes that are read by
     * channel and sent to onRead(buffer) method
     * At this stage we have a a list of byte ready to be processed
     * processBytes does three things:
     *     a) removes bytes that do not corresponds to ELD message start, maintaining
     *        a list of unprocessed bytes
     *     b) reads bytes count from data payload of the message in process
     *     c) copies data payload of the message in process to further processing and then
     *        removes processed bytes
     */
    private void processBytes(){
        if(bytesNotProcessed.size() == 0){
            //We have no bytes to process
            return;
        }
        // Any 0xc0 marks a frame start, because the encoder stuffs every 0xc0 inside a frame.
        // Bytes before it are discarded. If none remains, the list empties and the recursive call
        // returns at once.
        if(!(bytesNotProcessed.get(0) == (byte)0xc0)){
            //we are not looking at a message start

            // So we remove all bytes until next 0xc0 or until the end

            while(bytesNotProcessed.size() > 0 && bytesNotProcessed.get(0) != (byte)0xc0){
                bytesNotProcessed.remove(0);
            }
            processBytes();
        }else{
            //Here we have message start
            //Check if there are at least 3 bytes
            if(bytesNotProcessed.size() < 3){
                //not enough bytes to read the length header yet
                //exiting
                return;
            }else{
                //if there is enough bytes  we can read len byte
                //one tricky thing here is that we need to take into account byte stuffing
                byte len1;
                // A stuffed length byte takes two positions, which shifts later indexes by one per
                // escape. An 0xdb followed by anything but 0xdc decodes as 0xdb, matching
                // EldDatagram.
                byte len2;
                int stuffing = 0;
                if(bytesNotProcessed.get(1).equals((byte)0xdb)){
                    //We have stuffed byte
                    stuffing = 1;
                    if(bytesNotProcessed.get(2).equals((byte)0xdc)){
                        //0xdb 0xdc is actually 0xc0
                        len1 = (byte)0xc0;
                    }else{
                        len1 = (byte)0xdb;
                    }
                }else{
                    len1 = bytesNotProcessed.get(1);
                }

                //Let's check if we have another byte (at least before byte stuffing)
                if(bytesNotProcessed.size() < 4 + stuffing){
                    //Exit - we are not ready
                    return;
                }else{
                    // The check above needs one more byte than before. Without it the method
                    // returns and waits for more data.
                    if(bytesNotProcessed.get(2 + stuffing).equals((byte)0xdb)){
                        stuffing = stuffing + 1;
                        //We have stuffed byte
                        if(bytesNotProcessed.get(2 + stuffing).equals((byte)0xdc)){
                            len2 = (byte)0xc0;
                        }else{
                            len2 = (byte)0xdb;
                        }
                    }else{
                        len2 = bytesNotProcessed.get(2 + stuffing);
                    }
                }

                //Length of the datagram as written in its two header bytes
                int datagramLength = EldMessageUtils.bytesToWord(len1, len2);

                //According to the logic of processBytes(), each next byte
                //from our list either starts another message maked by 0xc0
                //or represents payload data byte, if message start has already been found
                //so we need to verify this assumption
                //let's see if we can find the byte marking next message
                int nextMessageStart = -1;
                // Finds the first 0xc0 after position 0.
                for(int i = 1; i < bytesNotProcessed.size(); i++){
                    if(nextMessageStart == -1 && bytesNotProcessed.get(i) == (byte)0xc0){
                        nextMessageStart = i;
                    }
                }
                //if so
                //we're going to delete everything before
                if(nextMessageStart != -1 && nextMessageStart < 3 + stuffing + datagramLength){
                    // A 0xc0 at an index before the announced end means the current frame was
                    // cut off. The frame is dropped and parsing restarts at that 0xc0.
                    List<Byte> cutList = bytesNotProcessed.subList(nextMessageStart, bytesNotProcessed.size());
                    bytesNotProcessed = new ArrayList<>(cutList);
                    //going to resume
                    processBytes();
                    return;
                }


                // Skips the 0xc0 and both length bytes, including any escapes.
                int messageProcessFrom = 3 + stuffing;

                //Byte stuffing makes the encoded size differ from the datagram length,
                //so we read bytes one by one, skipping each 0xdb escape byte
                //and counting the byte that follows it
                int payloadLength = 0;
                // datagramLength covers payload plus checksum. For example, 0xc0 0x00 0x02 0x05 cs
                // gives length 2, and the cursor moves from 3 to 5.
                int cursor = messageProcessFrom;
                while(payloadLength < datagramLength && bytesNotProcessed.size() > cursor){
                    if(bytesNotProcessed.get(cursor) == (byte)0xdb){
                        cursor = cursor + 1;
                        continue;
                    }
                    payloadLength = payloadLength + 1;
                    cursor = cursor+1;
                }
                // An incomplete frame stays in the list and is retried when more bytes arrive.
                if(payloadLength == datagramLength){
                    //We have a datagram
                    List<Byte> datagram = bytesNotProcessed.subList(0, cursor);
                    //then keep everything after it
                    List<Byte> protoNotProcessed = bytesNotProcessed.subList(cursor, bytesNotProcessed.size());
                    bytesNotProcessed = new ArrayList<>(protoNotProcessed);
                    // The frame passed on still begins with 0xc0, which EldDatagram skips. Each
                    // complete frame or resync adds one recursion level.
                    mController.onReceivedDatagram(new EldDatagram(datagram));
                    //Recursively process next data
                    processBytes();
                }else{
                    //we don't have enough bytes for a datagram
                    //let's exit
                    return;
                }
            }
        }

    }
}
