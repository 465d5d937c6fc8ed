// Stand-in for the HR platform's timeline answer; the module only names the type.
package kd.hr.hbp.common.constants.timeline.api;

public class TimelineResultInfo {
}
