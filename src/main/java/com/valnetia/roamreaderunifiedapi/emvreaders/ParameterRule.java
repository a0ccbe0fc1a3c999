/*
 * Pairs a Parameter with a flag saying whether it is required; both are fixed when the rule is
 * created and are only read afterwards.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

final class ParameterRule {

    private final Parameter parameter;
    private final boolean required;

    ParameterRule(Parameter parameter, boolean required) {
        this.parameter = parameter;
        this.required = required;
    }

    Parameter getParameter() {
        return parameter;
    }

    boolean isRequired() {
        return required;
    }
}
