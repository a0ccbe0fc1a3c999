package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/**
 * The {@link TransactionQueryBuilder} is used to create a {@link TransactionQuery}.
 */
public class TransactionQueryBuilder {

    /**
     * Every field starts null and stays null unless its setter is called. Nothing is validated
     * before createQueryCriteria.
     */
    private List<TransactionType> transactionTypes;
    private Integer pageSize;
    private Integer pageNumber;
    private Integer pastDays;
    private String startDate;
    private String endDate;
    private String clerkId;
    private String invoiceId;
    private List<TransactionStatus> transactionStatuses;

    /**
     * @param transactionTypes the transactionTypes to set
     * @return a query builder
     */
    public TransactionQueryBuilder setTransactionTypes(List<TransactionType> transactionTypes) {
        this.transactionTypes = transactionTypes;
        return this;
    }

    /**
     * @param pastDays the number of past days to set. When set, the start and end dates are ignored.
     * @return a query builder
     */
    public TransactionQueryBuilder setPastDays(Integer pastDays) {
        // Passing null here clears an earlier pastDays, so createQueryCriteria falls back to
        // startDate and endDate.
        this.pastDays = pastDays;
        return this;
    }

    /**
     * @param startDate the startDate to set.
     * @return a query builder
     */
    public TransactionQueryBuilder setStartDate(String startDate) {
        this.startDate = startDate;
        return this;
    }

    /**
     * @param endDate the endDate to set.
     * @return a query builder
     */
    public TransactionQueryBuilder setEndDate(String endDate) {
        this.endDate = endDate;
        return this;
    }

    /**
     * @param pageSize the pageSize to set.
     * @return a query builder
     */
    public TransactionQueryBuilder setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    /**
     * @param pageNumber the pageNumber to set.
     * @return a query builder
     */
    public TransactionQueryBuilder setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
        return this;
    }

    /**
     * @param clerkId the clerkId to set
     * @return a query builder
     */
    public TransactionQueryBuilder setClerkId(String clerkId) {
        this.clerkId = clerkId;
        return this;
    }


    /**
     * @param invoiceId the invoiceId to set
     * @return a query builder
     */
    public TransactionQueryBuilder setInvoiceId(String invoiceId) {
        this.invoiceId = invoiceId;
        return this;
    }

    /**
     * @param transactionStatuses the list of the {@code transactionStatuses} to set
     * @return a query builder
     */
    public TransactionQueryBuilder setTransactionStatuses(List<TransactionStatus> transactionStatuses) {
        this.transactionStatuses = transactionStatuses;
        return this;
    }

    /**
     * @return a transaction query object
     */
    public TransactionQuery createQueryCriteria() {
        // A non-null pastDays wins: startDate and endDate are passed as null even if they were
        // set. The lists are passed by reference, and each call builds a new query from the
        // current builder state.
        if (pastDays != null) {
            return new TransactionQuery(transactionTypes, pastDays, pageSize, pageNumber, null, null, clerkId, invoiceId, transactionStatuses);
        }
        return new TransactionQuery(transactionTypes, null, pageSize, pageNumber, startDate, endDate, clerkId, invoiceId, transactionStatuses);
    }
}
