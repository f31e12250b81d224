/*
 * Runnable whose run writes a single INFO audit event recording the NameNode process stop
 * operation as invoked; it performs no other work.
 */
package org.apache.hadoop.hdfs.server.namenode;

import org.apache.hadoop.hdfs.server.common.HadoopAuditLogger;

class NNShudownHook implements Runnable {
    @Override
    public void run() {
        HadoopAuditLogger.logAuditEvent(HadoopAuditLogger.LogLevel.INFO,
                HadoopAuditLogger.AuditConstants.NN_PROCESS,
                HadoopAuditLogger.AuditConstants.OP_STOP,
                null,
                HadoopAuditLogger.AuditConstants.INVOKED);
    }
}
