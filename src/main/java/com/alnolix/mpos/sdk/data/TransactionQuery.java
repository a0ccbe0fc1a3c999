package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * {@link TransactionQuery} is used to perform a batch by range query. It is used by the merchant to query
 * transactions within a specified number of days or within a date range. The following criteria
 * can be used to filter the transactions:
 * <ul>
 *     <li>the transaction type</li>
 *     <li>a specified number of days</li>
 *     <li>a start date and end date</li>
 *     <li>the page size</li>
 *     <li>the page number</li>
 *     <li>the clerk ID</li>
 *     <li>the invoice ID</li>
 *     <li>TransactionStatus status codes</li>
 * </ul>
 * <p>
 * Note that {@code pastDays} and ({@code startDate}, {@code endDate}) cannot be used together.
 * If both are set on the {@link TransactionQueryBuilder}, {@code pastDays} is used.
 * </p>
 */
public class TransactionQuery implements Parcelable {

    /**
     * The {@code CREATOR} field needs to be defined inside the {@link Parcelable} class
     * in order for Android to be able to rebuild the parcelable class from a {@link Parcel}.
     */
    public static final Creator<TransactionQuery> CREATOR = new Creator() {
        // Android calls this to rebuild a query from a Parcel. The field layout is defined by the
        // private Parcel constructor.
        @Override
        public final TransactionQuery createFromParcel(Parcel in) {
            return new TransactionQuery(in);
        }

        @Override
        public final TransactionQuery[] newArray(int size) {
            return new TransactionQuery[size];
        }
    };

    private final List<TransactionType> transactionTypes;
    private final Integer pastDays;
    private final Integer pageSize;
    private final Integer pageNumber;
    private final String startDate;
    private final String endDate;
    private final String clerkId;
    private final String invoiceId;
    private final List<TransactionStatus> transactionStatuses;

    /**
     * This constructor does not enforce that pastDays and the date range are mutually exclusive.
     * Only TransactionQueryBuilder nulls the dates when pastDays is set.
     */
    public TransactionQuery(List<TransactionType> transactionTypes,
                     Integer pastDays,
                     Integer pageSize,
                     Integer pageNumber,
                     String startDate,
                     String endDate,
                     String clerkId,
                     String invoiceId,
                     List<TransactionStatus> transactionStatuses) {
        this.transactionTypes = transactionTypes;
        this.startDate = startDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pastDays = pastDays;
        this.endDate = endDate;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionStatuses = transactionStatuses;
    }

    private TransactionQuery(Parcel parcel) {
        this.transactionTypes = parcel.readArrayList(TransactionType.class.getClassLoader());
        // pastDays, pageSize and pageNumber travel as values, so a null one stays null.
        this.pastDays = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.pageSize = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.pageNumber = (Integer) parcel.readValue(Integer.class.getClassLoader());
        this.startDate = parcel.readString();
        this.endDate = parcel.readString();
        this.clerkId = parcel.readString();
        this.invoiceId = parcel.readString();
        this.transactionStatuses = parcel.readArrayList(TransactionStatus.class.getClassLoader());
    }

    /**
     * @return the transactionTypes.
     */
    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /**
     * @return the pastDays. The {@code pastDays} value must have been set.
     */
    public int getPastDays() {
        // Auto-unboxing a null pastDays throws NullPointerException, so call this only when
        // pastDays was set.
        return pastDays;
    }

    /**
     * @return the startDate.
     */
    public String getStartDate() {
        return startDate;
    }

    /**
     * @return the endDate.
     */
    public String getEndDate() {
        return endDate;
    }

    /**
     * @return the page size.
     */
    public int getPageSize() {
        // Unboxes the Integer, so a null pageSize throws NullPointerException.
        return pageSize;
    }

    /**
     * @return the page number.
     */
    public int getPageNumber() {
        // Unboxes the Integer, so a null pageNumber throws NullPointerException.
        return pageNumber;
    }

    /**
     * @return gets the clerk ID.
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * @return gets the invoice ID
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * @return the transactionStatus status codes
     */
    public List<TransactionStatus> getTransactionStatuses() {
        return transactionStatuses;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor or other special Parcel content.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Every field is written, null ones too, in the order the Parcel constructor reads them
        parcel.writeArray(transactionTypes != null ? transactionTypes.toArray() : null);
        parcel.writeValue(pastDays);
        parcel.writeValue(pageSize);
        parcel.writeValue(pageNumber);
        parcel.writeString(startDate);
        parcel.writeString(endDate);
        parcel.writeString(clerkId);
        parcel.writeString(invoiceId);
        parcel.writeArray(transactionStatuses != null ? transactionStatuses.toArray() : null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "TransactionQuery{" +
                "transactionTypes=" + transactionTypes +
                ", pastDays=" + pastDays +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", clerkId='" + clerkId + '\'' +
                ", invoiceId='" + invoiceId + '\'' +
                ", transactionStatuses='" + transactionStatuses + '\'' +
                '}';
    }

}
