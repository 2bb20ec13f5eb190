/*
 * Common contract that lets callers treat PDF and Office documents alike when checking format,
 * preparing, signing, and reading back certificates, times, validation results and serial numbers.
 * Of the classes shown, OfficeDocument_aux and PDFDocument_aux implement it, the PDF one answering
 * false to the Microsoft, preparation and signature sheet or page queries.
 */
package org.valtavex.ies.auxiliar.ds;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.valtavex.ds.crypto.NullImageSetupIdException;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.StoreException;
import org.xml.sax.SAXException;

public interface PDForOfficeDocument {
	public boolean isMicrosoftDocument() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException;
	public boolean hasSignaturesSheet() throws IOException, ParserConfigurationException, XPathExpressionException, SAXException, Exception;
	public boolean hasSignaturesPage() throws IOException, Exception;
	public boolean isAlreadyPrepared() throws IOException, Exception;
	/**
	 * Lets callers detect documents signed by the previous-version signer; OfficeDocument_aux
	 * always answers false.
	 */
	public boolean isSignedWithPreviousVersion() throws IOException;
	public void prepareSignature(File newFile, int numberOfSignatures) throws IOException, SignatureException;
	/**
	 * Takes a separate digestAlgorithm next to the signature algorithm; the PDF implementation
	 * maps XML-DSig signature URIs itself before delegating.
	 */
	public void addSignature(File newFile, String version, String algorithm, String digestAlgorithm, Date signingTime, PrivateKey privateKey,  X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidKeyException, NullImageSetupIdException;
	public X509Certificate [] getSignatureCertificates() throws IOException, CMSException, CertificateException;
	public Date [] getSignatureTimes() throws IOException, CMSException, CertificateException;
	public boolean [] validateSignatures(X509Certificate [] x509Certificates) throws IOException, NoSuchAlgorithmException, CertificateException, StoreException, OperatorCreationException, CMSException;
	/**
	 * The implementations shown return a SerialNumberAndTime holding one hex serial per signature
	 * together with the signature times.
	 */
	public SerialNumberAndTime getSignatureTimeAndSN() throws Exception;
}
