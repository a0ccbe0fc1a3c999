/*
 * Card-reader and printer service that cuts incoming text into frames running from ';' to the next
 * '?'. Each frame is posted to the handler as message 204 with both delimiters included. The
 * get...Block overrides each return one fixed string constant, which supplies this device's
 * receipt blocks and page feed through the base type's methods.
 */
package com.brivivo.android.EasyData.Services;

import android.content.Context;
import android.os.Handler;

import java.util.UUID;

public class Tsm200Service extends PCRBaseService {
	// Debugging
    private static final String TAG = "";

    // Printer Commands
	private static final String PRT_ESC = "";
	private static final String PRT_DOUBLE_ON = "";
	private static final String PRT_WIDE_ON = "";
	private static final String PRT_TALL_ON = "";
	private static final String PRT_NORMAL = "";
	private static final String PRT_PAGEFEED = "";

	// Receipt Blocks
    private static final String PRT_HEADER 					= "";
    /**
     * Receipt block texts, each returned unchanged by its matching getter below.
     */
    private static final String PRT_OTHERBLOCK 				= "";
    private static final String PRT_FAREBLOCK1 				= "";
    private static final String PRT_MJM_JOB_INFO			= "";
    private static final String PRT_FAREBLOCK2 				= "";
    private static final String PRT_OTHERSIGBLOCK 			= "";
    private static final String PRT_SALEBLOCK 				= "";
    private static final String PRT_PREAUTHBLOCK 			= "";
    private static final String PRT_REFUNDBLOCK 			= "";
    private static final String PRT_BALANCE 				= "";
    private static final String PRT_APPBLOCK 				= "";
    private static final String PRT_CARDNUMBERBLOCK 		= "";
    private static final String PRT_MIDBLOCK 				= "";
    private static final String PRT_ACCTBLOCK 				= "";
    private static final String PRT_PUDOBLOCK 				= "";
    private static final String PRT_ACCTSIGBLOCK 			= "";
    private static final String PRT_CCSIGBLOCK 				= "";
    private static final String PRT_TIPBLOCKFULL 			= "";
    private static final String PRT_TIPBLOCKFULL_ACCT 		= "";
    private static final String PRT_TIPBLOCKEMPTY 			= "";
    private static final String PRT_TOTALBLOCK 				= "";
    private static final String PRT_FOOTER 					= "";
    
    /**
     * Holds the text received so far that has not yet formed a complete frame, carried across
     * receiveData calls.
     */
    private String buffer = "";
    
    public Tsm200Service(Context context, Handler handler, int connectionType) {
        super(context, handler, connectionType);
    }
    
    @Override
    protected UUID getServiceUUID() {
    	return UUID.fromString("");
    }
    
    @Override
    public void print(String str) {
    }
    
    @Override
    public void swipeCardMode() {
    	write(new byte[]{});
    }
    
    @Override
    public void exitCardMode() {
    }
    
    @Override
    public void receiveData(byte[] data, int size) {
    	// For example, a buffer of "xx;123?;45" yields process(";123?") and leaves ";45". The next
    	// pass finds no '?', so the loop ends and ";45" waits for more data. Text before a ';' is
    	// discarded along with its frame.
    	int start = -1, end = -1;
    	buffer += new String(data, 0, size);
    	do {
	    	start = buffer.indexOf(';');
	    	if (start >= 0) {
	    		// The search for '?' starts after the ';', so a '?' that comes before it is never
	    		// taken as the end.
	    		end = buffer.indexOf('?', start + 1);
	    		if (end >= 0) {
	    			// Unlike SprtService, the frame is passed on with both delimiters kept.
	    			process(buffer.substring(start, end + 1));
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
    
    public synchronized void process(String msg) {
    	_handler.obtainMessage(204, msg).sendToTarget();
    }

	@Override
	public String getHeaderBlock() {
		return PRT_HEADER;
	}

	@Override
	public String getOtherBlock() {
		return PRT_OTHERBLOCK;
	}

	@Override
	public String getFareBlock1() {
		return PRT_FAREBLOCK1;
	}

	@Override
	public String getMJMJobInfoBlock() {
		return PRT_MJM_JOB_INFO;
	}

	@Override
	public String getFareBlock2() {
		return PRT_FAREBLOCK2;
	}

	@Override
	public String getOtherSignatureBlock() {
		return PRT_OTHERSIGBLOCK;
	}

	@Override
	public String getSaleBlock() {
		return PRT_SALEBLOCK;
	}

	@Override
	public String getPreAuthBlock() {
		return PRT_PREAUTHBLOCK;
	}

	@Override
	public String getRefundBlock() {
		return PRT_REFUNDBLOCK;
	}

	@Override
	public String getApprovalBlock() {
		return PRT_APPBLOCK;
	}

	@Override
	public String getBalanceBlock() {
		return PRT_BALANCE;
	}

	/**
	 * The address block is served from the PUDO block constant.
	 */
	@Override
	public String getAddressBlock() {
		return PRT_PUDOBLOCK;
	}

	@Override
	public String getCardNumberBlock() {
		return PRT_CARDNUMBERBLOCK;
	}

	@Override
	public String getMidBlock() {
		return PRT_MIDBLOCK;
	}

	@Override
	public String getAccountBlock() {
		return PRT_ACCTBLOCK;
	}

	@Override
	public String getAccountSignatureBlock() {
		return PRT_ACCTSIGBLOCK;
	}

	@Override
	public String getCCSignatureBlock() {
		return PRT_CCSIGBLOCK;
	}

	@Override
	public String getTipBlockFull() {
		return PRT_TIPBLOCKFULL;
	}

	@Override
	public String getTipBlockFullAcct() {
		return PRT_TIPBLOCKFULL_ACCT;
	}

	@Override
	public String getTipBlockEmpty() {
		return PRT_TIPBLOCKEMPTY;
	}

	@Override
	public String getTotalBlock() {
		return PRT_TOTALBLOCK;
	}

	@Override
	public String getFooterBlock() {
		return PRT_FOOTER;
	}

	/**
	 * The page feed comes from the printer command constants rather than from the receipt blocks.
	 */
	@Override
	public String getPageFeedBlock() {
		return PRT_PAGEFEED;
	}
}
