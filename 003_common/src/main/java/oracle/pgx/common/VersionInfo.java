/*
 * Carries server release, API version, build, commit and server type, which Jackson writes under
 * the snake_case keys given on the fields. getInstance fills every field from constants except the
 * server type, which the caller supplies. The class annotation makes Jackson ignore an incoming
 * pgqlVersion when reading, while getPgqlVersion still lets it be written out. toString prefers
 * the caller-filled displayFields map and falls back to listing every field.
 */
package oracle.pgx.common;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

@JsonIgnoreProperties(value = "pgqlVersion", allowGetters = true)
public class VersionInfo {

  @JsonProperty("release_version")
  private String releaseVersion;
  @JsonProperty("version")
  private String apiVersion;
  @JsonProperty("server_type")
  private String serverType;
  @JsonProperty("built")
  private String build;
  private String commit;
  /**
   * The public constructor sets this to an empty map, but the private constructor leaves it null.
   * toString handles the null case.
   */
  private Map<String, String> displayFields;

  /**
   * This value is kept once for the class rather than per instance. It reaches callers only
   * through getPgqlVersion and toString.
   */
  private static final String PGQL_VERSION = "2.0";

  private VersionInfo() {
  }

  public VersionInfo(final String releaseVersion, final String apiVersion, final String built,
      final String serverType, final String commit) {
    this.releaseVersion = releaseVersion;
    this.apiVersion = apiVersion;
    this.serverType = serverType;
    this.commit = commit;
    this.build = built;
    this.displayFields = new HashMap<>();
  }

  public String getReleaseVersion() {
    return releaseVersion;
  }

  @SuppressWarnings("unused")
  private void setReleaseVersion(final String releaseVersion) {
    this.releaseVersion = releaseVersion;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  @SuppressWarnings("unused")
  private void setApiVersion(final String apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getServerType() {
    return serverType;
  }

  @SuppressWarnings("unused")
  private void setServerType(String serverType) {
    this.serverType = serverType;
  }

  public String getBuild() {
    return build;
  }

  @SuppressWarnings("unused")
  private void setBuild(final String build) {
    this.build = build;
  }

  public String getCommit() {
    return commit;
  }

  @SuppressWarnings("unused")
  private void setCommit(final String commit) {
    this.commit = commit;
  }

  public String getPgqlVersion() {
    return PGQL_VERSION;
  }

  public Map<String, String> getDisplayFields() {
    return displayFields;
  }

  @Override
  public String toString() {
    // Any entry here replaces the full field listing. For example, a map holding a=1 gives
    // "VersionInfo[a=1]". With several entries, the order follows HashMap iteration.
    if (displayFields != null && !displayFields.isEmpty()) {
      return getClass().getSimpleName()
          + displayFields.entrySet().stream().map(entry -> entry.getKey() + "=" + entry.getValue())
              .collect(Collectors.joining(",", "[", "]"));
    }
    return getClass().getSimpleName() + "[releaseVersion=" + releaseVersion + ",apiVersion="
        + apiVersion + ",pgqlVersion=" + PGQL_VERSION + ",serverType=" + serverType + ",build="
        + build + ",commit=" + commit + "]";
  }

  /**
   * Only the server type varies between calls. Every call returns a new object with the same
   * constant release, API version, build and commit.
   */
  public static VersionInfo getInstance(String serverFlavor) {
    return new VersionInfo("25.1.1", "3.26.0",
        "2024-12-26T04:59:55.068188-08:00", serverFlavor,
        "bbfb60391ca973acd5c5def205b02ce9a663cd37");
  }
}
