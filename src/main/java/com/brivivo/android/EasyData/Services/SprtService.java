/*
 * Printer and card-reader service that sends strings as raw bytes and rebuilds incoming bytes into
 * framed messages. receiveData appends each chunk to buffer and extracts every complete frame
 * between the STX and ETX markers. process drops the frame's first and last byte and posts the
 * text as handler message 204.
 */
package com.brivivo.android.EasyData.Services;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class SprtService extends PCRBaseService {
	// Debugging
    private static final String TAG = "SprtService";
    
    public static final String STX = "";
    public static final String ETX = "";

    /* Device-specific printer commands */
    private static final String COMMAND_NO_SWIPE = "";
    private static final String COMMAND_SWIPE_CARD = "";
    
    private String buffer = "";

    public SprtService(Context context, Handler handler, int connectionType) {
        super(context, handler, connectionType);
    }
    
    @Override
    public void print(String str) {
    	write(str.getBytes());
    }
    
    @Override
    public void swipeCardMode() {
    	write(COMMAND_SWIPE_CARD.getBytes());
    }
    
    @Override
    public void exitCardMode() {
    	write(COMMAND_NO_SWIPE.getBytes());
    }
    
    @Override
    public synchronized void receiveData(byte[] data, int size) {
    	// Each processed frame is cut from buffer together with anything before it. A frame whose
    	// end marker has not yet arrived stays buffered for the next call.
    	int start = -1, end = -1;
    	buffer += new String(data, 0, size);
    	do {
	    	start = buffer.indexOf(STX);
	    	if (start >= 0) {
	    		end = buffer.indexOf(ETX, start + 1);
	    		if (end >= 0) {
	    			process(buffer.substring(start, end + 1).getBytes());
	    			if (end + 1 < buffer.length()) {
		    			buffer = buffer.substring(end + 1);
	    			}
	    			else{
	    				buffer = "";
	    			}
	    		}
	    	}
    	} while (start >= 0 && end >= 0);
    }
    
    public synchronized void process(byte[] buffer) {
    	Log.d(TAG, "PROCESS (" + buffer.length + " bytes): " + toPrintable(buffer, buffer.length));
        String message = new String(buffer, 1, buffer.length-2);
        _handler.obtainMessage(204, message).sendToTarget();
    }
}
