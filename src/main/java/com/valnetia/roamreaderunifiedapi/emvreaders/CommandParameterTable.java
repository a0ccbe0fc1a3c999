/*
 * Holds, for each reader command, the set of parameters it accepts and which of them are required,
 * and checks a caller's parameter map against that set. The table is filled once by the static
 * initializer and is only read afterwards through getRules. findMissingParameter reads the Command
 * entry from the map, looks up its rule set and reports a required parameter that has no key.
 * Commands with no rule set pass the check.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class CommandParameterTable {
    /**
     * Keyed by command; each value is the full set of accepted parameters, each flagged as
     * required or optional. Because it is static and filled in the class initializer, it is
     * complete before any caller can reach getRules.
     */
    private static final Map<Command, Set<ParameterRule>> rulesByCommand = new HashMap<>();

    static {
        initRules();
    }

    /**
     * Builds one set per supported command and stores it under that command; only the four
     * commands put here have rules, and any other command maps to nothing.
     */
    private static void initRules() {
        // Start-transaction rules: besides Command, only TransactionCurrencyCode, TransactionType
        // and TransactionDate are required, while amounts, terminal data, PIN and encryption
        // settings are optional.
        Set<ParameterRule> b01Rules = new HashSet<ParameterRule>();
        b01Rules.add(new ParameterRule(Parameter.Command, true));
        b01Rules.add(new ParameterRule(Parameter.TransactionCurrencyCode, true));
        b01Rules.add(new ParameterRule(Parameter.TransactionType, true));
        b01Rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
        b01Rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
        b01Rules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
        b01Rules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionCurrencyExponent, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionDate, true));
        b01Rules.add(new ParameterRule(Parameter.AcquirerIdentifier, false));
        b01Rules.add(new ParameterRule(Parameter.MerchantCategoryCode, false));
        b01Rules.add(new ParameterRule(Parameter.MerchantIdentifier, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalIdentification, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalRiskManagementData, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionTime, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalCapabilities, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalType, false));
        b01Rules.add(new ParameterRule(Parameter.POSEntryMode, false));
        b01Rules.add(new ParameterRule(Parameter.AmountReferenceCurrency, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionReferenceCurrency, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionReferenceCurrencyExponent, false));
        b01Rules.add(new ParameterRule(Parameter.AdditionalTerminalCapabilities, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionSequenceCounter, false));
        b01Rules.add(new ParameterRule(Parameter.DefaultValueForDDOL, false));
        b01Rules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
        b01Rules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalConfiguration, false));
        b01Rules.add(new ParameterRule(Parameter.OverallContactlessTransactionLimit, false));
        b01Rules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
        b01Rules.add(new ParameterRule(Parameter.ExtraProgressMessageFlag, false));
        b01Rules.add(new ParameterRule(Parameter.RetryConfigurationFlag, false));
        b01Rules.add(new ParameterRule(Parameter.AcquirerExclusionList, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionClass, false));
        b01Rules.add(new ParameterRule(Parameter.KSN, false));
        b01Rules.add(new ParameterRule(Parameter.EncryptedTrack, false));
        b01Rules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));
        b01Rules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
        b01Rules.add(new ParameterRule(Parameter.P2Field, false));
        b01Rules.add(new ParameterRule(Parameter.GenerateACControl, false));
        b01Rules.add(new ParameterRule(Parameter.TerminalApplicationVersionNumber, false));
        b01Rules.add(new ParameterRule(Parameter.ForceOnlinePIN, false));
        b01Rules.add(new ParameterRule(Parameter.EnableContactlessPINBypass, false));
        b01Rules.add(new ParameterRule(Parameter.TransactionCategoryCode, false));
        rulesByCommand.put(Command.EMVStartTransaction, b01Rules);

        // Transaction-data rules: the floor limit, threshold value, target and maximum target
        // percentages and the three terminal action codes are required alongside Command;
        // everything else, including amounts and key data, is optional.
        Set<ParameterRule> b02Rules = new HashSet<ParameterRule>();
        b02Rules.add(new ParameterRule(Parameter.Command, true));
        b02Rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
        b02Rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
        b02Rules.add(new ParameterRule(Parameter.AmountOtherBinary, false));
        b02Rules.add(new ParameterRule(Parameter.AmountOtherNumeric, false));
        b02Rules.add(new ParameterRule(Parameter.AmountOfLasttransactionWithSameCard, false));
        b02Rules.add(new ParameterRule(Parameter.CardIsInTheHotlist, false));
        b02Rules.add(new ParameterRule(Parameter.TransactionForcedOnline, false));
        b02Rules.add(new ParameterRule(Parameter.TerminalCountryCode, false));
        b02Rules.add(new ParameterRule(Parameter.TerminalFloorLimit, true));
        b02Rules.add(new ParameterRule(Parameter.TerminalCapabilities, false));
        b02Rules.add(new ParameterRule(Parameter.ThresholdValue, true));
        b02Rules.add(new ParameterRule(Parameter.TargetPercentage, true));
        b02Rules.add(new ParameterRule(Parameter.Maximumtargetpercentage, true));
        b02Rules.add(new ParameterRule(Parameter.TerminalActionCodeDefault, true));
        b02Rules.add(new ParameterRule(Parameter.TerminalActionCodeDenial, true));
        b02Rules.add(new ParameterRule(Parameter.TerminalActionCodeOnline, true));
        b02Rules.add(new ParameterRule(Parameter.DefaultValueForDDOL, false));
        b02Rules.add(new ParameterRule(Parameter.DefaultValueForTDOL, false));
        b02Rules.add(new ParameterRule(Parameter.PINEntryDisplayPromptString, false));
        b02Rules.add(new ParameterRule(Parameter.VerificationonlyTransactionFlag, false));
        b02Rules.add(new ParameterRule(Parameter.MasterSessionKeyLocator, false));
        b02Rules.add(new ParameterRule(Parameter.OnlinePINBlockKeyLocator, false));
        b02Rules.add(new ParameterRule(Parameter.OnlinePINBlockFormat, false));
        b02Rules.add(new ParameterRule(Parameter.KSN, false));
        b02Rules.add(new ParameterRule(Parameter.EncryptedTrack, false));
        rulesByCommand.put(Command.EMVTransactionData, b02Rules);

        // Completion rules: ResultofOnlineProcess is the only required entry beyond Command, while
        // issuer scripts, authorization data and key data are optional.
        Set<ParameterRule> b03Rules = new HashSet<ParameterRule>();
        b03Rules.add(new ParameterRule(Parameter.Command, true));
        b03Rules.add(new ParameterRule(Parameter.ResultofOnlineProcess, true));
        b03Rules.add(new ParameterRule(Parameter.IssuerScript1, false));
        b03Rules.add(new ParameterRule(Parameter.IssuerScript2, false));
        b03Rules.add(new ParameterRule(Parameter.WrapperforIssuerScriptTagWithIncorrectLength, false));
        b03Rules.add(new ParameterRule(Parameter.AuthorizationCode, false));
        b03Rules.add(new ParameterRule(Parameter.AuthorizationResponseCode, false));
        b03Rules.add(new ParameterRule(Parameter.IssuerAuthenticationData, false));
        b03Rules.add(new ParameterRule(Parameter.AuthorizationResponseCodeList, false));
        b03Rules.add(new ParameterRule(Parameter.KSN, false));
        b03Rules.add(new ParameterRule(Parameter.EncryptedTrack, false));
        b03Rules.add(new ParameterRule(Parameter.AmountAuthorizedBinary, false));
        b03Rules.add(new ParameterRule(Parameter.AmountAuthorizedNumeric, false));
        b03Rules.add(new ParameterRule(Parameter.GenerateACControl, false));
        rulesByCommand.put(Command.EMVCompleteTransaction, b03Rules);

        // Stop rules: Command is the only required entry, so any map carrying this command passes
        // findMissingParameter.
        Set<ParameterRule> b05Rules = new HashSet<ParameterRule>();
        b05Rules.add(new ParameterRule(Parameter.Command, true));
        b05Rules.add(new ParameterRule(Parameter.AlternateMessageForRemoveCardPrompt, false));
        b05Rules.add(new ParameterRule(Parameter.ContactlessSignatureCheckResult, false));
        rulesByCommand.put(Command.EMVTransactionStop, b05Rules);
    }

    /**
     * Returns the stored set itself, not a copy, so changes a caller makes to it alter the table
     * for later checks. Returns null for commands with no rules.
     */
    static Set<ParameterRule> getRules(Command command) {
        return rulesByCommand.get(command);
    }

    /**
     * Only presence is tested, with containsKey, so a parameter mapped to null still counts as
     * supplied. Neither values nor parameters outside the rule set are checked.
     */
    static Parameter findMissingParameter(Map<Parameter, Object> params) {
        // The value under Parameter.Command must be a Command; any other type throws
        // ClassCastException here.
        Command command = (Command) params.get(Parameter.Command);
        if (command == null) {
            return Parameter.Command;
        }
        Set<ParameterRule> rules = CommandParameterTable.getRules(command);
        // A command without a rule set skips the loop and returns null, the same result as a
        // complete map.
        if (rules != null) {
            // HashSet iteration order is unspecified, so when several required parameters are
            // missing, which one is reported is not fixed. For a start-transaction map lacking
            // both TransactionType and TransactionDate, either may come back.
            for (ParameterRule rule : rules) {
                if (rule.isRequired() && !params.containsKey(rule.getParameter())) {
                    return rule.getParameter();
                }
            }
        }
        // Null means no required parameter is missing.
        return null;
    }
}
