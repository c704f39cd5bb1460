/*
 * Covers the file helpers: a temp directory, writing and appending text, reading it back, names
 * taken from paths, POSIX permission checks and deleting trees. The permission tests need a file
 * system with POSIX attributes, and deletion is shown to remove a symbolic link without touching
 * the files behind it.
 */
package oracle.pgx.common.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;

class FileUtilsTest {

  @Test
  void writesReadsAndDeletesFilesInTempDir() throws IOException {
    File dir = FileUtils.createTempDir();
    assertTrue(dir.isDirectory());
    File file = new File(dir, "sub/notes.txt");
    // Opening a stream on a path whose sub directory does not yet exist succeeds, so the parent is
    // created along the way.
    FileUtils.openOutputStream(file).close();
    FileUtils.write(file, "h\u00e9llo");
    // The true flag appends after the earlier text, and writeln adds the platform line separator
    // that the read-back expects.
    FileUtils.writeln(file, " world", true);
    try (InputStream in = new FileInputStream(file)) {
      // The accented character survives, so writing and toString use the same charset.
      assertEquals("h\u00e9llo world" + System.lineSeparator(), FileUtils.toString(in));
    }
    assertEquals("notes.txt", FileUtils.getName(file.getPath()));
    assertEquals("notes", FileUtils.getBaseName(file.getPath()));

    Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
    FileUtils.validateReadWriteOwnerOnlyPermission(file.getPath());

    File outside = FileUtils.createTempDir();
    File kept = new File(outside, "kept.txt");
    FileUtils.write(kept, "kept");
    Files.createSymbolicLink(new File(dir, "link").toPath(), outside.toPath());
    // The link points at another temp dir; deleting the tree removes the link but leaves kept.txt
    // in place.
    FileUtils.delete(dir);
    assertFalse(dir.exists());
    assertTrue(kept.exists());
    FileUtils.delete(outside);
  }

  @Test
  void namesFollowEitherSeparatorAndLastDot() {
    assertEquals("c.txt", FileUtils.getName("a/b\\c.txt"));
    // Slash and backslash both split, and a path ending in a separator has an empty name.
    assertEquals("", FileUtils.getName("a/b/"));
    assertEquals("plain", FileUtils.getName("plain"));
    assertNull(FileUtils.getName(null));
    // Only the last dot is cut, a dot in a directory name is ignored, and a name that is all
    // extension leaves an empty base.
    assertEquals("x.tar", FileUtils.getBaseName("dir/x.tar.gz"));
    assertEquals("c", FileUtils.getBaseName("a.b/c"));
    assertEquals("", FileUtils.getBaseName(".hidden"));
    assertThrows(IllegalArgumentException.class, () -> FileUtils.getName("a\0b"));
  }

  @Test
  void ownerOnlyCheckRefusesOtherModes() throws IOException {
    Path file = Files.createTempFile("perm", ".txt");
    try {
      // Each mode is refused: readable by others, an owner execute bit, and a missing owner write
      // bit.
      for (String mode : new String[] {"rw-r--r--", "rwx------", "r--------"}) {
        Files.setPosixFilePermissions(file, PosixFilePermissions.fromString(mode));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
            () -> FileUtils.validateReadWriteOwnerOnlyPermission(file.toString()), mode);
        assertEquals(ErrorMessages.getMessage("FILE_PERMISSION_ERROR", file.toString()), e.getMessage());
      }
      Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-r-----"));
      // With true the file's bits must equal the listed ones, so the extra group read counts as
      // insecure; with false each listed bit must only be present.
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> FileUtils
          .checkPosixPermissions(file, true, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
      assertEquals(ErrorMessages.getMessage("FILE_HAS_INSECURE_PERMISSIONS", file), e.getMessage());
      FileUtils.checkPosixPermissions(file, false, PosixFilePermission.OWNER_READ);
      e = assertThrows(IllegalArgumentException.class,
          () -> FileUtils.checkPosixPermissions(file, false, PosixFilePermission.OTHERS_READ));
      assertEquals(ErrorMessages.getMessage("FILE_LACKS_PERMISSION", file), e.getMessage());
      // An empty permission list is refused as well.
      assertThrows(IllegalArgumentException.class, () -> FileUtils.checkPosixPermissions(file, false));
    } finally {
      Files.delete(file);
    }
    // Once the file is gone the owner-only check also throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> FileUtils.validateReadWriteOwnerOnlyPermission(file.toString()));
  }

  @Test
  void refusesNonDirectoryAndNullCharset() throws IOException {
    File file = File.createTempFile("plain", ".txt");
    file.deleteOnExit();
    assertThrows(IOException.class, () -> FileUtils.deleteDirectory(file));
    assertThrows(NullPointerException.class, () -> FileUtils
        .toString(new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8)), null));
  }
}
