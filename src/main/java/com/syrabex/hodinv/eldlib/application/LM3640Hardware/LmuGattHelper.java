/*
 * Runs the phone side of a credit-based serial link to an LMU over Bluetooth LE GATT.
 * onLmuDiscovered maps the link's data and credit characteristics and reads the ESN;
 * onCharacteristicRead then broadcasts a changed ESN and enables notifications on the TX data
 * characteristic. Inbound notifications carry a three-byte prefix followed by payload bytes. The
 * payload is collected as hex text from a 0xf9 start byte to a length-checked 0xfa end byte,
 * queued, and handed to LmuMessageParser one frame per call. Outbound messages from
 * sendAcknowledgement are cut into 17-byte chunks and sent one at a time after a delay, each
 * behind a prefix that carries 3-bit sequence numbers. The write-completion callbacks and the ESN
 * read call processQueue and parseLMUMessage again, and this is what moves both queues forward.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.syrabex.hodinv.eldlib.BTGatt.BtSmartUuid;
import com.syrabex.hodinv.eldlib.BTGatt.GattHelper;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.application.EldData;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LmuGattHelper {
    private static final String LOG_TAG = "CALAMP";
    /**
     * Hex text of the frame being assembled, two lowercase characters per byte, beginning with f9
     * once a start byte is seen. It lives across notifications because one frame can span several
     * of them.
     */
    private StringBuffer calampDataBuilder = new StringBuffer();
    /**
     * Last complete frame as hex text, ending in fa.
     */
    private String finalPacket = null;
    private boolean startFound;
    /**
     * ESN from the last broadcast; a read that returns the same text sends no new broadcast.
     */
    private String mESN;
    private static final String ACTION_ESN_FOUND = "com.app.fleetlocate.services.eld.ACTION_ESN_FOUND";
    private static final String KEY_ESN = "com.app.fleetlocate.services.eld.KEY_ESN";
    
    private BluetoothGatt mGatt;
    
    private BluetoothGattCharacteristic mTxDataCharacteristic;
    private BluetoothGattCharacteristic mTxCreditCharacteristic;
    
    private BluetoothGattCharacteristic mRxDataCharacteristic;
   
    /**
     * Both handlers are created with new Handler() in the constructor, so posted sends run on the
     * looper of the thread that built this helper.
     */
    private Handler mAckHandler,mMessageDispatchHandler;
    
    private Application mAppContext;
    private LmuMessageParser mLmuMessageParser;

    /**
     * Frame length decoded from the third buffered byte; -1 means it has not yet been decoded for
     * the current frame.
     */
    private int length = -1;

    private byte[] ackmessage;

    /**
     * Three-bit counters (0 to 7) that are static, so every instance shares them. sndSeq advances
     * with each outbound prefix, and rcvSeq holds the value last read from an inbound prefix.
     */
    public static int sndSeq = 0, rcvSeq = 0;
    
    public static int ackFlag = 0;
    
    /**
     * Reset to false whenever a TX data characteristic is found; while it is false, each RX credit
     * notification triggers a TX credit write.
     */
    public static boolean isRXWriteDone = false;
    
    private EldData mCallBack;
    
    public BluetoothGattCharacteristic getmTxCreditCharacteristic() {
		return mTxCreditCharacteristic;
	}

	public BluetoothGattCharacteristic getmRxDataCharacteristic() {
		return mRxDataCharacteristic;
	}
	
	private EldApplication mEldApplication;
	
	/**
	 * packetQueue holds outbound chunks waiting for processQueue; messageQueue holds complete
	 * inbound frames as hex text waiting for parseLMUMessage.
	 */
	private ConcurrentLinkedQueue<byte[]> packetQueue;
	private ConcurrentLinkedQueue<String> messageQueue;
	private boolean packetQueueProcessing, messageQueueProcessing;
	
	/**
	 * Passes this helper to the new parser and builds both handlers, so the constructor must run
	 * on a thread that has a Looper.
	 */
	public LmuGattHelper(EldData callback,EldApplication app,long driverId, Application appContext){
    	mCallBack = callback;
    	mEldApplication = app;
    	mLmuMessageParser = new LmuMessageParser(callback,driverId,app,appContext,this);
    	mAppContext = appContext;
    	mAckHandler = new Handler();
    	mMessageDispatchHandler = new Handler();
    	packetQueue	= new ConcurrentLinkedQueue<byte[]>();
    	messageQueue = new ConcurrentLinkedQueue<String>();
    }
	
    /**
     * Must run before any send or receive, because it sets mGatt and the characteristics that
     * later methods use. It also clears any partial frame left from an earlier connection.
     */
    public void onLmuDiscovered(BluetoothGatt gatt){
        // Look up the CalAmp SPP characteristics and request the ESN
        List<BluetoothGattService> gattServices = gatt.getServices();
        mGatt = gatt;
        calampDataBuilder = new StringBuffer();
        length = -1;
        startFound = false;
        messageQueueProcessing = false;
        for (BluetoothGattService gattService : gattServices) {
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    if(gattCharacteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_TX_DATA_UUID.getUuid())){
                        mTxDataCharacteristic = gattCharacteristic;
                        isRXWriteDone = false;
                    }
                    else if(gattCharacteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_TX_CREDIT_UUID.getUuid())){
                    	mTxCreditCharacteristic = gattCharacteristic;
                    }
                    else if(gattCharacteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_RX_DATA_UUID.getUuid())){
                    	mRxDataCharacteristic = gattCharacteristic;
                    }
                    else if(gattCharacteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_RX_CREDIT_UUID.getUuid())){
                    	// Enables RX credit notifications on the local side only; no descriptor
                    	// write is made for them here.
                    	gatt.setCharacteristicNotification(gattCharacteristic, true);
                    }
                    else if(gattCharacteristic.getUuid().equals(BtSmartUuid.CALAMP_ESN_UUID.getUuid())){
                    	// The ESN value arrives later in onCharacteristicRead, which continues the
                    	// setup.
                    	gatt.readCharacteristic(gattCharacteristic);
                    }
                }

        }
    }
    
    public void onLmuCharacteristicChanged(BluetoothGatt gatt,BluetoothGattCharacteristic characteristic){
    	if(characteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_TX_DATA_UUID.getUuid())){
    		byte[] data = characteristic.getValue();
    		byte[] newData;
			// Read first byte(8 bits) of the packet
			int ctl = data[0] & 0xff;
			// AND with 0xff to read the byte as unsigned
			if (ctl != 0x16) {
				return;
			}
			
			// Read second byte of the packet
			rcvSeq = (byte) ((data[1] >> 3) & 0x07) & 0xff;
			// A notification of three bytes or fewer carries only the prefix, so only rcvSeq is
			// updated.
			if (data.length > 3) {
				newData = Arrays.copyOfRange(data, 3, data.length);
				for (int i = 0; i < newData.length; i++) {
					// Once three bytes (six hex characters) are buffered, the third byte is read
					// as the length; for example, a buffer of f90c1e gives 0x1e = 30.
					if (calampDataBuilder.toString().length() >= 6
							&& length == -1) {
						length = Integer.parseInt(
								String.valueOf(calampDataBuilder.toString()
										.subSequence(4, 6)), 16);
					}
					// An 0xfa ends the frame only when the buffer plus this byte reaches
					// length*2+10 hex characters, which is length+5 bytes. With length 30 that is
					// 70 characters (35 bytes), and any earlier 0xfa is kept as data.
					if ((newData[i] & 0xff) == 0xfa
							&& length != -1
							&& calampDataBuilder.toString().length() + 2 >= (length * 2) + 10) {
						calampDataBuilder.append(String.format("%02x",
								(newData[i] & 0xff)));
						finalPacket = new String(calampDataBuilder.toString());
						calampDataBuilder.setLength(0);
						length = -1;
						// mGatt is also assigned on discovery; here outgoing packets follow the
						// connection of the latest complete inbound frame.
						mGatt = gatt;
						startFound = false;
						if (finalPacket != null
								&& !finalPacket.equals("")){
							// The frame is queued and one queued frame is parsed at once, so
							// parsing runs on the notification's thread.
							messageQueue.add(finalPacket);
							parseLMUMessage();
							// Requests a signal-strength read after every complete frame.
							mGatt.readRemoteRssi();
						}
					} else if ((newData[i] & 0xff) == 0xf9 && !startFound) {
						calampDataBuilder.setLength(0);
						calampDataBuilder.append(String.format("%02x",
								(newData[i] & 0xff)));
						startFound = true;
					} else {
						if (startFound || !calampDataBuilder.toString().isEmpty()) {
							calampDataBuilder.append(String.format("%02x",
									(newData[i] & 0xff)));
						} else {
							// A byte that arrives before any start byte ends handling of this
							// whole notification. The return also skips the processQueue call at
							// the end of the method.
							return;
						}
					}
				}
			}
    	}
    	else if(characteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_TX_CREDIT_UUID.getUuid())){
    	}
    	else if(characteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_RX_DATA_UUID.getUuid())){
    	}
    	else if(characteristic.getUuid().equals(BtSmartUuid.CALAMP_SPP_RX_CREDIT_UUID.getUuid())){
    		// While isRXWriteDone is false, each RX credit notification grants credit by writing
    		// 0xFF 0xFF to the TX credit characteristic.
    		if(!isRXWriteDone){
    			Log.v(LOG_TAG, "characterstic changed RX CREDIT. Write TX CREDIT");
    			byte[] txCreditBytes = new byte[2];
    			txCreditBytes[0] = (byte)0xFF;
    			txCreditBytes[1] = (byte)0xFF;
    			GattHelper.writeTxCredits(txCreditBytes,mTxCreditCharacteristic,gatt);
    		}
    	}
    	// Each notification that reaches this point gives the outbound queue a chance to send; the
    	// early returns above skip it.
    	processQueue();
    }
    
    /**
     * Parses at most one queued frame per call, turning its hex text back into bytes. Later
     * callbacks call it again to drain the rest.
     */
    private void parseLMUMessage(){
    	if(messageQueue.size() > 0){
    		messageQueueProcessing = true;
    	}
    	else{
    		messageQueueProcessing = false;
    		return;
    	}
    	String message = messageQueue.poll();
    	byte[] messageBytes = LmuMessageParser.hexStringToByteArray(message);
    	mLmuMessageParser.processLmuMessage(messageBytes);
    	messageQueueProcessing = false;
    }
    
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    	if (characteristic.getUuid().equals(BtSmartUuid.CALAMP_ESN_UUID.getUuid())) {
			if(characteristic.getValue() == null){
				return;
			}
			// Decodes the characteristic value as UTF-8 text and uses it as the ESN unchanged.
			String key = new String(characteristic.getValue(), Charset.forName("UTF8"));
			ConnectionLog.v("CALAMP", "ESN : "+ key);
			if(!key.equals(mESN)){
		    	Intent intent = new Intent(ACTION_ESN_FOUND);
		    	intent.putExtra(KEY_ESN, key);
		    	mAppContext.sendBroadcast(intent);
		    	mESN = key;
			}
			// Enabling TX data notifications writes a descriptor; its completion comes back
			// through onDescriptorWrite and drives both queues again.
			setCharacteristicNotification(gatt,mTxDataCharacteristic,true);
			processQueue();
	        parseLMUMessage();
		}
    }
    
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    	
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        processQueue();
        parseLMUMessage();
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        processQueue();
        parseLMUMessage();
    }
    
    /**
     * Builds the three-byte prefix: 0x16; then sndSeq in bits 3-5, 0x40, and rcvSeq in bits 0-2;
     * then the low byte of the length. With sndSeq 2 and rcvSeq 3, the second byte is
     * 0x10|0x40|0x03 = 0x53. Each call advances sndSeq modulo 8 (7 wraps to 0), so it must be
     * called exactly once per packet sent.
     */
    private byte[] getPrefixBytes(int dataLenInt) {
        byte[] prefix = new byte[3];
        prefix[0] = (byte) 0x16;
        byte allBits8And9 = (byte) (sndSeq << 3); // set bit 4, 5, 6
        byte allBits9And10 = (byte) (allBits8And9 | 0x40); // set bit 7 and keep bit 8 as it is
        byte allBits11And12 = (byte) (allBits9And10 | rcvSeq);
        prefix[1] = allBits11And12;
        prefix[2] = (byte)(dataLenInt& 0xff);
        sndSeq = (sndSeq + 1) & 0x07;
        return prefix;
    }
    
	/**
	 * Sets local delivery, then writes the client configuration descriptor with
	 * ENABLE_NOTIFICATION_VALUE or 0x00 0x00. Returns whether the descriptor write was started;
	 * its completion arrives in onDescriptorWrite.
	 */
	public boolean setCharacteristicNotification(BluetoothGatt gatt,
		BluetoothGattCharacteristic characteristic, boolean enable) {
	 	Log.v(LOG_TAG,"setCharacteristicNotification");
		gatt.setCharacteristicNotification(characteristic, enable);
		BluetoothGattDescriptor descriptor = characteristic
		.getDescriptor(BtSmartUuid.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID
		.getUuid());
		byte[] value;
		if (enable)
			value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
		else
			value = new byte[] { 0x00, 0x00 };
		descriptor.setValue(value);
		return gatt.writeDescriptor(descriptor);
	}
    
    /**
     * Drains its queue in one pass and posts every packet to send 200 ms later. Because all posts
     * happen together, the sends fire about together rather than 200 ms apart.
     */
    class MessageDispatcher implements Runnable{

    	ConcurrentLinkedQueue<byte[]> queue;
    	
    	MessageDispatcher(ConcurrentLinkedQueue<byte[]> queue){
    		this.queue = queue;
    	}

		@Override
		public void run() {
			while(true){
	    		final byte[] packet = queue.poll();
	    		if(packet == null){
	    			break;
	    		}
	    		mMessageDispatchHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						GattHelper.sendPacket(getPrefixBytes(packet.length), packet,mRxDataCharacteristic,mGatt,LmuGattHelper.this);
						
					}
				}, 200);
			}
		}
    	
    }
    
    private void sndAckToLmu(List<byte[]> messages){
		ConcurrentLinkedQueue<byte[]> queue = new ConcurrentLinkedQueue<byte[]>();
		synchronized(this){
			for(byte[] buff : messages){
				if(buff!=null){
					ackmessage = buff;
					queue.add(ackmessage);
				}
			}
		}
	}
    
    /**
     * Sends a driver-ID write request carrying 0 to the inbound IP; when no inbound IP is known,
     * nothing is sent.
     */
    public void clearDriverId(){
    	if(EldApplication.getmLmuInboundIp() != null){
    		sendAcknowledgement(LmuAckGenerator.getDriverIdWriteParamRequest(0L,EldApplication.getmLmuInboundIp()));
    	}
    }
    
	/**
	 * The receiver gets one intent per changed ESN read, and its KEY_ESN extra holds the ESN text.
	 */
	public static void registerReceiverForESN(Context context,BroadcastReceiver receiver) {
		context.registerReceiver(receiver,new IntentFilter(LmuGattHelper.ACTION_ESN_FOUND));
	}
	
	/**
	 * Null input queues nothing but still triggers processQueue.
	 */
	public void sendAcknowledgement(byte[] ackMessage){
			synchronized(this){
				if(ackMessage != null){
					ackmessage = ackMessage;
					// split messages longer than 17 bytes into 17-byte packets
					 if(ackmessage != null && ackmessage.length > 17) {
				        // A 40-byte message gives ceil(40/17.0) = 3 chunks of 17, 17 and 6 bytes.
				        // A message of 17 bytes or fewer goes into the queue whole.
				        int messageNum = (int) Math.ceil(ackmessage.length / 17.0);
				        List<byte[]> newMessages = new ArrayList<byte[]>();
				        int start = 0;
				        int end;
						for (int i = 0; i < messageNum; i++) {
			                // Clamps the last chunk to the end of the array, so copyOfRange adds
			                // no zero padding.
			                end = (start + 17) < ackmessage.length ? (start + 17) : ackmessage.length;
			                newMessages.add(Arrays.copyOfRange(ackmessage, start, end));
			                start += 17;
			            }
						
						for(byte[] item :newMessages){
							packetQueue.add(item);
						}
				    }
					 else
						 packetQueue.add(ackmessage);
				}
				// Runs inside the lock but only schedules a send; the send itself runs later on
				// the dispatch handler.
				processQueue();
			}
	}
	
	/**
	 * Starts at most one send at a time. The flag stays set until that send runs, so a failed
	 * write does not block the queue. Each send runs 500 ms later.
	 */
	private void processQueue(){
		if(packetQueue.size() <= 0){
			return;
		}
		if(packetQueueProcessing) return;
		packetQueueProcessing = true;
		final byte[] packet = packetQueue.poll();
		if(packet == null) {
			packetQueueProcessing = false;
			return;
		}
		ConnectionLog.v(LOG_TAG, "Ack packet :: " +LmuMessageParser.bytesToHexString(packet));
		mMessageDispatchHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Clearing the flag before sending lets a callback caused by this send schedule
				// the next chunk. Nothing here calls processQueue again after the send.
				packetQueueProcessing = false;
				GattHelper.sendPacket(getPrefixBytes(packet.length), packet,mRxDataCharacteristic,mGatt,LmuGattHelper.this);
			}
		}, 500);	
	}
	
	/**
	 * Passing false clears the in-flight flag and tries the next chunk at once; passing true holds
	 * processQueue off until the flag is cleared. sendPacket receives this helper, so code outside
	 * this class can make this call.
	 */
	public void setPacketQueueProcessing(boolean packetQueueProcessing) {
		this.packetQueueProcessing = packetQueueProcessing;
		processQueue();
	}
}
