/*
 * Keeps per-thread request context (file id, path, client name and machine, and a status command
 * value) in thread-locals, plus helpers that change them for a bounded span. A CloseableBundle
 * from buildBundleCloseable sets thread-locals through chained set calls and records the previous
 * value of each changed one, putting them back when closed, which suits try-with-resources. Block
 * pool ids may carry a file path after a comma: cacheFilePath splits such an id, stores the path
 * in the path thread-local and returns a block with the plain pool id, and invalidFilePath clears
 * that path.
 */
package org.apache.hadoop.hdfs;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.hadoop.hdfs.protocol.ExtendedBlock;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPFSUtil {
    public static final Logger LOG = LoggerFactory.getLogger(GPFSUtil.class);

	public static class tls {
	    public static final ThreadLocal<Long> fileId = new ThreadLocal<>();
	    public static final ThreadLocal<String> path = new ThreadLocal<>();
	    public static final ThreadLocal<String> clientName = new ThreadLocal<>();
	    public static final ThreadLocal<String> clientMachine = new ThreadLocal<>();
	    /**
	     * Starts at 0 on each thread instead of null, so a read before any set gets 0.
	     */
	    public static final ThreadLocal<Long> statusCommand = new ThreadLocal<Long>() {
	        @Override
	        protected Long initialValue() {
	            return 0L;
	        }
	    };
	
	    public static class CloseableBundle implements Closeable {
	        private final ArrayList<Closeable> closeables;
	
	        private CloseableBundle(int capacity) {
	            closeables = new ArrayList<>(capacity);
	        }
	
	        /**
	         * Returns this so calls can be chained; setting a value equal to the current one, null
	         * to null included, adds no restore step and leaves the value untouched.
	         */
	        public <T> CloseableBundle set(ThreadLocal<T> t, T newValue) {
	            T saved = t.get();
	            // only changed values are restored on close
	            if (!Objects.equals(saved, newValue)) {
	                t.set(newValue);
	                closeables.add(new Closeable() {
	                    @Override
	                    public void close() throws IOException {
	                        t.set(saved);
	                    }
	                });
	            }
	            return this;
	        }
	
	        @Override
	        public void close() throws IOException {
	            // Restores run in the reverse of the order the values were set.
	            for (int i = closeables.size() - 1; i >= 0; i--) {
	                closeables.get(i).close();
	            }
	        }
	    }
	}

    public static tls.CloseableBundle buildBundleCloseable(int capacity) {
        return new tls.CloseableBundle(capacity);
    }

    public static tls.CloseableBundle buildBundleCloseable() {
        return new tls.CloseableBundle(5);
    }

    /**
     * Example: "BP-1" and "/a/b" give "BP-1,/a/b"; the split helpers cut at the first comma, so a
     * comma inside the path stays in the path part, but a comma inside the pool id would split it
     * wrongly.
     */
    public static String patchBlockPoolId(String bpid, String path) {
        return bpid + "," + path;
    }

    /**
     * @param bpid blockPoolId with file path component in.
     * @return null if not embeds file path,otherwise file path.
     */
    private static String getFilePathFromPoolId(String bpid){
		int i = bpid.indexOf(',');
        return i == -1 ? null : bpid.substring(i + 1);
	}

	private static String getRealBlockPoolId(String bpid){
		int i = bpid.indexOf(',');
        return i == -1 ? bpid : bpid.substring(0, i);
    }

    public static ExtendedBlock cacheFilePath(ExtendedBlock block) {
        String encodedBpid = block.getBlockPoolId();
        // With no comma in the id the path thread-local becomes null, so a path left by an earlier
        // call on this thread does not carry over.
        tls.path.set(getFilePathFromPoolId(encodedBpid));
        return new ExtendedBlock(getRealBlockPoolId(encodedBpid), block.getLocalBlock());
    }

    public static void invalidFilePath() {
        tls.path.set(null);
    }
}
