/*
 * Translates the four-digit hex progress codes a reader sends into ProgressMessage values.
 * Subclasses call getEnum with the hex form of the progress bytes and get Unknown for any code
 * that has no branch.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

abstract class ProgressMessageMapper
{

    /**
     * Maps a hex progress code reported by the reader to a {@link ProgressMessage}.
     *
     * @param value hex progress code, compared case-insensitively
     * @return the matching progress message, or {@link ProgressMessage#Unknown}
     */
    protected ProgressMessage getEnum (String value)
    {
        // Starts as Unknown, so any code without a branch, for example c019, is returned as
        // Unknown.
        ProgressMessage model = ProgressMessage.Unknown;

        // A null value throws here, since equalsIgnoreCase is called on it. Matching is exact
        // apart from case: C00A and c00a both map to ICCErrorSwipeCard, but extra characters such
        // as a trailing space give Unknown. Codes run c000 through c017, then c01a, c01b and c018;
        // each code is distinct, so the order of the checks does not change the result.
        if (value.equalsIgnoreCase("c000"))
            model = ProgressMessage.CardInserted;

        else if (value.equalsIgnoreCase("c001"))
            model = ProgressMessage.ApplicationSelectionStarted;

        else if (value.equalsIgnoreCase("c002"))
            model = ProgressMessage.ApplicationSelectionCompleted;

        else if (value.equalsIgnoreCase("c003"))
            model = ProgressMessage.FirstPinEntryPrompt;

        else if (value.equalsIgnoreCase("c004"))
            model = ProgressMessage.RetrytPinEntryPrompt;

        else if (value.equalsIgnoreCase("c005"))
            model = ProgressMessage.LasttPinEntryPrompt;

        else if (value.equalsIgnoreCase("c006"))
            model = ProgressMessage.PinEntryInProgress;

        else if (value.equalsIgnoreCase("c007"))
            model = ProgressMessage.PinEntrySuccessful;

        else if (value.equalsIgnoreCase("c008"))
            model = ProgressMessage.PinEntryFailed;

        else if (value.equalsIgnoreCase("c009"))
            model = ProgressMessage.PleaseRemoveCard;

        else if (value.equalsIgnoreCase("c00a"))
            model = ProgressMessage.ICCErrorSwipeCard;

        else if (value.equalsIgnoreCase("c00b"))
            model = ProgressMessage.SwipeErrorReswipeMagStripe;

        else if (value.equalsIgnoreCase("c00c"))
            model = ProgressMessage.PleaseInsertCard;

        else if (value.equalsIgnoreCase("c00d"))
            model = ProgressMessage.ContactlessTransactionRevertedToContact;

        else if (value.equalsIgnoreCase("c00e"))
            model = ProgressMessage.MultipleContactlessCardsDetected;

        else if (value.equalsIgnoreCase("c00f"))
            model = ProgressMessage.CardHolderPressedCancelKey;

        else if (value.equalsIgnoreCase("c010"))
            model = ProgressMessage.ErrorReadingContactlessCard;

        else if (value.equalsIgnoreCase("c011"))
            model = ProgressMessage.ContactlessCardStillInField;

        else if (value.equalsIgnoreCase("c012"))
            model = ProgressMessage.FirstEnterNewPINPrompt;

        else if (value.equalsIgnoreCase("c013"))
            model = ProgressMessage.ValidateNewPINPrompt;

        else if (value.equalsIgnoreCase("c014"))
            model = ProgressMessage.RetryEnterNewPINPrompt;

        else if (value.equalsIgnoreCase("c015"))
            model = ProgressMessage.PINChangeFailed;

        else if (value.equalsIgnoreCase("c016"))
            model = ProgressMessage.PINChangeEnded;

        else if (value.equalsIgnoreCase("c017"))
            model = ProgressMessage.ContactlessInterfaceFailedTryContact;

        else if (value.equalsIgnoreCase("c01a"))
            model = ProgressMessage.PleaseSeePhone;

        else if (value.equalsIgnoreCase("c01b"))
            model = ProgressMessage.PresentCardAgain;

        else if (value.equalsIgnoreCase("c018"))
            model = ProgressMessage.CardRemoved;

        // Every call logs both the incoming code and the chosen message, including Unknown
        // results.
        LogUtils.write("getEnum", "getEnum::message::" + value + "::returnMessage::" + model.toString());

        return model;
    }
}
