/*
 * Builds tab-separated key=value audit lines and writes them to a logger named after this class
 * with ".audit" appended. logAuditEvent formats process, operation, optional user and result,
 * while logAuditMessage(String, boolean) formats the caller, IP, operation and result of the
 * current RPC call. Both pass the finished text to logAuditMessage(LogLevel, String), which hands
 * it to the chosen LogLevel constant. The start and shutdown helpers call logAuditEvent with fixed
 * operation and status constants, and the shutdown helper registers a hook that logs when the JVM
 * exits.
 */
package org.apache.hadoop.hdfs.server.common;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.ShutdownHookManager;

/**
 * Class for log auditing
 */
public class HadoopAuditLogger {
  private static final Log AUDIT_LOG = LogFactory.getLog(HadoopAuditLogger.class.getName() + ".audit");

  /**
   * Each constant checks that its own level is enabled before writing, so a disabled level costs
   * only that check.
   */
  public enum LogLevel {
    WARN {
      @Override
      public void printLog(Object logMsg) {
        if(AUDIT_LOG.isWarnEnabled()) {
          AUDIT_LOG.warn(logMsg);
        }
      }
    },
    ERROR {
      @Override
      public void printLog(Object logMsg) {
        if(AUDIT_LOG.isErrorEnabled()) {
          AUDIT_LOG.error(logMsg);
        }
      }
    },
    FATAL {
      @Override
      public void printLog(Object logMsg) {
        if(AUDIT_LOG.isFatalEnabled()) {
          AUDIT_LOG.fatal(logMsg);
        }
      }
    },
    DEBUG {
      @Override
      public void printLog(Object logMsg) {
        if(AUDIT_LOG.isDebugEnabled()) {
          AUDIT_LOG.debug(logMsg);
        }
      }
    },
    TRACE {
      @Override
      public void printLog(Object logMsg) {
        if(AUDIT_LOG.isTraceEnabled()) {
          AUDIT_LOG.trace(logMsg);
        }
      }
    },
    INFO {
      @Override
      public void printLog(Object logMsg) {
        if(AUDIT_LOG.isInfoEnabled()) {
          AUDIT_LOG.info(logMsg);
        }
      }
    };

    public abstract void printLog(Object logMsg);
  }

  /**
   * Constants to use in auditting
   */
  public static class AuditConstants {
    /**
     * Values placed in the result field of an audit line.
     */
    public static final String SUCCESS = "success";
    public static final String FAILURE = "failure";
    public static final String INIT = "init";
    public static final String INVOKED = "invoked";

    /**
     * With these separators, logAuditProcessStartInit("Namenode") produces
     * "process=Namenode\toperation=start\tresult=init\t", and every pair, including the last, ends
     * with a tab.
     */
    public static final String KEY_VAL_SEPARATOR = "=";
    public static final char PAIR_SEPARATOR = '\t';

    /**
     * Names written into the process field.
     */
    public static final String NN_PROCESS = "Namenode";
    public static final String DN_PROCESS = "Datanode";
    public static final String JN_PROCESS = "JournalNode";
    public static final String SN_PROCESS = "SecondaryNamenode";
    public static final String ZKFC_PROCESS = "Zkfc";

    public static final String OP_START = "start";
    public static final String OP_STOP = "shutdown";

    public static final String UNAUTHORIZED_USER = "Unauthorized user";
  }

  /**
   * Logs the event using the <code>Log</code> implementation configured when
   * java process started
   *
   * @param logLevel      log level
   * @param process       Process name
   * @param operation     Operation name
   * @param opStatus      Success or failure
   */
  public static void logAuditEvent(LogLevel logLevel,
                                   String process,
                                   String operation,
                                   String userName,
                                   String opStatus) {
    StringBuilder sb = new StringBuilder(100);
    sb.setLength(0);
    sb.append("process").append(AuditConstants.KEY_VAL_SEPARATOR).append(process).append(AuditConstants.PAIR_SEPARATOR);
    sb.append("operation").append(AuditConstants.KEY_VAL_SEPARATOR).append(operation).append(AuditConstants.PAIR_SEPARATOR);
    // The ugi pair is left out when userName is null, empty or only whitespace, so lines from
    // logAuditProcessStartInit and the shutdown hook never contain it.
    if (StringUtils.isNotBlank(userName)) {
      sb.append("ugi").append(AuditConstants.KEY_VAL_SEPARATOR).append(userName).append(AuditConstants.PAIR_SEPARATOR);
    }
    // A null opStatus is appended as the text "null".
    sb.append("result").append(AuditConstants.KEY_VAL_SEPARATOR).append(opStatus).append(AuditConstants.PAIR_SEPARATOR);
    logAuditMessage(logLevel, sb.toString());
  }

  public static void logAuditMessage(LogLevel logLevel, String message) {
    logLevel.printLog(message);
  }

  /**
   * RPC call auditing: logs the audit event of the current RPC call
   *
   * @param operation Operation name
   * @param result    whether the operation succeeded
   */
  public static void logAuditMessage(String operation, boolean result) {
    // Nothing is logged outside an RPC call, so callers on other threads get no audit line.
    if (Server.isRpcInvocation()) {
      UserGroupInformation ugi = Server.getRemoteUser();
      InetAddress addr = Server.getRemoteIp();

      // When no remote user is known, the ugi pair is left out and the line starts with ip.
      String ugiStr = (ugi!= null) ? ugi.toString(): null;
      StringBuilder sb = new StringBuilder(200);
      sb.setLength(0);
      if (StringUtils.isNotBlank(ugiStr)) {
        sb.append("ugi").append(AuditConstants.KEY_VAL_SEPARATOR).append(ugiStr).append(AuditConstants.PAIR_SEPARATOR);
      }
      // InetAddress.toString gives the form "hostname/address", or "/address" when no hostname is
      // set, and a null address is written as "null".
      sb.append("ip").append(AuditConstants.KEY_VAL_SEPARATOR).append(addr).append(AuditConstants.PAIR_SEPARATOR);
      sb.append("operation").append(AuditConstants.KEY_VAL_SEPARATOR).append(operation).append(AuditConstants.PAIR_SEPARATOR);
      // The boolean is written as "true" or "false".
      sb.append("result").append(AuditConstants.KEY_VAL_SEPARATOR).append(result).append(AuditConstants.PAIR_SEPARATOR);
      logAuditMessage(LogLevel.INFO, sb.toString());
    }
  }

  public static void logAuditProcessStartInit(String processName) {
    logAuditEvent(LogLevel.INFO,
      processName,
      AuditConstants.OP_START,
      null,
      AuditConstants.INIT);
  }

  /**
   * UserGroupInformation.getCurrentUser may throw IOException, which is passed on to the caller.
   */
  public static void logAuditProcessStartInvoke(String processName) throws IOException {
    logAuditEvent(LogLevel.INFO,
      processName,
      AuditConstants.OP_START,
      UserGroupInformation.getCurrentUser().toString(),
      AuditConstants.INVOKED);
  }

  public static void registerShutdownHookForLogging(final String processName) {
    // ShutdownHookManager runs hooks in priority order, with higher values running earlier, so 100
    // sets when this stop line is written relative to other hooks.
    ShutdownHookManager.get().addShutdownHook(new Runnable() {
      @Override
      public void run() {
        logAuditEvent(LogLevel.INFO,
          processName,
          AuditConstants.OP_STOP,
          null,
          AuditConstants.INVOKED);
      }
    }, 100);
  }
}
