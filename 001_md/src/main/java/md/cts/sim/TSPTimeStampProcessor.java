package md.cts.sim;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.MessageImprint;
import iaik.tsp.TimeStampReq;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;

import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.crypto.OctetStreamData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation for timestamps.
 */
public abstract class TSPTimeStampProcessor implements TimeStampProcessor {
	
	private static final Logger logger = LoggerFactory.getLogger(TSPTimeStampProcessor.class);
	/** The digest algorithm identifier. */
	private final  AlgorithmID algorithmID;
	
	private final int timeSleep;
	
	TSPTimeStampProcessor(final int timeSleep, final AlgorithmID algorithmID) {
		
	    this.timeSleep  = timeSleep;
		this.algorithmID = algorithmID;
	}

	
	/** {@inheritDoc} */
	public abstract TimeStampToken timeStamp( final OctetStreamData data) throws TimeStampException;
	
	
	/**
	 * Calculates message imprint based on given data.
	 * 
	 * @param data the data
	 * @return the calculated message imprint
	 */
	protected MessageImprint calculateMessageImprint( final OctetStreamData  data) throws TimeStampException {
		
		final InputStream stream = data.getOctetStream(); 
		
		final MessageDigest digest;
		try {
			digest = MessageDigest.getInstance(algorithmID.getName());
		} catch (final NoSuchAlgorithmException ex) {
			throw new TimeStampException("Failed to calculate digest from given input, " + ex.getMessage(), ex);
		}
		// The digest is updated as bytes pass through this stream, so the input has to be read
		// fully before digest() is called.
		final DigestInputStream digestStream = new DigestInputStream(stream, digest);
		
		// delay before the request, configured per call
	    try {
			// Every imprint, and so every time-stamp request, waits timeSleep milliseconds first;
			// an interrupt keeps the interrupt flag set and ends the request.
			Thread.sleep(this.timeSleep);
		} catch (InterruptedException e) {
			logger.error("sleep" , e );
			Thread.currentThread().interrupt();
			throw new TimeStampException("Interrupted before the time-stamp request", e);
		}
	    
		
		try {
			final byte[] buffer = new byte[4096];
			// An input with no bytes at all is rejected instead of being time-stamped as an empty
			// digest.
			if (digestStream.read(buffer) == -1)
				throw new TimeStampException("Failed to calculate digest from given input");
			// read the rest of the stream so the digest covers all of the input
			while (digestStream.read(buffer) != -1) {
			}
		} catch (final IOException ex) {
			throw new TimeStampException("Failed to calculate digest from given input", ex);
		}
		
		// digest() also resets the MessageDigest, but since each call makes a new instance this
		// has no effect on later calls.
		return new MessageImprint(algorithmID, digest.digest());
	}
	
	
	/**
	 * Creates time-stamp request based on give message imprint.
	 * 
	 * @param messageImprint the message imprint
	 * @return the created time-stamp request
	 */
	protected TimeStampReq createTimeStampReq( final MessageImprint messageImprint) {
		if (messageImprint == null)
			throw new NullPointerException("Argument 'messageImprint' must not be null");
		final TimeStampReq request = new TimeStampReq(messageImprint);
		// Asking for the certificate makes the authority put its signing certificate in the token,
		// so it can be checked without a separate lookup.
		request.setCertReq(true);
		return request;
	}
	
	

}
