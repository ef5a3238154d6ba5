/*
 * Android's key store keeps its keys out of the app process and enforces the spec's purposes,
 * block modes and paddings. This stub instead keeps them as plain in-memory objects, ignores those
 * spec fields and supports only looking up keys and certificates by alias.
 */
package com.melritix.spindle.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for Android's key store service, which has no provider under Robolectric: the
 * "AndroidKeyStore" KeyStore, RSA KeyPairGenerator and AES KeyGenerator, generating real keys under
 * the KeyGenParameterSpec's alias and keeping them in memory while this provider is installed.
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final String NAME = "AndroidKeyStore";

  /** Alias to {key, certificate}; the certificate is null for a secret key. */
  private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

  private AndroidKeyStoreProvider() {
    super(NAME, "1.0", "In-memory stand-in for Android's key store");
    service("KeyStore", NAME, Store.class, Store::new);
    service("KeyPairGenerator", "RSA", RsaGenerator.class, RsaGenerator::new);
    service("KeyGenerator", "AES", AesGenerator.class, AesGenerator::new);
  }

  /** Installs a provider with no entries in place of any earlier one. */
  public static void install() {
    Security.removeProvider(NAME);
    Security.addProvider(new AndroidKeyStoreProvider());
  }

  private void service(String type, String algorithm, Class<?> spiClass, Supplier<Object> spi) {
    putService(new Service(this, type, algorithm, spiClass.getName(), null, null) {
      @Override public Object newInstance(Object parameter) {
        return spi.get();
      }
    });
  }

  private static KeyGenParameterSpec spec(AlgorithmParameterSpec params) {
    if (!(params instanceof KeyGenParameterSpec)) {
      throw new IllegalArgumentException("A KeyGenParameterSpec is required");
    }
    return (KeyGenParameterSpec) params;
  }

  private final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public boolean engineContainsAlias(String alias) {
      return entries.containsKey(alias);
    }

    @Override public Key engineGetKey(String alias, char[] password) {
      Object[] entry = entries.get(alias);
      return entry == null ? null : (Key) entry[0];
    }

    @Override public Certificate engineGetCertificate(String alias) {
      Object[] entry = entries.get(alias);
      return entry == null ? null : (Certificate) entry[1];
    }

    @Override public Certificate[] engineGetCertificateChain(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override public Date engineGetCreationDate(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password,
        Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineDeleteEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    /**
     * Listing aliases, counting and deleting entries throw here, while Android's key store
     * supports them.
     */
    @Override public Enumeration<String> engineAliases() {
      throw new UnsupportedOperationException();
    }

    @Override public int engineSize() {
      throw new UnsupportedOperationException();
    }

    @Override public boolean engineIsKeyEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override public boolean engineIsCertificateEntry(String alias) {
      throw new UnsupportedOperationException();
    }

    @Override public String engineGetCertificateAlias(Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  private final class RsaGenerator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = spec(params);
    }

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(spec.getKeySize() > 0 ? spec.getKeySize() : 2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name(spec.getCertificateSubject().getName());
        Certificate certificate = new JcaX509CertificateConverter().getCertificate(
            new JcaX509v3CertificateBuilder(subject,
                BigInteger.valueOf(spec.getCertificateSerialNumber().longValue()),
                spec.getCertificateNotBefore(), spec.getCertificateNotAfter(), subject,
                pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        entries.put(spec.getKeystoreAlias(), new Object[] { pair.getPrivate(), certificate });
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  private final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      spec = spec(params);
    }

    @Override protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("A KeyGenParameterSpec is required");
    }

    @Override protected SecretKey engineGenerateKey() {
      byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 128) / 8];
      new SecureRandom().nextBytes(bytes);
      // The key is a SecretKeySpec whose getEncoded returns the raw bytes, whereas an Android key
      // store key returns null there.
      SecretKey key = new SecretKeySpec(bytes, "AES");
      entries.put(spec.getKeystoreAlias(), new Object[] { key, null });
      return key;
    }
  }
}
