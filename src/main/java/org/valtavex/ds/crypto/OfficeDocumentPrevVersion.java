/*
 * Reads and writes OOXML package signatures that are not tied to signature lines, working on a zip
 * file path plus a ZipFile opened on it. Signing copies the package to a new file and has POI's
 * SignatureInfo append one more XML-DSig part while keeping the ones already there. Reading
 * collects the _xmlsignatures/sig* parts in zip entry order and pulls certificates and times out
 * with XPath. Validation reopens the same path through POI and matches its parts to those entries
 * by name. Because every getter walks the parts in the same order, index i refers to one signature
 * across all the returned arrays.
 */
package org.valtavex.ds.crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.crypt.dsig.SignatureConfig;
import org.apache.poi.poifs.crypt.dsig.SignatureInfo;
import org.apache.poi.poifs.crypt.dsig.SignaturePart;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Word and Excel packages signed with OOXML package signatures (XML-DSig parts under
 * _xmlsignatures/), in the previous format: no signature lines.
 */
public class OfficeDocumentPrevVersion 
{
	static
	{
		// xmlsec refuses rsa-sha512 unless this is set before it loads.
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
	}
	
	/**
	 * Both are set by each constructor and must refer to the same package. opackage feeds the
	 * getters and parse, while file is what sign copies and validateSignatures reopens.
	 */
	protected ZipFile opackage;
	protected File file;
	
	/**
	 * 
	 * @param file path of the Office package
	 */
	public OfficeDocumentPrevVersion(String file) throws IOException
	{
		this(new File(file));
	}
	
	public OfficeDocumentPrevVersion(File file) throws IOException
	{
		this.file = file;
		opackage = new ZipFile(file);
	}
	
	public OfficeDocumentPrevVersion(InputStream file) throws IOException
	{
		// Copied to a file because signing copies the package and validation reopens it.
		this.file = File.createTempFile("BdM", ".zip");
		// REPLACE_EXISTING is needed because createTempFile has already created the empty target
		// file.
		Files.copy(file, this.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		opackage = new ZipFile(this.file);
	}
	
	public void addSignature(File newFile, String version, String algorithm, Date signingTime, PrivateKey privateKey, X509Certificate cert) throws IOException, NoSuchAlgorithmException, InvalidKeyException
	{
		// A default configuration, so no signature line or image is involved.
		sign(newFile, new SignatureConfig(), version, algorithm, signingTime, privateKey, cert);
	}
	
	/**
	 * Writes into newFile a copy of the package with one more signature made with config. The
	 * signatures already there stay valid.
	 */
	protected void sign(File newFile, SignatureConfig config, String version, String algorithm, Date signingTime, PrivateKey privateKey, X509Certificate cert) throws IOException, NoSuchAlgorithmException
	{
		try
		{
			// An unknown signature method URI surfaces as NoSuchAlgorithmException, which is what
			// a caller passing an unsupported algorithm receives.
			config.setSignatureMethodFromUri(algorithm);
		}
		catch (EncryptedDocumentException e)
		{
			throw new NoSuchAlgorithmException("Algorithm " + algorithm + " not available for signing.", e);
		}
		config.setKey(privateKey);
		// Only the signer's certificate is embedded, with no chain above it.
		config.setSigningCertificateChain(Collections.singletonList(cert));
		config.setExecutionTime(signingTime);
		// Without this setting, the existing signatures of a package signed more than once would
		// not be kept.
		config.setAllowMultipleSignatures(true);
		// The version is recorded in the description, so "2.1" gives "DocSec v2.1".
		config.setSignatureDescription("DocSec v" + version);
		
		// The source is copied first and only the copy is opened READ_WRITE, so the source package
		// stays untouched and any existing newFile is overwritten.
		Files.copy(file.toPath(), newFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		try (OPCPackage pkg = OPCPackage.open(newFile, PackageAccess.READ_WRITE))
		{
			SignatureInfo signatureInfo = new SignatureInfo();
			signatureInfo.setOpcPackage(pkg);
			signatureInfo.setSignatureConfig(config);
			// confirmSignature computes and writes the new signature part, and closing the package
			// at the end of the try saves it to newFile.
			signatureInfo.confirmSignature();
		}
		catch (InvalidFormatException | XMLSignatureException | MarshalException e) 
		{
			// An unknown digest method URI
			if( e.getCause() instanceof NoSuchAlgorithmException )
				throw (NoSuchAlgorithmException) e.getCause();
			// Any other failure in signing is wrapped in an IOException.
			throw new IOException(e);
		}
	}
	
	public X509Certificate[] getSignatureCertificates() throws IOException, CertificateException
	{
		Map<String, Document> parts = getSignatureParts();
		// One slot per signature part in entry order, the same order getSignatureTimes and
		// validateSignatures use.
		X509Certificate[] responses = new X509Certificate[parts.size()];
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		int i = 0;
		for( Document part : parts.values() )
		{
			// The first X509Certificate under KeyInfo is taken as the signer's certificate.
			String certificate = select("//*[local-name()='KeyInfo']/*[local-name()='X509Data']/*[local-name()='X509Certificate']", part).item(0).getTextContent();
			// The element text is base64 for the DER certificate, which is decoded and then
			// parsed.
			responses[i++] = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificate)));
		}
		return responses;
	}
	
	public Date[] getSignatureTimes() throws IOException
	{
		Map<String, Document> parts = getSignatureParts();
		Date[] responses = new Date[parts.size()];
		int i = 0;
		for( Document part : parts.values() )
		{
			String time = select("//*[local-name()='SignatureProperties']/*[local-name()='SignatureProperty']" +
					"/*[local-name()='SignatureTime']/*[local-name()='Value']", part).item(0).getTextContent();
			// The Value holds an xsd:dateTime, which parseDate reads into a Calendar before it is
			// converted to a Date.
			responses[i++] = DatatypeConverter.parseDate(time).getTime();
		}
		return responses;
	}
	
	public boolean[] validateSignatures(X509Certificate[] certificates) throws IOException
	{
		Map<String, Document> parts = getSignatureParts();
		boolean[] responses = new boolean[parts.size()];
		OPCPackage pkg;
		try
		{
			// The path is opened read-only through POI, separately from opackage.
			pkg = OPCPackage.open(file, PackageAccess.READ);
		}
		catch (InvalidFormatException e) 
		{
			throw new IOException(e);
		}
		try
		{
			SignatureInfo signatureInfo = new SignatureInfo();
			signatureInfo.setOpcPackage(pkg);
			signatureInfo.setSignatureConfig(new SignatureConfig());
			// POI goes by relationship id, so its parts are matched to the zip entries by name.
			Map<String, SignaturePart> byName = new HashMap<String, SignaturePart>();
			for( SignaturePart part : signatureInfo.getSignatureParts() )
				byName.put(part.getPackagePart().getPartName().getName().substring(1), part);
			int i = 0;
			for( String name : parts.keySet() )
			{
				// certificates[i] must belong to signature i. A shorter array, a missing part or a
				// different key yields false.
				try 
				{
					SignaturePart part = byName.get(name);
					// A signature that verifies is still false unless its signer key equals the
					// key of certificates[i], so passing the certificates in swapped order gives
					// false for both.
					responses[i] = part.validate() && part.getSigner().getPublicKey().equals(certificates[i].getPublicKey());
				}
				catch (Exception e) 
				{
					responses[i] = false;
				}
				i++;
			}
		}
		finally
		{
			// revert closes the package without writing anything back to the file.
			pkg.revert();
		}
		return responses;
	}
	
	/**
	 * The _xmlsignatures/sig*.xml parts of the package by entry name, in zip entry order, as the
	 * _aux classes read them.
	 */
	protected Map<String, Document> getSignatureParts() throws IOException
	{
		// A LinkedHashMap keeps the zip entry order, which the index pairing across methods relies
		// on.
		Map<String, Document> parts = new LinkedHashMap<String, Document>();
		Enumeration<? extends ZipEntry> entries = opackage.entries();
		while( entries.hasMoreElements() )
		{
			ZipEntry entry = entries.nextElement();
			// The prefix catches sig1.xml, sig2.xml and so on, while a part such as
			// _xmlsignatures/origin.sigs is left out.
			if( !entry.isDirectory() && entry.getName().startsWith("_xmlsignatures/sig") )
				parts.put(entry.getName(), parse(entry));
		}
		return parts;
	}
	
	protected Document parse(ZipEntry entry) throws IOException
	{
		try (InputStream in = opackage.getInputStream(entry))
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is turned on, but the queries match local-name(), so whatever
			// prefixes a part uses do not matter.
			factory.setNamespaceAware(true);
			// Parts come from the document; refuse DTDs and external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(in);
		}
		catch (ParserConfigurationException | SAXException e) 
		{
			throw new IOException(e);
		}
	}
	
	protected static NodeList select(String expression, Document document) throws IOException
	{
		try
		{
			// A new XPath is built on every call, so select keeps no state between calls.
			XPath xpath = XPathFactory.newInstance().newXPath();
			return (NodeList) xpath.evaluate(expression, document, XPathConstants.NODESET);
		}
		catch (XPathExpressionException e) 
		{
			throw new IOException(e);
		}
	}
}
