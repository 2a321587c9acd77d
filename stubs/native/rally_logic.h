/* Stand-in for the rally rules of the app's native runtime (libyujian_phone_runtime.so): serve and
 * rally-end logits to events and rallies by the class names of the model config, and the score
 * sequence read from the serve regions. Shared by the offline and the live path. */
#ifndef YUJIAN_RALLY_LOGIC_H
#define YUJIAN_RALLY_LOGIC_H

#include <math.h>
#include "jni_util.h"

#define LOGIC_VERSION "yujian-cpp-1"
#define EVENT_THRESHOLD 0.5   /* softmax probability an event class must reach */
#define EVENT_GAP_SEC 1.0     /* events of one kind closer than this are one event */

/* Serve regions as the app names them; a region's "pred" is its index here plus one. */
static const char *REGIONS[4] = {"top_lef", "top_rig", "bot_lef", "bot_rig"};

static inline int region_index(const char *name) {
  for (int i = 0; name && i < 4; i++) if (strcmp(name, REGIONS[i]) == 0) return i;
  return -1;
}

typedef struct { double time; long long frame; int cls; double conf; } event_t;

typedef struct {
  int n, ns, ne;
  const double *sec;
  const long long *frame;
  const float *serve, *end;      /* n * ns and n * ne logits, anchors in time order */
  char **serve_names, **end_names;
} preds_t;

/* Softmax probability of class k among the given logits. */
static inline double softmax_at(const float *l, int count, int k) {
  double mx = l[0], sum = 0;
  for (int i = 1; i < count; i++) if (l[i] > mx) mx = l[i];
  for (int i = 0; i < count; i++) sum += exp(l[i] - mx);
  return exp(l[k] - mx) / sum;
}

/* Keeps the peak of every run of anchors at or above the threshold, then joins peaks closer than
 * EVENT_GAP_SEC, keeping the more confident one. Returns the number of events written. */
static inline int pick_events(const preds_t *p, const double *prob, const int *cls, event_t *out) {
  int count = 0;
  for (int i = 0; i < p->n;) {
    if (prob[i] < EVENT_THRESHOLD) { i++; continue; }
    int best = i;
    for (; i < p->n && prob[i] >= EVENT_THRESHOLD; i++) if (prob[i] > prob[best]) best = i;
    event_t e = {p->sec[best], p->frame[best], cls[best], prob[best]};
    if (count > 0 && e.time - out[count - 1].time < EVENT_GAP_SEC) {
      if (e.conf > out[count - 1].conf) out[count - 1] = e;
    } else {
      out[count++] = e;
    }
  }
  return count;
}

/* Serve events: the most probable region class per anchor. End events: the class named
 * "rally_end" (the last end class when no class has that name). */
static inline void find_events(const preds_t *p, event_t *serves, int *nserve, event_t *ends, int *nend) {
  double *prob = malloc(sizeof(double) * (p->n + 1));
  int *cls = malloc(sizeof(int) * (p->n + 1));
  for (int i = 0; i < p->n; i++) {
    prob[i] = 0; cls[i] = -1;
    for (int k = 0; k < p->ns; k++) {
      if (region_index(p->serve_names[k]) < 0) continue;
      double v = softmax_at(p->serve + (size_t)i * p->ns, p->ns, k);
      if (v > prob[i]) { prob[i] = v; cls[i] = k; }
    }
  }
  *nserve = pick_events(p, prob, cls, serves);
  int endk = p->ne - 1;
  for (int k = 0; k < p->ne; k++) if (strcmp(p->end_names[k], "rally_end") == 0) endk = k;
  for (int i = 0; i < p->n; i++) {
    prob[i] = p->ne > 0 ? softmax_at(p->end + (size_t)i * p->ne, p->ne, endk) : 0;
    cls[i] = endk;
  }
  *nend = pick_events(p, prob, cls, ends);
  free(prob);
  free(cls);
}

/* Rally scoring from the serve regions in order. The winner of a rally serves the next one. A
 * server stands in the right service court when their score is even: for the far (top) player,
 * who faces the camera, that is the image's left; for the near (bottom) player the image's right.
 * A winner whose next serve region agrees with that is "top"/"bot", otherwise "unconfirmed"; with
 * no next serve region the rally is "unknown" and the score stays. A game ends at 21 with a lead of
 * two, or at 30. Writes {"scores":[...]} entries and returns the final state. */
static inline void score_regions(char **zones, int n, sb_t *out, int *game_out, int *top_out, int *bot_out) {
  int game = 1, top = 0, bot = 0;
  sb_printf(out, "[");
  for (int i = 0; i < n; i++) {
    int bt = top, bb = bot, bg = game;
    const char *result = "unknown";
    int next = i + 1 < n ? region_index(zones[i + 1]) : -1;
    if (next >= 0) {
      int winner_top = next < 2;
      int score = winner_top ? ++top : ++bot;
      const char *expected = winner_top ? (score % 2 == 0 ? "top_lef" : "top_rig")
                                        : (score % 2 == 0 ? "bot_rig" : "bot_lef");
      result = strcmp(expected, zones[i + 1]) == 0 ? (winner_top ? "top" : "bot") : "unconfirmed";
    }
    sb_printf(out, "%s{\"index\":%d,\"region\":", i ? "," : "", i + 1);
    sb_json_str(out, zones[i] ? zones[i] : "");
    sb_printf(out, ",\"game\":%d,\"score_before\":{\"top\":%d,\"bot\":%d},"
              "\"score_after\":{\"top\":%d,\"bot\":%d},\"result\":\"%s\"}",
              bg, bt, bb, top, bot, result);
    int hi = top > bot ? top : bot, lo = top > bot ? bot : top;
    if ((hi >= 21 && hi - lo >= 2) || hi >= 30) { game++; top = bot = 0; }
  }
  sb_printf(out, "]");
  *game_out = game; *top_out = top; *bot_out = bot;
}

static inline void put_event(sb_t *b, const event_t *e, const char *label, int first) {
  sb_printf(b, "%s{\"time\":", first ? "" : ",");
  sb_num(b, e->time);
  sb_printf(b, ",\"timeSec\":");
  sb_num(b, e->time);
  sb_printf(b, ",\"frame\":%lld,\"label\":", e->frame);
  sb_json_str(b, label);
  sb_printf(b, ",\"class_index\":%d,\"pred\":%d,\"confidence\":", e->cls, region_index(label) + 1);
  sb_num(b, e->conf);
  sb_printf(b, "}");
}

/* Writes the members "serve_events", "rally_end_events" (when emit), "rallies" and "scoring"
 * (without the enclosing braces). A rally runs from a serve to the first rally end before the next
 * serve; without one it ends at the next serve, or at the last anchor (end_inferred). */
static inline void write_logic(const preds_t *p, double fps, int emit, sb_t *b) {
  event_t *serves = malloc(sizeof(event_t) * (p->n + 1)), *ends = malloc(sizeof(event_t) * (p->n + 1));
  int ns = 0, ne = 0;
  find_events(p, serves, &ns, ends, &ne);
  if (emit) {
    sb_printf(b, "\"serve_events\":[");
    for (int i = 0; i < ns; i++) put_event(b, &serves[i], p->serve_names[serves[i].cls], i == 0);
    sb_printf(b, "],\"rally_end_events\":[");
    for (int i = 0; i < ne; i++) put_event(b, &ends[i], p->end_names[ends[i].cls], i == 0);
    sb_printf(b, "],");
  }
  char **zones = malloc(sizeof(char *) * (ns + 1));
  int nr = 0;
  sb_printf(b, "\"rallies\":[");
  for (int i = 0; i < ns; i++) {
    double next = i + 1 < ns ? serves[i + 1].time : INFINITY;
    const event_t *end = NULL;
    for (int j = 0; j < ne && !end; j++) if (ends[j].time > serves[i].time && ends[j].time < next) end = &ends[j];
    double end_time = end ? end->time : (i + 1 < ns ? next : p->sec[p->n - 1]);
    long long end_frame = end ? end->frame : (i + 1 < ns ? serves[i + 1].frame : p->frame[p->n - 1]);
    if (!(end_time > serves[i].time)) continue;
    const char *region = p->serve_names[serves[i].cls];
    zones[nr] = (char *)region;
    sb_printf(b, "%s{\"index\":%d,\"serve_time\":", nr ? "," : "", nr + 1);
    sb_num(b, serves[i].time);
    sb_printf(b, ",\"serve_frame\":%lld,\"end_time\":", serves[i].frame);
    sb_num(b, end_time);
    sb_printf(b, ",\"end_frame\":%lld,\"startSec\":", end_frame);
    sb_num(b, serves[i].time);
    sb_printf(b, ",\"endSec\":");
    sb_num(b, end_time);
    sb_printf(b, ",\"durationSec\":");
    sb_num(b, end_time - serves[i].time);
    sb_printf(b, ",\"region\":");
    sb_json_str(b, region);
    sb_printf(b, ",\"servePred\":%d,\"confidence\":", region_index(region) + 1);
    sb_num(b, serves[i].conf);
    sb_printf(b, ",\"end_confidence\":");
    sb_num(b, end ? end->conf : 0.0);
    sb_printf(b, ",\"end_inferred\":%s}", end ? "false" : "true");
    nr++;
  }
  sb_t scores = {0};
  int game, top, bot;
  score_regions(zones, nr, &scores, &game, &top, &bot);
  sb_printf(b, "],\"scoring\":{\"logic_version\":\"%s\",\"fps\":", LOGIC_VERSION);
  sb_num(b, fps);
  sb_printf(b, ",\"event_threshold\":%.2f,\"event_gap_sec\":%.2f,\"predictions\":%d,"
            "\"serve_events\":%d,\"rally_end_events\":%d,\"rallies\":%d,"
            "\"game\":%d,\"top\":%d,\"bot\":%d,\"scores\":%s}",
            EVENT_THRESHOLD, EVENT_GAP_SEC, p->n, ns, ne, nr, game, top, bot, scores.p ? scores.p : "[]");
  free(scores.p);
  free(zones);
  free(serves);
  free(ends);
}

/* Reads classes.serve_class_names and classes.end_class_names of a model config. */
static inline int load_class_names(JNIEnv *env, jobject cfg, char ***serve, int *ns, char ***end, int *ne) {
  jobject classes = json_obj(env, cfg, "classes");
  jobject s = json_arr(env, classes, "serve_class_names"), e = json_arr(env, classes, "end_class_names");
  if (!s || !e) {
    throw_java(env, "java/lang/IllegalArgumentException", "config lacks classes.serve_class_names/end_class_names");
    return 0;
  }
  *ns = json_len(env, s);
  *ne = json_len(env, e);
  *serve = calloc(*ns + 1, sizeof(char *));
  *end = calloc(*ne + 1, sizeof(char *));
  for (int i = 0; i < *ns; i++) (*serve)[i] = json_at_str(env, s, i);
  for (int i = 0; i < *ne; i++) (*end)[i] = json_at_str(env, e, i);
  return !(*env)->ExceptionCheck(env);
}

static inline void free_names(char **names, int n) {
  for (int i = 0; names && i < n; i++) free(names[i]);
  free(names);
}

#endif
