/*
 * Collects the signer certificate serial number and signing time from each XML signature part of
 * an Office package read through the inherited opackage archive. getSignatureTimeAndSN parses
 * every matching entry, extracts two nodes with XPath and fills parallel lists that become one
 * SerialNumberAndTime; parser, XPath and certificate errors are rethrown as IOException.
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
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.valtavex.ds.crypto.OfficeDocumentPrevVersion;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class OfficeDocumentPrevVersion_aux extends OfficeDocumentPrevVersion implements PDForOfficeDocumentPrevVersion {

	public OfficeDocumentPrevVersion_aux(String file) throws IOException {
		super(file);
	}

	public OfficeDocumentPrevVersion_aux(File file) throws IOException {
		super(file);
	}

	public OfficeDocumentPrevVersion_aux(InputStream file) throws IOException {
		super(file);
	}

	/**
	 * One serial and one time per matching part, in archive enumeration order; a package with no
	 * signature parts gives two empty arrays.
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
			// Parallel lists: each loop pass adds to both, so index i in either one refers to the
			// same signature part.
			ArrayList<Date> dates = new ArrayList<Date>();
			ArrayList<String> sn = new ArrayList<String>();

			while (entries.hasMoreElements()) {

				ZipEntry entry = entries.nextElement();

				if (entry.isDirectory())
					continue;

				String entryName = entry.getName();

				// Entries such as _xmlsignatures/origin.sigs or anything in the _rels folder do
				// not start with this prefix and are skipped.
				if (!entryName.startsWith("_xmlsignatures/sig"))
					continue;

				ZipEntry zipEntry = opackage.getEntry(entryName);
				InputStream in = opackage.getInputStream(zipEntry);

				Document sigdoc;
				// Closed in finally so a failed parse still releases the entry stream.
				try {
					sigdoc = builder.parse(in);
				}
				finally {
					in.close();
				}

				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();

				// local-name() ignores namespace prefixes; NODE yields only the first match, or
				// null when absent, in which case getTextContent below throws
				// NullPointerException, which is not wrapped in IOException.
				Element sigTime = (Element) xpath.evaluate("//*[local-name()='SignatureProperties']/*[local-name()='SignatureProperty']" +
						"/*[local-name()='SignatureTime']/*[local-name()='Value']", sigdoc, XPathConstants.NODE);

				Element certificate = (Element) xpath.evaluate("//*[local-name()='KeyInfo']/*[local-name()='X509Data']" +
						"/*[local-name()='X509Certificate']", sigdoc, XPathConstants.NODE);

				CertificateFactory cf = CertificateFactory.getInstance("X.509");

				// The base64 text is decoded, parsed as X.509, and its serial written in lowercase
				// hex without leading zeros, so serial 255 becomes ff.
				sn.add(((X509Certificate) cf
					.generateCertificate(new ByteArrayInputStream(DatatypeConverter.parseBase64Binary(certificate.getTextContent()))))
					.getSerialNumber().toString(16));
				dates.add(DatatypeConverter.parseDate(sigTime.getTextContent()).getTime());

			} // while hasMoreElements

			ret.setSerialNumberAndTime(sn.toArray(new String[sn.size()]), dates.toArray(new Date[dates.size()]));
			
			return ret;

		} catch (XPathExpressionException | DOMException | ParserConfigurationException | SAXException | CertificateException e) {
			throw new IOException(e);
		}
	}


}
