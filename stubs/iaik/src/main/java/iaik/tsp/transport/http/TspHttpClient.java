// Stand-in for IAIK-TSP iaik.tsp.transport.http.TspHttpClient: posts an RFC 3161 request to a
// time-stamp authority over HTTP (RFC 3161 section 3.4) and reads its reply.
package iaik.tsp.transport.http;

import iaik.asn1.CodingException;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.bouncycastle.tsp.TSPException;

public class TspHttpClient {

    private final URL url;

    public TspHttpClient(URL url) {
        this.url = url;
    }

    /**
     * A reply that is not a time-stamp reply comes back as an error response; a time-stamp reply
     * that cannot be parsed, or that does not answer this request, throws CodingException.
     */
    public TspHttpResponse sendRequest(TimeStampReq request) throws IOException, CodingException {
        final byte[] encoded = request.getEncoded();
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encoded);
            }
            final int code = connection.getResponseCode();
            final String contentType = connection.getContentType();
            if (code != HttpURLConnection.HTTP_OK || !"application/timestamp-reply".equals(contentType)) {
                return new TspHttpResponse("HTTP " + code + " " + connection.getResponseMessage() + ", content type " + contentType);
            }
            final byte[] body;
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            }
            final TimeStampResp response = new TimeStampResp(body);
            try {
                response.toTimeStampResponse().validate(request.toTimeStampRequest());
            } catch (TSPException ex) {
                throw new CodingException("Time-stamp response does not match the request: " + ex.getMessage());
            }
            return new TspHttpResponse(response);
        } finally {
            connection.disconnect();
        }
    }
}
