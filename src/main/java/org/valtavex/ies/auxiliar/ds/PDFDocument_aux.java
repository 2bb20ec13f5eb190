/*
 * Adapts the parent PDF signer to the PDForOfficeDocument contract shared with the Office
 * wrappers. addSignature translates XML-DSig signature URIs into Java algorithm names before
 * delegating, the Office-only queries answer false, and getSignatureTimeAndSN rebuilds each
 * embedded CMS signature from the file to read its signer serial number, pairing the serials with
 * the inherited signature times.
 */
package org.valtavex.ies.auxiliar.ds;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.valtavex.ds.crypto.PDFDocument;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.xml.sax.SAXException;

public class PDFDocument_aux extends PDFDocument implements PDForOfficeDocument {

	public PDFDocument_aux(String file) throws IOException {
		super(file);
	}

	public PDFDocument_aux(File file) throws IOException {
		super(file);
	}

	public PDFDocument_aux(InputStream file) throws IOException {
		super(file);
	}

	@Override
	public void addSignature(File newFile, String version, String algorithm, String digestAlgorithm, Date signingTime, PrivateKey privateKey, X509Certificate cert) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

		// Maps the two XML-DSig URIs to JCA names, so the rsa-sha256 URI becomes SHA256WithRSA;
		// any other value is passed on unchanged, and a null algorithm throws NullPointerException
		// at compareTo.
		if (algorithm.compareTo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256") == 0)
			algorithm = "SHA256WithRSA";
		else if (algorithm.compareTo("http://www.w3.org/2001/04/xmldsig-more#rsa-sha1") == 0)
			algorithm = "SHA1WithRSA";

		super.addSignature(newFile, version, algorithm, signingTime, privateKey, cert);
	}

	@Override
	public void prepareSignature(File newFile, int numberOfSignatures) throws IOException, SignatureException {
	}

	@Override
	public boolean isMicrosoftDocument() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		return false;
	}

	@Override
	public boolean isAlreadyPrepared() throws IOException, Exception {
		return false;
	}

	@Override
	public boolean hasSignaturesSheet() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		return false;
	}

	@Override
	public boolean hasSignaturesPage() throws IOException, Exception {
		return false;
	}

	@Override
	public SerialNumberAndTime getSignatureTimeAndSN() throws Exception {
		SerialNumberAndTime ret = new SerialNumberAndTime();
		String [] sn = new String [document.getSignatureDictionaries().size()];
		for (int i = 0; i < document.getSignatureDictionaries().size(); i ++) {
			PDSignature  sig = document.getSignatureDictionaries().get(i);
			COSDictionary sigDict = sig.getCOSObject();
			// CONTENTS holds the encoded CMS signature bytes embedded in the PDF.
			COSString contents = (COSString) sigDict.getDictionaryObject(COSName.CONTENTS);
			// Reopened on each pass because getSignedContent reads the signed byte ranges from the
			// given stream; finally closes it on failure too.
			FileInputStream fis = new FileInputStream(file);
			byte[] buf = null;
			try {
				buf = sig.getSignedContent(fis);
			}
			finally {
				fis.close();
			}
			CMSProcessable signedContent = new CMSProcessableByteArray(buf);
			// Built as a detached CMS structure from the signed bytes plus the CONTENTS blob.
			CMSSignedData signedData = new CMSSignedData(signedContent,contents.getBytes());
			Collection<SignerInformation> signers = signedData.getSignerInfos().getSigners();
			// Only the first signer is used; an empty signer set makes next() throw
			// NoSuchElementException.
			SignerInformation signerInformation = signers.iterator().next();
	        // The serial comes from the signer identifier rather than a parsed certificate,
	        // written in lowercase hex.
	        sn[i] = signerInformation.getSID().getSerialNumber().toString(16);
		}
		// Times come from the inherited getSignatureTimes rather than from this loop.
		ret.setSerialNumberAndTime(sn, getSignatureTimes());		
		return ret;
	}

}
