/*
 * Tests line-bound signing on Word and Excel packages generated on the fly. The shared helper runs
 * the same sequence for both formats. Signing fails before preparation, preparation leaves the
 * source unchanged, and an unknown digest URI is refused. Two signers then take the two lines in
 * order, a third signature finds no line, and preparing a signed file is refused. find scans raw
 * part text with a regular expression, so the checks do not depend on the code under test to read
 * the line ids back.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.valtavex.ds.crypto.NullImageSetupIdException;

public class OfficeDocumentTest {

	private static File xlsx() throws IOException {
		File file = TestSigner.tempFile(".xlsx");
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			workbook.createSheet("Data").createRow(0).createCell(0).setCellValue("Hello signers");
			workbook.write(out);
		}
		return file;
	}

	/**
	 * The .out suffix does not matter because the package type comes from [Content_Types].xml.
	 */
	private static File sign(File input, Date time, TestSigner signer) throws Exception {
		File output = TestSigner.tempFile(".out");
		PDForOfficeDocument document = new OfficeDocument_aux(input);
		document.addSignature(output, "2.1", TestSigner.RSA_SHA256, TestSigner.SHA256, time, signer.key, signer.cert);
		return output;
	}

	/**
	 * Every match of the first group of pattern in the parts of file whose names match partNames.
	 */
	private static List<String> find(File file, String partNames, String pattern) throws IOException {
		List<String> found = new ArrayList<String>();
		try (ZipFile zip = new ZipFile(file)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (!entry.getName().matches(partNames))
					continue;
				try (InputStream in = zip.getInputStream(entry)) {
					// The whole part is decoded as UTF-8 text and only the first capture group of
					// each match is kept.
					Matcher matcher = Pattern.compile(pattern).matcher(new String(in.readAllBytes(), "UTF-8"));
					while (matcher.find())
						found.add(matcher.group(1));
				}
			}
		}
		return found;
	}

	@Test
	public void recognisesWordAndExcelOnly() throws Exception {
		// A presentation package serves as the case that is neither Word nor Excel.
		File pptx = TestSigner.tempFile(".pptx");
		try (XMLSlideShow slides = new XMLSlideShow(); FileOutputStream out = new FileOutputStream(pptx)) {
			slides.createSlide();
			slides.write(out);
		}
		assertTrue(new OfficeDocument_aux(OfficeDocumentPrevVersionTest.docx()).isMicrosoftDocument());
		assertTrue(new OfficeDocument_aux(xlsx()).isMicrosoftDocument());
		assertFalse(new OfficeDocument_aux(pptx).isMicrosoftDocument());
	}

	@Test
	public void wordSignaturesTakeTheLinesOfTheSignaturesPage() throws Exception {
		assertSignsOnTwoLines(OfficeDocumentPrevVersionTest.docx(), "word/document\\.xml", true);
	}

	@Test
	public void excelSignaturesTakeTheLinesOfTheSignaturesSheet() throws Exception {
		assertSignsOnTwoLines(xlsx(), "xl/drawings/.*\\.vml", false);
	}

	private void assertSignsOnTwoLines(File source, String linesPart, boolean word) throws Exception {
		PDForOfficeDocument original = new OfficeDocument_aux(source);
		assertFalse(original.isAlreadyPrepared());
		try {
			// Before preparation the document has no signatureline, so no setup id can be found.
			sign(source, TestSigner.FIRST_TIME, alice);
			fail("a document with no signature line has nowhere to sign");
		} catch (NullImageSetupIdException e) {
		}

		File prepared = TestSigner.tempFile(".out");
		original.prepareSignature(prepared, 2);
		// A fresh reader on the source shows that prepareSignature wrote only to the new file.
		assertFalse(new OfficeDocument_aux(source).isAlreadyPrepared());
		PDForOfficeDocument document = new OfficeDocument_aux(prepared);
		assertTrue(document.isAlreadyPrepared());
		assertEquals(word, document.hasSignaturesPage());
		assertEquals(!word, document.hasSignaturesSheet());

		try {
			// Only the digest URI is unknown. The attempt writes to a throwaway file and leaves
			// the prepared file with both lines free for the steps below.
			document.addSignature(TestSigner.tempFile(".out"), "2.1", TestSigner.RSA_SHA256, "http://example.org/unknown#md2", TestSigner.FIRST_TIME, alice.key, alice.cert);
			fail("the digest URI is unknown");
		} catch (NoSuchAlgorithmException e) {
		}

		// The first signer takes the first line, and the second signer, working on that output,
		// takes the second.
		File signed = sign(sign(prepared, TestSigner.FIRST_TIME, alice), TestSigner.SECOND_TIME, bob);
		List<String> lineIds = find(prepared, linesPart, "signatureline[^>]*\\sid=\"([^\"]+)\"");
		assertEquals(2, lineIds.size());
		// The SetupID values in the signature parts must equal the line ids in the same order,
		// which shows that each signature took the first free line.
		assertEquals(lineIds, find(signed, "_xmlsignatures/sig.*", "SetupID>([^<]+)<"));
		try {
			// With both lines already signed, a third signature has no free line to use.
			sign(signed, TestSigner.SECOND_TIME, bob);
			fail("both lines are signed");
		} catch (NullImageSetupIdException e) {
		}

		document = new OfficeDocument_aux(signed);
		TestSigner.assertAliceThenBob(document.getSignatureCertificates(), document.getSignatureTimes(), document.getSignatureTimeAndSN(),
				document.validateSignatures(new X509Certificate[] { alice.cert, bob.cert }));
		try {
			// The file now carries signatures, so prepareSignature refuses before it writes
			// anything.
			document.prepareSignature(TestSigner.tempFile(".out"), 1);
			fail("preparing would break the signatures");
		} catch (SignatureException e) {
		}
	}

}
