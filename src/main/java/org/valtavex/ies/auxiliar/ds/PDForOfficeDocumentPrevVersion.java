/*
 * Narrower contract for documents signed with the previous-version signer, implemented by
 * OfficeDocumentPrevVersion_aux; it offers signing and reading back certificates, times,
 * validation results and serial numbers but none of the format or preparation queries.
 */
package org.valtavex.ies.auxiliar.ds;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.util.StoreException;

public interface PDForOfficeDocumentPrevVersion {
	/**
	 * Unlike PDForOfficeDocument.addSignature, this takes no separate digest algorithm parameter.
	 */
	public void addSignature(File newFile, String version, String algorithm, Date signingTime, PrivateKey privateKey,  X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidKeyException;
	public X509Certificate [] getSignatureCertificates() throws IOException, CMSException, CertificateException;
	public Date [] getSignatureTimes() throws IOException, CMSException, CertificateException;
	public boolean [] validateSignatures(X509Certificate [] x509Certificates) throws IOException, NoSuchAlgorithmException, CertificateException, StoreException, OperatorCreationException, CMSException;
	/**
	 * Declared to throw Exception, though the shown implementation rethrows its checked failures
	 * as IOException.
	 */
	public SerialNumberAndTime getSignatureTimeAndSN() throws Exception;
}
