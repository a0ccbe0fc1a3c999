/*
 * Checks two behaviours of the card-reader SDK directly, with no screens. One is that a
 * transaction query survives a round trip through a Parcel; the other is that the HTTP helper
 * hands the status code of a gateway answer to its callback.
 */
package com.brivivo.android.EasyData;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.TransactionQuery;
import com.alnolix.mpos.sdk.data.TransactionQueryBuilder;
import com.alnolix.mpos.sdk.utils.MCMResponse;
import com.alnolix.mpos.sdk.utils.URLConnectionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import stubs.PaymentGateway;

/** The card-reader SDK's own rules that the Ingenico jobs rest on, where no screen reaches them. */
@RunWith(RobolectricTestRunner.class)
public class IngenicoSdkTest {
    @Test
    public void aDateRangeQueryComesBackWholeFromAParcel() {
        TransactionQuery query = new TransactionQueryBuilder().setTransactionTypes(Arrays.asList(TransactionType.CreditSale))
                .setStartDate("2026-12-01").setEndDate("2026-12-18").setPageSize(20).setPageNumber(1).setClerkId("7")
                .createQueryCriteria();
        Parcel parcel = Parcel.obtain();
        query.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; it is reset so reading starts at the first byte
        // written.
        parcel.setDataPosition(0);
        // Compared through toString, so every field that toString includes must come back equal.
        assertEquals(query.toString(), TransactionQuery.CREATOR.createFromParcel(parcel).toString());
        parcel.recycle();
    }

    @Test
    public void aGatewayAnswerWithoutABodyKeepsItsStatus() throws Exception {
        PaymentGateway gateway = PaymentGateway.start(Collections.singletonMap("driver7", "s3cret"));
        // A one-slot array lets the callback, which runs on another thread, hand the answer back
        // to the test.
        final MCMResponse[] answer = new MCMResponse[1];
        new URLConnectionImpl().get(gateway.url() + "/login", new HashMap<String, String>(), r -> answer[0] = r);
        Screens.waitFor(() -> answer[0] != null);
        // The stub gateway answers this GET on /login with 405, and the response must keep that
        // code.
        assertEquals(405, answer[0].getResponseCode());
    }
}
