package oracle.pgx.common.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import oracle.pgx.common.PgxCharset;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils {
  private static final int DEFAULT_BUFFER_SIZE = 4096;
  public static final int EOF = -1;
  private static final int NOT_FOUND = -1;
  public static final char EXTENSION_SEPARATOR = '.';
  private static final char UNIX_SEPARATOR = '/';
  private static final char WINDOWS_SEPARATOR = '\\';
  private static final Logger LOG = LoggerFactory.getLogger(FileUtils.class);

  /**
   * Writes a CharSequence to a file. Overwrites if it already exist. Encoding is UTF-8
   * @param file File to write into
   * @param string CharSequence to write to the file. Most of in-core implementation is String.
   * @throws IOException if file could not be written to
   */
  public static void write(File file, CharSequence string) throws IOException {
    write(file, string, StandardCharsets.UTF_8, false);
  }

  /**
   * Writes a CharSequence to a file. Overwrites if it already exist.
   * @param file File to write into
   * @param string CharSequence to write to the file. Most of in-core implementation is String.
   * @param encoding Encoding to use
   * @throws IOException if file could not be written to
   */
  public static void write(File file, CharSequence string, Charset encoding) throws IOException {
    write(file, string, encoding, false);
  }

  /**
   * Writes a CharSequence to a file. Encoding is UTF-8
   * @param file File to write into
   * @param string CharSequence to write to the file. Most of in-core implementation is String.
   * @param append true if content should be appended, false if file should
   *               be overwritten.
   * @throws IOException if file could not be written to
   */
  public static void write(File file, CharSequence string, boolean append) throws IOException {
    write(file, string, StandardCharsets.UTF_8, append);
  }

  /**
   * Writes a CharSequence to a file and syncs it to the storage device.
   * @param file File to write into
   * @param string CharSequence to write to the file. Most of in-core implementation is String.
   * @param encoding Encoding to use
   * @param append true if content should be appended, false if file should
   *               be overwritten.
   * @throws IOException if file could not be written to
   */
  public static void write(File file, CharSequence string, Charset encoding, boolean append) throws IOException {
    // Both the descriptor sync and the channel force run before close, so the call returns only
    // once data and metadata have reached the device, at the cost of latency on every write.
    try(FileOutputStream out = new FileOutputStream(file, append)) {
      out.write(string.toString().getBytes(encoding));
      out.getFD().sync();
      out.getChannel().force(true);
    }
  }

  private static final byte[] UTF8_LINE_SEP = System.lineSeparator().getBytes(StandardCharsets.UTF_8);

  /**
   * Writes a CharSequence to a file in UTF-8 followed by the system line separator.
   * The line separator, i.e '\n' or '\r\n', is always appended,
   * even if it is already present in the `string` argument.
   * @param file File to write into
   * @param string CharSequence to write to the file. Most of in-core implementation is String.
   * @param append true if content should be appended, false if file should
   *               be overwritten.
   * @throws IOException if file could not be written to
   */
  public static void writeln(File file, CharSequence string, boolean append) throws IOException {
    // Unlike write, this does not sync to the storage device.
    try(FileOutputStream out = new FileOutputStream(file, append)) {
      out.write(string.toString().getBytes(StandardCharsets.UTF_8));
      out.write(UTF8_LINE_SEP);
    }
  }

  /**
   * Silently delete a file or a directory, recursively
   * @param file Path to file or directory to delete
   * @throws IOException if file is directory and IO exception occurred
   *         while enumerating its files
   */
  public static void delete(File file) throws IOException {
    // Contents are removed first because a non-empty directory cannot be deleted; if
    // deleteDirectory throws, the directory itself is left in place. A symbolic link is deleted
    // itself and not followed, so the target's contents stay untouched.
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      deleteDirectory(file);
    }
    Files.deleteIfExists(file.toPath());
  }

  /**
   * Delete a directory and its files.
   * If an exception is hit, tries to remove as much as possible and throws on the last exception hit.
   * @param directory Path to directory to delete recursively.
   * @throws IOException if IO exception occurred while enumerating its files
   */
  public static void deleteDirectory(File directory) throws IOException {
    File[] files = directory.listFiles();
    if (files == null) {  // null if directory is in fact not a directory
      throw new IOException("Cannot get content of " + directory.getName());
    }
    IOException exception = null;
    // Every entry is attempted even after a failure; only the last IOException is rethrown and
    // earlier ones are lost.
    for (File file : files) {
      try {
        delete(file);
      } catch (IOException e) {
        exception = e;
      }
    }
    if (null != exception) {
      throw exception;
    }
  }

  /**
   * Registers paths for deletion when the JVM exits; nothing is removed now.
   */
  public static void forceDeleteOnExit(File file) throws IOException {
    if (file.isDirectory()) {
      deleteDirectoryOnExit(file);
    } else {
      file.deleteOnExit();
    }
  }

  private static void deleteDirectoryOnExit(File directory) throws IOException {
    if (!directory.exists()) {
      return;
    }

    // The directory is registered before its children. Exit-time deletion runs in reverse
    // registration order, so children go first and the directory is empty when its turn comes.
    directory.deleteOnExit();
    // A symbolic link to a directory is registered itself but not followed, so the target's
    // contents stay untouched.
    if (Files.isSymbolicLink(directory.toPath())) {
      return;
    }

    File[] files = directory.listFiles();
    if (files == null) {  // null if directory is in fact not a directory
      throw new IOException("Cannot get content of " + directory.getName());
    }
    IOException exception = null;
    for (File file : files) {
      try {
        forceDeleteOnExit(file);
      } catch (IOException e) {
        exception = e;
      }
    }
    if (null != exception) {
      throw exception;
    }
  }

  private static int indexOfLastSeparator(String filePath) {
    if (filePath == null) {
      return NOT_FOUND;
    } else {
      int lastUnixPos = filePath.lastIndexOf(UNIX_SEPARATOR);
      int lastWindowsPos = filePath.lastIndexOf(WINDOWS_SEPARATOR);
      // Either separator is accepted regardless of platform, so "a/b\\c" yields index 3.
      return Math.max(lastUnixPos, lastWindowsPos);
    }
  }

  /**
   * @see org.apache.commons.io.FilenameUtils#getName(String)
   */
  public static String getName(String filePath) {
    if (filePath == null) {
      return null;
    } else {
      checkNullByte(filePath);
      int index = indexOfLastSeparator(filePath);
      // With no separator the index is -1 and the whole string is returned; a trailing separator
      // yields "".
      return filePath.substring(index + 1);
    }
  }

  /**
   * @see org.apache.commons.io.FilenameUtils#getBaseName(String)
   */
  public static String getBaseName(String filePath) {
    String fileName = getName(filePath);
    if (fileName == null) {
      return null;
    } else {
      checkNullByte(fileName);
      int index = indexOfExtension(fileName);
      if (index == NOT_FOUND) {
        return fileName;
      } else {
        return fileName.substring(0, index);
      }
    }
  }

  private static void checkNullByte(String path) {
    if (path.indexOf(0) != NOT_FOUND) {
      throw new IllegalArgumentException("Null byte not allowed in file name or path");
    }
  }

  private static int indexOfExtension(String filePath) throws IllegalArgumentException {
    if (filePath == null) {
      return NOT_FOUND;
    } else {
      int extensionPos = filePath.lastIndexOf(EXTENSION_SEPARATOR);
      int lastSeparator = indexOfLastSeparator(filePath);
      // A dot that comes before the last separator belongs to a directory name, e.g. "a.b/c" has
      // no extension.
      return lastSeparator > extensionPos ? NOT_FOUND : extensionPos;
    }
  }

  /**
   * @see org.apache.commons.io.IOUtils#toString(InputStream)
   */
  public static String toString(InputStream input) throws IOException {
    return toString(input, PgxCharset.getCharset());
  }

  /**
   * @see org.apache.commons.io.IOUtils#toString(InputStream, Charset)
   */
  public static String toString(InputStream input, Charset inputEncoding) throws IOException {
    // The stream is read to the end but neither the reader nor the stream is closed; that stays
    // with the caller.
    StringBuilder builder = new StringBuilder();
    if (inputEncoding == null) {
      throw new NullPointerException("charset should not be null");
    } else {
      InputStreamReader reader = new InputStreamReader(input, inputEncoding);
      char[] buffer = new char[DEFAULT_BUFFER_SIZE];

      int count;
      while (EOF != (count = reader.read(buffer))) {
        builder.append(buffer, 0, count);
      }
      return builder.toString();
    }
  }

  private static final int TEMP_DIR_ATTEMPTS = 1000;

  public static File createTempDir() {
    String baseDirName = System.getProperty("java.io.tmpdir");
    // The millisecond prefix plus counter becomes only a prefix: createTempDirectory adds its own
    // random suffix, so a clash is unlikely and the loop mostly guards against transient IO
    // errors.
    String baseName = System.currentTimeMillis() + "-";

    for (int counter = 0; counter < TEMP_DIR_ATTEMPTS; counter++) {
      try {
        Path path = Files.createTempDirectory(Paths.get(baseDirName), baseName + counter);
        return path.toFile();
      } catch (IOException ignored) { }
    }

    throw new IllegalStateException(
        "Cannot create temporary directory inside " + baseDirName
            + ": attempts are " + baseName + "[0-" + (TEMP_DIR_ATTEMPTS - 1) + "])");
  }

  /**
   * @see org.apache.commons.io.FileUtils#openOutputStream(File)
   */
  public static FileOutputStream openOutputStream(File file) throws IOException {
    // Missing parent directories are created first, since createFile fails without them; an
    // existing file is truncated by the FileOutputStream.
    if(!file.exists()) {
      final Path path = file.toPath();
      final Path parent = path.getParent();
      if (parent != null && !Files.exists(parent)) {
        Files.createDirectories(parent);
      }
      Files.createFile(path);
    }

    return new FileOutputStream(file);
  }

  /**
   * Check if a file can be read by the current process owner.
   * @param filePath Path of the file to check
   * @exception IllegalArgumentException if the file is not owner read/write only or if the
   *   owner cannot read/write it.
   */
  public static void validateReadWriteOwnerOnlyPermission(String filePath) throws IllegalArgumentException {
    final Path path = Paths.get(filePath);
    try {
      checkCurrentProcessCanOnlyReadAndWrite(path);
      if (!SystemUtils.IS_OS_WINDOWS) {
        checkPosixPermissions(path, true, PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE);
      } else {
        // Besides the owner, only SYSTEM and Administrators may have access to the file.
        checkWindowsOwnerPermissions(path, AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
            AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.WRITE_ATTRIBUTES);
      }
    } catch (IllegalArgumentException e) {
      // A failed permission check becomes a permission error, on Windows as on other systems.
      throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_PERMISSION_ERROR", filePath), e);
    } catch (IOException e) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_IO_ERROR", filePath), e);
    }
  }


  public static void checkCurrentProcessCanOnlyReadAndWrite(Path path) {
    // Also rejects an executable file, since only read and write are expected.
    if (!Files.isReadable(path) || !Files.isWritable(path) || Files.isExecutable(path)) {
      throw new IllegalArgumentException(path.toString() + ": the owner cannot read and write");
    }
  }

  public static void checkPosixPermissions(Path path, final boolean exclusive, final PosixFilePermission... permissions) throws IOException {
    if (permissions.length == 0) {
      throw new IllegalArgumentException("list of permissions to check cannot be empty");
    }
    final Set<PosixFilePermission> filePermission = Files.getFileAttributeView(path, PosixFileAttributeView.class).readAttributes().permissions();
    for (final PosixFilePermission permission : permissions) {
      if (!filePermission.contains(permission)) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_LACKS_PERMISSION", path));
      }
    }
    // With exclusive set, any extra bit beyond the requested ones fails; for OWNER_READ and
    // OWNER_WRITE that means exactly mode 600.
    if (exclusive && filePermission.size() != permissions.length) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_HAS_INSECURE_PERMISSIONS", path));
    }
  }

  static UserPrincipal getThisProcessUser(Path file) throws IOException {
    // The principal is looked up from the user.name property, not from the file's owner attribute.
    return file.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"));
  }

  public static void checkWindowsOwnerPermissions(Path path, AclEntryPermission... permissions) throws IOException {
    final AclFileAttributeView view = Files.getFileAttributeView(path, AclFileAttributeView.class);
    final UserPrincipal owner = getThisProcessUser(path);
    final List<AclEntryPermission> permissionsList = Arrays.asList(permissions);
    boolean userHasPermissions = false;
    for (final AclEntry e : view.getAcl()) {
      // AUDIT entries are treated like ALLOW here, both when granting the user its permissions and
      // when rejecting other principals below.
      if (e.principal().equals(owner) && (e.type().equals(AclEntryType.ALLOW) || e.type().equals(AclEntryType.AUDIT))
          && e.permissions().containsAll(permissionsList)) {
        userHasPermissions = true;
      }

      String name = e.principal().getName();
      // Any ALLOW or AUDIT entry for a principal other than the current user, SYSTEM or
      // Administrators fails the check; DENY entries for others are ignored.
      if (!name.equals("SYSTEM") && !name.equals("Administrators") && (!e.principal().equals(owner)
          && (e.type().equals(AclEntryType.ALLOW) || e.type().equals(AclEntryType.AUDIT)))) {
        throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_HAS_INSECURE_PERMISSIONS", path));
      }
    }
    if (!userHasPermissions) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("FILE_LACKS_PERMISSION", path));
    }
  }

}
