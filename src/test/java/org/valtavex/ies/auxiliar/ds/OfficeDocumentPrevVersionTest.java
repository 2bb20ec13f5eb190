/*
 * Tests line-free package signing end to end on a generated one-paragraph .docx. Each case signs
 * through OfficeDocumentPrevVersion_aux, reopens the output and checks what the getters and
 * validateSignatures return. The cases cover two stacked signatures with different algorithms, a
 * change to the text after signing, an unknown algorithm URI and a package with no signatures.
 */
package org.valtavex.ies.auxiliar.ds;

import static org.valtavex.ies.auxiliar.ds.TestSigner.alice;
import static org.valtavex.ies.auxiliar.ds.TestSigner.bob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Test;

public class OfficeDocumentPrevVersionTest {

	/**
	 * Package-visible so that OfficeDocumentTest can reuse the same Word fixture.
	 */
	static File docx() throws IOException {
		File file = TestSigner.tempFile(".docx");
		try (XWPFDocument document = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
			document.createParagraph().createRun().setText("Hello signers");
			document.write(out);
		}
		return file;
	}

	/**
	 * Each call writes to a new temporary file and leaves its input alone, so calls can be nested
	 * to stack signatures.
	 */
	private static File sign(File input, String algorithm, Date time, TestSigner signer) throws Exception {
		File output = TestSigner.tempFile(".docx");
		PDForOfficeDocumentPrevVersion document = new OfficeDocumentPrevVersion_aux(input);
		document.addSignature(output, "2.1", algorithm, time, signer.key, signer.cert);
		return output;
	}

	@Test
	public void signsTwiceThenReadsAndValidatesByIndex() throws Exception {
		// The first signer uses RSA-SHA256 and the second, signing on top of that output, uses
		// RSA-SHA512.
		File signed = sign(sign(docx(), TestSigner.RSA_SHA256, TestSigner.FIRST_TIME, alice), TestSigner.RSA_SHA512, TestSigner.SECOND_TIME, bob);

		PDForOfficeDocumentPrevVersion document = new OfficeDocumentPrevVersion_aux(signed);
		TestSigner.assertAliceThenBob(document.getSignatureCertificates(), document.getSignatureTimes(), document.getSignatureTimeAndSN(),
				document.validateSignatures(new X509Certificate[] { alice.cert, bob.cert }));
		// Validation matches each key by index, so swapping the certificates makes both entries
		// false even though both signatures verify.
		assertArrayEquals(new boolean[] { false, false }, document.validateSignatures(new X509Certificate[] { bob.cert, alice.cert }));
	}

	@Test
	public void changedTextNoLongerValidates() throws Exception {
		File signed = sign(docx(), TestSigner.RSA_SHA256, TestSigner.FIRST_TIME, alice);
		File changed = TestSigner.tempFile(".docx");
		// Rebuilds the zip entry by entry with fresh ZipEntry objects, so sizes and CRCs are
		// recomputed, and changes only the text of word/document.xml.
		try (ZipFile zip = new ZipFile(signed); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(changed))) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				try (InputStream in = zip.getInputStream(entry)) {
					byte[] content = in.readAllBytes();
					if (entry.getName().equals("word/document.xml"))
						content = new String(content, "UTF-8").replace("Hello", "Jello").getBytes("UTF-8");
					out.write(content);
				}
			}
		}
		// The one signature no longer verifies once the signed text has changed.
		assertArrayEquals(new boolean[] { false }, new OfficeDocumentPrevVersion_aux(changed).validateSignatures(new X509Certificate[] { alice.cert }));
	}

	@Test(expected = NoSuchAlgorithmException.class)
	public void unknownAlgorithmIsRefused() throws Exception {
		// The unknown method URI fails in setSignatureMethodFromUri and is rethrown as
		// NoSuchAlgorithmException.
		sign(docx(), "http://example.org/unknown#rsa-md2", TestSigner.FIRST_TIME, alice);
	}

	@Test
	public void unsignedPackageHasNoSignatures() throws Exception {
		PDForOfficeDocumentPrevVersion document = new OfficeDocumentPrevVersion_aux(docx());
		assertEquals(0, document.getSignatureCertificates().length);
		assertEquals(0, document.getSignatureTimes().length);
		// With no signature parts every array comes back with length zero, even for an empty
		// certificate array.
		assertEquals(0, document.validateSignatures(new X509Certificate[0]).length);
		assertEquals(0, document.getSignatureTimeAndSN().getSerialNumbers().length);
	}

}
