/*
 * Builds a TLS server socket factory around a newly generated RSA key. The certificate body is
 * assembled from nested der calls, signed with SHA256withRSA, wrapped together with its signature,
 * and parsed back through CertificateFactory. It is then stored with the private key in an
 * in-memory KeyStore that feeds a KeyManagerFactory. Every call makes a new key and certificate,
 * so each server start presents a different one.
 */
package net.galletor.httpserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * The HTTPS key of the web desktop: a new RSA key pair and a self-signed X.509 certificate for it,
 * DER-encoded here with the plain JCA classes that Android has too.
 */
public class SelfSignedCert {
	/**
	 * These bytes are already encoded, so der copies them unchanged; they appear twice, once
	 * inside the signed body and once beside the signature.
	 */
	private static final byte[] SHA256_WITH_RSA = { 0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
			(byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b, 0x05, 0x00 };
	private static final byte[] COMMON_NAME = { 0x06, 0x03, 0x55, 0x04, 0x03 };

	public static SSLServerSocketFactory createServerSocketFactory(int rsaLen) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(rsaLen);
		KeyPair pair = generator.generateKeyPair();

		// The same name is used as issuer and subject, which is what makes the certificate
		// self-signed.
		byte[] name = der(0x30, der(0x31, der(0x30, COMMON_NAME, der(0x0c, "Remote Web Desktop".getBytes("UTF-8")))));
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'");
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long now = System.currentTimeMillis();
		// The certificate is valid from one day before now until 3650 days after now, formatted in
		// UTC with a two-digit year.
		byte[] validity = der(0x30, der(0x17, utc.format(new Date(now - 86400000L)).getBytes("US-ASCII")),
				der(0x17, utc.format(new Date(now + 3650L * 86400000L)).getBytes("US-ASCII")));
		// The serial number is the current time in milliseconds, and the public key's getEncoded
		// output goes in as a complete element.
		byte[] tbs = der(0x30, der(0xa0, der(0x02, new byte[] { 2 })), der(0x02, BigInteger.valueOf(now).toByteArray()),
				SHA256_WITH_RSA, name, validity, name, pair.getPublic().getEncoded());

		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(pair.getPrivate());
		signature.update(tbs);
		byte[] sig = signature.sign();
		// bits is one zero byte followed by the signature.
		byte[] bits = new byte[sig.length + 1];
		System.arraycopy(sig, 0, bits, 1, sig.length);
		Certificate cert = CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der(0x30, tbs, SHA256_WITH_RSA, der(0x03, bits))));

		// The store lives only in memory; the password just has to be the same for setKeyEntry and
		// kmf.init.
		char[] password = "rwd".toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		keyStore.load(null, null);
		keyStore.setKeyEntry("rwd", pair.getPrivate(), password, new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source select the defaults; only the server key is
		// configured.
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl.getServerSocketFactory();
	}

	/**
	 * One DER element: tag, length, then the parts as its contents.
	 */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.write(part, 0, part.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int len = content.size();
		// A length under 128 takes one byte. A longer one writes 0x80 plus the count of length
		// bytes, then the length big-endian: e.g. 300 gives 0x82 0x01 0x2C.
		if (len < 128) {
			out.write(len);
		} else {
			// n is how many bytes the length needs, from one to three.
			int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
			out.write(0x80 | n);
			for (int i = n - 1; i >= 0; i--) {
				out.write(len >> (8 * i));
			}
		}
		out.write(content.toByteArray(), 0, len);
		return out.toByteArray();
	}
}
