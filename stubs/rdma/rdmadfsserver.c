/*
 * Stand-in for an RDMA device (see README): librdmadfsserver, the receiving side that
 * RdmaDataXceiverServer loads. Instead of an RDMA adapter it listens on the RDMA port of the
 * loopback address, takes each connection as an endpoint, delivers each message it receives into
 * a free slot of the registered buffer and reports it through ucrReceive, and sends acks back
 * through ucrdoRespond. Only the calls that RdmaDataXceiverServer makes are here.
 */
#include <jni.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <sys/socket.h>

#include "ucr_frame.h"

#define MAX_EPS 256
#define RESULT_SIZE 3000
#define POLL_MS 10

#define JNI(name) Java_org_apache_hadoop_hdfs_server_datanode_RdmaDataXceiverServer_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int listen_fd = -1;
static int eps[MAX_EPS];
static int num_eps = 0;
static int last_ep = -1;
static char *rcv_buf = NULL;
static long rcv_size = 0;
static char *slot_used = NULL;
static int num_slots = 0;

JNIEXPORT jint JNICALL JNI(ucrOpen)(JNIEnv *env, jobject self) {
  return 0;
}

/* Listens on 127.0.0.1:port; the listening endpoint is 0, or -1 when the port cannot be had. */
JNIEXPORT jint JNICALL JNI(ucrInit)(JNIEnv *env, jobject self, jint rcvId, jint port,
    jint pollingMode) {
  struct sockaddr_in addr;
  int one = 1;
  int fd = socket(AF_INET, SOCK_STREAM, 0);
  memset(&addr, 0, sizeof(addr));
  addr.sin_family = AF_INET;
  addr.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
  addr.sin_port = htons((uint16_t) port);
  setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof(one));
  if (fd < 0 || bind(fd, (struct sockaddr *) &addr, sizeof(addr)) != 0 || listen(fd, 64) != 0) {
    fprintf(stderr, "rdma stand-in: cannot listen on 127.0.0.1:%d: %s\n", port, strerror(errno));
    if (fd >= 0) {
      close(fd);
    }
    return -1;
  }
  pthread_mutex_lock(&lock);
  listen_fd = fd;
  num_eps = 0; /* one device per process: a new server starts from endpoint 0 */
  last_ep = -1;
  pthread_mutex_unlock(&lock);
  fprintf(stderr, "rdma stand-in: listening on 127.0.0.1:%d\n", port);
  return 0;
}

/* The receive buffer, cut into slots of UCR_SLOT_SIZE; slot 0 is left to the acks. */
JNIEXPORT jobject JNICALL JNI(ucrRegister)(JNIEnv *env, jobject self, jint isRcv, jint size,
    jint recvId) {
  char *buf = mmap(NULL, (size_t) size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
  if (buf == MAP_FAILED) {
    return NULL;
  }
  pthread_mutex_lock(&lock);
  rcv_buf = buf;
  rcv_size = size;
  num_slots = (int) (size / UCR_SLOT_SIZE);
  slot_used = calloc((size_t) num_slots, 1);
  pthread_mutex_unlock(&lock);
  return (*env)->NewDirectByteBuffer(env, buf, size);
}

/* Waits for the next endpoint to connect and returns its number; -1 once the listener is closed. */
JNIEXPORT jint JNICALL JNI(ucrExchangeEp)(JNIEnv *env, jobject self, jint index, jint pollingMode,
    jstring hostname, jint state) {
  for (;;) {
    pthread_mutex_lock(&lock);
    int fd = listen_fd;
    pthread_mutex_unlock(&lock);
    if (fd < 0) {
      usleep(200 * 1000);
      return -1;
    }
    struct pollfd pfd = {fd, POLLIN, 0};
    if (poll(&pfd, 1, 200) <= 0 || !(pfd.revents & POLLIN)) {
      continue;
    }
    int conn = accept(fd, NULL, NULL);
    if (conn < 0) {
      continue;
    }
    pthread_mutex_lock(&lock);
    int ep = num_eps < MAX_EPS ? num_eps++ : -1;
    if (ep >= 0) {
      eps[ep] = conn;
    }
    pthread_mutex_unlock(&lock);
    if (ep < 0) {
      close(conn);
      continue;
    }
    return ep;
  }
}

/*
 * Waits up to POLL_MS for messages and delivers each into a free slot. The answer holds pairs of
 * endpoint and slot, ended by -1.
 */
JNIEXPORT jintArray JNICALL JNI(ucrReceive)(JNIEnv *env, jobject self, jint timeout, jint bufferSize,
    jobject rcvBuffer, jint epId) {
  jint result[RESULT_SIZE];
  struct pollfd pfds[MAX_EPS];
  int ep_of[MAX_EPS];
  int n = 0, found = 0;
  for (int i = 0; i < RESULT_SIZE; i++) {
    result[i] = -1;
  }
  pthread_mutex_lock(&lock);
  for (int ep = 0; ep < num_eps; ep++) {
    if (eps[ep] >= 0) {
      pfds[n].fd = eps[ep];
      pfds[n].events = POLLIN;
      ep_of[n++] = ep;
    }
  }
  pthread_mutex_unlock(&lock);
  if (n == 0 || rcv_buf == NULL) {
    usleep(POLL_MS * 1000);
  } else if (poll(pfds, (nfds_t) n, POLL_MS) > 0) {
    for (int i = 0; i < n && found + 2 < RESULT_SIZE; i++) {
      if (!(pfds[i].revents & (POLLIN | POLLHUP | POLLERR))) {
        continue;
      }
      int slot = -1;
      pthread_mutex_lock(&lock);
      for (int s = 1; s < num_slots; s++) {
        if (!slot_used[s]) {
          slot_used[s] = 1;
          slot = s;
          break;
        }
      }
      pthread_mutex_unlock(&lock);
      if (slot < 0) {
        break; /* every slot is in use until the server frees some */
      }
      int kind = UCR_DATA, index;
      int got = ucr_recv_frame(pfds[i].fd, &kind, &index, rcv_buf + (long) slot * UCR_SLOT_SIZE,
          UCR_SLOT_SIZE);
      if (got < 0 || kind != UCR_DATA) {
        pthread_mutex_lock(&lock);
        slot_used[slot] = 0;
        if (got < 0) { /* the endpoint went away */
          close(eps[ep_of[i]]);
          eps[ep_of[i]] = -1;
        }
        pthread_mutex_unlock(&lock);
        continue;
      }
      pthread_mutex_lock(&lock);
      last_ep = ep_of[i];
      pthread_mutex_unlock(&lock);
      result[found++] = ep_of[i];
      result[found++] = slot;
    }
  }
  jintArray answer = (*env)->NewIntArray(env, RESULT_SIZE);
  (*env)->SetIntArrayRegion(env, answer, 0, RESULT_SIZE, result);
  return answer;
}

/*
 * Sends an ack of size bytes, taken at slot * size of the receive buffer, to the endpoint that
 * sent the last message. 1 when sent, else 0.
 */
JNIEXPORT jint JNICALL JNI(ucrdoRespond)(JNIEnv *env, jobject self, jint size, jint regionId,
    jint slot) {
  pthread_mutex_lock(&lock);
  int fd = last_ep >= 0 ? eps[last_ep] : -1;
  pthread_mutex_unlock(&lock);
  if (fd < 0 || rcv_buf == NULL || (long) (slot + 1) * size > rcv_size) {
    return 0;
  }
  return ucr_send_frame(fd, UCR_ACK, slot, rcv_buf + (long) slot * size, size) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL JNI(ucrSetBufferFree)(JNIEnv *env, jobject self, jintArray indexes,
    jint count, jint epId) {
  jint *slots = (*env)->GetIntArrayElements(env, indexes, NULL);
  pthread_mutex_lock(&lock);
  for (int i = 0; i < count; i++) {
    if (slots[i] > 0 && slots[i] < num_slots) {
      slot_used[slots[i]] = 0;
    }
  }
  pthread_mutex_unlock(&lock);
  (*env)->ReleaseIntArrayElements(env, indexes, slots, JNI_ABORT);
  return 1;
}

/* Ends the stream of endpoint ep. */
JNIEXPORT jint JNICALL JNI(ucrFinalize)(JNIEnv *env, jobject self, jint epId, jint ep) {
  pthread_mutex_lock(&lock);
  if (ep >= 0 && ep < num_eps && eps[ep] >= 0) {
    close(eps[ep]);
    eps[ep] = -1;
  }
  pthread_mutex_unlock(&lock);
  return 0;
}

/* Closes the listener and every endpoint. */
JNIEXPORT jint JNICALL JNI(ucrClose)(JNIEnv *env, jobject self, jint epId) {
  pthread_mutex_lock(&lock);
  if (listen_fd >= 0) {
    /* shutdown stops the listening at once, also for a thread still polling the socket */
    shutdown(listen_fd, SHUT_RDWR);
    close(listen_fd);
    listen_fd = -1;
    fprintf(stderr, "rdma stand-in: listener closed\n");
  }
  for (int ep = 0; ep < num_eps; ep++) {
    if (eps[ep] >= 0) {
      close(eps[ep]);
      eps[ep] = -1;
    }
  }
  pthread_mutex_unlock(&lock);
  return 0;
}
