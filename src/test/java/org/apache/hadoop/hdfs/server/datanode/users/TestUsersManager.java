/*
 * Checks that UsersManager reads a tree of queues and users from keys under
 * dfs.datanode.usersmanager.<root>. It turns them into IO settings: a weight for each queue or
 * user, and guaranteed and limit byte rates. The manager comes from the static getInstance and is
 * reset once all tests in the class have run.
 */
package org.apache.hadoop.hdfs.server.datanode.users;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.HdfsConfiguration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link UsersManager}.
 */
public class TestUsersManager {
  private final static Log LOG = LogFactory.getLog(TestUsersManager.class);
  private static final String USERS_MANAGER_PREFIX =
      "dfs.datanode.usersmanager.";

  @Test
  public void testParseUserIoSettingsFromConf() {
    final String root = "root";

    final Configuration conf01 = new HdfsConfiguration();
    // Queue and user lists are comma-separated with a space after each comma, so the parser has to
    // trim the names.
    conf01.set(USERS_MANAGER_PREFIX + root + ".queues", "queue1, queue2");

    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.weight", "10");
    // 10.5M is 10.5 * 1048576 = 11010048 bytes, the guaranteed value asserted below.
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.min", "10.5M");
    // 40.0M is 40 * 1048576 = 41943040 bytes, the limit asserted below.
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.max", "40.0M");
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.users", "user11, user12");
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.user11.weight", "2");
    // user12 splits its weight by read and write flags; only queue1, user11 and queue2 are
    // asserted below.
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.user12.flags", "read, write");
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.user12.read.weight", "3");
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue1.user12.write.weight", "2");

    conf01.set(USERS_MANAGER_PREFIX + root + ".queue2.weight", "2");
    conf01.set(USERS_MANAGER_PREFIX + root + ".queue2.users", "user21, user22");

    final UsersManager usersManager01 = UsersManager.getInstance(conf01);
    usersManager01.parseUserIOSettingsFromConf(root, conf01);

    // Queues are looked up through getUser by queue name, the same way as users.
    Assert.assertEquals(10,
        usersManager01.getUser("queue1").getUsersIOSettings().getIOWeightForUser());
    Assert.assertEquals(11010048,
        usersManager01.getUser("queue1").getUsersIOSettings().getGuaranteed());
    Assert.assertEquals(41943040,
        usersManager01.getUser("queue1").getUsersIOSettings().getLimit());
    Assert.assertEquals(2,
        usersManager01.getUser("user11").getUsersIOSettings().getIOWeightForUser());
    Assert.assertEquals(2,
        usersManager01.getUser("queue2").getUsersIOSettings().getIOWeightForUser());
  }

  @AfterClass
  public static void clear() {
    UsersManager.getInstance(new Configuration());
    UsersManager.reset();
  }
}
