/*
 * Plain JUnit tests for ConsentUtils helpers that need no Android runtime: asset path matching
 * inside an APK, ELF header checks per ABI, the child-path check, root-domain extraction, message
 * formatting and capacity growth. elf builds a 64-byte buffer in which only the header fields
 * these checks read are set. zip writes named entries into a file, and AppTest reuses it to build
 * an APK.
 */
package com.telnemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConsentUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** The first 20 bytes of an ELF file: class (1 = 32-bit, 2 = 64-bit), little-endian, e_machine. */
    static byte[] elf(final int cls, final int machine) {
        final byte[] h = new byte[64];
        h[0] = 0x7f; h[1] = 'E'; h[2] = 'L'; h[3] = 'F';
        // Byte 5 is 1 for little-endian; a test below sets it to 2 to get a big-endian header.
        h[4] = (byte) cls; h[5] = 1;
        // e_machine is stored low byte first at offset 18; for example, 183 gives the bytes 183
        // and 0.
        h[18] = (byte) machine; h[19] = (byte) (machine >> 8);
        return h;
    }

    static File zip(final File file, final String[] names, final byte[][] contents) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < names.length; i++) {
                out.putNextEntry(new ZipEntry(names[i]));
                out.write(contents[i]);
                out.closeEntry();
            }
        }
        return file;
    }

    private String found(final String name) throws Exception {
        // Each call writes one single-byte entry and looks it up as ABI arm64 and file f,
        // returning the matched name or null.
        final File apk = zip(tmp.newFile(), new String[] {name}, new byte[][] {{1}});
        try (ZipFile z = new ZipFile(apk)) {
            final ZipEntry e = ConsentUtils.findAssetEntry(z, "arm64", "f");
            return e == null ? null : e.getName();
        }
    }

    @Test
    public void findAssetEntryTakesOneFolderBetweenAssetsAndTheAbi() throws Exception {
        // Exactly one path segment must sit between assets and the ABI folder. No segment, two
        // segments, a .. segment, or an ABI folder name with extra characters in front all fail.
        assertEquals("assets/x/arm64/f", found("assets/x/arm64/f"));
        assertNull(found("assets/arm64/f"));
        assertNull(found("assets/a/b/arm64/f"));
        assertNull(found("assets/../arm64/f"));
        assertNull(found("assets/x/xarm64/f"));
    }

    @Test
    public void isElfForArchMatchesClassAndMachinePerAbi() throws Exception {
        final String[] abis = {"arm", "arm64", "x86", "x86_64"};
        // Headers in ABI order: 32-bit with machine 40, 64-bit with 183, 32-bit with 3, and 64-bit
        // with 62; each must match only its own ABI.
        final byte[][] headers = {elf(1, 40), elf(2, 183), elf(1, 3), elf(2, 62)};
        for (int i = 0; i < abis.length; i++) {
            final File f = tmp.newFile();
            Files.write(f.toPath(), headers[i]);
            for (int j = 0; j < abis.length; j++) {
                assertEquals(abis[i] + " file as " + abis[j], i == j, ConsentUtils.isElfForArch(f, abis[j]));
            }
        }
        final File big = tmp.newFile();
        final byte[] bigEndian = elf(2, 183);
        bigEndian[5] = 2;
        Files.write(big.toPath(), bigEndian);
        // The right class and machine in big-endian order still fail for arm64.
        assertFalse(ConsentUtils.isElfForArch(big, "arm64"));
    }

    @Test
    public void isChildOfRefusesASiblingWithASharedPrefix() throws Exception {
        final File dir = tmp.newFolder("lib");
        assertTrue(ConsentUtils.isChildOf(dir, new File(dir, "a.so")));
        // The sibling folder libx shares the prefix lib but is not inside it; a .. path and the
        // folder itself are refused as well.
        assertFalse(ConsentUtils.isChildOf(dir, new File(tmp.getRoot(), "libx/a.so")));
        assertFalse(ConsentUtils.isChildOf(dir, new File(dir, "../a.so")));
        assertFalse(ConsentUtils.isChildOf(dir, dir));
    }

    @Test
    public void extractRootDomainTakesOnlyPlainHttps() {
        assertEquals("example.co.uk", ConsentUtils.extractRootDomain("https://www.news.example.co.uk/p"));
        assertEquals("example.com", ConsentUtils.extractRootDomain("https://example.com:443/"));
        assertNull(ConsentUtils.extractRootDomain("http://example.com/"));
        assertNull(ConsentUtils.extractRootDomain("https://user@example.com/"));
        assertNull(ConsentUtils.extractRootDomain("https://example.com:8443/"));
        assertNull(ConsentUtils.extractRootDomain("https://co.uk/"));
    }

    @Test
    public void formatMessageFillsPlaceholdersAndAppendsTheRest() {
        // Each %s takes the next argument and null prints as null. Leftover arguments are appended
        // as a bracketed list, and with no arguments the placeholder stays as written.
        assertEquals("a 1 b null", ConsentUtils.formatMessage("a %s b %s", 1, null));
        assertEquals("x 1 [2, 3]", ConsentUtils.formatMessage("x %s", 1, 2, 3));
        assertEquals("only %s", ConsentUtils.formatMessage("only %s"));
    }

    @Test
    public void newCapacityGrowsByHalfOrRoundsUpToAPowerOfTwo() {
        // From capacity 10, a need of 11 gives 16, 40 gives 64, and 32 gives exactly 32. A need
        // above 2^30 is capped at Integer.MAX_VALUE, since no larger power of two fits in an int.
        assertEquals(16, ConsentUtils.newCapacity(10, 11));
        assertEquals(64, ConsentUtils.newCapacity(10, 40));
        assertEquals(32, ConsentUtils.newCapacity(10, 32));
        assertEquals(Integer.MAX_VALUE, ConsentUtils.newCapacity(10, (1 << 30) + 1));
    }
}
