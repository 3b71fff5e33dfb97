/*
 * Gets a time-stamp token over HTTP for a stream of data. The base class digests the data after
 * waiting its configured delay, then builds a request that asks for the signer certificate. This
 * class sends that request to the authority's URL and wraps the returned token. Failures in
 * transport or encoding, an error response or a missing token each end in a TimeStampException.
 */
package md.cts.sim;

import iaik.asn1.CodingException;
import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.TimeStampReq;
import iaik.tsp.TimeStampResp;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.crypto.OctetStreamData;

/**
 * TimeStampProcessor using HTTP-TSP to receive time-stamps.
 */
public final class HTTPTSPTimeStampProcessorSI extends TSPTimeStampProcessor implements TimeStampProcessor {
	
	
	
	/** The time-stamp authority's URL. */
	private final URL url_;
	
	/**
	 * @throws MalformedURLException if the given URL is malformed
	 * @see TSPTimeStampProcessor#TSPTimeStampProcessor(int, AlgorithmID)
	 */
	public HTTPTSPTimeStampProcessorSI( final String url, final int timeSleep, final AlgorithmID algorithmID) throws MalformedURLException {
	    super(timeSleep, algorithmID );
	    // A malformed URL string fails here, at construction, rather than on the first time-stamp
	    // call.
	    url_ = new URL(url);
	}

	
	
	
	
	/** {@inheritDoc} */
	@Override
	public  TimeStampToken timeStamp( final OctetStreamData data) throws TimeStampException {
		final TspHttpResponse response;
		try {
			// A new client is made for each call, so no connection state is kept between calls.
			final TspHttpClient client = new TspHttpClient(url_);
			final TimeStampReq request = createTimeStampReq(calculateMessageImprint(data));
			response = client.sendRequest(request);
		} catch (final IOException | CodingException ex) {
			throw new TimeStampException("Failed to receive time-stamp, " + ex.getMessage());
		}
		// The HTTP exchange can succeed while the authority still reports an error, so this is
		// checked before the response is read.
		if (response.isErrorResponse())
			throw new TimeStampException("Failed to receive time-stamp, " + response.getErrorMsg());
		final  TimeStampResp timeStampResp = response.getTimeStampResp();
		final iaik.tsp.TimeStampToken  timeStampToken = timeStampResp.getTimeStampToken();
		
		// With no token, the authority's PKI failure info is put into the exception message
		// instead.
		if (timeStampToken  == null )
			throw new TimeStampException("Failed to receive time-stamp, "
					+ timeStampResp.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo());
		return new TSPTimeStampTokenImpl( timeStampToken)  ;
	}

}
