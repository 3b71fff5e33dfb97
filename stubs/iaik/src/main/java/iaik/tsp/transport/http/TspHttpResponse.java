// Stand-in for IAIK-TSP iaik.tsp.transport.http.TspHttpResponse: what a time-stamp authority
// answered over HTTP, either a time-stamp response or an error text.
package iaik.tsp.transport.http;

import iaik.tsp.TimeStampResp;

public class TspHttpResponse {

    private final TimeStampResp timeStampResp;
    private final String errorMsg;

    TspHttpResponse(TimeStampResp timeStampResp) {
        this.timeStampResp = timeStampResp;
        this.errorMsg = null;
    }

    TspHttpResponse(String errorMsg) {
        this.timeStampResp = null;
        this.errorMsg = errorMsg;
    }

    public boolean isErrorResponse() {
        return timeStampResp == null;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public TimeStampResp getTimeStampResp() {
        return timeStampResp;
    }
}
