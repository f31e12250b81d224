/*
 * Command-line tool that picks one of seven node-label subcommands by its first argument and hands
 * the remaining arguments to it. run prints usage and returns 1 when there is no argument or the
 * name matches no command. Each subcommand checks its own argument count, pops option/value pairs
 * out of the mutable list, and talks to the NameNode through the DFSClient taken from
 * AdminHelper.getDFS. Subcommands return 0 on success, 1 on bad usage or a missing target, and 2
 * when their catch block handles an IOException.
 */
package org.apache.hadoop.hdfs.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.hdfs.DFSClient;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.hdfs.HAUtil;
import org.apache.hadoop.hdfs.HAUtilClient;
import org.apache.hadoop.hdfs.NameNodeProxies;
import org.apache.hadoop.hdfs.nodelabel.InvalidLabelExpressionException;
import org.apache.hadoop.hdfs.nodelabel.LabelExpression;
import org.apache.hadoop.hdfs.protocol.ClientProtocol;
import org.apache.hadoop.hdfs.protocol.DatanodeInfo;
import org.apache.hadoop.hdfs.protocol.HdfsConstants;
import org.apache.hadoop.hdfs.protocol.HdfsFileStatus;
import org.apache.hadoop.hdfs.protocol.NodeLabel;
import org.apache.hadoop.tools.TableListing;
import org.apache.hadoop.util.StringUtils;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

/**
 * A tool used to operate nodelabel.
 */
public class NodeLabelAdmin extends Configured implements Tool {

  public NodeLabelAdmin(Configuration conf) {
    super(conf);
  }

  /**
   * ToolRunner strips the generic Hadoop options into conf before run sees the rest, and the JVM
   * exits with run's return code.
   */
  public static void main(String[] argsArray) throws Exception {
    final Configuration conf = new Configuration();
    NodeLabelAdmin admin = new NodeLabelAdmin(conf);

    int res = ToolRunner.run(admin, argsArray);
    System.exit(res);
  }

  @Override
  public int run(String[] args) throws Exception {
    if (args.length == 0) {
      AdminHelper.printUsage(false, "nodelabel", COMMANDS);
      ToolRunner.printGenericCommandUsage(System.err);
      return 1;
    }
    // A null result is treated as no matching command name.
    final AdminHelper.Command command = AdminHelper.determineCommand(args[0],
        COMMANDS);
    if (command == null) {
      System.err.println("Can't understand command '" + args[0] + "'");
      // The dash hint is printed only when the unknown name lacks the leading dash, e.g.
      // "listNodeLabels" instead of "-listNodeLabels".
      if (!args[0].startsWith("-")) {
        System.err.println("Command names must start with dashes.");
      }
      AdminHelper.printUsage(false, "nodelabel", COMMANDS);
      ToolRunner.printGenericCommandUsage(System.err);
      return 1;
    }
    // Subcommands remove options from this list while parsing, so it is copied into a LinkedList;
    // the fixed-size list from Arrays.asList would reject removal.
    final List<String> argsList = new LinkedList<String>();
    argsList.addAll(Arrays.asList(args).subList(1, args.length));

    try {
      return command.run(getConf(), argsList);
    } catch (IllegalArgumentException e) {
      System.err.println(AdminHelper.prettifyException(e));
      return 1;
    }
  }

  /** The available commands. */
  private static final AdminHelper.Command[] COMMANDS = {
      new ListNodeLabelsCommand(),
      new ListNodesForLabelCommand(),
      new SetLabelExpression(),
      new ListLabelExpression(),
      new ClearLabelExpression(),
      new RefreshNodeLabels(),
      new GetLabelsForUser()
  };

  /**
   * Lists labels of one live datanode chosen with -node, or of every live datanode when no option
   * is given.
   */
  private static class ListNodeLabelsCommand implements
      AdminHelper.Command {
    @Override
    public String getName() {
      return "-listNodeLabels";
    }

    @Override
    public String getShortUsage() {
      return "[" + getName() + " [-node <node>]]\n";
    }

    @Override
    public String getLongUsage() {
      final TableListing listing = AdminHelper.getOptionDescriptionListing();
      listing.addRow("<node>", "The node for getting labels");
      return getShortUsage() + "\n" +
          "List all the labels of specified node or all nodes.\n\n" +
          listing.toString();
    }

    @Override
    public int run(Configuration conf, List<String> args) throws IOException {
      // Valid shapes are no arguments or exactly one option pair such as ["-node", "dn1"]; a
      // single bare argument gives size 1 and is rejected.
      if (0 != args.size() && 2 != args.size()) {
        System.err.println("Please specify the node " + "for listing labels or"
            + " not specify the node for listing all the datanodes.\nUsage: "
            + getLongUsage());
        return 1;
      }
      final String node;
      if (0 == args.size()) {
        node = null;
      } else {
        // If the pair is some other option, e.g. ["-x", "y"], no -node is found and the null check
        // below rejects it.
        node = StringUtils.popOptionWithArgument("-node", args);
        if (null == node || 0 == node.length()) {
          System.err.println("Node format incorrect: " + node);
          return 1;
        }
      }
      try {
        final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
        final DFSClient client = dfs.getClient();
        List<NodeLabel> labels = null;

        // Only live datanodes are searched, so a node that is not live is reported as not
        // existing.
        DatanodeInfo[] dns = client
                .datanodeReport(HdfsConstants.DatanodeReportType.LIVE);

        if (null == dns || 0 == dns.length) {
          System.err.println("No datanode in cluster");
          return 1;
        }
        if (null != node) {
          boolean foundDn = false;
          // A node matches by IP address, host name or transfer address; the first match in report
          // order wins.
          for (DatanodeInfo dn : dns) {
            if (dn.getIpAddr().equals(node) ||
                    dn.getHostName().equals(node) ||
                    dn.getXferAddr().equals(node)) {

              labels = dn.getLabels();
              foundDn = true;
              break;
            }
          }
          if (!foundDn) {
            System.err.println(node + " is not existed");
            return 1;
          } else {
            // labels may be null or empty here; printNodeLabels prints the "No label" line in that
            // case.
            printNodeLabels(node, labels);
            return 0;
          }
        }

        // Without -node every live datanode is printed, keyed by its transfer address.
        for (DatanodeInfo dn : dns) {
          printNodeLabels(dn.getXferAddr(), dn.getLabels());
        }
        return 0;
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }
    }

    /**
     * Prints a header with the label count, then one tab-indented line per label; the trailing
     * newline is cut before println so no blank line follows, e.g. two labels give "\tA\n\tB".
     */
    private void printNodeLabels(String node, List<NodeLabel> labels) {
      if (null == labels || 0 == labels.size()) {
          System.out.println("No label in " + node);
      } else {
        System.out.println(node + " labelNum = " + labels.size() + ":");
        StringBuilder sb = new StringBuilder();
        for (NodeLabel label : labels) {
          sb.append("\t").append(label.toString()).append("\n");
        }
        System.out.println(sb.substring(0, sb.length() - 1).toString());
      }
    }
  }

  private static class ListNodesForLabelCommand implements
      AdminHelper.Command {
    @Override
    public String getName() {
      return "-listNodesForLabel";
    }

    @Override
    public String getShortUsage() {
      return "[" + getName() + " -label <label_name>]\n";
    }

    @Override
    public String getLongUsage() {
      final TableListing listing = AdminHelper.getOptionDescriptionListing();
      listing.addRow("<label_name>", "The label for getting datanodes");
      return getShortUsage() + "\n" +
          "List all the datanodes of specified label.\n\n" +
          listing.toString();
    }

    @Override
    public int run(Configuration conf, List<String> args) throws IOException {
      // Exactly one pair "-label <label_name>" is accepted.
      if (args.size() != 2) {
        System.err.println("Please specify the label " + "for listing"
            + " the datanodes.\nUsage: " + getLongUsage());
        return 1;
      }

      final String label = StringUtils.popOptionWithArgument("-label", args);
      if (null == label || 0 == label.length()) {
        System.err.println("Label format incorrect: " + label);
        return 1;
      }
      try {
        final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
        final DFSClient client = dfs.getClient();
        DatanodeInfo[] dns = client.getDatanodeReportByLabel(label);

        if (0 == dns.length) {
            System.out.println("No datanode found for label: " + label + ".");
        } else {
          System.out.println(label + " nodeNum = " + dns.length);
          // Builds "[DatanodeInfo[a1],DatanodeInfo[a2],"; the substring drops the last comma and
          // "]" closes the list, and the extra "\n" leaves a blank line after it.
          StringBuilder sb = new StringBuilder("[");
          for (DatanodeInfo dn : dns) {
            sb.append("DatanodeInfo[").append(dn.getXferAddr()).append(
                    "],");
          }
          System.out.println("\t" + sb.substring(0, sb.length() - 1)
                  + "]\n");
        }
        return 0;
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }
    }
  }

  /**
   * Sets label expressions in two modes chosen by argument count: two arguments read
   * path/expression pairs from a local properties file with -f, four arguments take -expression
   * and -path directly.
   */
  private static class SetLabelExpression implements AdminHelper.Command {
    @Override
    public String getName() {
      return "-setLabelExpression";
    }

    @Override
    public String getShortUsage() {
      return "[" + getName() + " [-expression <label_expression>"
          + " -path <path>] | [-f <local file name>]]\n";
    }

    @Override
    public String getLongUsage() {
      final TableListing listing = AdminHelper.getOptionDescriptionListing();
      listing.addRow("<label_expression>", "The label expression of the path");
      listing.addRow("<path>", "The path for setting the label expression");
      listing.addRow("<local file name>", "The local file contains `key = value`"
              + " entries, path is the key and label expression is the value");
      return getShortUsage() + "\n" +
          "Set label expression of the specified path.\n\n" +
          listing.toString();
    }


    /**
     * Loads the file as Java properties and returns a map from path to validated label expression;
     * entries with an empty key, an empty value or an invalid expression are reported and skipped
     * while the rest are kept.
     */
    HashMap<String, String> loadFromLocalFile(String localFile) throws IOException {
      InputStream fis = null;
      Properties prop = new Properties();

      try {
        fis = new FileInputStream(new File(localFile));
        prop.load(fis);
      } finally {
        // A close failure is ignored because the properties are already loaded at that point; an
        // exception from opening or loading still propagates.
        try {
          if (fis != null) {
            fis.close();
          }
        } catch (IOException e) {
        }
      }

      Set<String> keyList = prop.stringPropertyNames();
      HashMap<String, String> path2LabelExpression = new HashMap<>();
      for (String path : keyList) {
        path = path.trim();
        // A properties line such as "=gpu" yields an empty key, which cannot name a path.
        if (0 == path.length()) {
          System.err.println("Path format is incorrect: " + path);
          continue;
        }

        String labelExpression = prop.getProperty(path);
        if (null == labelExpression || 0 == labelExpression.length()) {
          System.out.println("Label expression is null of this path: " + path);
          continue;
        }

        // Turn the "strict" keyword into a no-fallback expression
        if (labelExpression.contains("strict")) {
          // Every occurrence of the substring is removed and the no-fallback suffix appended, e.g.
          // "gpu strict" becomes "gpu [fallback=NONE]" before validation.
          labelExpression = labelExpression.replace("strict", "");
          labelExpression += "[fallback=NONE]";
        }

        try {
          // Validation failures skip only this entry, so one bad line does not abandon the whole
          // file.
          LabelExpression.validate(labelExpression);
        } catch (InvalidLabelExpressionException e) {
          System.err.println(AdminHelper.prettifyException(e));
          continue;
        }

        path2LabelExpression.put(path, labelExpression);
      }

      return path2LabelExpression;
    }

    @Override
    public int run(Configuration conf, List<String> args) {
      try {
        final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
        final DFSClient client = dfs.getClient();

        // With two arguments the pair must be -f; for ["-path", "p"] the lookup finds no -f and
        // the command returns 1.
        if (2 == args.size()) {
          String localFile = StringUtils.popOptionWithArgument("-f", args);
          if (null == localFile || 0 == localFile.length()) {
            System.err.println("Local file is unspecified\n"
                + getLongUsage());
            return 1;
          }

          HashMap<String, String> path2LabelExpression =
              loadFromLocalFile(localFile);

          // Each path is set independently: a failure is printed and the loop moves on, and the
          // command still returns 0; HashMap iteration makes the order of updates unspecified.
          for (Map.Entry<String, String> entry : path2LabelExpression.entrySet()) {
            String path = entry.getKey();
            String labelExpression = entry.getValue();
            try {
              client.setLabelExpression(path, labelExpression);
            } catch (IOException e) {
              System.err.println(AdminHelper.prettifyException(e));
              continue;
            }
            System.out.println("Set label expression " + labelExpression + " on " + path);
          }

          return 0;
        } else if (4 == args.size()) {
          final String labelExpression =
              StringUtils.popOptionWithArgument("-expression", args);
          if (null == labelExpression || 0 == labelExpression.length()) {
            System.err.println("Label expression format incorrect: "
                    + labelExpression);
            return 1;
          }

          // An invalid expression ends the command here, before the path is read or any RPC is
          // made.
          LabelExpression.validate(labelExpression);

          final String path = StringUtils.popOptionWithArgument("-path", args);
          if (null == path || 0 == path.length()) {
            System.err.println("Path format incorrect:" + path);
            return 1;
          }

          client.setLabelExpression(path, labelExpression);
          System.out.println("Set label expression " + labelExpression + " on " + path);

          return 0;
        } else {
          System.err.println("Please specify label and path for setting "
                  + "the label of the path.\nUsage: " + getLongUsage());
          return 1;
        }
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }
    }
  }

  /**
   * Asks the NameNode side to reload its node-label configuration, taking no arguments.
   */
  private static class RefreshNodeLabels implements AdminHelper.Command {
    @Override
    public String getName() {
      return "-refreshNodeLabels";
    }

    @Override
    public String getShortUsage() {
      return "[" + getName() + "]\n";
    }

    @Override
    public String getLongUsage() {
      return getShortUsage() + "\n" +
              "Refresh the nodelabel configurations.\n";
    }

    @Override
    public int run(Configuration conf, List<String> args) {
      int exitCode = -1;
      if (args.size() != 0) {
        System.err.println("Usage: hdfs nodelabel " + getLongUsage());
        return 1;
      }

      try {
        final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
        Configuration dfsConf = dfs.getConf();

        URI dfsUri = dfs.getUri();
        // A logical URI names an HA nameservice; in that case every NameNode of the nameservice is
        // refreshed directly instead of only the one the client would reach.
        boolean isHaEnabled = HAUtilClient.isLogicalUri(dfsConf, dfsUri);

        if (isHaEnabled) {
          String nsId = dfsUri.getHost();
          List<NameNodeProxies.ProxyAndInfo<ClientProtocol>> proxies =
              HAUtil.getProxiesForAllNameNodesInNameservice(dfsConf,
                  nsId, ClientProtocol.class);
          // A failure on one NameNode is caught outside the loop, so the NameNodes after it are
          // not refreshed and the command returns 2.
          for (NameNodeProxies.ProxyAndInfo<ClientProtocol> proxy : proxies) {
            proxy.getProxy().refreshNodelabels();
            System.out.println("Refresh node labels successful for " +
                proxy.getAddress());
          }
        } else {
          dfs.refreshNodelabels();
          System.out.println("Refresh node labels successful");
        }
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }

      exitCode = 0;
      return exitCode;
    }
  }

  /**
   * Prints the label expression stored on one path, given as "-path <path>".
   */
  private static class ListLabelExpression implements AdminHelper.Command {
    @Override
    public String getName() {
      return "-listLabelExpression";
    }

    @Override
    public String getShortUsage() {
      return "[" + getName() + " -path <path>]\n";
    }

    @Override
    public String getLongUsage() {
      final TableListing listing = AdminHelper.getOptionDescriptionListing();
      listing.addRow("<path>", "The path for getting the label expression");
      return getShortUsage() + "\n" +
          "List label expression of the specified path.\n\n" +
          listing.toString();
    }

    @Override
    public int run(Configuration conf, List<String> args) throws IOException {
      if (args.size() != 2) {
        System.err.println("Please specify the path for listing the "
            + "label expression.\nUsage: " + getLongUsage());
        return 1;
      }

      final String path = StringUtils.popOptionWithArgument("-path", args);
      if (null == path || path.length() == 0) {
        System.err.println("Path format incorrect:" + path);
        return 1;
      }

      try {
        final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
        final DFSClient client = dfs.getClient();
        final HdfsFileStatus fileInfo = client.getFileInfo(path);
        // A null status is taken to mean the path does not exist; this prints to standard output
        // but returns 1.
        if (null == fileInfo) {
          System.out.println("File/Directory does not exist:" + path);
          return 1;
        }
        final String labelExpression = fileInfo.getLabelExpression();
        // A path with no expression, null or empty, is not an error and still returns 0.
        if (null == labelExpression ||
            labelExpression.length() == 0) {
          System.out.println("The label expression" + " of " + path + " is unspecified");
        } else {
          System.out.println("The label expression" + " of " + path +
              ": " + labelExpression);
        }
        return 0;
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }
    }
  }

  /**
   * Removes the label expression of one path, given as "-path <path>".
   */
  private static class ClearLabelExpression implements AdminHelper.Command {
    @Override
    public String getName() {
      return "-clearLabelExpression";
    }

    @Override
    public String getShortUsage() {
      return "[" + getName() + " -path <path>]\n";
    }

    @Override
    public String getLongUsage() {
      final TableListing listing = AdminHelper.getOptionDescriptionListing();
      listing.addRow("<path>", "The path for cleaning the label expression");
      return getShortUsage() + "\n" +
          "Clean label expression of the specified path.\n\n" +
          listing.toString();
    }

    @Override
    public int run(Configuration conf, List<String> args) throws IOException {
      if (args.size() != 2) {
        System.err.println("Please specify the path for listing the "
            + "label expression\nUsage: " + getLongUsage());
        return 1;
      }

      final String path = StringUtils.popOptionWithArgument("-path", args);
      if (null == path || path.length() == 0) {
        System.err.println("Path format incorrect:" + path);
        return 1;
      }

      // getDFS runs outside the try block, so an IOException from it propagates out of run instead
      // of returning 2.
      final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
      final DFSClient client = dfs.getClient();
      try {
        final HdfsFileStatus fileInfo = client.getFileInfo(path);
        if (fileInfo == null) {
          System.out.println("File/Directory does not exist: " + path);
          return 1;
        }

        final String labelExpression = fileInfo.getLabelExpression();
        // The status is read first so a path with no expression gets a message and no update call.
        if (null == labelExpression || labelExpression.length() == 0) {
          System.out.println("The label expression of " + path + " is unspecified");
        } else {
          // Clearing is done by storing an empty expression, which the list command then reports
          // as unspecified.
          client.setLabelExpression(path, "");
          System.out.println("Clear label expression on " + path + "\n"
              + "Using the label expression of parent folder "
              + "if the label expression of parent folder is specified");
        }

        return 0;
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }
    }
  }

  /**
   * Prints the labels the current user may access, taking no arguments.
   */
  private static class GetLabelsForUser implements AdminHelper.Command {
    @Override
    public String getName() {
      return "-getLabelsForUser";
    }
    @Override
    public String getShortUsage() {
      return "[" + getName() + "]\n";
    }

    @Override
    public String getLongUsage() {
      return getShortUsage() + "\n" +
          "Get the labels accessible for the current user.\n";
    }

    @Override
    public int run(Configuration conf, List<String> args)
            throws IOException {
      int exitCode = -1;
      if (args.size() != 0) {
        System.err.println("Usage: hdfs nodelabel " + getLongUsage());
        return 1;
      }
      try {
        final DistributedFileSystem dfs = AdminHelper.getDFS(conf);
        final DFSClient client = dfs.getClient();
        List<String> labels = client.getLabelsForUser();
        if (!labels.isEmpty()) {
          // The list is printed with its toString form, e.g. "[a, b]".
          System.out.println(labels);
        } else {
          System.out.println("Labels are not specified for the user");
        }
      } catch (IOException e) {
        System.err.println(AdminHelper.prettifyException(e));
        return 2;
      }
      exitCode = 0;
      return exitCode;
    }
  }
}
