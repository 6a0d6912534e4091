/*
 * Holds one java.security.KeyStore that engineLoad may replace and every other method reads or
 * changes. The accessors turn KeyStoreException, which KeyStore throws only for a store that was
 * never loaded, into IllegalStateException. That cannot happen here because the constructor loads
 * an empty store.
 */
package com.fensabex.editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;

/**
 * Keystore access with the KeyStoreSpi method names. Starts as an empty PKCS12 store; loading
 * accepts PKCS12, then JKS and BKS where the platform has them.
 */
public class KeyStoreAdapter {
	private static final String[] TYPES = {"PKCS12", "JKS", "BKS"};
	private KeyStore keyStore;

	public KeyStoreAdapter() {
		try {
			keyStore = KeyStore.getInstance(TYPES[0]);
			keyStore.load(null, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws the error of the first type tried when no type can read the stream.
	 */
	public void engineLoad(InputStream stream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		// The caller's stream is read once into memory because every type tried needs a fresh
		// stream from its first byte. The stream is not closed here.
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while ((count = stream.read(buffer)) != -1)
			data.write(buffer, 0, count);
		IOException firstError = null;
		// TYPES sets the order of the tries, so a stream that PKCS12 reads is never tried as JKS.
		// keyStore changes only on a successful load, so a failed load keeps the previous store. A
		// CertificateException or NoSuchAlgorithmException leaves at once without trying the later
		// types.
		for (String type : TYPES) {
			try {
				KeyStore store = KeyStore.getInstance(type);
				store.load(new ByteArrayInputStream(data.toByteArray()), password);
				keyStore = store;
				return;
			} catch (KeyStoreException e) {
				// type not available on this platform
			} catch (IOException e) {
				if (firstError == null)
					firstError = e;
			}
		}
		throw firstError;
	}

	public Enumeration<String> engineAliases() {
		try {
			return keyStore.aliases();
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		try {
			return keyStore.getKey(alias, password);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public Certificate[] engineGetCertificateChain(String alias) {
		try {
			return keyStore.getCertificateChain(alias);
		} catch (KeyStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		keyStore.setKeyEntry(alias, key, password, chain);
	}

	public void engineStore(OutputStream stream, char[] password) throws IOException, GeneralSecurityException {
		keyStore.store(stream, password);
	}
}
