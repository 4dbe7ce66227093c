/*
 * Plain data holder exchanged with the gateway. The caller sets the business details, platform,
 * country and locale for the check, then reads participantId, errorCode and errorMessage from the
 * answer.
 */
package au.com.welriza.android.model.gateway;

import java.util.Locale;

/**
 * A business looked up on an e-invoicing network, sent to and returned by the gateway's
 * participant check. The request carries what is known about the business; the answer carries
 * the participant id found, or an error code above 0 with a message when the id is not valid.
 */
public class Participant {
	/**
	 * The id to check on the request, and the id found on the answer.
	 */
	private String participantId;
	private String participantName;
	private String gstRegistrationNumber;
	private EinvoicePlatform platform;
	private String countryIsoCode;
	/**
	 * The user's locale, so the gateway can answer in that language.
	 */
	private Locale locale;
	/**
	 * 0 when the check found no problem.
	 */
	private int errorCode = 0;
	private String errorMessage;

	/**
	 * Empty constructor, so the holder can be created and then filled through setters.
	 */
	public Participant() {
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public void setParticipantName(String participantName) {
		this.participantName = participantName;
	}

	public String getGstRegistrationNumber() {
		return gstRegistrationNumber;
	}

	public void setGstRegistrationNumber(String gstRegistrationNumber) {
		this.gstRegistrationNumber = gstRegistrationNumber;
	}

	public void setPlatform(EinvoicePlatform platform) {
		this.platform = platform;
	}

	public String getCountryIsoCode() {
		return countryIsoCode;
	}

	public void setCountryIsoCode(String countryIsoCode) {
		this.countryIsoCode = countryIsoCode;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * Anything above 0 marks the id as not valid, matching the code rule of JSONMessage.
	 */
	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
