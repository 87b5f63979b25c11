/*
 * Static helpers for a privacy-consent feature and for unpacking native libraries. The consent
 * side keeps an RSA key in AndroidKeyStore, signs data with it, and stores a versioned record in a
 * private no-backup file. File locks and in-process locks serialize that record's use. The library
 * side finds an ABI-specific entry under assets/ in the APK. It checks the entry's SHA-256 against
 * a per-ABI table in AbiHashes, copies it through a temp file, and renames it into place. It
 * re-verifies the hash and the ELF header at each step.
 */
package com.telnemex;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyProperties;
import android.system.ErrnoException;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import com.google.common.net.InternetDomainName;

/**
 * All members are static, so callers use the class directly and never need an instance.
 */
public abstract class ConsentUtils {

  /**
   * Zero passes; only values below zero throw, and the message includes both name and value.
   */
  public static void checkNonNegative(String name, int value) {
    if (value < 0) {
      throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
    }
  }

  /**
   * runLocked holds this monitor before taking the file lock, so threads of one process queue here
   * instead of contending on the FileChannel lock.
   */
  public static final Object mutex = new Object();

  /**
   * Uses the same per-package alias as signWithConsentKey. Because both are static synchronized, a
   * deletion cannot interleave with a sign.
   */
  public static synchronized void deleteConsentKey(Context context) {
    if (context == null)
      return;
    try {
      KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
      String alias = "jiagu_privacy_consent_v1_" + context.getPackageName();
      if (ks.containsAlias(alias)) {
        ks.deleteEntry(alias);
      }
    } catch (Throwable t) {
      // Best effort.
    }
  }

  /**
   * Returns false for a missing entry, a missing hash or any mismatch; chmod and rename failures
   * surface as ErrnoException. An existing output that already matches is reused. Otherwise the
   * entry is written to a uniquely named temp file, verified, given its mode and renamed over the
   * target.
   */
  public static boolean extractVerifiedLib(ZipFile zip, File libDir, String abi, String libName, byte[] expectedSha256Raw, int mode) throws ErrnoException, java.io.IOException, java.security.NoSuchAlgorithmException {
    ZipEntry entry = findAssetEntry(zip, abi, libName);
    String expectedSha256 = expectedSha256Raw == null ? null : toHex(expectedSha256Raw);
    if (entry == null || expectedSha256 == null) return false;
    // Check the archive entry against the expected hash before touching any file.
    String apkHash = hashStream(zip.getInputStream(entry));
    if (!expectedSha256.equals(apkHash)) return false;

    File out = new File(libDir, libName);
    if (!isChildOf(libDir, out)) return false;
    // Reuse path: an existing file with the right hash and ELF header only gets its mode
    // reapplied, which avoids rewriting it.
    if (out.isFile() && expectedSha256.equals(hashFile(out)) && isElfForArch(out, abi)) {
      android.system.Os.chmod(out.getAbsolutePath(), mode);
      return true;
    }
    // The nanoTime suffix keeps the temp name unique; the delete clears any leftover file with
    // that name.
    File tmp = new File(libDir, libName + ".tmp-" + Long.toHexString(System.nanoTime()));
    if (!isChildOf(libDir, tmp)) return false;
    tmp.delete();
    try {
      if (!copyAndVerify(zip, entry, libDir, tmp, expectedSha256) || !isElfForArch(tmp, abi)) return false;
      // Setting the mode before the rename means the final name never shows the library with the
      // temp file's default permissions.
      android.system.Os.chmod(tmp.getAbsolutePath(), mode);
      android.system.Os.rename(tmp.getAbsolutePath(), out.getAbsolutePath());
      // Verify the final path after rename
      if (!expectedSha256.equals(hashFile(out)) || !isElfForArch(out, abi)) {
        out.setWritable(true, true);
        out.delete(); // Remove corrupted/tampered file
        return false;
      }
    } finally {
      // After a successful rename the temp path no longer exists, so this delete only matters on
      // failure paths.
      tmp.delete();
    }
    return true;
  }

  /**
   * Grows by about 1.5x plus one, e.g. 10 gives 16. If that is still short, it jumps to the next
   * power of two at or above minCapacity: 10 and 40 give 16, then highestOneBit(39)=32, shifted to
   * 64. An overflow to negative is clamped to Integer.MAX_VALUE.
   */
  public static int newCapacity(int oldCapacity, int minCapacity) {
    if (minCapacity<0) throw new AssertionError("cannot store more than MAX_VALUE elements");
    int newCapacity = oldCapacity + (oldCapacity>>1) + 1;
    if (newCapacity<minCapacity) {
      newCapacity = Integer.highestOneBit(minCapacity - 1)<<1;
    }
    if (newCapacity<0) {
      newCapacity = Integer.MAX_VALUE;
    }
    return newCapacity;
  }

  /**
   * Hashes the bytes while copying them, then re-reads the written file. True only if the streamed
   * digest and the on-disk hash both equal expectedSha256.
   */
  public static boolean copyAndVerify(ZipFile zip, ZipEntry entry, File libDir, File out, String expectedSha256) throws java.io.IOException, java.security.NoSuchAlgorithmException {
    if (!isChildOf(libDir, out)) return false;
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new BufferedInputStream(zip.getInputStream(entry));
         java.io.FileOutputStream fos = new java.io.FileOutputStream(out);
         java.io.BufferedOutputStream bos = new java.io.BufferedOutputStream(fos)) {
      byte[] b = new byte[8192];
      int n;
      while ((n = in.read(b)) != -1) {
        md.update(b, 0, n);
        bos.write(b, 0, n);
      }
      bos.flush();
      // Forces the data to storage before the file is closed and re-hashed, so the rename in
      // extractVerifiedLib acts on fully written bytes.
      fos.getFD().sync();
    }
    return expectedSha256.equals(toHex(md.digest())) && expectedSha256.equals(hashFile(out));
  }

  /**
   * Matches names of the form assets/<segment>/<abi>/<filename> with exactly one non-empty segment
   * in between, e.g. "assets/x/arm64/lib.so" for abi "arm64". Returns the first such non-directory
   * entry, or null.
   */
  public static ZipEntry findAssetEntry(ZipFile zip, String abi, String filename) {
    String wanted = "/" + abi + "/" + filename;
    Enumeration<? extends ZipEntry> entries = zip.entries();
    while (entries.hasMoreElements()) {
      ZipEntry entry = entries.nextElement();
      String name = entry.getName();
      // Rejects absolute names, backslashes and anything outside assets/. The length check also
      // drops "assets/arm64/lib.so", which is one character short of 7 plus the length of
      // "/arm64/lib.so".
      if (name.startsWith("/") || name.indexOf('\\') >= 0 || !name.startsWith("assets/") || !name.endsWith(wanted)
          || name.length() < "assets/".length() + wanted.length()) {
        continue;
      }
      String[] parts = name.split("/");
      boolean safe = true;
      for (String part : parts) {
        // Any "." or ".." path segment disqualifies the entry.
        if (".".equals(part) || "..".equals(part)) {
          safe = false;
          break;
        }
      }
      if (!safe) continue;
      String cpuAbi = name.substring("assets/".length(), name.length() - wanted.length());
      if (!cpuAbi.isEmpty() && !cpuAbi.contains("/") && !entry.isDirectory()) {
        return entry;
      }
    }
    return null;
  }

  /**
   * The act parameter is used only for its application context on the pre-23 path.
   */
  public static void generateConsentKey(PrivacyAct act, String alias) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
    KeyPairGenerator gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
    if (Build.VERSION.SDK_INT >= 23) {
      gen.initialize(KeyGenSpecs.applyDefaults(KeyGenSpecs.createBuilder(alias))
              .setDigests(KeyProperties.DIGEST_SHA256)
              .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
              .build());
    } else {
      // Legacy spec: a 2048-bit key with a self-signed subject and serial 1, valid from now for 30
      // years.
      Calendar start = Calendar.getInstance();
      Calendar end = Calendar.getInstance();
      end.add(Calendar.YEAR, 30);
      gen.initialize(new KeyPairGeneratorSpec.Builder(act.getApplicationContext())
              .setAlias(alias)
              .setKeySize(2048)
              .setSubject(new X500Principal("CN=Jiagu Privacy Consent"))
              .setSerialNumber(BigInteger.ONE)
              .setStartDate(start.getTime())
              .setEndDate(end.getTime()).build());
    }
    gen.generateKeyPair();
  }

  /**
   * Reads the 20-byte ELF header. Byte 4 is the class (1 = 32-bit, 2 = 64-bit), byte 5 must be 1
   * (little-endian), and bytes 18-19 hold the little-endian e_machine. Each known abi string
   * accepts exactly one class/machine pair; unknown abis, short files and read errors give false.
   */
  public static boolean isElfForArch(File file, String abi) {
    if (!file.isFile() || file.length() < 20) return false;
    try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "r")) {
      byte[] h = new byte[20];
      raf.readFully(h);
      if (h[0] != 0x7f || h[1] != 'E' || h[2] != 'L' || h[3] != 'F' || h[5] != 1) return false;
      int cls = h[4] & 0xff;
      int machine = (h[18] & 0xff) | ((h[19] & 0xff) << 8);
      if ("arm".equals(abi)) return cls == 1 && machine == 40;
      if ("arm64".equals(abi)) return cls == 2 && machine == 183;
      if ("x86".equals(abi)) return cls == 1 && machine == 3;
      return "x86_64".equals(abi) && cls == 2 && machine == 62;
    } catch (IOException ignored) {
      return false;
    }
  }

  /**
   * Requires the execute bit, a matching ELF header and a SHA-256 equal to the helper hash for
   * this abi. An unknown abi or an invalid table entry yields false.
   */
  public static boolean isValidExecutable(File file, String abi) {
    int i = AbiHashes.indexForAbi(abi);
    byte[] expectedHash = (i >= 0 && AbiHashes.isValidHash(AbiHashes.helperHashes[i])) ? AbiHashes.helperHashes[i] : null;
    return file.isFile() && file.canExecute() && expectedHash != null
        && isElfForArch(file, abi)
        && toHex(expectedHash).equals(hashFile(file));
  }

  /**
   * Both paths are canonicalized, which resolves ".." and symlinks. The appended separator keeps
   * "/a/bc" from passing as a child of "/a/b", and dir itself is not its own child.
   */
  public static boolean isChildOf(File dir, File child) {
    try {
      String parent = dir.getCanonicalPath() + File.separator;
      return child.getCanonicalPath().startsWith(parent);
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * lstat does not follow symlinks, so a link fails the regular-file test. The 0077 mask demands
   * that no group or other permission bits are set.
   */
  public static boolean isPlainRegularFile(File file) {
    try {
      android.system.StructStat st = android.system.Os.lstat(file.getAbsolutePath());
      return android.system.OsConstants.S_ISREG(st.st_mode) && (st.st_mode & 0077) == 0;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * True only if the on-disk library and the APK's asset entry both hash to the table value for
   * this abi. Any exception yields false.
   */
  public static boolean isLibIntact(String apkPath, File lib, String abi) {
    if (apkPath == null || !lib.isFile() || !isElfForArch(lib, abi)) return false;

    try (ZipFile z = new ZipFile(apkPath)) {
      ZipEntry entry = findAssetEntry(z, abi, "libd408111c91f6418f.so");
      int i = AbiHashes.indexForAbi(abi);
      byte[] expectedHash = (i >= 0 && AbiHashes.isValidHash(AbiHashes.libHashes[i])) ? AbiHashes.libHashes[i] : null;
      if (entry == null || expectedHash == null) return false;
      String expectedHex = toHex(expectedHash);
      if (!expectedHex.equals(hashStream(z.getInputStream(entry)))) return false;
      return expectedHex.equals(hashFile(lib));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Replaces each "%s" in order with an argument; leftovers go in brackets, e.g. "a %s b" with (1,
   * 2) gives "a 1 b [2]". Null prints "null". A toString that throws is logged and replaced by a
   * marker. Note that args is overwritten in place with strings.
   */
  public static String formatMessage(String template, Object... args) {
    for (int i = 0; i < args.length; i++) {
      Object arg = args[i];
      if (arg == null) {
        arg = "null";
      } else {
        try {
          arg = arg.toString();
        } catch (Exception e) {
          String objectToString = arg.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(arg));
          Logger.getLogger("com.google.common.base.Strings")
                  .log(Level.WARNING, "Exception during lenientFormat for " + objectToString, e);
          arg = "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
      }
      args[i] = arg;
    }

    // start substituting the arguments into the '%s' placeholders
    StringBuilder builder = new StringBuilder(
            template.length() + (args.length * 16));
    int templateStart = 0;
    int i = 0;
    while (i < args.length) {
      int placeholderStart = template.indexOf("%s", templateStart);
      if (placeholderStart == -1) {
        break;
      }
      builder.append(template, templateStart, placeholderStart);
      builder.append(args[i++]);
      templateStart = placeholderStart + 2;
    }
    builder.append(template, templateStart, template.length());

    // if we run out of placeholders, append the extra args in square braces
    if (i < args.length) {
      builder.append(" [").append(args[i++]);
      while (i < args.length) {
        builder.append(", ").append(args[i++]);
      }
      builder.append("]");
    }

    return builder.toString();
  }

  /**
   * An existing marker is not rewritten; a new one gets the single byte 2 and is synced. The mode
   * is forced to 0600 either way, and success means it is still a private regular file.
   */
  public static boolean ensureMigrationMarker(Context ctxt) {
    File marker = new File(ctxt.getNoBackupFilesDir(), ".jiagu_privacy_consent_migrated_v2");
    try {
      if (!marker.exists()) {
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(marker)) {
          fos.write(2);
          fos.getFD().sync();
        }
      }
      android.system.Os.chmod(marker.getAbsolutePath(), 0600);
      return isPlainRegularFile(marker);
    } catch (Throwable t) {
      return false;
    }
  }

  /** Reads the stored consent record when it is a private regular file and well-formed. */
  public static ConsentRecord readConsentRecord(Context ctxt) {
    // Record layout: magic int, format int 2, record version int, token UTF, secret UTF. The file
    // must be 1 to 8192 bytes; any deviation or exception returns null.
    File dir = ctxt.getNoBackupFilesDir();
    AtomicFile store = new AtomicFile(new File(dir, ".jiagu_privacy_consent_v2"));

    File base = store.getBaseFile();
    try (java.io.DataInputStream in = new java.io.DataInputStream(store.openRead())) {
      if (!isPlainRegularFile(base) || base.length() <= 0 || base.length() > 8192
              || in.readInt() != 0x4A475043 || in.readInt() != 2) return null;
      int v = in.readInt();
      String token = in.readUTF();
      String secret = in.readUTF();
      // Reject trailing bytes after the record.
      if (in.read() != -1 || !isValidRecord(token, secret, true)) return null;
      return new ConsentRecord(v, token, secret);
    } catch (Throwable t) {
      return null;
    }
  }

  public static String extractRootDomain(String url) {
    try {
      URL parsed = new URL(url);
      if (!"https".equalsIgnoreCase(parsed.getProtocol())
              || parsed.getUserInfo() != null
              || parsed.getHost().isEmpty()
              || (parsed.getPort() >= 0 && parsed.getPort() != 443)) return null;
      InternetDomainName domainName = InternetDomainName.from(Objects.requireNonNull(parsed.getHost()));

      if (domainName.isUnderPublicSuffix()) {
        return domainName.topPrivateDomain().toString();
      }

      return null;
    } catch (RuntimeException | MalformedURLException e) {
      return null;
    }
  }

  /**
   * Returns lowercase hex SHA-256, or null if the file cannot be opened or read.
   */
  public static String hashFile(File f) {
    try (InputStream in = new BufferedInputStream(new FileInputStream(f))) {
      return hashStream(in);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Closes the stream it is given, including on error; a null stream or any failure gives null.
   */
  public static String hashStream(InputStream i) {
    if (i == null) return null;
    try (InputStream in = i) {
      MessageDigest d = MessageDigest.getInstance("SHA-256");
      byte[] b = new byte[8192];
      int r;
      while ((r = in.read(b)) != -1) d.update(b, 0, r);
      return toHex(d.digest());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Creates the key lazily on first use, then reloads the keystore before fetching the private
   * key. The result is an unwrapped Base64 SHA256withRSA signature.
   */
  public static synchronized String signWithConsentKey(PrivacyAct act, byte[] data) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableKeyException, CertificateException {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    ks.load(null);
    String alias = "jiagu_privacy_consent_v1_" + act.getPackageName();
    if (!ks.containsAlias(alias)) {
      generateConsentKey(act, alias);
      ks = KeyStore.getInstance("AndroidKeyStore");
      ks.load(null);
    }
    PrivateKey key = (PrivateKey) ks.getKey(alias, null);
    if (key == null) throw new IllegalStateException("privacy consent key unavailable");
    Signature signature = Signature.getInstance("SHA256withRSA");
    signature.initSign(key);
    signature.update(data);
    return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
  }

  /**
   * Two lowercase digits per byte with leading zeros, e.g. {0x0f, -1} gives "0fff"; an empty array
   * gives "".
   */
  public static String toHex(byte[] data) {
    final char[] hex = "0123456789abcdef".toCharArray();
    char[] result = new char[data.length * 2];
    for (int i = 0; i < data.length; i++) {
      int u = data[i] & 0xff;
      result[i * 2] = hex[u >>> 4];
      result[i * 2 + 1] = hex[u & 0xf];
    }
    return new String(result);
  }

  /**
   * Extracts native libraries from the APK to the app's data directory.
   *
   * @param appInfo The application info
   * @param abi The CPU architecture (arm, arm64,
   *        x86, or x86_64)
   * @return true if extraction was successful, false otherwise
   */
  public static boolean extractNativeLibs(ApplicationInfo appInfo, String abi) {
    if (appInfo == null) return false;

    // Extract to <dataDir>/jiagu-libs/<abi>/.
    File secureDir = new File(appInfo.dataDir + File.separator + "jiagu-libs"
            + File.separator + abi);
    // The trailing isDirectory check tolerates another process creating the directory between
    // exists and mkdirs.
    if (!secureDir.exists() && !secureDir.mkdirs() && !secureDir.isDirectory()) return false;

    // The exclusive lock on this file serializes extraction across processes for one abi
    // directory.
    File lock = new File(secureDir, ".extract.lock");
    try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(lock, "rw");
         java.nio.channels.FileChannel ch = raf.getChannel();
         java.nio.channels.FileLock ignored = ch.lock();
         ZipFile z = new ZipFile(appInfo.sourceDir)) {
      int i = AbiHashes.indexForAbi(abi);
      byte[] libRaw = i >= 0 && AbiHashes.isValidHash(AbiHashes.libHashes[i]) ? AbiHashes.libHashes[i] : null;
      // The helper is extracted only after the library succeeds. The library gets owner read only
      // (0400); the helper gets owner read and execute (0500).
      if (!extractVerifiedLib(z, secureDir, abi, "libd408111c91f6418f.so", libRaw, 0400)) return false;
      byte[] helperRaw = i >= 0 && AbiHashes.isValidHash(AbiHashes.helperHashes[i]) ? AbiHashes.helperHashes[i] : null;

      return extractVerifiedLib(z, secureDir, abi, "libd408111c91f6418f.so.g", helperRaw, 0500);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Lengths are in chars. writeConsentRecord passes false, so it accepts empty strings;
   * readConsentRecord passes true and returns null for them.
   */
  public static boolean isValidRecord(String token, String secret, boolean requireNonEmpty) {
    return token != null && secret != null && token.length() <= 512 && secret.length() <= 4096
            && (!requireNonEmpty || (!token.isEmpty() && !secret.isEmpty()));
  }

  /**
   * Returns fallback for a null context, a lock file that is not private and regular, or any
   * throwable, including one thrown by the action.
   */
  public static Object runLocked(Context ctxt, ResultSupplier action, Boolean fallback) {
    if (ctxt == null) return fallback;
    // Serialize within this process first, then across processes through the file lock.
    synchronized (mutex) {
      File lockFile = new File(ctxt.getNoBackupFilesDir(), ".jiagu_privacy_consent.lock");
      try (java.io.RandomAccessFile raf = new java.io.RandomAccessFile(lockFile, "rw");
           java.nio.channels.FileChannel ch = raf.getChannel();
           java.nio.channels.FileLock ignored = ch.lock()) {
        android.system.Os.chmod(lockFile.getAbsolutePath(), 0600);
        if (!isPlainRegularFile(lockFile)) return fallback;
        return action.run();
      } catch (Throwable ignored) {
        return fallback;
      }
    }
  }

  /** Atomically writes the consent record after validating it. */
  public static boolean writeConsentRecord(Context ctxt, ConsentRecord record) {
    // Returns false without writing when the fields fail validation, before any file is touched.
    String token = record.nonce;
    String secret = record.proof;
    if (!isValidRecord(token, secret, false)) return false;
    File dir = ctxt.getNoBackupFilesDir();
    AtomicFile store = new AtomicFile(new File(dir, ".jiagu_privacy_consent_v2"));
    java.io.FileOutputStream out = null;
    try {
      out = store.startWrite();
      java.io.DataOutputStream data = new java.io.DataOutputStream(out);
      data.writeInt(0x4A475043);
      data.writeInt(2);
      data.writeInt(record.version);
      data.writeUTF(token);
      data.writeUTF(secret);
      data.flush();
      store.finishWrite(out);
      // Clearing out means a later exception will not call failWrite on a stream that finishWrite
      // already committed.
      out = null;
      // Keeps writes within the 8192-byte limit that readConsentRecord enforces, deleting an
      // oversized record instead of leaving it.
      if (store.getBaseFile().length() > 8192) {
        store.delete();
        return false;
      }
      android.system.Os.chmod(store.getBaseFile().getAbsolutePath(), 0600);
      return isPlainRegularFile(store.getBaseFile());
    } catch (Throwable e) {
      if (out != null) store.failWrite(out);
      return false;
    }
  }
}
