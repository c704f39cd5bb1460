/*
 * Checks that a version record serializes to JSON under snake-case wire names and reads back to
 * the same text form, and that filling its display map replaces the standard toString form.
 */
package oracle.pgx.common;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;

class VersionInfoTest {

  @Test
  void writesAndReadsJsonUnderWireNames() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    VersionInfo info = VersionInfo.getInstance("sm");
    String json = mapper.writeValueAsString(info);
    JsonNode node = mapper.readTree(json);
    assertEquals("25.1.1", node.get("release_version").asText());
    assertEquals("3.26.0", node.get("version").asText());
    assertEquals("sm", node.get("server_type").asText());
    assertEquals(info.getBuild(), node.get("built").asText());
    assertEquals(info.getCommit(), node.get("commit").asText());
    assertEquals("2.0", node.get("pgqlVersion").asText());

    // The PGQL version in the JSON is rewritten to 9.9 before reading, yet the read object still
    // reports 2.0, so that field is not taken from the input.
    VersionInfo read = mapper.readValue(json.replace("\"2.0\"", "\"9.9\""), VersionInfo.class);
    assertEquals(info.toString(), read.toString());
    assertEquals("2.0", read.getPgqlVersion());
  }

  @Test
  void displayFieldsReplaceTheStandardForm() {
    VersionInfo info = VersionInfo.getInstance("dist");
    assertTrue(info.toString().contains("serverType=dist,"));
    info.getDisplayFields().put("a", "1");
    assertEquals("VersionInfo[a=1]", info.toString());
  }
}
