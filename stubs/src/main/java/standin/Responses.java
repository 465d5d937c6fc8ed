// Part of the host stand-in: the successful answer ("200") that the HR platform's services give.
package standin;

import kd.hr.hbp.common.api.HrApiResponse;

public final class Responses {
    private Responses() {
    }

    public static <T> HrApiResponse<T> success(T data) {
        HrApiResponse<T> response = new HrApiResponse<>();
        response.setSuccess(true);
        response.setCode("200");
        response.setData(data);
        return response;
    }
}
