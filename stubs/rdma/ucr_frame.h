/*
 * Stand-in for an RDMA device (see README): the framing that the two stand-in libraries,
 * librdmadfsserver and librdmadfsrep, use to carry the device's messages over loopback TCP.
 * A frame is three big-endian 32-bit ints, kind, index and length, then length bytes.
 */
#ifndef UCR_FRAME_H
#define UCR_FRAME_H

#include <arpa/inet.h>
#include <errno.h>
#include <stdint.h>
#include <string.h>
#include <unistd.h>

#define UCR_DATA 0 /* a message, delivered into a free slot of the receiver's buffer */
#define UCR_ACK 1  /* an acknowledgement, placed at index * length of the sender's buffer */
#define UCR_SLOT_SIZE 525312 /* the slot size at which RdmaDataXceiverServer reads its buffers */

static int ucr_io_full(int fd, char *buf, size_t len, int writing) {
  while (len > 0) {
    ssize_t n = writing ? write(fd, buf, len) : read(fd, buf, len);
    if (n < 0 && errno == EINTR) {
      continue;
    }
    if (n <= 0) {
      return -1;
    }
    buf += n;
    len -= (size_t) n;
  }
  return 0;
}

static int ucr_send_frame(int fd, int kind, int index, const char *data, int length) {
  uint32_t header[3] = {htonl((uint32_t) kind), htonl((uint32_t) index), htonl((uint32_t) length)};
  if (ucr_io_full(fd, (char *) header, sizeof(header), 1) != 0) {
    return -1;
  }
  return ucr_io_full(fd, (char *) data, (size_t) length, 1);
}

/* Reads one frame; the payload goes to dest, up to capacity bytes, the rest is dropped. */
static int ucr_recv_frame(int fd, int *kind, int *index, char *dest, int capacity) {
  uint32_t header[3];
  char drop[4096];
  if (ucr_io_full(fd, (char *) header, sizeof(header), 0) != 0) {
    return -1;
  }
  *kind = (int) ntohl(header[0]);
  *index = (int) ntohl(header[1]);
  int length = (int) ntohl(header[2]);
  int kept = length < capacity ? length : capacity;
  if (kept > 0 && ucr_io_full(fd, dest, (size_t) kept, 0) != 0) {
    return -1;
  }
  for (int left = length - kept; left > 0;) {
    int n = left < (int) sizeof(drop) ? left : (int) sizeof(drop);
    if (ucr_io_full(fd, drop, (size_t) n, 0) != 0) {
      return -1;
    }
    left -= n;
  }
  return length;
}

#endif
