/*
 * Stand-in for an RDMA device (see README): librdmadfsrep, the replicating side that
 * RdmaDataXceiverServer loads. Instead of an RDMA adapter it connects over TCP to the next
 * DataNode's stand-in listener, sends it messages out of the registered send buffer, and reads
 * back its acks into slot 0 of that buffer. Only the calls that RdmaDataXceiverServer makes are
 * here.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/mman.h>
#include <sys/socket.h>

#include "ucr_frame.h"

#define MAX_CONNS 256
#define RESULT_SIZE 150
#define POLL_MS 10

#define JNI(name) Java_org_apache_hadoop_hdfs_server_datanode_RdmaDataXceiverServer_##name

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int conns[MAX_CONNS];
static int num_conns = 0;
static char *send_buf = NULL;
static long send_size = 0;

JNIEXPORT jint JNICALL JNI(ucrOpenRep)(JNIEnv *env, jobject self) {
  return 0;
}

JNIEXPORT jint JNICALL JNI(ucrInitRep)(JNIEnv *env, jobject self, jint replyPort) {
  pthread_mutex_lock(&lock);
  num_conns = 0;
  pthread_mutex_unlock(&lock);
  return 0;
}

/* The send buffer, in slots of UCR_SLOT_SIZE; acks land in slot 0. */
JNIEXPORT jobject JNICALL JNI(ucrMemRegisterRep)(JNIEnv *env, jobject self, jint size, jint epId) {
  char *buf = mmap(NULL, (size_t) size, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
  if (buf == MAP_FAILED) {
    return NULL;
  }
  pthread_mutex_lock(&lock);
  send_buf = buf;
  send_size = size;
  pthread_mutex_unlock(&lock);
  return (*env)->NewDirectByteBuffer(env, buf, size);
}

/* A further small buffer of size bytes to send from. */
JNIEXPORT jobject JNICALL JNI(ucrExtraMemRegisterRep)(JNIEnv *env, jobject self, jint size,
    jint epId, jint index) {
  char *buf = calloc(1, (size_t) size);
  return buf == NULL ? NULL : (*env)->NewDirectByteBuffer(env, buf, size);
}

/*
 * Connects to the next DataNode; the server passes its RDMA port as the third argument. Returns
 * the connection's number, or -1 to be tried again.
 */
JNIEXPORT jint JNICALL JNI(ucrExchangeEpRep)(JNIEnv *env, jobject self, jint replyPort,
    jstring hostname, jint port, jint epId, jint state) {
  struct addrinfo hints, *res = NULL;
  char service[16];
  const char *host = (*env)->GetStringUTFChars(env, hostname, NULL);
  int fd = -1;
  memset(&hints, 0, sizeof(hints));
  hints.ai_family = AF_INET;
  hints.ai_socktype = SOCK_STREAM;
  snprintf(service, sizeof(service), "%d", port);
  if (getaddrinfo(host, service, &hints, &res) == 0) {
    fd = socket(res->ai_family, res->ai_socktype, 0);
    if (fd >= 0 && connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
      close(fd);
      fd = -1;
    }
    freeaddrinfo(res);
  }
  (*env)->ReleaseStringUTFChars(env, hostname, host);
  if (fd < 0) {
    return -1;
  }
  pthread_mutex_lock(&lock);
  int conn = num_conns < MAX_CONNS ? num_conns++ : -1;
  if (conn >= 0) {
    conns[conn] = fd;
  }
  pthread_mutex_unlock(&lock);
  if (conn < 0) {
    close(fd);
  }
  return conn;
}

/* Sends size bytes, taken at slot * UCR_SLOT_SIZE of sendBuffer, to connection conn. */
static jint send_rep(JNIEnv *env, jint conn, jint size, jobject sendBuffer, jint slot) {
  char *buf = (*env)->GetDirectBufferAddress(env, sendBuffer);
  long capacity = (long) (*env)->GetDirectBufferCapacity(env, sendBuffer);
  long offset = (long) slot * UCR_SLOT_SIZE;
  pthread_mutex_lock(&lock);
  int fd = conn >= 0 && conn < num_conns ? conns[conn] : -1;
  pthread_mutex_unlock(&lock);
  if (fd < 0 || buf == NULL || size < 0 || offset + size > capacity) {
    return -1;
  }
  return ucr_send_frame(fd, UCR_DATA, slot, buf + offset, size) == 0 ? size : -1;
}

JNIEXPORT jint JNICALL JNI(ucrSendRep)(JNIEnv *env, jobject self, jint conn, jint size,
    jobject sendBuffer, jint epId, jint slot) {
  return send_rep(env, conn, size, sendBuffer, slot);
}

JNIEXPORT jint JNICALL JNI(ucrSendRepBlocking)(JNIEnv *env, jobject self, jint conn, jint size,
    jobject sendBuffer, jint epId, jint slot, jint polling) {
  return send_rep(env, conn, size, sendBuffer, slot);
}

/*
 * Waits up to POLL_MS for acks from the next DataNodes. Each goes to index * length of the send
 * buffer; the answer holds pairs of connection and index, ended by -1.
 */
JNIEXPORT jintArray JNICALL JNI(ucrEpPollingRep)(JNIEnv *env, jobject self, jint epId) {
  jint result[RESULT_SIZE];
  struct pollfd pfds[MAX_CONNS];
  int conn_of[MAX_CONNS];
  int n = 0, found = 0;
  char ack[UCR_SLOT_SIZE > 4096 ? 4096 : UCR_SLOT_SIZE];
  for (int i = 0; i < RESULT_SIZE; i++) {
    result[i] = -1;
  }
  pthread_mutex_lock(&lock);
  for (int c = 0; c < num_conns; c++) {
    if (conns[c] >= 0) {
      pfds[n].fd = conns[c];
      pfds[n].events = POLLIN;
      conn_of[n++] = c;
    }
  }
  pthread_mutex_unlock(&lock);
  if (n == 0) {
    usleep(POLL_MS * 1000);
  } else if (poll(pfds, (nfds_t) n, POLL_MS) > 0) {
    for (int i = 0; i < n && found + 2 < RESULT_SIZE; i++) {
      if (!(pfds[i].revents & (POLLIN | POLLHUP | POLLERR))) {
        continue;
      }
      int kind, index;
      int length = ucr_recv_frame(pfds[i].fd, &kind, &index, ack, (int) sizeof(ack));
      if (length < 0) {
        pthread_mutex_lock(&lock);
        close(conns[conn_of[i]]);
        conns[conn_of[i]] = -1;
        pthread_mutex_unlock(&lock);
        continue;
      }
      if (kind != UCR_ACK || send_buf == NULL || index < 0
          || (long) (index + 1) * length > send_size || length > (int) sizeof(ack)) {
        continue;
      }
      memcpy(send_buf + (long) index * length, ack, (size_t) length);
      result[found++] = conn_of[i];
      result[found++] = index;
    }
  }
  jintArray answer = (*env)->NewIntArray(env, RESULT_SIZE);
  (*env)->SetIntArrayRegion(env, answer, 0, RESULT_SIZE, result);
  return answer;
}
