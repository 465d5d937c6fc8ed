/*
 * Field names of a job grade or job level range: the position's lowest and highest grade (or
 * level) fields and the sequence field of the grade (or level) records that orders them.
 */
package kd.hrmp.hbpm.common.constants;

public enum JobLevelGradeTextEnum {
    GRADE("lowjobgrade", "highjobgrade", "jobgradeseq"),
    LEVEL("lowjoblevel", "highjoblevel", "joblevelseq");

    private final String lowSign;

    private final String highSign;

    private final String seqSign;

    JobLevelGradeTextEnum(String lowSign, String highSign, String seqSign) {
        this.lowSign = lowSign;
        this.highSign = highSign;
        this.seqSign = seqSign;
    }

    public String getLowSign() {
        return lowSign;
    }

    public String getHighSign() {
        return highSign;
    }

    public String getSeqSign() {
        return seqSign;
    }
}
