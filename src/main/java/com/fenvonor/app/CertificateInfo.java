package com.fenvonor.app;

/**
 * The details of one certificate, as shown by the certificate detail dialog.
 */
public class CertificateInfo {

	private String alias = "";
	private String issuer = "";
	private String subject = "";
	private String serialNumber = "";
	private String validSince = "";
	private String validUntil = "";

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getIssuer() {
		return issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}

	public String getValidSince() {
		return validSince;
	}

	public void setValidSince(String validSince) {
		this.validSince = validSince;
	}

	public String getValidUntil() {
		return validUntil;
	}

	public void setValidUntil(String validUntil) {
		this.validUntil = validUntil;
	}
}
