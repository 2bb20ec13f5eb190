/*
 * Creates the two fixed test identities, each a fresh RSA key with a self-signed certificate. It
 * also provides the algorithm URIs, the signing times, a shared assertion on the two-signature
 * result and the temporary-file creation used by the document tests.
 */
package org.valtavex.ies.auxiliar.ds;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * A key pair and a self-signed certificate made for the tests.
 */
class TestSigner {

	static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
	static final String RSA_SHA512 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
	static final String SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
	// Whole seconds, as the documents keep them
	static final Date FIRST_TIME = new Date(1781000000000L);
	/**
	 * Sixty-five seconds after FIRST_TIME, so the second signature's time is distinct and later.
	 */
	static final Date SECOND_TIME = new Date(1781000065000L);

	// The two signers of every test
	static final TestSigner alice = new TestSigner("Alice", 1001);
	/**
	 * The hexadecimal serials checked in assertAliceThenBob come from these serial numbers.
	 */
	static final TestSigner bob = new TestSigner("Bob", 70000);

	final PrivateKey key;
	final X509Certificate cert;

	private TestSigner(String commonName, long serial) {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			KeyPair pair = generator.generateKeyPair();
			X500Name name = new X500Name("CN=" + commonName + ",O=Test");
			key = pair.getPrivate();
			// Issuer and subject are the same name, so the certificate is self-signed with its own
			// key, valid from one day before FIRST_TIME to 3650 days after it.
			cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial),
					new Date(FIRST_TIME.getTime() - 86400000L), new Date(FIRST_TIME.getTime() + 86400000L * 3650), name, pair.getPublic())
					.build(new JcaContentSignerBuilder("SHA256WithRSA").build(key)));
		} catch (Exception e) {
			// Static field initializers cannot throw checked exceptions, so any key or certificate
			// failure becomes unchecked and stops class loading.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * What a document reports of its two signatures: Alice's at FIRST_TIME, then Bob's at
	 * SECOND_TIME, both valid.
	 */
	static void assertAliceThenBob(X509Certificate[] certificates, Date[] times, SerialNumberAndTime serialsAndTimes, boolean[] valid) {
		assertArrayEquals(new X509Certificate[] { alice.cert, bob.cert }, certificates);
		assertArrayEquals(new Date[] { FIRST_TIME, SECOND_TIME }, times);
		// 1001 and 70000 in hexadecimal
		assertArrayEquals(new String[] { "3e9", "11170" }, serialsAndTimes.getSerialNumbers());
		assertArrayEquals(new Date[] { FIRST_TIME, SECOND_TIME }, serialsAndTimes.getTimes());
		assertArrayEquals(new boolean[] { true, true }, valid);
	}

	static File tempFile(String suffix) throws IOException {
		File file = File.createTempFile("test", suffix);
		// Files are removed when the JVM exits, so repeated signing does not leave output behind.
		file.deleteOnExit();
		return file;
	}

}
