/*
 * Holds extended access rules in memory as a map from (path, principal, user-or-group) keys to
 * merged ExtFsAction values. setConf reads the enable switch and the rules file path from the
 * Configuration. load clears the map and re-parses the file line by line through loadLine, which
 * feeds addPermission and the per-principal merge methods. addExtendedRule adds single rules the
 * same way, and the lookup methods return the stored value for a normalized key. One process-wide
 * instance is shared through getInstance; loading, rule addition and lookups synchronize on it.
 */
package org.apache.hadoop.hdfs.server.namenode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configurable;
import org.apache.hadoop.conf.Configuration;

public class ExtendedPermissions implements Configurable {
    /**
     * Configuration key naming the rules file; setConf reads the same key as a literal string.
     */
    public static final String EXTENDED_PERMISSIONS_FILE = "dfs.permissions.extended.permissions.file";
    private static final Log LOG = LogFactory.getLog(ExtendedPermissions.class);
    private Configuration conf;

    private boolean isExtendedPermissionEnabled;
    private File permissionsFile;
    /**
     * Keyed by PermsKey, so one path can hold separate entries for a user and a group with the
     * same name.
     */
    private final Map<PermsKey, ExtFsAction> permissions = new ConcurrentHashMap<PermsKey, ExtFsAction>();

    private static ExtendedPermissions instance;

    /**
     * Replaces any existing instance, so checkers that call getInstance afterwards see only the
     * rules loaded from this configuration.
     */
    public static synchronized void initWith(Configuration conf) {
        instance = new ExtendedPermissions();
        instance.setConf(conf);
    }

    /**
     * On first use builds the instance from a fresh Configuration, whose loaded resources then
     * decide whether the feature is enabled.
     */
    public synchronized static ExtendedPermissions getInstance() {
        if (instance == null) {
            initWith(new Configuration());
        }
        return instance;
    }

    public static class PermsKey {
        private String filePath;
        private String principal;
        private boolean isGroup = false;

        public PermsKey(String filePath, String principal, boolean isGroup) {
            this.filePath = filePath;
            this.principal = principal;
            this.isGroup = isGroup;

            // An empty path or principal is rejected with an exception, which is why the lookup
            // methods test for empty input before building a key.
            if (filePath == null || filePath.isEmpty() || principal == null || principal.isEmpty()) {
                throw new IllegalArgumentException("Empty filePaht or principal is not allowed");
            }

            // Drops one trailing slash so "/data/" and "/data" match the same rule, while "/" is
            // kept as the root path.
            if (!filePath.equals("/") && filePath.endsWith("/")) {
                this.filePath = filePath.substring(0, filePath.length() - 1);
            }

        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PermsKey)) {
                return false;
            }

            PermsKey other = (PermsKey) obj;
            return this.filePath.equals(other.filePath) && this.principal.equals(other.principal) && this.isGroup == other.isGroup;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, with ":@" versus ":" separating
            // group keys from user keys, so equal keys always hash alike.
            String str = this.filePath + (isGroup ? ":@" : ":") + this.principal;
            return str.hashCode();
        }
    }

    /**
     * Parses one rule in the file format and merges it into the current rules; a malformed rule is
     * logged and ignored.
     */
    public synchronized void addExtendedRule(String rule) {
        loadLine(rule);
    }

    /**
     * Returns the stored merged value itself, or null for empty input or when the user has no rule
     * on exactly this path; parent paths are not searched here.
     */
    public synchronized ExtFsAction getUserPerms(String path, String user) {
        if (path == null || path.isEmpty() || user == null || user.isEmpty()) {
            return null;
        }

        PermsKey pk = new PermsKey(path, user, false);
        if (this.permissions.containsKey(pk)) {
            return this.permissions.get(pk);
        }

        return null;
    }

    public synchronized ExtFsAction getGroupPerms(String path, String group) {
        if (path == null || path.isEmpty() || group == null || group.isEmpty()) {
            return null;
        }

        PermsKey pk = new PermsKey(path, group, true);
        if (this.permissions.containsKey(pk)) {
            return this.permissions.get(pk);
        }

        return null;
    }

    private void addUserPerms(String path, String user, ExtFsAction action) {
        PermsKey pk = new PermsKey(path, user, false);
        // Each key keeps its own copy so merging never affects other principals
        ExtFsAction newAction = new ExtFsAction(action.getAction(), action.isRecursive());

        // An existing entry is merged in place, so a second rule for the same user and path adds
        // its rights; for example, r-- followed by -w- leaves rw-.
        if (this.permissions.containsKey(pk)) {
            newAction = this.permissions.get(pk);
            newAction.or(action);
        }
        this.permissions.put(pk, newAction);
    }

    private void addGroupPerms(String path, String group, ExtFsAction action) {
        PermsKey pk = new PermsKey(path, group, true);
        // Each key keeps its own copy so merging never affects other principals
        ExtFsAction newAction = new ExtFsAction(action.getAction(), action.isRecursive());

        if (this.permissions.containsKey(pk)) {
            newAction = this.permissions.get(pk);
            newAction.or(action);
        }
        this.permissions.put(pk, newAction);
    }

    public Configuration getConf() {
        return this.conf;
    }

    public boolean isExtendedPermissionEnabled() {
        return this.isExtendedPermissionEnabled;
    }

    public void setConf(Configuration conf) {
        this.conf = conf;
        // Defaults to false, in which case no file is read and the map stays empty.
        this.isExtendedPermissionEnabled = conf.getBoolean("dfs.permissions.extended", false);
        LOG.info("isExtendedPermissionEnabled=" + this.isExtendedPermissionEnabled);
        if (!this.isExtendedPermissionEnabled) {
            return;
        }

        String fileName = conf.get("dfs.permissions.extended.permissions.file");
        // Enabled without a file name, the map stays empty until rules arrive through
        // addExtendedRule.
        if (fileName == null || fileName.isEmpty()) {
            return;
        }

        this.permissionsFile = new File(fileName);
        // A path that exists but is a directory or unreadable fails at once. A missing path passes
        // this check, then fails in load when FileReader cannot open it, and surfaces as the
        // RuntimeException below.
        if ((this.permissionsFile.exists()) && (
                (!this.permissionsFile.isFile()) || (!this.permissionsFile.canRead()))) {
            throw new RuntimeException("Invalid permissions file or not accessible");
        }

        try {
            load();
        } catch (IOException e) {
            throw new RuntimeException("Failed to load permissions file " + this.permissionsFile.getAbsolutePath());
        }
    }

    public synchronized void load()
            throws IOException {
        long startTime = System.nanoTime();
        // The map is cleared before reading, so a reload replaces earlier rules instead of merging
        // with them, including rules added through addExtendedRule.
        this.permissions.clear();
        loadPermissionsFile();
        long endTime = System.nanoTime();
        LOG.info("loadPermissionsFile:spent-time:" + (endTime - startTime));
    }

    private void loadPermissionsFile()
            throws IOException {
        LOG.info("Loading extended permissions file");
        BufferedReader br = new BufferedReader(new FileReader(this.permissionsFile));

        String line;
        while ((line = br.readLine()) != null) {
            loadLine(line);
        }

        br.close();
    }

    private void loadLine(String line) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }

        String message = "Bad line was found. Good format: file:Rrwx:ownerUser1,ownerUser2 ownerGroup1,ownerGroup2";

        // Splits into at most three fields; for example, "/data:Rr-x:u1,u2 g1" gives path "/data",
        // rights "Rr-x" and principals "u1,u2 g1". The path cannot contain a colon, but the
        // principal field may.
        String[] parts = line.split(":", 3);
        if (parts.length != 3) {
            LOG.warn(message);
            return;
        }

        String fileName = parts[0].trim();
        if (fileName.isEmpty()) {
            LOG.warn(message);
            return;
        }

        String perms = parts[1].trim();
        if (perms.isEmpty()) {
            LOG.warn(message);
            return;
        }

        String userObjects = parts[2];
        // The first space separates users from groups, and with no space every name is a user. The
        // field is not trimmed first, so ": g1" yields an empty user list and g1 as a group.
        parts = userObjects.split(" ", 2);

        String[] users = null;
        String[] groups = null;

        if (parts.length >= 1) {
            users = parts[0].split(",");
        }
        if (parts.length == 2) {
            groups = parts[1].split(",");
        }

        if ((users == null) && (groups == null)) {
            LOG.warn(message);
            return;
        }

        ExtFsAction permAction = ExtFsAction.fromString(perms);
        if (permAction == null) {
            LOG.warn(message);
            return;
        }

        int usersNum = users == null ? 0 : users.length;
        // Blank names from doubled or trailing commas are dropped after trimming; if no name
        // remains, the rule adds no entry.
        List<String> resultUsers = new ArrayList<String>(usersNum);
        if (users != null) {
            for (String user : users) {
                user = user.trim();
                if (!user.isEmpty()) {
                    resultUsers.add(user);
                }
            }
        }

        int groupsNum = groups == null ? 0 : groups.length;
        List<String> resultGroups = new ArrayList<String>(groupsNum);
        if (groups != null) {
            for (String group : groups) {
                group = group.trim();
                if (!group.isEmpty()) {
                    resultGroups.add(group);
                }
            }
        }

        addPermission(fileName, resultUsers, resultGroups, permAction);
    }

    private void addPermission(String file, List<String> users, List<String> groups, ExtFsAction perms) {
        for (String user : users) {
            addUserPerms(file, user, perms);
        }

        for (String group : groups) {
            addGroupPerms(file, group, perms);
        }
    }
}
