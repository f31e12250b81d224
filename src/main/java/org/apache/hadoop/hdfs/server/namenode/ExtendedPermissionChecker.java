/*
 * Extends the NameNode's per-inode permission check with a fallback to rules loaded by
 * ExtendedPermissions. The standard owner, group and other bits are tried first. Only when they
 * deny the request does checkExtendedPerms consult exact-path rules for the user and for each of
 * the caller's groups, and then recursive rules on every ancestor up to the root.
 */
package org.apache.hadoop.hdfs.server.namenode;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hdfs.server.namenode.snapshot.Snapshot;
import org.apache.hadoop.security.AccessControlException;
import org.apache.hadoop.security.UserGroupInformation;

class ExtendedPermissionChecker extends FSPermissionChecker {
    static final Log LOG = LogFactory.getLog(ExtendedPermissionChecker.class);

    ExtendedPermissionChecker(String fsOwner, String supergroup, UserGroupInformation callerUgi) throws AccessControlException {
        super(fsOwner, supergroup, callerUgi);
    }

    protected void check(INode inode, Snapshot snapshot, FsAction access) throws AccessControlException {
        if (inode == null) {
            return;
        }

        FsPermission mode = inode.getFsPermission(snapshot);

        // Exactly one permission class applies: an owner whose owner bits deny access is not
        // retried against the group or other bits, but still reaches the extended rules below.
        if (this.user.equals(inode.getUserName(snapshot))) {
            if (mode.getUserAction().implies(access)) {
                return;
            }

        } else if (this.groups.contains(inode.getGroupName(snapshot))) {
            if (mode.getGroupAction().implies(access)) {
                return;
            }

        } else {
            if (mode.getOtherAction().implies(access)) {
                return;
            }
        }

        if (checkExtendedPerms(inode, access)) {
            return;
        }

        throw new AccessControlException("Permission denied: user=" + this.user + ", access="
                + access + ", inode=" + toAccessControlString(inode));

    }

    private boolean checkExtendedPerms(INode inode, FsAction access) {
        ExtendedPermissions extPerms = ExtendedPermissions.getInstance();
        // With the feature disabled no extended rule grants anything, so the standard denial
        // stands.
        if (!extPerms.isExtendedPermissionEnabled()) {
            return false;
        }
        // Rules on the inode's own path apply whether or not they are marked recursive; the user
        // rule is checked before any group rule, and the first match grants access.
        String fullName = inode.getFullPathName();
        ExtFsAction ownedPerms;
        ownedPerms = extPerms.getUserPerms(fullName, this.user);
        if (ownedPerms != null && ownedPerms.getAction().implies(access)) {
            return true;
        }

        for (String grp : groups) {
            ownedPerms = extPerms.getGroupPerms(fullName, grp);
            if (ownedPerms != null && ownedPerms.getAction().implies(access)) {
                return true;
            }
        }

        // Ancestors only grant access through recursive rules
        inode = inode.getParent();
        // Walks parent inodes up to the root, recomputing each full path; for example, a recursive
        // r-x rule on /data lets the user read /data/a/b even when /data/a has no rule.
        while (inode != null) {
            fullName = inode.getFullPathName();
            ownedPerms = extPerms.getUserPerms(fullName, this.user);
            if (ownedPerms != null && ownedPerms.isRecursive()
                    && ownedPerms.getAction().implies(access)) {
                return true;
            }

            for (String grp : groups) {
                ownedPerms = extPerms.getGroupPerms(fullName, grp);
                if (ownedPerms != null && ownedPerms.isRecursive()
                        && ownedPerms.getAction().implies(access)) {
                    return true;
                }
            }
            inode = inode.getParent();
        }

        return false;
    }
}
