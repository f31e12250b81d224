/*
 * Keeps one process-wide registry of a user and queue tree, rooted at a root node with a default
 * queue beneath it, and fills it from Configuration keys under dfs.datanode.usersmanager. Parsing
 * starts at a named node and reads its users and queues lists. It builds each child with settings
 * from keys under the child's full name and recurses into every queue. Nodes are registered in a
 * map keyed by short name. refreshUserIOSettings reloads the defaults and rebuilds that map from
 * the root.
 */
package org.apache.hadoop.hdfs.server.datanode.users;

import com.google.common.annotations.VisibleForTesting;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hdfs.server.datanode.ConfigurationParser;

/**
 * UsersManager of DataNode.
 */
public class UsersManager {
  private static final Log LOG = LogFactory.getLog(UsersManager.class);

  public static final String ROOT = "root";
  public static final String DEFAULT = "default";
  private static final String PREFIX = "dfs.datanode.usersmanager.";
  private static final String DOT = ".";
  private static final String USERS = "users";
  private static final String QUEUES = "queues";
  /**
   * Set only after INSTANCE is assigned, so callers that see true skip the lock and read the built
   * instance.
   */
  private static AtomicBoolean isInitialized = new AtomicBoolean(false);

  private User root;
  private User defaultQueue;

  private Map<String, User> usersMap;

  private static UsersManager INSTANCE = null;
  private static final long megabytes = 1024L * 1024L;
  private static final long kilobytes = 1024L;

  /**
   * Only the first call builds the instance from conf; later calls return it and ignore their
   * argument.
   */
  public static UsersManager getInstance(Configuration conf) {
    if (!isInitialized.get()) {
      synchronized(UsersManager.class) {
        if(INSTANCE == null) {
          INSTANCE = new UsersManager(conf);
          isInitialized.set(true);
        }
      }
    }
    return INSTANCE;
  }

  private UsersManager(Configuration conf) {
    // Defaults are loaded first, and usersMap must exist before createUser, which registers into
    // it. Root and default both take the shared default settings.
    loadDefaultUserIOSettings(conf);

    usersMap = new ConcurrentHashMap<>();
    root = createUser(ROOT, null);
    defaultQueue = createUser(DEFAULT, root);
  }

  @VisibleForTesting
  public static void reset() {
    synchronized(UsersManager.class) {
      isInitialized.set(false);
      INSTANCE = null;
    }
  }

  private void loadDefaultUserIOSettings(Configuration conf) {

    int ioWeight = conf
        .getInt("dfs.datanode.user-io-settings.default-io-weight",
            10);

    long guaranteedBandwidth = ConfigurationParser.convertToBytes(
        conf.get("dfs.datanode.user-io-settings.default-min-bandwidth",
            "0"));

    long limitedBandwidth = ConfigurationParser.convertToBytes(
        conf.get("dfs.datanode.user-io-settings.default-max-bandwidth",
            "10G"));

    User.UserIOSettings.setDefaultIoSettings(ioWeight, guaranteedBandwidth,
        limitedBandwidth);
  }

  /**
   * Create user or queue, default UserIOSettings.
   */
  public synchronized User createUser(String name, User parent) {
    return createUser(name, parent, User.UserIOSettings.DEFAULT_IO_SETTINGS);
  }

  /**
   * Create user or queue with the given UserIOSettings.
   */
  public synchronized User createUser(String name, User parent, User.UserIOSettings ioSettings) {
    User user = new User(name, parent, ioSettings);
    // A refused registration is only logged: the new node is still returned and is already in its
    // parent's child set.
    if (registerUser(user)) {
      LOG.info("Created user: " + user.getFullName());
    }
    return user;
  }

  public synchronized void refreshUserIOSettings(Configuration conf) {
    conf.reloadConfiguration();
    loadDefaultUserIOSettings(conf);
    // The new map holds only root and default before reparsing. Nodes from an earlier parse drop
    // out of the map, but root's and default's child sets are not cleared here.
    usersMap = new ConcurrentHashMap<>();

    registerUser(root);
    registerUser(defaultQueue);

    parseUserIOSettingsFromConf(ROOT, conf);
    LOG.info("Refreshed users io settings for UsersManager.");
  }

  private synchronized boolean registerUser(User user) {
    if (user != null) {
      // The key is the short name, so alice under root.q1 and alice under root.q2 collide, and the
      // second is refused.
      if (!usersMap.containsKey(user.getName())) {
        usersMap.put(user.getName(), user);
        return true;
      } else {
        LOG.error(
            "User or Queue name: " + user.getName() + " has existed, please " +
                "specify another name.");
        return false;
      }
    } else {
      throw new RuntimeException(
          "Null user when register user to UsersManager.");
    }
  }

  public User getRoot() {
    return root;
  }

  public synchronized User getUser(String userName) {
    return usersMap.get(userName);
  }

  public User getDefaultQueue() {
    return defaultQueue;
  }


  public synchronized List<User> getAllUsers() {
    return new LinkedList<>(usersMap.values());
  }

  public synchronized void parseUserIOSettingsFromConf(String root, Configuration conf) {

    // The lookup is by short name; nested queues are then walked by their User objects.
    User rootUser = getUser(root);
    if (rootUser == null) {
      throw new RuntimeException("Inner error: cannot find user " + root);
    }
    parseUserIOSettingsOfUser(rootUser, conf);
  }

  private synchronized void parseUserIOSettingsOfUser(User rootUser, Configuration conf) {
    String fullName = rootUser.getFullName();

    // Parse users.
    String[] users = getUsers(fullName, conf);
    // A missing users key gives null and adds nothing. For root, the list comes from
    // dfs.datanode.usersmanager.root.users, and alice's settings from keys under
    // dfs.datanode.usersmanager.root.alice.
    if (users != null) {
      for (String aUser : users) {
        User.UserIOSettings ioSettings =
            getIOSettingsOfUser(fullName + DOT + aUser, conf);
        createUser(aUser, rootUser, ioSettings);
        LOG.info("Add user " + aUser + " with io settings: " + ioSettings);
      }
    }

    // Parse queues.
    String[] queues = getQueues(fullName, conf);
    if (queues != null) {
      // Each queue is built from keys under its own full name and then parsed in turn, so the
      // tree's depth follows the configured queues lists. A queue with no children configured
      // stays marked as a user.
      for (String aQueue : queues) {
        User.UserIOSettings ioSettings =
            getIOSettingsOfQueue(fullName + DOT + aQueue, conf);
        User queueUser = createUser(aQueue, rootUser, ioSettings);

        LOG.info("Add user " + aQueue + " with io settings: " + ioSettings);

        parseUserIOSettingsOfUser(queueUser, conf);
      }
    }
  }

  private User.UserIOSettings getIOSettingsOfUser(String user, Configuration conf) {

    User.UserIOSettings ioSettings = getIOSettingsOfQueue(user, conf);
    // Users, unlike queues, also get per-operation weights. Each listed flag, trimmed, takes its
    // weight from the user's prefix, the flag and .weight, defaulting to 1, e.g.
    // dfs.datanode.usersmanager.root.alice.read.weight.
    String[] flags = conf.getStrings(getPrefix(user) + "flags", new String[]{""});

    if (flags != null && flags.length >= 1) {
      for(String flag : flags) {
        flag = flag.trim();
        int flagWeight = conf.getInt(new StringBuilder()
            .append(getPrefix(user)).append(flag).append(DOT).append("weight").toString(), 1);
        ioSettings.addOpWeight(flag, flagWeight);
      }
    }

    return ioSettings;
  }

  private User.UserIOSettings getIOSettingsOfQueue(String queue, Configuration conf) {
    User.UserIOSettings ioSettings = new User.UserIOSettings();

    // Each field falls back to the current DEFAULT_IO_SETTINGS value when its key is unset; a max
    // or min set to an empty value counts as unset.
    int weight = conf.getInt(getPrefix(queue) + "weight", User.UserIOSettings.DEFAULT_IO_SETTINGS.getIOWeight());
    ioSettings.setIOWeight(weight);

    String maxString = conf.get(getPrefix(queue) + "max", "");
    long limited = User.UserIOSettings.DEFAULT_IO_SETTINGS.getLimit();
    if (!maxString.equals("")) {
      limited = ConfigurationParser.convertToBytes(maxString);
    }
    ioSettings.setLimit(limited);

    String minString = conf.get(getPrefix(queue) + "min", "");
    long guaranteed = User.UserIOSettings.DEFAULT_IO_SETTINGS.getGuaranteed();
    if (!minString.equals("")) {
      guaranteed = ConfigurationParser.convertToBytes(minString);
    }
    ioSettings.setGuaranteed(guaranteed);

    return ioSettings;
  }

  private String[] getUsers(String queue, Configuration conf) {
    // Configuration.getStrings splits the comma-separated value and gives null when the key is
    // absent.
    String[] users = conf.getStrings(getPrefix(queue) + USERS);
    if (users == null) { return null; }

    return trimStrings(users);
  }

  private String[] getQueues(String queue, Configuration conf) {
    String[] queues = conf.getStrings(getPrefix(queue) + QUEUES);
    if (queues == null) { return null; }

    return trimStrings(queues);
  }

  /**
   * Returns null for null input; otherwise a same-length array with each entry trimmed.
   */
  private String[] trimStrings(String[] strings) {
    String[] trimmedStrings = null;
    if (strings != null) {
      trimmedStrings = new String[strings.length];
      int i = 0;
      for (String s : strings) {
        trimmedStrings[i ++] = s.trim();
      }
    }
    return trimmedStrings;
  }

  private String getPrefix(String user) {
    // Example: root.q1 becomes dfs.datanode.usersmanager.root.q1., to which weight, max, min,
    // users or queues is appended.
    String queueName = PREFIX + user + DOT;
    return queueName;
  }
}
