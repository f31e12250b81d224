/*
 * Tests NodeLabelAclParser. parse(conf) reads the ACL file named by dfs.nodelabel.acl.file.
 * paseProperties takes Properties whose keys are comma-separated label names and whose values have
 * the form "USER:users;GROUP:groups". The tests check format errors (a missing section, a space
 * instead of a semicolon, GROUP before USER), the expansion of one key into several labels, and
 * how checkUserAcl and checkGroupAcl treat empty, blank, wildcard and listed values.
 */
package org.apache.hadoop.hdfs.nodelabel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

public class TestNodeLabelParser {

  @Test
  public void testAclParser() throws IOException {
    Configuration conf = new Configuration();
    // The resolved label2acl file is expected to define label1 through label4 with the users and
    // groups asserted below.
    conf.set("dfs.nodelabel.acl.file", "label2acl");
    Map<String, LabelAcl> parse = NodeLabelAclParser.parse(conf);

    LabelAcl l1Acl = parse.get("label1");
    assertTrue(l1Acl.checkGroupAcl(Arrays.asList("hadoop")) && l1Acl.checkUserAcl("hdfs"));

    LabelAcl l2Acl = parse.get("label2");
    assertTrue(l2Acl.checkGroupAcl(Arrays.asList("hadoop")) && l2Acl.checkUserAcl("mapred"));

    LabelAcl l3Acl = parse.get("label3");
    assertTrue(l3Acl.checkGroupAcl(Arrays.asList("nonsql"))
            && l3Acl.checkUserAcl("hive") && l3Acl.checkUserAcl("hbase"));

    LabelAcl l4Acl = parse.get("label4");
    assertTrue(l4Acl.checkGroupAcl(Arrays.asList("nonsql"))
            && l4Acl.checkUserAcl("hive") && l4Acl.checkUserAcl("hbase"));
  }

  @Test
  public void testAclParserWithMissingGroupSection() throws IOException {
    Properties prop = new Properties();
    // A value with only a USER section must fail with a "section is missing" message. The next
    // test checks the same for a GROUP-only value.
    prop.put("l1", "USER:user1");
    try {
      NodeLabelAclParser.paseProperties(prop);
      fail("Should throw exception");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("section is missing"));
    }
  }

  @Test
  public void testAclParserWithMissingUserSection() throws IOException {
    Properties prop = new Properties();
    prop.put("l1", "GROUP:hadoop");
    try {
      NodeLabelAclParser.paseProperties(prop);
      fail("Should throw exception");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("section is missing"));
    }
  }

  @Test
  public void testAclParserWithSemicolon() throws IOException {
    Properties prop = new Properties();
    // Separating the sections with a space instead of a semicolon is reported as a wrong ACL for
    // the label.
    prop.put("l1", "USER:hdfs GROUP:hadoop");
    try {
      NodeLabelAclParser.paseProperties(prop);
      fail("Should throw exception");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("Configured ACL for label l1 is wrong"));
    }
  }

  @Test
  public void testAclParserWithWrongOrderOfGroupAndUser() throws IOException {
    Properties prop = new Properties();
    // USER must come first, so a value starting with GROUP is rejected.
    prop.put("l1", " GROUP:hadoop;USER:hdfs");
    try {
      NodeLabelAclParser.paseProperties(prop);
      fail("Should throw exception");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("Wrong ACL configured for node label l1"));
    }
  }

  @Test
  public void testAclParserWithTwoCommaSepratedLabels() throws IOException {
    Properties prop = new Properties();
    // A comma-separated key yields one entry per label, each carrying the same user and group
    // lists.
    prop.put("l4,l5", "USER:mapred;GROUP:hadoop");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l4Acl = acls.get("l4");
    assertTrue(l4Acl.checkUserAcl("mapred") && l4Acl.checkGroupAcl(Arrays.asList("hadoop")));

    LabelAcl l5Acl = acls.get("l5");
    assertTrue(l5Acl.checkUserAcl("mapred") && l5Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithTwoCommaSepratedLabelsAndUser() throws IOException {
    Properties prop = new Properties();
    // A comma-separated user list admits each listed user.
    prop.put("l6,l7", "USER:hive,hbase;GROUP:nonsql");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l6Acl = acls.get("l6");
    assertTrue(l6Acl.checkUserAcl("hive") && l6Acl.checkUserAcl("hbase")
            && l6Acl.checkGroupAcl(Arrays.asList("nonsql")));

    LabelAcl l7Acl = acls.get("l7");
    assertTrue(l7Acl.checkUserAcl("hive") && l7Acl.checkUserAcl("hbase")
            && l7Acl.checkGroupAcl(Arrays.asList("nonsql")));
  }

  @Test
  public void testAclParserWithNoAcl() throws IOException {
    Properties prop = new Properties();
    // Empty lists grant nothing. This assertion only requires that at least one of the two checks
    // denies.
    prop.put("l1", "USER:;GROUP:");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertFalse(l1Acl.checkUserAcl("hdfs") && l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithSingleUser() throws IOException {
    Properties prop = new Properties();
    prop.put("l1", "USER:hdfs;GROUP:hadoop");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(l1Acl.checkUserAcl("hdfs") && l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithAllUsersAndAllGroups() throws IOException {
    Properties prop = new Properties();
    // "*" admits any user and any group.
    prop.put("l1", "USER:*;GROUP:*");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(l1Acl.checkUserAcl("hive") && l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithUserEmpty() throws IOException {
    Properties prop = new Properties();
    // An empty user list denies every user while the group list still grants access.
    prop.put("l1", "USER:;GROUP:hadoop");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(!l1Acl.checkUserAcl("hive") && l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithEmptygroup() throws IOException {
    Properties prop = new Properties();
    prop.put("l1", "USER:hdfs;GROUP:");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(l1Acl.checkUserAcl("hdfs") && !l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithUserspaceAndgroupspace() throws IOException {
    Properties prop = new Properties();
    // A section holding only a space behaves like an empty one for both users and groups.
    prop.put("l1", "USER: ;GROUP: ");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(!l1Acl.checkUserAcl("hdfs") && !l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithUserspaceAndgroup() throws IOException {
    Properties prop = new Properties();
    prop.put("l1", "USER: ;GROUP:hadoop");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(!l1Acl.checkUserAcl("hive") && l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }

  @Test
  public void testAclParserWithUserAndgroupspace() throws IOException {
    Properties prop = new Properties();
    // "hive" is denied because only "hdfs" is listed, and the blank group section denies "hadoop".
    prop.put("l1", "USER:hdfs;GROUP: ");
    Map<String, LabelAcl> acls = NodeLabelAclParser.paseProperties(prop);

    LabelAcl l1Acl = acls.get("l1");
    assertTrue(!l1Acl.checkUserAcl("hive") && !l1Acl.checkGroupAcl(Arrays.asList("hadoop")));
  }
}
