/*
 * Replaces Robolectric's handling of chmod, rename and lstat so that the code under test acts on
 * real host files. chmod maps the nine permission bits to POSIX permissions, rename does an atomic
 * replacing move, and lstat reads the unix attribute view without following links. Every I/O
 * failure is reported as an ErrnoException with ENOENT.
 */
package com.telnemex;

import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * STAND-IN for the device's file system calls, which Robolectric leaves as no-ops (chmod,
 * rename) or answers with a fixed mode (lstat): the host's part, done on this machine's files.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class DeviceFiles extends ShadowLinux {
    /**
     * PosixFilePermission values are declared from owner read to others execute, the same order
     * the chmod loop walks.
     */
    private static final PosixFilePermission[] BITS = PosixFilePermission.values();

    @Implementation
    public void chmod(final String path, final int mode) throws ErrnoException {
        final Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        // OWNER_READ .. OTHERS_EXECUTE run from bit 8 (0400) down to bit 0 (0001).
        for (int i = 0; i < BITS.length; i++) {
            // For example, mode 0500 sets bit 0400 (i=0, OWNER_READ) and bit 0100 (i=2,
            // OWNER_EXECUTE), giving r-x------.
            if ((mode & (0400 >> i)) != 0) permissions.add(BITS[i]);
        }
        try {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
        } catch (IOException e) {
            throw new ErrnoException("chmod", OsConstants.ENOENT);
        }
    }

    @Implementation
    public void rename(final String from, final String to) throws ErrnoException {
        try {
            // ATOMIC_MOVE together with REPLACE_EXISTING overwrites the target in one step, as
            // rename does.
            Files.move(Paths.get(from), Paths.get(to), StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }

    @Implementation
    @Override
    protected StructStat lstat(final String path) throws ErrnoException {
        try {
            final Path file = Paths.get(path);
            // NOFOLLOW_LINKS makes a symbolic link report on itself rather than its target, as
            // lstat does.
            final Map<String, Object> a = Files.readAttributes(file, "unix:*", LinkOption.NOFOLLOW_LINKS);
            // Only device, inode, mode, link count, owner, group, rdev and size come from the
            // file; the three times and the block count are zero, and the block size is fixed at
            // 4096.
            return new StructStat((Long) a.get("dev"), (Long) a.get("ino"), (Integer) a.get("mode"),
                    (Integer) a.get("nlink"), (Integer) a.get("uid"), (Integer) a.get("gid"),
                    (Long) a.get("rdev"), (Long) a.get("size"), 0, 0, 0, 4096, 0);
        } catch (IOException e) {
            throw new ErrnoException("lstat", OsConstants.ENOENT);
        }
    }
}
