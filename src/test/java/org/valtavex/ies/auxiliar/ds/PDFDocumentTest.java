/*
 * Builds a blank one-page Letter PDF, signs it through PDFDocument_aux and checks what the class
 * reports back. The sign helper always writes to a fresh temporary file, so chaining calls stacks
 * signatures, each one over the previous output. The tests cover two signers, detection of the
 * signing version, refusal of an RSA-SHA1 URI and a limit of forty signatures.
 */
package org.valtavex.ies.auxiliar.ds;

import static org.valtavex.ies.auxiliar.ds.TestSigner.alice;
import static org.valtavex.ies.auxiliar.ds.TestSigner.bob;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;

public class PDFDocumentTest {

	private static File letterPdf() throws IOException {
		File file = TestSigner.tempFile(".pdf");
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage(PDRectangle.LETTER));
			document.save(file);
		}
		return file;
	}

	/**
	 * Passes TestSigner.SHA256 as the digest URI, while the version and signature algorithm vary
	 * per test; the input file is left as it was.
	 */
	private static File sign(File input, String version, String algorithm, Date time, TestSigner signer) throws Exception {
		File output = TestSigner.tempFile(".pdf");
		PDForOfficeDocument document = new PDFDocument_aux(input);
		document.addSignature(output, version, algorithm, TestSigner.SHA256, time, signer.key, signer.cert);
		return output;
	}

	@Test
	public void signsTwiceThenReadsAndValidatesBothSignatures() throws Exception {
		// Alice signs first with an RSA-SHA256 URI, then Bob signs that output using a JCA
		// algorithm name instead of a URI, which must be accepted too.
		File signed = sign(sign(letterPdf(), "2.1", TestSigner.RSA_SHA256, TestSigner.FIRST_TIME, alice), "2.1", "SHA512WithRSA", TestSigner.SECOND_TIME, bob);
		try (PDDocument document = PDDocument.load(signed)) {
			assertEquals(2, document.getSignatureDictionaries().size());
			// The blank letter had one page; the signed file is expected to hold two.
			assertEquals(2, document.getNumberOfPages());
		}

		PDForOfficeDocument document = new PDFDocument_aux(signed);
		TestSigner.assertAliceThenBob(document.getSignatureCertificates(), document.getSignatureTimes(), document.getSignatureTimeAndSN(),
				document.validateSignatures(new X509Certificate[] { alice.cert, bob.cert }));
		// Certificates are matched by position, so swapping them makes both signatures fail.
		assertArrayEquals(new boolean[] { false, false }, document.validateSignatures(new X509Certificate[] { bob.cert, alice.cert }));
		assertFalse(document.isSignedWithPreviousVersion());
	}

	@Test
	public void versionTwoPointZeroIsThePreviousVersion() throws Exception {
		File signed = sign(letterPdf(), "2.0", TestSigner.RSA_SHA256, TestSigner.FIRST_TIME, alice);
		assertTrue(new PDFDocument_aux(signed).isSignedWithPreviousVersion());
	}

	@Test(expected = NoSuchAlgorithmException.class)
	public void rsaSha1IsRefused() throws Exception {
		sign(letterPdf(), "2.1", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha1", TestSigner.FIRST_TIME, alice);
	}

	@Test
	public void sheetHoldsFortySignatures() throws Exception {
		File signed = letterPdf();
		// Each pass re-signs the previous output, so after the loop the file carries forty
		// signatures.
		for (int i = 0; i < 40; i++)
			signed = sign(signed, "2.1", TestSigner.RSA_SHA256, TestSigner.FIRST_TIME, alice);
		try {
			sign(signed, "2.1", TestSigner.RSA_SHA256, TestSigner.FIRST_TIME, alice);
			fail("the 41st signature has no room");
		} catch (IOException e) {
			assertEquals("Not enough space left in document for signature creation.", e.getMessage());
		}
	}

}
