package com.iizix.server.acme;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the Let's Encrypt client of the iizix platform, which can't be
 * had, and for Let's Encrypt itself, which can't be reached from here: it plays
 * the certificate authority on this machine. Its terms of service are the URI
 * of the system property {@value #TOS}; its own key, and the certificates it
 * makes, are kept in the folder of the system property {@value #FOLDER}
 * (default: .iizix/acme in the user's home).
 */
public final class LetsEncrypt {
	public static final String TOS = "com.iizix.server.acme.tos";
	public static final String FOLDER = "com.iizix.server.acme.folder";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final SecureRandom RANDOM = new SecureRandom();

	public enum Type {
		HTTP
	}

	private LetsEncrypt() {
	}

	/**
	 * Requests a certificate for the domain, proven by an HTTP-01 challenge in
	 * the web server root
	 *
	 * @param tos
	 *            the terms of service accepted; when they are not the
	 *            authority's, they are put in it and null is returned
	 * @param accountKeyPair
	 *            not used: the stand-in authority has no accounts
	 * @param domainKeyPair
	 *            the key pair of the certificate, or null to make one
	 * @param retCert
	 *            receives the certificate
	 * @return the PKCS#12 file (alias "iizi", password "changeit"), or null
	 */
	public static File createCertificateChallenge(final String rootPath, final String domain, final Type type,
			final StringBuilder tos, final KeyPair accountKeyPair, final KeyPair domainKeyPair,
			final X509Certificate[] retCert) throws Exception {
		final String terms = System.getProperty(TOS, "https://letsencrypt.org/repository/");
		if(!terms.equals(tos.toString())) {
			tos.setLength(0);
			tos.append(terms);
			return null;
		}
		if(domain.startsWith("*."))
			throw new IOException("The wildcard domain " + domain + " cannot be proven over HTTP");

		final File folder = new File(System.getProperty(FOLDER, System.getProperty("user.home") + "/.iizix/acme"));
		folder.mkdirs();
		final KeyStore authority = authority(new File(folder, "authority.p12"));
		final X509Certificate caCert = (X509Certificate)authority.getCertificate("ca");

		// The HTTP-01 challenge: the authority fetches the key authorization
		final String token = base64(random(24));
		final String keyAuthorization = token + "."
				+ base64(MessageDigest.getInstance("SHA-256").digest(caCert.getPublicKey().getEncoded()));
		final File challenge = new File(rootPath, ".well-known/acme-challenge/" + token);
		challenge.getParentFile().mkdirs();
		Files.writeString(challenge.toPath(), keyAuthorization);
		try {
			final String url = "http://" + domain + "/.well-known/acme-challenge/" + token;
			final HttpURLConnection con = (HttpURLConnection)new URI(url).toURL().openConnection();
			con.setConnectTimeout(10_000);
			con.setReadTimeout(10_000);
			final int status = con.getResponseCode();
			if(status != 200)
				throw new IOException("The challenge " + url + " answered HTTP " + status);
			try(InputStream in = con.getInputStream()) {
				if(!keyAuthorization.equals(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim()))
					throw new IOException("The challenge " + url + " answered another key authorization");
			}
		}
		finally {
			challenge.delete();
		}

		// The certificate, signed by the authority
		final String host = new URI("http://" + domain + "/").getHost();
		final KeyPair keys = domainKeyPair != null ? domainKeyPair : keyPair();
		final Instant now = Instant.now();
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(caCert,
				new BigInteger(64, RANDOM), Date.from(now), Date.from(now.plus(Duration.ofDays(90))),
				new X500Principal("CN=" + host), keys.getPublic());
		builder.addExtension(Extension.subjectAlternativeName, false,
				new GeneralNames(new GeneralName(GeneralName.dNSName, host)));
		final X509Certificate cert = sign(builder, (PrivateKey)authority.getKey("ca", PASSWORD));

		final KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("iizi", keys.getPrivate(), PASSWORD, new Certificate[] {cert, caCert});
		final File file = new File(folder, domain.replaceAll("[^\\w.-]", "_") + ".p12");
		try(OutputStream out = new FileOutputStream(file)) {
			p12.store(out, PASSWORD);
		}
		retCert[0] = cert;
		return file;
	}

	/**
	 * The authority's key and certificate, made the first time
	 */
	private static KeyStore authority(final File file) throws Exception {
		final KeyStore ks = KeyStore.getInstance("PKCS12");
		if(file.isFile()) {
			try(InputStream in = new FileInputStream(file)) {
				ks.load(in, PASSWORD);
			}
			return ks;
		}
		final KeyPair keys = keyPair();
		final X500Principal name = new X500Principal("CN=zalteNex stand-in certificate authority");
		final Instant now = Instant.now();
		final JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				Date.from(now), Date.from(now.plus(Duration.ofDays(3650))), name, keys.getPublic());
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		ks.load(null, null);
		ks.setKeyEntry("ca", keys.getPrivate(), PASSWORD, new Certificate[] {sign(builder, keys.getPrivate())});
		try(OutputStream out = new FileOutputStream(file)) {
			ks.store(out, PASSWORD);
		}
		return ks;
	}

	private static X509Certificate sign(final JcaX509v3CertificateBuilder builder, final PrivateKey key)
			throws Exception {
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	private static KeyPair keyPair() throws Exception {
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static byte[] random(final int length) {
		final byte[] data = new byte[length];
		RANDOM.nextBytes(data);
		return data;
	}

	private static String base64(final byte[] data) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
