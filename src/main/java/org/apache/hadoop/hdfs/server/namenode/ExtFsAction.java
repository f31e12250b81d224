/*
 * Pairs a Hadoop FsAction with a recursive flag. It parses both from a three-letter symbol with an
 * optional leading or trailing R, and merges two values by union so that repeated rules for the
 * same key accumulate rights.
 */
package org.apache.hadoop.hdfs.server.namenode;

import org.apache.hadoop.fs.permission.FsAction;

public class ExtFsAction
{
    private FsAction fsAction;
    private boolean recursive;

    public ExtFsAction(FsAction fsAction, boolean recursive)
    {
        this.fsAction = fsAction;
        this.recursive = recursive;
    }

    /**
     * Unions the rights in place and makes the flag sticky: once any merged value is recursive,
     * this one stays recursive, and a non-recursive argument never clears it.
     */
    public void or(ExtFsAction extAction)
    {
        this.fsAction = this.fsAction.or(extAction.fsAction);
        if (extAction.recursive) {
            this.recursive = true;
        }
    }

    public FsAction getAction()
    {
        return this.fsAction;
    }

    public boolean isRecursive()
    {
        return this.recursive;
    }

    public static ExtFsAction fromString(String unixSymbolicPermission)
    {
        if (unixSymbolicPermission == null) {
            return null;
        }

        // A leading or trailing 'R' marks the permission as recursive
        boolean recursive = false;
        // Only a four-character string can carry the marker; "Rr-x" and "r-xR" both become r-x
        // with recursive set, while a four-character string without R reaches the length check and
        // is rejected.
        if (unixSymbolicPermission.length() == 4) {
            if (unixSymbolicPermission.charAt(0) == 'R') {
                unixSymbolicPermission = unixSymbolicPermission.substring(1);
                recursive = true;
            } else if (unixSymbolicPermission.charAt(3) == 'R') {
                unixSymbolicPermission = unixSymbolicPermission.substring(0, 3);
                recursive = true;
            }
        }

        if (unixSymbolicPermission.length() != 3) {
            return null;
        }

        // getFsAction returns null when the text matches no action symbol, for example "Rwx" left
        // over from "RRwx".
        FsAction fsAction = FsAction.getFsAction(unixSymbolicPermission);
        if (fsAction == null) {
            return null;
        }
        return new ExtFsAction(fsAction, recursive);
    }
}
