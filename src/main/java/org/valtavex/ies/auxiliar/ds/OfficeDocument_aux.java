/*
 * Office-package wrapper for the current signer that reports no previous-version signature and
 * collects each XML signature part's signer serial number and signing time. getSignatureTimeAndSN
 * parses the signature entries of the inherited opackage archive, reads two nodes with XPath and
 * builds one SerialNumberAndTime from parallel lists, rethrowing parser, XPath and certificate
 * errors as IOException.
 */
package org.valtavex.ies.auxiliar.ds;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.valtavex.ds.crypto.OfficeDocument;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OfficeDocument_aux extends OfficeDocument implements PDForOfficeDocument {

	public OfficeDocument_aux(String file) throws IOException {
		super(file);
	}

	public OfficeDocument_aux(File file) throws IOException {
		super(file);
	}

	public OfficeDocument_aux(InputStream file) throws IOException {
		super(file);
	}
	
	@Override
	public boolean isMicrosoftDocument() throws IOException, SAXException, ParserConfigurationException, XPathExpressionException, TransformerException {
		return super.isMicrosoftDocument();
	}

	@Override
	public boolean isSignedWithPreviousVersion() throws IOException {
		return false;
	}
	
	/**
	 * Results follow the archive's enumeration order; a package without signature parts yields two
	 * empty arrays.
	 */
	@Override
	public SerialNumberAndTime getSignatureTimeAndSN() throws IOException {
		SerialNumberAndTime ret = new SerialNumberAndTime();
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// signature parts come from the document; refuse DTDs and external entities
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Enumeration<? extends ZipEntry> entries = opackage.entries();
			ArrayList<Date> dates = new ArrayList<Date>();
			// Filled in step with dates so that index i of both arrays describes the same
			// signature part.
			ArrayList<String> sn = new ArrayList<String>();

			while (entries.hasMoreElements()) {

				ZipEntry entry = entries.nextElement();

				if (entry.isDirectory())
					continue;

				String entryName = entry.getName();

				// Only names starting with this prefix are read; origin.sigs and the _rels folder
				// inside _xmlsignatures do not match.
				if (!entryName.startsWith("_xmlsignatures/sig"))
					continue;

				ZipEntry zipEntry = opackage.getEntry(entryName);
				InputStream in = opackage.getInputStream(zipEntry);

				Document sigdoc;
				// finally closes the entry stream even if parsing throws SAXException.
				try {
					sigdoc = builder.parse(in);
				}
				finally {
					in.close();
				}

				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();

				// Matched by local-name() so any namespace prefix works; NODE gives the first
				// match only, or null if there is none, and a null here makes getTextContent throw
				// a NullPointerException that the catch below does not wrap.
				Element sigTime = (Element) xpath.evaluate("//*[local-name()='SignatureProperties']/*[local-name()='SignatureProperty']" +
						"/*[local-name()='SignatureTime']/*[local-name()='Value']", sigdoc, XPathConstants.NODE);

				Element certificate = (Element) xpath.evaluate("//*[local-name()='KeyInfo']/*[local-name()='X509Data']" +
						"/*[local-name()='X509Certificate']", sigdoc, XPathConstants.NODE);

				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				// Decodes the base64 certificate, parses it as X.509 and stores its serial as
				// lowercase hex without leading zeros, so 4096 becomes 1000.
				sn.add(((X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificate.getTextContent()))))
					.getSerialNumber().toString(16));
				// The text is parsed with XML Schema lexical rules into a Calendar and stored as
				// its Date.
				dates.add(DatatypeConverter.parseDate(sigTime.getTextContent()).getTime());

			} // while hasMoreElements

			ret.setSerialNumberAndTime(sn.toArray(new String[sn.size()]), dates.toArray(new Date[dates.size()]));
			
			return ret;

		} catch (XPathExpressionException | DOMException | ParserConfigurationException | SAXException | CertificateException e) {
			throw new IOException(e);
		}
	}

}
