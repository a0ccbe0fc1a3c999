/*
 * Taximeter service that keeps the base behaviour and differs only in its configuration, which it
 * writes as command 'g' with argument "11".
 */
package com.brivivo.android.EasyData.Services;

import android.content.Context;
import android.os.Handler;

public class PulsarService extends TaximeterBaseService {
	// Debugging
    @SuppressWarnings("unused")
	private static final String TAG = "PulsarService";
    
    public PulsarService(Context context, Handler handler, int connectionType) {
    	super(context, handler, connectionType);
	}
    
    @Override
    public void setConfiguration() {
    	write('g', "11");
    }
}
