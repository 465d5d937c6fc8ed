/*
 * The position sort rule read from the sort configuration: the first sort index, the step between
 * consecutive indexes, and the order-by text built from the configured sort fields.
 */
package kd.hrmp.hbpm.business.domain.position.models;

public class PositionSortRuleDto {

    private final int initialValue;

    private final int stepLength;

    private final String sortFields;

    public PositionSortRuleDto(int initialValue, int stepLength, String sortFields) {
        this.initialValue = initialValue;
        this.stepLength = stepLength;
        this.sortFields = sortFields;
    }

    public int getInitialValue() {
        return initialValue;
    }

    public int getStepLength() {
        return stepLength;
    }

    /** The order-by text, e.g. "index asc,number desc", for callers that sort positions by it. */
    public String getSortFields() {
        return sortFields;
    }
}
