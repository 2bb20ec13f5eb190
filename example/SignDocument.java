/*
 * Command-line run that signs one PDF, Word or Excel file with the first entry of a PKCS#12
 * keystore and then prints every signature found in the result. The arguments are keystore,
 * password, input and output, and the one password opens both the store and its key. An Office
 * file without signature lines is first copied to a temporary file that holds five of them,
 * because Office signing here needs a free line to sign on.
 */
import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.valtavex.ies.auxiliar.ds.OfficeDocument_aux;
import org.valtavex.ies.auxiliar.ds.PDFDocument_aux;
import org.valtavex.ies.auxiliar.ds.PDForOfficeDocument;
import org.valtavex.ies.auxiliar.ds.SerialNumberAndTime;

/**
 * Signs a PDF, Word or Excel document with the first key of a PKCS#12 keystore, then lists the
 * signatures of the result.
 * Usage: java -cp "target/classes:target/dependency/*" example/SignDocument.java KEYSTORE.p12 PASSWORD INPUT OUTPUT
 */
public class SignDocument {

	public static void main(String[] args) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(args[0])) {
			keyStore.load(in, args[1].toCharArray());
		}
		// aliases().nextElement() takes whichever alias the store lists first; an empty keystore
		// throws NoSuchElementException here.
		String alias = keyStore.aliases().nextElement();
		PrivateKey key = (PrivateKey) keyStore.getKey(alias, args[1].toCharArray());
		X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);

		File input = new File(args[2]);
		File output = new File(args[3]);
		PDForOfficeDocument document = open(input);
		if (document.isMicrosoftDocument() && !document.isAlreadyPrepared()) {
			// The input's name becomes the temp suffix, so the copy keeps its extension, for
			// example report.docx gives prepared…report.docx.
			File prepared = File.createTempFile("prepared", input.getName());
			prepared.deleteOnExit();
			document.prepareSignature(prepared, 5);
			// Signing goes on from the prepared copy, so the input file itself is never written.
			document = new OfficeDocument_aux(prepared);
		}
		document.addSignature(output, "2.1", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
				"http://www.w3.org/2001/04/xmlenc#sha256", new Date(), key, cert);

		// The output's own extension picks the reader here, so an output name that does not end in
		// .pdf is read as an Office package.
		PDForOfficeDocument signed = open(output);
		X509Certificate[] certificates = signed.getSignatureCertificates();
		SerialNumberAndTime serialsAndTimes = signed.getSignatureTimeAndSN();
		boolean[] valid = signed.validateSignatures(certificates);
		// Times, serial numbers and validity are read at the same index as each certificate, so
		// all four arrays must list the signatures in the same order.
		for (int i = 0; i < certificates.length; i++)
			System.out.println(certificates[i].getSubjectX500Principal() + " | " + serialsAndTimes.getTimes()[i]
					+ " | serial " + serialsAndTimes.getSerialNumbers()[i]
					+ " | " + (valid[i] ? "valid" : "NOT valid"));
	}

	private static PDForOfficeDocument open(File file) throws Exception {
		if (file.getName().toLowerCase().endsWith(".pdf"))
			return new PDFDocument_aux(file);
		return new OfficeDocument_aux(file);
	}

}
