/* Stand-in for the app's native video decoding (libyujian_tracknet.so): Debian's ffprobe and ffmpeg
 * run as child processes give the first video stream's size, its frame timestamps and its decoded
 * frames as raw bgr24/rgb24, in presentation order, with no rotation applied. */
#ifndef YUJIAN_VIDEO_IO_H
#define YUJIAN_VIDEO_IO_H

#include <fcntl.h>
#include <signal.h>
#include <spawn.h>
#include <sys/wait.h>
#include <unistd.h>
#include "jni_util.h"

extern char **environ;

typedef struct { FILE *out; pid_t pid; } child_t;

/* Starts argv[0] (looked up on PATH) with its stdout readable; stderr is discarded. */
static inline int child_start(child_t *c, char *const argv[]) {
  int fd[2];
  if (pipe(fd) != 0) return 0;
  posix_spawn_file_actions_t fa;
  posix_spawn_file_actions_init(&fa);
  posix_spawn_file_actions_adddup2(&fa, fd[1], 1);
  posix_spawn_file_actions_addclose(&fa, fd[0]);
  posix_spawn_file_actions_addopen(&fa, 2, "/dev/null", O_WRONLY, 0);
  posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
  int ok = posix_spawnp(&c->pid, argv[0], &fa, NULL, argv, environ) == 0;
  posix_spawn_file_actions_destroy(&fa);
  close(fd[1]);
  if (!ok) { close(fd[0]); return 0; }
  c->out = fdopen(fd[0], "rb");
  return 1;
}

/* Closes the pipe (stopping a decoder that is still writing) and reaps the child. */
static inline void child_end(child_t *c) {
  if (!c->out) return;
  fclose(c->out);
  c->out = NULL;
  kill(c->pid, SIGTERM);
  waitpid(c->pid, NULL, 0);
}

typedef struct {
  int width, height;
  long long *pts_us;   /* per decoded frame, microseconds */
  int frames;
} video_info_t;

/* Size, time base and frame timestamps (best effort timestamps, as decoded) of the first video
 * stream. A timestamp is pts * 1e6 * num / den rounded down, as MediaExtractor reports sample times. */
static inline int video_probe(const char *path, video_info_t *v) {
  memset(v, 0, sizeof *v);
  char *argv1[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                   "stream=width,height,time_base", "-of", "default=nw=1", (char *)path, NULL};
  child_t c = {0};
  if (!child_start(&c, argv1)) return 0;
  char line[256];
  long long num = 1, den = 1000000;
  while (fgets(line, sizeof line, c.out)) {
    sscanf(line, "width=%d", &v->width);
    sscanf(line, "height=%d", &v->height);
    sscanf(line, "time_base=%lld/%lld", &num, &den);
  }
  child_end(&c);
  if (v->width <= 0 || v->height <= 0 || den <= 0) return 0;
  char *argv2[] = {"ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                   "frame=best_effort_timestamp", "-of", "csv=p=0", (char *)path, NULL};
  if (!child_start(&c, argv2)) return 0;
  int cap = 1024;
  v->pts_us = malloc(sizeof(long long) * cap);
  while (fgets(line, sizeof line, c.out)) {
    long long pts;
    if (sscanf(line, "%lld", &pts) != 1) continue;
    if (v->frames == cap) v->pts_us = realloc(v->pts_us, sizeof(long long) * (cap *= 2));
    long long ticks = pts * 1000000LL * num, us = ticks / den;
    if (ticks % den != 0 && ticks < 0) us--;
    v->pts_us[v->frames++] = us;
  }
  child_end(&c);
  return 1;
}

/* Decodes every frame of the first video stream as width*height*3 bytes ("bgr24" or "rgb24"). */
static inline int video_decode(child_t *c, const char *path, const char *pix_fmt) {
  char *argv[] = {"ffmpeg", "-v", "error", "-nostdin", "-noautorotate", "-i", (char *)path,
                  "-map", "0:v:0", "-fps_mode", "passthrough", "-f", "rawvideo", "-pix_fmt",
                  (char *)pix_fmt, "-", NULL};
  return child_start(c, argv);
}

static inline int video_next(child_t *c, unsigned char *buf, size_t size) {
  return c->out && fread(buf, 1, size, c->out) == size;
}

#endif
