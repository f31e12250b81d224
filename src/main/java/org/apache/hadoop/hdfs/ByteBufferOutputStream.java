package org.apache.hadoop.hdfs;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * An OutputStream that writes into a ByteBuffer, at the buffer's current position.
 */
public class ByteBufferOutputStream extends OutputStream {
  private final ByteBuffer buffer;

  public ByteBufferOutputStream(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /** Writes into a new heap buffer of the given capacity. */
  public ByteBufferOutputStream(int capacity) {
    this(ByteBuffer.allocate(capacity));
  }

  public ByteBuffer getByteBuffer() {
    return buffer;
  }

  @Override
  public void write(int b) {
    buffer.put((byte) b);
  }

  @Override
  public void write(byte[] b, int off, int len) {
    buffer.put(b, off, len);
  }
}
